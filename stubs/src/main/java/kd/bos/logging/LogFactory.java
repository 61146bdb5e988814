package kd.bos.logging;

import java.util.logging.Logger;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：日志交给 java.util.logging。
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return Logger.getLogger(clazz.getName())::info;
    }
}

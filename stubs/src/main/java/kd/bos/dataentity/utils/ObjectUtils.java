package kd.bos.dataentity.utils;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）。
 */
public class ObjectUtils {

    public static String nullSafeToString(Object obj) {
        return String.valueOf(obj);
    }
}

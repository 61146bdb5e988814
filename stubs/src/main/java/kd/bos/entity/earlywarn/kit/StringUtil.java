package kd.bos.entity.earlywarn.kit;

import org.apache.commons.lang3.StringUtils;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）。
 */
public class StringUtil {

    public static boolean isAllEmpty(String... values) {
        return StringUtils.isAllEmpty(values);
    }
}

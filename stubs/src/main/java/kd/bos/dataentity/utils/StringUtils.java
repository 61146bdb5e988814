package kd.bos.dataentity.utils;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：字符串工具，交给 commons-lang3。
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}

package kd.bos.orm.util;

import java.util.Collection;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）。
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}

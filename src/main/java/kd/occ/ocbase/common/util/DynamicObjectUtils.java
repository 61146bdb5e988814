/*
 * Guards DynamicObject reads so a null object yields null, 0 or false; a non-null object is read
 * directly, leaving property handling to it.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 动态对象取值工具：对象为空或没有该值时返回 null、0 或 false
 */
public class DynamicObjectUtils {

    public static Object get(DynamicObject obj, String property) {
        return obj == null ? null : obj.get(property);
    }

    public static String getString(DynamicObject obj, String property) {
        return obj == null ? null : obj.getString(property);
    }

    public static long getLong(DynamicObject obj, String property) {
        return obj == null ? 0L : obj.getLong(property);
    }

    public static boolean getBoolean(DynamicObject obj, String property) {
        return obj != null && obj.getBoolean(property);
    }

    public static DynamicObject getDynamicObject(DynamicObject obj, String property) {
        return obj == null ? null : obj.getDynamicObject(property);
    }

    public static long getPkValue(DynamicObject obj) {
        Object pk = obj == null ? null : obj.getPkValue();
        // A key that is not a Number, such as a String, gives 0 just as a null object does, so
        // callers cannot tell the two apart.
        return pk instanceof Number ? ((Number) pk).longValue() : 0L;
    }
}

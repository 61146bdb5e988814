package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：查询条件，在内存中对单据求值。
 * 属性是从表头经分录、子分录的路径，集合展开到每一行，末端的对象取其主键；
 * 任一取到的值等于条件值（"="）或在条件集合中（"in"）即满足，数字按数值比较。
 */
public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    /** 条件加到本过滤器上 */
    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject bill) {
        for (Object[] condition : conditions) {
            if (!holds(bill, (String) condition[0], (String) condition[1], condition[2])) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(DynamicObject bill, String property, String cp, Object value) {
        List<Object> reached = Collections.singletonList(bill);
        for (String name : property.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object obj : reached) {
                Object child = obj instanceof DynamicObject ? ((DynamicObject) obj).get(name) : null;
                if (child instanceof Collection) {
                    next.addAll((Collection<?>) child);
                } else {
                    next.add(child);
                }
            }
            reached = next;
        }
        // Every operator but "in" is tested as equality, and an array for "in" fails this cast;
        // the platform turns each operator into its own comparison and also accepts arrays for
        // "in".
        Collection<?> wanted = "in".equals(cp) ? (Collection<?>) value : Collections.singleton(value);
        for (Object obj : reached) {
            Object actual = obj instanceof DynamicObject ? ((DynamicObject) obj).getPkValue() : obj;
            for (Object expected : wanted) {
                if (same(actual, expected)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return actual != null && actual.equals(expected);
    }
}

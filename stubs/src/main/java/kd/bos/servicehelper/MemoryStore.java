package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：各服务帮助类背后的内存数据库，按实体标识保存单据副本。
 * 保存时给没有 id 的单据、分录行、子分录行分配不与已存数据冲突的新 id（调用方的对象也拿到）；
 * 读出的都是副本，改动保存后才入库；主键按数值比较（1 与 1L 相同）。
 */
public class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> BILLS = new HashMap<>();

    private static long lastId = 100000L;

    public static synchronized void put(String entityName, DynamicObject bill) {
        List<DynamicObject> rows = rows(bill, new ArrayList<>());
        for (DynamicObject row : rows) {
            lastId = Math.max(lastId, row.getLong("id"));
        }
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            row.set("id", id != 0 ? id : ++lastId);
        }
        BILLS.computeIfAbsent(entityName, key -> new LinkedHashMap<>()).put(key(bill.getPkValue()), copy(bill));
    }

    public static synchronized DynamicObject get(String entityName, Object pk) {
        DynamicObject bill = BILLS.getOrDefault(entityName, Collections.emptyMap()).get(key(pk));
        return bill == null ? null : copy(bill);
    }

    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject bill : BILLS.getOrDefault(entityName, Collections.emptyMap()).values()) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(bill))) {
                found.add(copy(bill));
            }
        }
        return found;
    }

    /** 深拷贝到 to；keepIds 为 false 时分录行不带 id，引用的基础资料总是保留 id */
    public static DynamicObject copy(DynamicObject from, DynamicObject to, boolean keepIds) {
        for (String name : new ArrayList<>(from.getDataEntityType().getAllFields().keySet())) {
            Object value = from.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, new DynamicObject(rows.getDynamicObjectType()), keepIds));
                }
            } else if (keepIds || !"id".equals(name)) {
                to.set(name, value instanceof DynamicObject ? copy((DynamicObject) value) : value);
            }
        }
        return to;
    }

    private static DynamicObject copy(DynamicObject bill) {
        return copy(bill, new DynamicObject(bill.getDataEntityType()), true);
    }

    private static List<DynamicObject> rows(DynamicObject obj, List<DynamicObject> rows) {
        rows.add(obj);
        for (String name : obj.getDataEntityType().getAllFields().keySet()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows(row, rows);
                }
            }
        }
        return rows;
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }
}

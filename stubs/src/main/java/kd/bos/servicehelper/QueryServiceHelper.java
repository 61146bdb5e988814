/*
 * Flattens bills held in MemoryStore into rows rather than querying the platform's database.
 */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：平铺查询。
 * 字段写作“路径 as 别名”；查询分录字段时每个分录行一行，表头字段重复；引用对象给出主键，分录名本身给出分录行 id。
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        for (DynamicObject bill : MemoryStore.find(entityName, filters)) {
            String entry = getEntryName(bill, fields);
            List<DynamicObject> entryRows = entry == null
                    ? Collections.<DynamicObject>singletonList(null) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                for (String field : fields) {
                    String[] pathAndAlias = field.trim().split("\\s+as\\s+");
                    Object value = bill;
                    for (String name : pathAndAlias[0].split("\\.")) {
                        if (value == bill && name.equals(entry)) {
                            value = entryRow;
                        } else {
                            value = value instanceof DynamicObject ? ((DynamicObject) value).get(name) : null;
                        }
                    }
                    Object flat = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                    row.set(pathAndAlias[pathAndAlias.length - 1], flat);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String getEntryName(DynamicObject bill, String[] fields) {
        for (String field : fields) {
            String first = field.trim().split("[.\\s]")[0];
            if (bill.get(first) instanceof DynamicObjectCollection) {
                return first;
            }
        }
        return null;
    }
}

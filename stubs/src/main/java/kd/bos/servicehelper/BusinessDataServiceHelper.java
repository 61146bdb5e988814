package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：从内存数据库读单据，总是返回整张单据的副本。
 */
public class BusinessDataServiceHelper {

    /** 按字段列表读出：id 和列出的字段（含路径上的分录名）可设值 */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        Set<String> selected = new HashSet<>(Arrays.asList("id"));
        for (String property : selectProperties.split(",")) {
            selected.addAll(Arrays.asList(property.trim().split("\\.")));
        }
        // Whole bills are copied, so unlisted fields stay readable; the platform leaves them
        // unloaded.
        DynamicObject[] bills = MemoryStore.find(entityName, filters).toArray(new DynamicObject[0]);
        for (DynamicObject bill : bills) {
            bill.setSelectedFields(selected);
        }
        return bills;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> MemoryStore.get(type.getName(), pk))
                .filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // selectProperties is ignored and every field stays settable, while the platform loads
        // only the listed fields.
        return MemoryStore.get(entityName, pk);
    }

    /** 用库中的数据刷新对象（含分录行）引用的资料 */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        for (Object obj : objs) {
            DynamicObject bill = (DynamicObject) obj;
            for (String name : new ArrayList<>(bill.getDataEntityType().getAllFields().keySet())) {
                Object value = bill.get(name);
                if (value instanceof DynamicObjectCollection) {
                    loadRefence(((DynamicObjectCollection) value).toArray(), type);
                } else if (value instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) value;
                    DynamicObject stored = MemoryStore.get(ref.getDataEntityType().getName(), ref.getPkValue());
                    if (stored != null) {
                        bill.set(name, stored);
                    }
                }
            }
        }
    }
}

/*
 * Builds in-memory test bills: bill and row create a DynamicObject for a named entity or for an
 * entry collection's row type and hand it to fill, saved and reload round-trip it through the
 * platform's save and load helpers, and signIn saves a user and makes it the request's current
 * user. Field values always come as alternating name and value arguments.
 */
package kd.occ.ocococ.business;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：在平台替身的内存数据库中建单据，值按“名称, 值”成对给出
 */
public class TestBills {

    public static DynamicObject bill(String entityName, Object... values) {
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entityName)), values);
    }

    /** 给单据或分录行加一行分录 */
    public static DynamicObject row(DynamicObject parent, String entryName, Object... values) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entryName);
        DynamicObject row = fill(new DynamicObject(rows.getDynamicObjectType()), values);
        // The new row must be added to the parent's collection, or saving the parent would not
        // store it.
        rows.add(row);
        return row;
    }

    /** 保存后返回，id 已分配 */
    public static DynamicObject saved(DynamicObject bill) {
        SaveServiceHelper.save(bill);
        return bill;
    }

    /** 从库中重新读出 */
    public static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    /** 平台登录：保存并设置当前用户 */
    public static DynamicObject signIn() {
        DynamicObject user = saved(bill("bos_user", "name", "测试用户", "phone", "13900000000"));
        // The user id exists only after saving, so saved must run before the id is read.
        RequestContext.get().setUserId(user.getLong("id"));
        return user;
    }

    /** 各行的值，引用对象取主键 */
    public static List<Object> values(List<DynamicObject> rows, String name) {
        // A reference field yields the referenced object's primary key, so results compare
        // directly with getPkValue() lists; other fields, including null, are returned as stored.
        return rows.stream().map(row -> row.get(name) instanceof DynamicObject ? row.getDynamicObject(name).getPkValue() : row.get(name))
            .collect(Collectors.toList());
    }

    private static DynamicObject fill(DynamicObject obj, Object[] values) {
        // Arguments are read in pairs: ("qty", 2, "taxprice", 113) sets qty to 2 and then taxprice
        // to 113; an odd count runs past the array end, and a non-String name fails the cast.
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }
}

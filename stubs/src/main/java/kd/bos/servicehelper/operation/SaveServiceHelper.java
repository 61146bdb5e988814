package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.MemoryStore;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：把单据存入内存数据库，存在单据自己的实体标识下。
 */
public class SaveServiceHelper {

    public static void save(DynamicObject... bills) {
        for (DynamicObject bill : bills) {
            MemoryStore.put(bill.getDataEntityType().getName(), bill);
        }
    }

    public static void update(DynamicObject... bills) {
        save(bills);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            MemoryStore.put(entityName, bill);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }
}

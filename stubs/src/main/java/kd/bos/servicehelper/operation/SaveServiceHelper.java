package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.MemoryStore;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：把单据存入内存数据库，存在单据自己的实体标识下。
 * 保存操作（saveOperate）先做校验：没有任何分录行的单据保存失败。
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
            // This entry-row check is the only validation here; the platform's save operation runs
            // the bill's configured validators instead.
            if (bill.getDataEntityType().getAllFields().keySet().stream().noneMatch(name -> bill.get(name) instanceof DynamicObjectCollection
                    && !((DynamicObjectCollection) bill.get(name)).isEmpty())) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setMessage(String.format("单据%s没有分录行，不能保存。", bill.getString("billno")));
                result.getAllErrorOrValidateInfo().add(error);
                continue;
            }
            MemoryStore.put(entityName, bill);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }
}

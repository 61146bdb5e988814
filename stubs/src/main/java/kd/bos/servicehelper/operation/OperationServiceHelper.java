package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.MemoryStore;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：提交（单据状态 B）与审核（已提交的单据改为 C，其余报错）。
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] bills,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<OperateErrorInfo> errors = new ArrayList<>();
        // Any key other than audit is handled here as submit, setting status B, whereas the
        // platform runs the operation the key names.
        boolean isAudit = "audit".equals(operationKey);
        for (DynamicObject bill : bills) {
            if (isAudit && !"B".equals(bill.getString("billstatus"))) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setMessage(String.format("单据%s不是已提交状态，不能审核。", bill.getString("billno")));
                errors.add(error);
                continue;
            }
            bill.set("billstatus", isAudit ? "C" : "B");
            MemoryStore.put(entityName, bill);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        result.setSuccess(errors.isEmpty());
        result.setAllErrorInfo(errors);
        result.setMessage(errors.isEmpty() ? "" : "操作失败");
        return result;
    }
}

package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：操作结果。
 */
public class OperationResult {

    private int billCount;

    private boolean showMessage;

    private boolean success;

    private String message;

    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    private final List<Object> successPkIds = new ArrayList<>();

    private InteractionContext interactionContext;

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }
}

package kd.bos.entity.operate.result;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：操作错误信息。
 */
public class OperateErrorInfo {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}

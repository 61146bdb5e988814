package kd.bos.context;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：请求上下文，只记当前登录用户。
 */
public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private long userId;

    public static RequestContext get() {
        // One shared instance serves all threads, whereas the platform's get() returns the context
        // of the current request thread.
        return CONTEXT;
    }

    public long getUserId() {
        return userId;
    }

    /** 平台登录时设置当前用户 */
    public void setUserId(long userId) {
        this.userId = userId;
    }
}

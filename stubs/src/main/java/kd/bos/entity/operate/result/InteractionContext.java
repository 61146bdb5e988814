package kd.bos.entity.operate.result;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：交互提示；替身不向用户提问，所以不会出现。
 */
public class InteractionContext {

    private String simpleMessage;

    public String getSimpleMessage() {
        return simpleMessage;
    }
}

package kd.bos.logging;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：日志。
 */
public interface Log {

    void info(String message);
}

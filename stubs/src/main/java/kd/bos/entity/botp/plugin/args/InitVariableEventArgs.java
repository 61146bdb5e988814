package kd.bos.entity.botp.plugin.args;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：初始化变量事件参数。
 */
public class InitVariableEventArgs {
}

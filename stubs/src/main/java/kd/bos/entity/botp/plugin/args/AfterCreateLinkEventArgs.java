package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：目标单生成后的事件参数。
 */
public class AfterCreateLinkEventArgs {

    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterCreateLinkEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}

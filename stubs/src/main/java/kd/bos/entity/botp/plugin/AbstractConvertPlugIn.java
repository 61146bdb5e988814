package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：单据转换插件基类，下推时由平台创建并传入源单、目标单类型。
 */
public abstract class AbstractConvertPlugIn {

    private BillEntityType srcMainType;

    private BillEntityType tgtMainType;

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public void setSrcMainType(BillEntityType srcMainType) {
        this.srcMainType = srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void setTgtMainType(BillEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }
}

package kd.bos.entity.botp.runtime;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：下推结果，持有生成的目标单。
 */
public class ConvertOperationResult {

    private final List<DynamicObject> targets;

    private final List<SourceBillReport> billReports;

    private final Set<Object> targetBillIds = new HashSet<>();

    public ConvertOperationResult(List<DynamicObject> targets, List<SourceBillReport> billReports) {
        this.targets = targets;
        this.billReports = billReports;
    }

    /** 没有失败的源单报告即成功 */
    public boolean isSuccess() {
        return billReports.isEmpty();
    }

    public String getMessage() {
        return isSuccess() ? "" : "下推失败：";
    }

    public Set<Object> getTargetBillIds() {
        // Nothing adds to this set, so it stays empty, while the platform fills it with the ids of
        // the generated target bills.
        return targetBillIds;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** 把目标单交给加载器补全引用数据后返回 */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> loader, MainEntityType type) {
        loader.accept(targets.toArray(), type);
        return targets;
    }
}

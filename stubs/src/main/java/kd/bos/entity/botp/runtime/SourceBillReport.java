package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：源单下推报告。
 */
public class SourceBillReport {

    private final List<SourceRowReport> linkEntityRowReports = new ArrayList<>();

    public List<SourceRowReport> getLinkEntityRowReports() {
        return linkEntityRowReports;
    }
}

package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：下推参数。
 */
public class PushArgs {

    private final String sourceEntityNumber;

    private final String targetEntityNumber;

    private final List<ListSelectedRow> selectedRows;

    private boolean hasRight;

    public PushArgs(String sourceEntityNumber, String targetEntityNumber, List<ListSelectedRow> selectedRows) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.selectedRows = selectedRows;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}

package kd.bos.entity.datamodel;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：列表选中行，主键及子分录主键。
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;

    private Object subEntryPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getSubEntryPrimaryKeyValue() {
        return subEntryPrimaryKeyValue;
    }

    public void setSubEntryPrimaryKeyValue(Object subEntryPrimaryKeyValue) {
        this.subEntryPrimaryKeyValue = subEntryPrimaryKeyValue;
    }
}

package kd.bos.entity;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：单据实体类型，toString() 为实体标识。
 */
public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}

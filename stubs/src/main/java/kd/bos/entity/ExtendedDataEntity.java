package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：转换中的目标单数据包。
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}

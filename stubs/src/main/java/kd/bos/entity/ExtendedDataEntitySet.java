package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：一次转换生成的目标单数据包集合。
 */
public class ExtendedDataEntitySet {

    private final String entityKey;

    private final ExtendedDataEntity[] dataEntities;

    public ExtendedDataEntitySet(String entityKey, List<DynamicObject> bills) {
        this.entityKey = entityKey;
        this.dataEntities = bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        // Only the one key given at construction matches; the platform also finds entry rows by an
        // entry key.
        return this.entityKey.equals(entityKey) ? dataEntities : new ExtendedDataEntity[0];
    }
}

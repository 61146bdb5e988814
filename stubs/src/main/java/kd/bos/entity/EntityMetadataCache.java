package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：实体元数据缓存，每个实体标识一个类型。
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, BillEntityType::new);
    }
}

package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IMetadata;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：动态对象类型，名称加上设过值的全部字段。
 */
public class DynamicObjectType implements IMetadata {

    private final String name;

    private final Map<String, IMetadata> fields = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Map<String, IMetadata> getAllFields() {
        return fields;
    }

    @Override
    public String toString() {
        return name;
    }
}

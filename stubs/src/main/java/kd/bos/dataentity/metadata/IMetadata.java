package kd.bos.dataentity.metadata;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：元数据，只有名称。
 */
public interface IMetadata {

    String getName();
}

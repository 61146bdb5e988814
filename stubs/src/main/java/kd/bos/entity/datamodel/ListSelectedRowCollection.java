package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：列表选中行集合。
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}

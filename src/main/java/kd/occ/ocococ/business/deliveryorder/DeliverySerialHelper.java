/*
 * Finds the entries of given delivery orders whose material has serial management enabled, and
 * returns one map per such entry. It queries entry rows joined with their header, and checks their
 * materials against inventory info where enableserial is true. The rows that are kept are mapped
 * to a fixed set of keys.
 */
package kd.occ.ocococ.business.deliveryorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @description 发货单序列号获取工具类
 */
public class DeliverySerialHelper {

	/**
	 * 获取启用序列号管理的商品集合
	 *
	 * @param deliveryOrderIds
	 */
	public static List<Map<String, Object>> getItemNoSerialList(List<Object> deliveryOrderIds) {
		QFilter filter = new QFilter("id", "in", deliveryOrderIds);
		//查询所有销售商品
		DynamicObjectCollection data = QueryServiceHelper.query("ocococ_deliveryorder", getFields(), filter.toArray());
		// Returns early with an empty list when no delivery order matches the ids.
		if (CollectionUtils.isEmpty(data)) {
			return Collections.emptyList();
		}
		//符合条件的物料ID
		Set<Object> materialIds = data.stream().map(x -> x.get("material")).collect(Collectors.toSet());
		// The material ids were gathered into a set, so the second query gets each id once.
		QFilter qFilter = new QFilter("masterid", "in", materialIds);
		qFilter.and("enableserial", "=", Boolean.TRUE);
		DynamicObjectCollection materials = QueryServiceHelper.query("bd_materialinventoryinfo", "masterid", qFilter.toArray());
		Set<Long> serialMaterialIds = materials.stream().map(x -> DynamicObjectUtils.getLong(x, "masterid")).collect(Collectors.toSet());
		// Returns empty when none of the materials has serial management enabled.
		if (CollectionUtils.isEmpty(serialMaterialIds)) {
			return Collections.emptyList();
		}
		List<Map<String, Object>> list = new ArrayList<>();
		// There is one row per entry. An order with three entries, two of them using
		// serial-managed material, yields two maps; stockorg repeats the header value on each.
		for (DynamicObject datum : data) {
			long materialId = DynamicObjectUtils.getLong(datum, "material");
			if (!serialMaterialIds.contains(materialId)) {
				continue;
			}
			Map<String, Object> map = new HashMap<>(0);
			map.put("goodsid", DynamicObjectUtils.get(datum, "item"));
			map.put("materialid", DynamicObjectUtils.get(datum, "material"));
			map.put("auxpty", DynamicObjectUtils.get(datum, "materialass"));
			map.put("selectnumber", DynamicObjectUtils.get(datum, "qty"));
			map.put("stockorg", DynamicObjectUtils.get(datum, "stockorg"));
			// The saleorderid key holds the value of the entryentity column for that row.
			map.put("saleorderid", DynamicObjectUtils.get(datum, "entryentity"));
			list.add(map);
		}
		return list;
	}

	private static String getFields() {
		// Entry fields are aliased to bare names so that each result row reads them directly.
		return String.join(",",
				"stockorg",
				"entryentity.item as item",
				"entryentity.material as material",
				"entryentity.materialass as materialass",
				"entryentity.qty as qty",
				"id",
				"entryentity.deliveryserialnumber as deliveryserialnumber",
				"entryentity"
		);
	}
}

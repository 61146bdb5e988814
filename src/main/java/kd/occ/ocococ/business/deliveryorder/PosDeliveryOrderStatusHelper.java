/*
 * Writes delivery status, sign status and logistics data back onto related bills, found by
 * sub-entry or source-entry ids. On sales and retail bills, the matching delivery sub-entries
 * under each goods entry get one field set. When that field is deliverystatus, the header order
 * status is recomputed before the bills are saved. On delivery orders, entries are matched on
 * corebillentryid, and a header roll-up is set only when every entry ends up with the same value.
 * checkOrderDelivery only reads sales bills and reports whether a status is present.
 */
package kd.occ.ocococ.business.deliveryorder;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @description 销售出库发货状态更新工具类
 */
public class PosDeliveryOrderStatusHelper {

	/**
	 * entityName chooses which sales entity is loaded, and key is added to the loaded fields so
	 * any sub-entry field can be written. value must be a DynamicObject whenever key is
	 * deliverystatus, because the check casts it.
	 */
	public static void updataSaleOrderValue(String entityName, List<Object> subEntryIds, String key, Object value) {
		QFilter qFilter = new QFilter("goodsentryentity.salesorderdelivery", "in", subEntryIds);
		DynamicObject[] saleOrders = BusinessDataServiceHelper.load(entityName,
				"orderstatus,salesorderdelivery," + key + ",goodsentryentity",
				qFilter.toArray());
		for (DynamicObject saleOrder : saleOrders) {
			DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection("goodsentryentity");
			for (DynamicObject goodsEntry : goodsEntryEntity) {
				DynamicObjectCollection salesOrderDelivery = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
				for (DynamicObject delivery : salesOrderDelivery) {
					if (subEntryIds.contains(delivery.getPkValue())) {
						delivery.set(key, value);
					}
				}
			}
		}
		// The header check runs after the in-memory updates and before saving. It therefore sees
		// the new statuses, and one update persists both the sub-entries and the header.
		if ("deliverystatus".equals(key)) {
			checkSaleOrderDelivery(saleOrders, value);
		}
		SaveServiceHelper.update(saleOrders);
	}

	/**
	 * isEqual is kept per bill and turns false if any sub-entry, selected or not, differs from
	 * value. Only when all agree does the header change: SALE_OUTBOUND sets orderstatus D and
	 * RETURN_HAVE_PICK sets G. Any other status, or a bill with mixed statuses, leaves orderstatus
	 * as it is.
	 */
	private static void checkSaleOrderDelivery(DynamicObject[] saleOrders, Object value) {
		for (DynamicObject saleOrder : saleOrders) {
			//判断是否所有字段值相同
			boolean isEqual = true;
			//获取销售出库单货品分录
			DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection("goodsentryentity");
			for (DynamicObject goodsEntry : goodsEntryEntity) {
				DynamicObjectCollection salesOrderDelivery = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
				for (DynamicObject delivery : salesOrderDelivery) {
					Object pkValue = delivery.getDynamicObject("deliverystatus").getPkValue();
					if (!((DynamicObject) value).getPkValue().equals(pkValue)) {
						isEqual = false;
					}
				}
			}
			//判断是否所有发货状态为已出库
			if (isEqual && DeliveryStatus.SALE_OUTBOUND.equals(((DynamicObject) value).getPkValue())) {
				saleOrder.set("orderstatus", "D");
			} else if (isEqual && DeliveryStatus.RETURN_HAVE_PICK.equals(((DynamicObject) value).getPkValue())) {
				saleOrder.set("orderstatus", "G");
			}
		}
	}

	/**
	 * Performs the same walk as the sales version, over ocococ_retailbill entries and their
	 * ribilldelivery sub-entries.
	 */
	public static void updataRetailOrderStatus(List<Object> subEntryIds, String key, Object value) {
		QFilter qFilter = new QFilter("entryentity.ribilldelivery", "in", subEntryIds);
		DynamicObject[] retailOrders = BusinessDataServiceHelper.load("ocococ_retailbill",
				getRetailOrderFields(),
				qFilter.toArray());
		for (DynamicObject retailOrder : retailOrders) {
			DynamicObjectCollection goodsEntryEntity = retailOrder.getDynamicObjectCollection("entryentity");
			for (DynamicObject goodsEntry : goodsEntryEntity) {
				DynamicObjectCollection retailDelivery = goodsEntry.getDynamicObjectCollection("ribilldelivery");
				for (DynamicObject delivery : retailDelivery) {
					if (subEntryIds.contains(delivery.getPkValue())) {
						delivery.set(key, value);
					}
				}
			}
		}
		if ("deliverystatus".equals(key)) {
			checkRetailOrderDelivery(retailOrders, value);
		}
		SaveServiceHelper.update(retailOrders);
	}

	private static void checkRetailOrderDelivery(DynamicObject[] retailOrders, Object value) {
		for (DynamicObject retailOrder : retailOrders) {
			//判断是否所有字段值相同
			boolean isEqual = true;
			//获取零售单商品分录
			DynamicObjectCollection goodsEntryEntity = retailOrder.getDynamicObjectCollection("entryentity");
			for (DynamicObject goodsEntry : goodsEntryEntity) {
				DynamicObjectCollection retailDelivery = goodsEntry.getDynamicObjectCollection("ribilldelivery");
				for (DynamicObject delivery : retailDelivery) {
					Object pkValue = delivery.getDynamicObject("deliverystatus").getPkValue();
					if (!((DynamicObject) value).getPkValue().equals(pkValue)) {
						isEqual = false;
					}
				}
			}
			//判断是否所有发货状态为已出库
			if (isEqual && DeliveryStatus.SALE_OUTBOUND.equals(((DynamicObject) value).getPkValue())) {
				// Unlike the sales bill, only the outbound status rolls up here, setting
				// orderstatus D.
				retailOrder.set("orderstatus", "D");
			}
		}
	}

	/**
	 * 回写发货通知单发货状态
	 */
	public static void updataDeliveryOrderStatus(List<Object> subEntryIds, DynamicObject deliveryStatus) {
		QFilter qFilter = new QFilter("entryentity.corebillentryid", "in", subEntryIds);
		DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load("ocococ_deliveryorder", getFields(), qFilter.toArray());
		for (DynamicObject deliveryOrder : deliveryOrders) {
			DynamicObjectCollection entryEntity = deliveryOrder.getDynamicObjectCollection("entryentity");
			//只更新所选源单分录对应的行，其余行状态都相同时才更新表头
			boolean isEqual = true;
			// Selected entries take the new status, while the others are only compared. With three
			// entries, where two are selected and the third already has the same status,
			// deliveryallstatus is set. If the third differs, the header keeps its old value.
			for (DynamicObject entry : entryEntity) {
				if (subEntryIds.contains(entry.get("corebillentryid"))) {
					entry.set("deliverystatus", deliveryStatus);
				} else if (DynamicObjectUtils.getPkValue(entry.getDynamicObject("deliverystatus")) != DynamicObjectUtils.getPkValue(deliveryStatus)) {
					isEqual = false;
				}
			}
			if (isEqual) {
				deliveryOrder.set("deliveryallstatus", deliveryStatus);
			}
		}
		SaveServiceHelper.update(deliveryOrders);
	}

	/**
	 * 回写发货通知单签收状态
	 */
	public static void updataSignStatus(List<Object> subEntryIds, String signStatus) {
		// signStatus must be non-null because equals is called on it. The roll-up to signallstatus
		// follows the same rule as the delivery status, comparing the other entries as strings.
		QFilter qFilter = new QFilter("entryentity.corebillentryid", "in", subEntryIds);
		DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load("ocococ_deliveryorder", getFields(), qFilter.toArray());
		for (DynamicObject deliveryOrder : deliveryOrders) {
			DynamicObjectCollection entryEntity = deliveryOrder.getDynamicObjectCollection("entryentity");
			//只更新所选源单分录对应的行，其余行状态都相同时才更新表头
			boolean isEqual = true;
			for (DynamicObject entry : entryEntity) {
				if (subEntryIds.contains(entry.get("corebillentryid"))) {
					entry.set("signstatus", signStatus);
				} else if (!signStatus.equals(entry.getString("signstatus"))) {
					isEqual = false;
				}
			}
			if (isEqual) {
				deliveryOrder.set("signallstatus", signStatus);
			}
		}
		SaveServiceHelper.update(deliveryOrders);
	}

	/**
	 * 回写发货通知单退货物流信息
	 */
	public static void updataReturnDataToDeliveryOrder(List<Object> subEntryIds, DynamicObject returnData) {
		QFilter qFilter = new QFilter("entryentity.corebillentryid", "in", subEntryIds);
		DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load("ocococ_deliveryorder", getFields(), qFilter.toArray());
		for (DynamicObject deliveryOrder : deliveryOrders) {
			DynamicObjectCollection logisticsInfoEntity = deliveryOrder.getDynamicObjectCollection("logisticsinfo");
			// The existing logistics rows are discarded and replaced by a single new row on each
			// loaded order.
			logisticsInfoEntity.clear();
			DynamicObject logisticsInfo = new DynamicObject(logisticsInfoEntity.getDynamicObjectType());
			logisticsInfo.set("arrivaldate", returnData.getDate("arrivaldate"));
			if (returnData.get("logisticscompany") != null) {
				// The logistics company and driver are references on returnData, but only their
				// name is copied, and only when the reference is present.
				logisticsInfo.set("logisticscompany", returnData.getDynamicObject("logisticscompany").get("name"));
			}
			logisticsInfo.set("logisticsbill", returnData.get("logisticsbill"));
			if (returnData.get("driver") != null) {
				logisticsInfo.set("driver", returnData.getDynamicObject("driver").get("name"));
			}
			logisticsInfo.set("drivertel", returnData.get("drivertel"));
			logisticsInfo.set("carno", returnData.get("carno"));
			// Each new logistics row is marked with sign status B.
			logisticsInfo.set("lsc_signstatus", "B");
			logisticsInfo.set("infodescription", returnData.get("infodescription"));
			logisticsInfoEntity.add(logisticsInfo);
		}
		SaveServiceHelper.save(deliveryOrders);
	}

	/**
	 * 校验所选配送分录中是否存在指定发货状态
	 *
	 * @param selectedRowCollection
	 * @param entityName
	 * @param deliveryStatusId
	 */
	public static boolean checkOrderDelivery(ListSelectedRowCollection selectedRowCollection, String entityName, String deliveryStatusId) {
		// Becomes true once any selected sub-entry has a status whose pk, as a string, equals
		// deliveryStatusId. With no match, or no loaded bills, the result is false.
		boolean isAllow = false;
		// Several selected rows can point at the same sub-entry, so the ids are deduplicated
		// before filtering.
		List<Object> saleOrderSubEntryIds = selectedRowCollection.stream().map(ListSelectedRow::getSubEntryPrimaryKeyValue).distinct().collect(Collectors.toList());
		QFilter qFilter = new QFilter("goodsentryentity.salesorderdelivery", "in", saleOrderSubEntryIds);
		DynamicObject[] saleOrders = BusinessDataServiceHelper.load(entityName, "salesorderdelivery,deliverystatus,goodsentryentity",
				qFilter.toArray());
		for (DynamicObject saleOrder : saleOrders) {
			DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection("goodsentryentity");
			for (DynamicObject goodsEntry : goodsEntryEntity) {
				DynamicObjectCollection salesOrderDelivery = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
				for (DynamicObject delivery : salesOrderDelivery) {
					if (saleOrderSubEntryIds.contains(delivery.getPkValue())) {
						DynamicObject deliveryStatus = delivery.getDynamicObject("deliverystatus");
						if (deliveryStatus.getPkValue().toString().equals(deliveryStatusId)) {
							isAllow = true;
						}
					}
				}
			}
		}
		return isAllow;
	}

	/**
	 * The field list for loading delivery orders, shared by the three delivery-order write-backs.
	 * It covers the header roll-ups, the entry statuses and the logistics entry with its columns.
	 */
	private static String getFields() {
		return String.join(",",
				"logisticsinfo",
				"arrivaldate",
				"logisticscompany",
				"logisticsbill",
				"driver",
				"drivertel",
				"carno",
				"lsc_signstatus",
				"infodescription",
				"deliveryallstatus",
				"signallstatus",
				"entryentity",
				"corebillentryid",
				"deliverystatus",
				"signstatus"
		);
	}

	/**
	 * The field list for loading retail bills; orderstatus is included so that the roll-up can set
	 * it.
	 */
	private static String getRetailOrderFields() {
		return String.join(",",
				"orderstatus",
				"entryentity",
				"ribilldelivery",
				"deliverystatus",
				"signstatus"
		);
	}
}

/*
 * Checks how PosDeliveryOrderStatusHelper writes delivery and sign statuses onto sale orders,
 * return orders, retail bills and delivery orders, and how a header status follows the rows. Bills
 * are saved through TestBills, the helper is called with row or source-entry ids, and each result
 * is read back with reload so that only what reached storage is asserted. The three status records
 * are static and saved once for the whole class, before any test runs.
 */
package kd.occ.ocococ.business.deliveryorder;

import static kd.occ.ocococ.business.TestBills.bill;
import static kd.occ.ocococ.business.TestBills.reload;
import static kd.occ.ocococ.business.TestBills.row;
import static kd.occ.ocococ.business.TestBills.saved;
import static kd.occ.ocococ.business.TestBills.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;

public class PosDeliveryOrderStatusHelperTest {

	private static final DynamicObject OUTBOUND = saved(bill("ococic_deliverstatus", "id", DeliveryStatus.SALE_OUTBOUND));

	private static final DynamicObject PICKED = saved(bill("ococic_deliverstatus", "id", DeliveryStatus.RETURN_HAVE_PICK));

	/**
	 * Saved without an id, so it gets a generated key that differs from both status constants and
	 * counts as a row that has not reached either status.
	 */
	private static final DynamicObject WAITING = saved(bill("ococic_deliverstatus"));

	@Test
	public void updataSaleOrderValueSetsOutboundStatus() {
		// Row 0 is already outbound and only row 1 is updated, so after the call every delivery
		// row is outbound.
		DynamicObject saleOrder = saleOrder("ocpos_saleorder", OUTBOUND, WAITING);

		PosDeliveryOrderStatusHelper.updataSaleOrderValue("ocpos_saleorder", deliveryIds(saleOrder, 1), "deliverystatus", OUTBOUND);

		DynamicObject saved = reload(saleOrder);
		assertEquals(OUTBOUND.getPkValue(), deliveries(saved).get(1).getDynamicObject("deliverystatus").getPkValue());
		// Once all delivery rows are outbound, the order status becomes D.
		assertEquals("D", saved.getString("orderstatus"));
	}

	//退货已取件为 G；只有部分行达到状态时订单状态不变
	@Test
	public void saleOrderStatusFollowsOnlyWhenAllRowsReachIt() {
		DynamicObject returnOrder = saleOrder("ocpos_saleorder_return", PICKED, WAITING);
		DynamicObject partOrder = saleOrder("ocpos_saleorder", WAITING, WAITING);

		PosDeliveryOrderStatusHelper.updataSaleOrderValue("ocpos_saleorder_return", deliveryIds(returnOrder, 1), "deliverystatus", PICKED);
		PosDeliveryOrderStatusHelper.updataSaleOrderValue("ocpos_saleorder", deliveryIds(partOrder, 1), "deliverystatus", OUTBOUND);

		assertEquals("G", reload(returnOrder).getString("orderstatus"));
		// Row 0 stays waiting here, so only one of two rows reaches outbound and the order status
		// keeps its A.
		assertEquals("A", reload(partOrder).getString("orderstatus"));
	}

	@Test
	public void updataRetailOrderStatusSetsOutboundStatus() {
		DynamicObject retailBill = bill("ocococ_retailbill", "orderstatus", "A");
		DynamicObject goods = row(retailBill, "entryentity");
		// The first delivery row starts outbound, so updating the second one makes every row of
		// the retail bill outbound.
		row(goods, "ribilldelivery", "deliverystatus", OUTBOUND);
		DynamicObject delivery = row(goods, "ribilldelivery", "deliverystatus", WAITING);
		saved(retailBill);

		// The retail bill is found from the delivery row's primary key alone; no bill id is
		// passed.
		PosDeliveryOrderStatusHelper.updataRetailOrderStatus(Collections.singletonList(delivery.getPkValue()), "deliverystatus", OUTBOUND);

		assertEquals("D", reload(retailBill).getString("orderstatus"));
	}

	//只写源单分录匹配的行；其余行都达到该状态时才写表头
	@Test
	public void updataDeliveryOrderStatusWritesMatchingRows() {
		DynamicObject deliveryOrder = deliveryOrder(5001L);

		// 5001 matches the first two rows, so the third row and the header stay unset.
		PosDeliveryOrderStatusHelper.updataDeliveryOrderStatus(Collections.singletonList(5001L), OUTBOUND);

		DynamicObject saved = reload(deliveryOrder);
		assertNull(saved.get("deliveryallstatus"));
		assertEquals(Arrays.asList(OUTBOUND.getPkValue(), OUTBOUND.getPkValue(), null), values(saved.getDynamicObjectCollection("entryentity"), "deliverystatus"));
		// The second call matches the remaining row with id 6001; with all three rows outbound,
		// the header deliveryallstatus is written.
		PosDeliveryOrderStatusHelper.updataDeliveryOrderStatus(Collections.singletonList(6001L), OUTBOUND);
		assertEquals(OUTBOUND.getPkValue(), reload(deliveryOrder).getDynamicObject("deliveryallstatus").getPkValue());
	}

	@Test
	public void updataSignStatusWritesMatchingRows() {
		DynamicObject deliveryOrder = deliveryOrder(5002L);

		// Sign status follows the same rule as delivery status, but as a plain string, so the
		// header signallstatus stays null until the 6002 call covers the third row.
		PosDeliveryOrderStatusHelper.updataSignStatus(Collections.singletonList(5002L), "C");

		DynamicObject saved = reload(deliveryOrder);
		assertNull(saved.get("signallstatus"));
		assertEquals(Arrays.asList("C", "C", null), values(saved.getDynamicObjectCollection("entryentity"), "signstatus"));
		PosDeliveryOrderStatusHelper.updataSignStatus(Collections.singletonList(6002L), "C");
		assertEquals("C", reload(deliveryOrder).getString("signallstatus"));
	}

	@Test
	public void updataReturnDataToDeliveryOrderReplacesLogistics() {
		DynamicObject deliveryOrder = deliveryOrder(5003L);
		Date arrival = new Date();
		DynamicObject returnData = bill("ocococ_returnlogistics", "arrivaldate", arrival, "logisticsbill", "WL-01",
				"logisticscompany", bill("bd_logistics", "name", "顺丰"), "driver", bill("bd_driver", "name", "李师傅"),
				"drivertel", "13700000000", "carno", "粤A00001", "infodescription", "退货");

		PosDeliveryOrderStatusHelper.updataReturnDataToDeliveryOrder(Collections.singletonList(5003L), returnData);

		List<DynamicObject> infos = reload(deliveryOrder).getDynamicObjectCollection("logisticsinfo");
		// One row means the saved "OLD" logistics row was replaced, not kept alongside the new
		// one.
		assertEquals(1, infos.size());
		DynamicObject info = infos.get(0);
		// The logistics company and driver are stored as their name strings rather than
		// references, and lsc_signstatus is set to B, a value the return data itself does not
		// carry.
		assertEquals(Arrays.asList(arrival, "顺丰", "WL-01", "李师傅", "13700000000", "粤A00001", "B", "退货"),
				Arrays.asList(info.getDate("arrivaldate"), info.get("logisticscompany"), info.get("logisticsbill"), info.get("driver"),
						info.get("drivertel"), info.get("carno"), info.get("lsc_signstatus"), info.get("infodescription")));
	}

	@Test
	public void checkOrderDeliveryLooksAtSelectedRowsOnly() {
		DynamicObject saleOrder = saleOrder("ocpos_saleorder", OUTBOUND, WAITING);
		String outboundId = OUTBOUND.getPkValue().toString();

		// The status id is passed as a string; only the selected delivery row is checked, so row 0
		// (outbound) gives true and row 1 (waiting) gives false.
		assertTrue(PosDeliveryOrderStatusHelper.checkOrderDelivery(selected(saleOrder, 0), "ocpos_saleorder", outboundId));
		assertFalse(PosDeliveryOrderStatusHelper.checkOrderDelivery(selected(saleOrder, 1), "ocpos_saleorder", outboundId));
	}

	//一行商品，每个发货状态一行配送分录
	private static DynamicObject saleOrder(String entityName, DynamicObject... statuses) {
		DynamicObject saleOrder = bill(entityName, "orderstatus", "A");
		DynamicObject goods = row(saleOrder, "goodsentryentity");
		for (DynamicObject status : statuses) {
			row(goods, "salesorderdelivery", "deliverystatus", status);
		}
		return saved(saleOrder);
	}

	private static List<DynamicObject> deliveries(DynamicObject saleOrder) {
		// Every helper here uses the first goods row, the only one that saleOrder creates.
		return saleOrder.getDynamicObjectCollection("goodsentryentity").get(0).getDynamicObjectCollection("salesorderdelivery");
	}

	private static List<Object> deliveryIds(DynamicObject saleOrder, int index) {
		return Collections.singletonList(deliveries(saleOrder).get(index).getPkValue());
	}

	private static ListSelectedRowCollection selected(DynamicObject saleOrder, int index) {
		ListSelectedRow row = new ListSelectedRow(saleOrder.getPkValue());
		// The sub-entry key points the selection at one delivery row, which is all that
		// checkOrderDelivery looks at.
		row.setSubEntryPrimaryKeyValue(deliveries(saleOrder).get(index).getPkValue());
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(row);
		return rows;
	}

	//两行分录来自同一源单分录，第三行来自另一源单分录（id 大 1000）
	private static DynamicObject deliveryOrder(long coreBillEntryId) {
		DynamicObject deliveryOrder = bill("ocococ_deliveryorder");
		row(deliveryOrder, "entryentity", "corebillentryid", coreBillEntryId);
		row(deliveryOrder, "entryentity", "corebillentryid", coreBillEntryId);
		row(deliveryOrder, "entryentity", "corebillentryid", coreBillEntryId + 1000);
		// The old logistics row gives updataReturnDataToDeliveryOrder something to replace.
		row(deliveryOrder, "logisticsinfo", "logisticsbill", "OLD");
		return saved(deliveryOrder);
	}
}

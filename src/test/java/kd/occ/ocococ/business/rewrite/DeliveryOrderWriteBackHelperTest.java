/*
 * Checks DeliveryOrderWriteBackHelper, which writes a delivery status, order status or sign status
 * onto a delivery order's rows and header and then onto the retail bill and sale order or return
 * order behind them. Each test builds a linked chain of saved bills, calls the helper with either
 * an empty row list or a list of delivery order entry ids, and reloads the bills to check which
 * rows and headers changed.
 */
package kd.occ.ocococ.business.rewrite;

import static kd.occ.ocococ.business.TestBills.bill;
import static kd.occ.ocococ.business.TestBills.reload;
import static kd.occ.ocococ.business.TestBills.row;
import static kd.occ.ocococ.business.TestBills.saved;
import static kd.occ.ocococ.business.TestBills.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

public class DeliveryOrderWriteBackHelperTest {

    //已完成一类的发货状态：订单状态 E
    private static final DynamicObject FINISHED = saved(bill("ococic_deliverstatus", "id", 1026080474264747008L));

    //待发货一类的发货状态：全部行为 B，部分行为 C
    private static final DynamicObject WAITING = saved(bill("ococic_deliverstatus", "id", 1026078976696892416L));

    @Test
    public void deliveryStatusWrittenToRetailBillAndSaleOrder() {
        DynamicObject[] chain = chain("1", "ocpos_saleorder");

        // An empty row list applies the status to every delivery order row, so the header
        // deliveryallstatus is set too.
        DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherDeliveryStatus(chain[0], Collections.emptyList(), WAITING);

        DynamicObject deliveryOrder = reload(chain[0]);
        assertEquals(WAITING.getPkValue(), deliveryOrder.getDynamicObject("deliveryallstatus").getPkValue());
        assertEquals(Arrays.asList(WAITING.getPkValue(), WAITING.getPkValue()), values(deliveryOrder.getDynamicObjectCollection("entryentity"), "deliverystatus"));
        // Every row got the waiting-type status, so both orders become B.
        assertEquals("B", reload(chain[1]).getString("orderstatus"));
        assertEquals(Arrays.asList(WAITING.getPkValue(), WAITING.getPkValue()), values(retailDeliveries(reload(chain[1])), "deliverystatus"));
        assertEquals("B", reload(chain[2]).getString("orderstatus"));
        assertEquals(Arrays.asList(WAITING.getPkValue(), WAITING.getPkValue()), values(saleDeliveries(reload(chain[2])), "deliverystatus"));
    }

    //已完成一类的状态，哪怕只有部分行，订单状态也为 E
    @Test
    public void finishedDeliveryStatusClosesOrders() {
        DynamicObject[] chain = chain("1", "ocpos_saleorder");

        // Only one of two rows is finished, yet both orders still become E.
        DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherDeliveryStatus(chain[0], firstRow(chain[0]), FINISHED);

        assertEquals("E", reload(chain[1]).getString("orderstatus"));
        assertEquals("E", reload(chain[2]).getString("orderstatus"));
    }

    //退货（saleoption 0）写退货单；只有部分行时订单状态 C，发货单表头不变
    @Test
    public void deliveryStatusOfSomeRowsWrittenToReturnOrder() {
        DynamicObject[] chain = chain("0", "ocpos_saleorder_return");

        DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherDeliveryStatus(chain[0], firstRow(chain[0]), WAITING);

        // With only the first row updated, the delivery order header stays unset.
        assertNull(reload(chain[0]).get("deliveryallstatus"));
        assertEquals("C", reload(chain[1]).getString("orderstatus"));
        DynamicObject returnOrder = reload(chain[2]);
        assertEquals("C", returnOrder.getString("orderstatus"));
        // The delivery order row leads back through the retail delivery row's srcdeliveryentryid,
        // so only the first return delivery row changes.
        assertEquals(Arrays.asList(WAITING.getPkValue(), null), values(saleDeliveries(returnOrder), "deliverystatus"));
    }

    @Test
    public void orderStatusWrittenToRetailBillAndSaleOrder() {
        DynamicObject[] chain = chain("1", "ocpos_saleorder");

        DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherOrderStatus(chain[0], Collections.emptyList(), "F");

        // An order status is copied onto the retail bill and sale order as given, without looking
        // at rows.
        assertEquals("F", reload(chain[1]).getString("orderstatus"));
        assertEquals("F", reload(chain[2]).getString("orderstatus"));
    }

    @Test
    public void orderStatusWrittenToReturnOrder() {
        DynamicObject[] chain = chain("0", "ocpos_saleorder_return");

        DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherOrderStatus(chain[0], Collections.emptyList(), "F");

        // With sale option 0, the return order receives the order status.
        assertEquals("F", reload(chain[2]).getString("orderstatus"));
    }

    @Test
    public void signStatusWrittenToRetailBillAndSaleOrder() {
        DynamicObject[] chain = chain("1", "ocpos_saleorder");

        DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherSignStatus(chain[0], Collections.emptyList(), "B");

        DynamicObject deliveryOrder = reload(chain[0]);
        assertEquals("B", deliveryOrder.getString("signallstatus"));
        assertEquals(Arrays.asList("B", "B"), values(deliveryOrder.getDynamicObjectCollection("entryentity"), "signstatus"));
        assertEquals(Arrays.asList("B", "B"), values(retailDeliveries(reload(chain[1])), "signstatus"));
        assertEquals(Arrays.asList("B", "B"), values(saleDeliveries(reload(chain[2])), "signstatus"));
    }

    //部分行签收 D 时表头为 C；退货不回写退货单
    @Test
    public void signStatusOfSomeRowsOnReturn() {
        DynamicObject[] chain = chain("0", "ocpos_saleorder_return");

        DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherSignStatus(chain[0], firstRow(chain[0]), "D");

        // Sign status D on only some rows gives the header C.
        assertEquals("C", reload(chain[0]).getString("signallstatus"));
        assertEquals(Arrays.asList("D", null), values(retailDeliveries(reload(chain[1])), "signstatus"));
        // On a return the retail rows take the sign status, but the return order's rows stay
        // unset.
        assertEquals(Arrays.asList(null, null), values(saleDeliveries(reload(chain[2])), "signstatus"));
    }

    //两张零售单（各关联一张销售单）合并发货：第一张只发一行，第二张全发；各单按自己的行定状态
    @Test
    public void statusesWrittenToEachRetailBillAndSaleOrder() {
        DynamicObject[] first = chain("1", "ocpos_saleorder");
        DynamicObject[] second = chain("1", "ocpos_saleorder");
        // The first chain contributes only its first entry and the second chain both, so the first
        // bills see a partial delivery and the second see a full one.
        List<DynamicObject> entries = new ArrayList<>(first[0].getDynamicObjectCollection("entryentity").subList(0, 1));
        entries.addAll(second[0].getDynamicObjectCollection("entryentity"));
        DynamicObject deliveryOrder = bill("ocococ_deliveryorder");
        for (DynamicObject entry : entries) {
            // Each copied row keeps its own retail bill id in srcbilleid, so write-back is grouped
            // per retail bill.
            row(deliveryOrder, "entryentity", "srcbillentity", "ocococ_retailbill",
                "srcbillentryid", entry.get("srcbillentryid"), "srcbilleid", entry.get("srcbilleid"));
        }
        saved(deliveryOrder);

        DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherDeliveryStatus(deliveryOrder, Collections.emptyList(), WAITING);
        DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherSignStatus(deliveryOrder, Collections.emptyList(), "B");

        // Reads as first retail bill, second retail bill, first sale order, second sale order:
        // partial chains give C and full chains give B.
        assertEquals(Arrays.asList("C", "B", "C", "B"), orderStatuses(first[1], second[1], first[2], second[2]));
        assertEquals(Arrays.asList("B", null), values(saleDeliveries(reload(first[2])), "signstatus"));
        DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherOrderStatus(deliveryOrder, Collections.emptyList(), "F");
        assertEquals(Arrays.asList("F", "F"), orderStatuses(first[2], second[2]));
    }

    //销售单（或退货单）两行配送 → 零售单两行交付 → 发货单两行
    private static DynamicObject[] chain(String saleOption, String saleEntity) {
        // Sale order and retail bill both start at A, so any other status shows the helper wrote
        // it.
        DynamicObject saleOrder = bill(saleEntity, "orderstatus", "A");
        DynamicObject goods = row(saleOrder, "goodsentryentity");
        row(goods, "salesorderdelivery");
        row(goods, "salesorderdelivery");
        // The sale order is saved first, so its delivery rows have keys that the retail rows can
        // reference.
        saved(saleOrder);
        DynamicObject retailBill = bill("ocococ_retailbill", "saleoption", saleOption, "orderstatus", "A");
        DynamicObject rtGoods = row(retailBill, "entryentity", "sourcebillid", saleOrder.getPkValue());
        for (DynamicObject saleDelivery : saleDeliveries(saleOrder)) {
            row(rtGoods, "ribilldelivery", "srcdeliveryentryid", saleDelivery.getPkValue());
        }
        // The retail bill must be saved before its delivery row and bill keys are copied onto the
        // delivery order.
        saved(retailBill);
        DynamicObject deliveryOrder = bill("ocococ_deliveryorder");
        for (DynamicObject retailDelivery : retailDeliveries(retailBill)) {
            row(deliveryOrder, "entryentity", "srcbillentity", "ocococ_retailbill",
                "srcbillentryid", retailDelivery.getPkValue(), "srcbilleid", retailBill.getPkValue());
        }
        // Returned as delivery order, retail bill, sale order; tests index the array in that
        // order.
        return new DynamicObject[]{saved(deliveryOrder), retailBill, saleOrder};
    }

    private static List<Long> firstRow(DynamicObject deliveryOrder) {
        // The cast assumes the platform assigns Long primary keys to entry rows.
        return Collections.singletonList((Long) deliveryOrder.getDynamicObjectCollection("entryentity").get(0).getPkValue());
    }

    private static List<DynamicObject> saleDeliveries(DynamicObject saleOrder) {
        return saleOrder.getDynamicObjectCollection("goodsentryentity").get(0).getDynamicObjectCollection("salesorderdelivery");
    }

    private static List<DynamicObject> retailDeliveries(DynamicObject retailBill) {
        return retailBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("ribilldelivery");
    }

    private static List<String> orderStatuses(DynamicObject... bills) {
        // Each bill is reloaded, so the statuses are the stored ones, not those of the in-memory
        // copies.
        return Arrays.stream(bills).map(bill -> reload(bill).getString("orderstatus")).collect(Collectors.toList());
    }
}

/*
 * Checks one write-back call for a delivery-order row that points at a retail bill and one of its
 * delivery sub-rows: the retail bill must move to status B, and both that sub-row and every
 * delivery sub-row of sale order XS-F003 must then reference the saved F003 status record; each
 * check reads what reload returns.
 */
package kd.occ.ocococ.business.rewrite;

import static kd.occ.ocococ.business.TestBills.bill;
import static kd.occ.ocococ.business.TestBills.reload;
import static kd.occ.ocococ.business.TestBills.row;
import static kd.occ.ocococ.business.TestBills.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

public class WriteDeliveryStatusBackToRetailAndRetailKDTest {

    //发货行回写：零售单只写对应交付行，源单编号对应的销售单写全部配送行
    @Test
    public void writeBackEachRowDataWritesSentStatus() {
        DynamicObject sent = saved(bill("ococic_deliverstatus", "number", "F003"));
        DynamicObject saleOrder = bill("ocpos_saleorder", "billno", "XS-F003");
        DynamicObject goods = row(saleOrder, "goodsentryentity");
        row(goods, "salesorderdelivery");
        row(goods, "salesorderdelivery");
        saved(saleOrder);
        // Starting at A makes the check for B prove that the call changed the status.
        DynamicObject retailBill = bill("ocococ_retailbill", "orderstatus", "A");
        DynamicObject rtGoods = row(retailBill, "entryentity", "sourcebillno", "XS-F003");
        DynamicObject written = row(rtGoods, "ribilldelivery");
        // This sub-row is not referenced and must stay without a status.
        row(rtGoods, "ribilldelivery");
        saved(retailBill);
        // The delivery order itself is never saved; only this row, tied to the retail bill and its
        // first delivery sub-row, reaches the method.
        DynamicObject deliveryRow = row(bill("ocococ_deliveryorder"), "entryentity",
            "corebillid", retailBill.getPkValue(), "corebillentryid", written.getPkValue());

        WriteDeliveryStatusBackToRetailAndRetailKD.writeBackEachRowData(deliveryRow);

        DynamicObject savedRetail = reload(retailBill);
        assertEquals("B", savedRetail.getString("orderstatus"));
        List<DynamicObject> retailDeliveries = savedRetail.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("ribilldelivery");
        assertEquals(sent.getPkValue(), retailDeliveries.get(0).getDynamicObject("deliverystatus").getPkValue());
        assertNull(retailDeliveries.get(1).get("deliverystatus"));
        for (DynamicObject delivery : reload(saleOrder).getDynamicObjectCollection("goodsentryentity").get(0).getDynamicObjectCollection("salesorderdelivery")) {
            assertEquals(sent.getPkValue(), delivery.getDynamicObject("deliverystatus").getPkValue());
        }
    }
}

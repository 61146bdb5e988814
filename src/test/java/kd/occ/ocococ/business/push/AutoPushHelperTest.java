/*
 * Drives AutoPushHelper.autoPushBill, which pushes a source bill to a target entity and then runs
 * submit or audit on the result. Each test reads the push record that
 * BotpFlowingHelper.BOTP_FLOWING keeps for the source bill id to check success, target and
 * message, and loads the target bill to check its bill status and entries.
 */
package kd.occ.ocococ.business.push;

import static kd.occ.ocococ.business.TestBills.bill;
import static kd.occ.ocococ.business.TestBills.row;
import static kd.occ.ocococ.business.TestBills.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.BotpFlowingHelper;

public class AutoPushHelperTest {

    @Test
    public void autoPushBillAuditsTargetAndRecordsPush() {
        DynamicObject retailBill = retailBill();

        OperationResult result = AutoPushHelper.autoPushBill(retailBill.getPkValue(), "ocococ_retailbill", "ocococ_deliveryorder", "audit");

        assertTrue(result.isSuccess());
        DynamicObject flowing = flowing(retailBill);
        // A successful push records an empty message rather than null.
        assertEquals(true, flowing.get("success"));
        assertEquals("ocococ_deliveryorder", flowing.get("targetentity"));
        assertEquals("", flowing.get("message"));
        DynamicObject deliveryOrder = BusinessDataServiceHelper.loadSingle(flowing.get("targetbillid"), "ocococ_deliveryorder");
        // After audit the bill status is C; autoPushBillSubmitOnly shows that submit alone leaves
        // it at B.
        assertEquals("C", deliveryOrder.getString("billstatus"));
        assertEquals(1, deliveryOrder.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void autoPushBillSubmitOnly() {
        DynamicObject retailBill = retailBill();

        OperationResult result = AutoPushHelper.autoPushBill(retailBill.getPkValue(), "ocococ_retailbill", "ocococ_deliveryorder", "submit");

        Object targetId = result.getSuccessPkIds().get(0);
        assertEquals("B", BusinessDataServiceHelper.loadSingle(targetId, "ocococ_deliveryorder").getString("billstatus"));
    }

    //源单不存在：下推失败，记录失败且没有目标单
    @Test
    public void autoPushBillFailsForMissingBill() {
        // 424242 is never saved, so loading the source bill fails and the failure message names
        // that id.
        OperationResult result = AutoPushHelper.autoPushBill(424242L, "ocococ_retailbill", "ocococ_deliveryorder", "audit");

        assertFalse(result.isSuccess());
        assertEquals("下推失败：源单424242不存在。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // The unsaved bill only supplies the id 424242 for the filter; a failed push is still
        // recorded, with no target bill id.
        DynamicObject flowing = flowing(bill("ocococ_retailbill", "id", 424242L));
        assertEquals(false, flowing.get("success"));
        assertNull(flowing.get("targetbillid"));
    }

    //销售出库单保存校验不通过：返回保存的错误，而不是空结果
    @Test
    public void autoPushBillReportsSaveFailure() {
        DynamicObject retailBill = saved(bill("ocococ_retailbill", "billno", "LSD-EMPTY"));

        // The retail bill has no entry rows, so the sales outbound bill fails its save check and
        // that check's message comes back as the first error.
        OperationResult result = AutoPushHelper.autoPushBill(retailBill.getPkValue(), "ocococ_retailbill", "im_saloutbill", "submit");

        assertFalse(result.isSuccess());
        assertEquals("单据LSD-EMPTY没有分录行，不能保存。", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    private static DynamicObject retailBill() {
        DynamicObject retailBill = bill("ocococ_retailbill", "billno", "LSD-PUSH", "consignee", "王五");
        // One goods row with one delivery row beneath it, each with quantity 1, gives the pushed
        // delivery order its single entry.
        row(row(retailBill, "entryentity", "qty", 1), "ribilldelivery", "qty", 1);
        return saved(retailBill);
    }

    private static DynamicObject flowing(DynamicObject retailBill) {
        QFilter qFilter = new QFilter("sourcebillid", "=", retailBill.getPkValue());
        // An empty field list loads the whole record; indexing [0] assumes a record exists for the
        // source bill and throws if none does.
        return BusinessDataServiceHelper.load(BotpFlowingHelper.BOTP_FLOWING, "", qFilter.toArray())[0];
    }
}

/*
 * Checks DeliveryOrderPushHelper: billAutoPushOcocBillAudit, which answers with a JSON status and
 * message, and the two checks that return an empty string when a bill may be pushed and a refusal
 * message when it may not. The class signs in once and saves two shared items, one whose material
 * has serial numbers enabled and one whose material does not, and the tests build their retail and
 * delivery bills around them, mostly unsaved.
 */
package kd.occ.ocococ.business.push;

import static kd.occ.ocococ.business.TestBills.bill;
import static kd.occ.ocococ.business.TestBills.row;
import static kd.occ.ocococ.business.TestBills.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocococ.business.TestBills;

public class DeliveryOrderPushHelperTest {

    private static DynamicObject serialItem;

    private static DynamicObject plainItem;

    @BeforeAll
    public static void setUp() {
        // The signed-in user is set before any test runs, so every push here has a current user.
        TestBills.signIn();
        serialItem = item(true);
        plainItem = item(false);
    }

    @Test
    public void billAutoPushOcocBillAuditPushesRetailBill() {
        DynamicObject retailBill = bill("ocococ_retailbill", "billno", "LSD-JSON");
        row(row(retailBill, "entryentity", "qty", 1), "ribilldelivery");
        saved(retailBill);

        JSONObject result = DeliveryOrderPushHelper.billAutoPushOcocBillAudit(retailBill, "ocococ_retailbill");

        // Status and message come back as strings: "true" with an empty message on success.
        assertEquals("true", result.getString("status"));
        assertEquals("", result.getString("msg"));
    }

    //未实现的来源单据、未保存（无主键）的零售单
    @Test
    public void billAutoPushOcocBillAuditAnswersFailures() {
        DynamicObject unsaved = bill("ocococ_retailbill", "billno", "LSD-NEW");

        JSONObject other = DeliveryOrderPushHelper.billAutoPushOcocBillAudit(unsaved, "ocpos_saleorder");
        // An unsaved bill has no primary key, so the push reports source bill 0, and the error
        // list is wrapped in brackets in msg.
        JSONObject failed = DeliveryOrderPushHelper.billAutoPushOcocBillAudit(unsaved, "ocococ_retailbill");

        assertEquals("false", other.getString("status"));
        assertEquals("单据标识：ocpos_saleorder 自动下推并审核功能未实现。", other.getString("msg"));
        assertEquals("false", failed.getString("status"));
        assertEquals("[下推失败：源单0不存在。]", failed.getString("msg"));
    }

    @Test
    public void checkRetailOrderAllowPushChecksSerialNumbers() {
        // Source type L with a serial-managed item and no serial number is refused; a serial
        // number, source type P or a plain item each pass.
        assertEquals("序列号为空，不生成发货单。", DeliveryOrderPushHelper.checkRetailOrderAllowPush(retailBill("L", serialItem, null)));
        assertEquals("", DeliveryOrderPushHelper.checkRetailOrderAllowPush(retailBill("L", serialItem, "SN-01")));
        assertEquals("", DeliveryOrderPushHelper.checkRetailOrderAllowPush(retailBill("P", serialItem, null)));
        assertEquals("", DeliveryOrderPushHelper.checkRetailOrderAllowPush(retailBill("L", plainItem, null)));
    }

    //零售换货补差：销售（saleoption 1）看销售单，退货看退货单
    @Test
    public void checkRetailOrderAllowPushRejectsExchangeWithPriceDifference() {
        // The sale order stores its biz type in srcbiztype, while the return order uses
        // srcbillbiztype.
        DynamicObject saleOrder = saved(bill("ocpos_saleorder", "srcbiztype", "H", "srcchangeitemtype", "3"));
        DynamicObject returnOrder = saved(bill("ocpos_saleorder_return", "srcbillbiztype", "H", "srcchangeitemtype", "3"));
        DynamicObject plainOrder = saved(bill("ocpos_saleorder", "srcbiztype", "H", "srcchangeitemtype", "1"));
        String message = "零售换货：换货类型=补差，不生成发货单。";

        // Sale option 1 looks up the sale order through the entry's sourcebillid, and option 0
        // looks up the return order; H with change type 3 is refused in both cases, while change
        // type 1 passes.
        assertEquals(message, DeliveryOrderPushHelper.checkRetailOrderAllowPush(exchange("1", saleOrder)));
        assertEquals(message, DeliveryOrderPushHelper.checkRetailOrderAllowPush(exchange("0", returnOrder)));
        assertEquals("", DeliveryOrderPushHelper.checkRetailOrderAllowPush(exchange("1", plainOrder)));
    }

    @Test
    public void checkDeliveryOrderAllowPushMessages() {
        // The delivery status is matched by its number, F011, not by its key.
        DynamicObject paused = bill("ocococ_deliveryorder", "deliveryallstatus", bill("ococic_deliverstatus", "number", "F011"));
        DynamicObject material = serialItem.getDynamicObject("material");
        DynamicObject noSerial = bill("ocococ_deliveryorder", "distributionmode", bill("ocdbd_distributionmode", "number", "A"));
        row(noSerial, "entryentity", "material", material);
        DynamicObject pickUp = bill("ocococ_deliveryorder", "distributionmode", bill("ocdbd_distributionmode", "number", "E"));
        row(pickUp, "entryentity", "material", material);
        DynamicObject initOrder = saved(bill("ocpos_saleorder", "isinitbill", true));
        DynamicObject init = bill("ocococ_deliveryorder");
        row(init, "entryentity", "corebillid", initOrder.getPkValue(), "corebillentity", "ocpos_saleorder");

        assertEquals("标准零售发货单： 发货状态 = 暂停发货，不生成销售出库单。",
            DeliveryOrderPushHelper.checkDeliveryOrderAllowPush(paused, "ocococ_deliveryorder_RD_S"));
        assertEquals("", DeliveryOrderPushHelper.checkDeliveryOrderAllowPush(paused, "ocococ_deliveryorder_RD"));
        // Distribution mode A with a serial-managed material and no serial number is refused,
        // while mode E with the same row passes.
        assertEquals("序列号为空，不生成销售出库单", DeliveryOrderPushHelper.checkDeliveryOrderAllowPush(noSerial, "ocococ_deliveryorder_RD"));
        assertEquals("", DeliveryOrderPushHelper.checkDeliveryOrderAllowPush(pickUp, "ocococ_deliveryorder_RD"));
        // The entry's corebillid and corebillentity lead to the saved sale order whose isinitbill
        // flag is set.
        assertEquals("初始化单据，不生成销售出库单", DeliveryOrderPushHelper.checkDeliveryOrderAllowPush(init, "ocococ_deliveryorder_RD"));
    }

    //商品及其物料，物料是否启用序列号
    private static DynamicObject item(boolean enableSerial) {
        DynamicObject material = saved(bill("bd_material"));
        // The inventory info is matched to its material through masterid.
        saved(bill("bd_materialinventoryinfo", "masterid", material, "enableserial", enableSerial));
        return saved(bill("ocdbd_iteminfo", "material", material));
    }

    private static DynamicObject retailBill(String srcBillType, DynamicObject item, String serialNumber) {
        DynamicObject retailBill = bill("ocococ_retailbill", "srcbilltype", srcBillType);
        // Each call gives one goods row with one delivery row that is not yet delivered and has
        // the given serial number, or none.
        row(row(retailBill, "entryentity", "goodsid", item), "ribilldelivery", "isdelivery", false, "deliveryserialnumber", serialNumber);
        return retailBill;
    }

    private static DynamicObject exchange(String saleOption, DynamicObject sourceBill) {
        DynamicObject retailBill = bill("ocococ_retailbill", "saleoption", saleOption);
        // The item is always the plain one, so the serial number check cannot refuse these bills
        // and only the exchange check is exercised.
        row(retailBill, "entryentity", "goodsid", plainItem, "sourcebillid", sourceBill.getPkValue());
        return retailBill;
    }
}

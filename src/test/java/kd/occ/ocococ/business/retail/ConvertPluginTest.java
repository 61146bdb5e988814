/*
 * Checks the conversion steps that fill target bills when a retail bill is pushed: the inventory
 * scheme fields copied onto every sales outbound entry, and the consignee filled on delivery
 * orders. The first test goes through AutoPushHelper and loads the saved target; the second calls
 * ConvertServiceHelper.push directly and reads the unsaved targets it returns.
 */
package kd.occ.ocococ.business.retail;

import static kd.occ.ocococ.business.TestBills.bill;
import static kd.occ.ocococ.business.TestBills.row;
import static kd.occ.ocococ.business.TestBills.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.occ.ocococ.business.TestBills;
import kd.occ.ocococ.business.push.AutoPushHelper;

public class ConvertPluginTest {

    //零售单下推销售出库单：表头库存方案写入每个分录
    @Test
    public void retailBillConvertPluginCopiesInvSchemeToEntries() {
        DynamicObject invStatus = saved(bill("bd_invstatus", "number", "110"));
        DynamicObject outInvStatus = saved(bill("bd_invstatus", "number", "111"));
        // Inbound and outbound sides use different statuses and owner and keeper types, so a swap
        // between the two sides would show in the assertions.
        DynamicObject invScheme = saved(bill("im_invscheme", "invstatus", invStatus, "ownertype", "bos_org", "keepertype", "bos_org",
            "outinvstatus", outInvStatus, "outownertype", "bd_customer", "outkeepertype", "bd_supplier"));
        DynamicObject retailBill = bill("ocococ_retailbill", "billno", "LSD-OUT", "invscheme", invScheme);
        row(retailBill, "entryentity", "qty", 1);
        row(retailBill, "entryentity", "qty", 2);
        saved(retailBill);

        // Submit is enough here; only the entries of the saved target are checked.
        OperationResult result = AutoPushHelper.autoPushBill(retailBill.getPkValue(), "ocococ_retailbill", "im_saloutbill", "submit");

        DynamicObject salOutBill = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "im_saloutbill");
        List<DynamicObject> entries = salOutBill.getDynamicObjectCollection("billentry");
        assertEquals(2, entries.size());
        for (DynamicObject entry : entries) {
            assertEquals(Arrays.asList(invStatus.getPkValue(), "bos_org", "bos_org", outInvStatus.getPkValue(), "bd_customer", "bd_supplier"),
                Arrays.asList(entry.getDynamicObject("invstatus").getPkValue(), entry.get("ownertype"), entry.get("keepertype"),
                    entry.getDynamicObject("outinvstatus").getPkValue(), entry.get("outownertype"), entry.get("outkeepertype")));
        }
    }

    //零售单下推发货单：没有收货人时取当前用户，已有收货人不变
    @Test
    public void retailConvertDeliveryPluginFillsEmptyConsignee() {
        // The push fills an empty consignee from the current user, so signIn has to run first.
        TestBills.signIn();
        DynamicObject withoutConsignee = saved(bill("ocococ_retailbill", "billno", "LSD-NOBODY"));
        DynamicObject withConsignee = saved(bill("ocococ_retailbill", "billno", "LSD-SOMEBODY", "consignee", "李四"));
        PushArgs pushArgs = new PushArgs("ocococ_retailbill", "ocococ_deliveryorder",
            Arrays.asList(new ListSelectedRow(withoutConsignee.getPkValue()), new ListSelectedRow(withConsignee.getPkValue())));

        // The targets are built in memory and not saved, and come back in the order the source
        // rows were selected.
        List<DynamicObject> targets = ConvertServiceHelper.push(pushArgs).loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
            EntityMetadataCache.getDataEntityType("ocococ_deliveryorder"));

        // The user's name and phone fill the consignee fields, and alladdress gets a fixed value.
        assertEquals(Arrays.asList("测试用户", "13900000000", "XXXXXXXXXXX"),
            Arrays.asList(targets.get(0).get("consignee"), targets.get(0).get("consigneephone"), targets.get(0).get("alladdress")));
        assertEquals("李四", targets.get(1).get("consignee"));
    }
}

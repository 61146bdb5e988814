/*
 * Runs the retail-to-delivery flow once. It saves a user and sets that user's id as the request's
 * current user, then saves a retail bill with two goods rows, each carrying one delivery row.
 * DeliveryOrderPushHelper then pushes and audits a delivery order. The generated order is found
 * through the flowing record keyed by the retail bill, passed through
 * DeliveryOrderBotpHelper.afterConvert, updated and printed.
 */
package kd.occ.ocococ.example;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.BotpFlowingHelper;
import kd.occ.ocococ.business.deliveryorder.DeliveryOrderBotpHelper;
import kd.occ.ocococ.business.push.DeliveryOrderPushHelper;

/**
 * @Description 示例：扮演平台的角色，登录用户，保存零售单，自动下推发货单并审核，再计算发货单金额
 */
public class RetailBillPushExample {

    public static void main(String[] args) {
        // 平台登录：当前用户
        DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        user.set("name", "张三");
        user.set("phone", "13800000000");
        SaveServiceHelper.save(user);
        RequestContext.get().setUserId(user.getLong("id"));

        // 零售单：两行商品，各带一行交付明细，没有收货人
        DynamicObject retailBill = new DynamicObject(EntityMetadataCache.getDataEntityType("ocococ_retailbill"));
        retailBill.set("billno", "LSD-0001");
        retailBill.set("istax", true);
        retailBill.set("exchangerate", BigDecimal.ONE);
        // At a 13 percent rate the two rows are worth 2 × 113.00 + 1 × 56.50 = 282.50 including
        // tax.
        addGoods(retailBill, "2", "113.00");
        addGoods(retailBill, "1", "56.50");
        SaveServiceHelper.save(retailBill);

        // The result is only printed, not checked; the code below looks up the delivery order
        // either way.
        JSONObject result = DeliveryOrderPushHelper.billAutoPushOcocBillAudit(retailBill, "ocococ_retailbill");
        System.out.println("下推结果：" + result.toJSONString());

        // 由下推记录找到生成的发货单，转换后计算金额
        QFilter qFilter = new QFilter("sourcebillid", "=", retailBill.getPkValue());
        // Only targetbillid is loaded and only the first flowing record is used, so this assumes
        // at least one exists for the retail bill.
        DynamicObject flowing = BusinessDataServiceHelper.load(BotpFlowingHelper.BOTP_FLOWING, "targetbillid", qFilter.toArray())[0];
        DynamicObject deliveryOrder = BusinessDataServiceHelper.loadSingle(flowing.get("targetbillid"), "ocococ_deliveryorder");
        DeliveryOrderBotpHelper.afterConvert(deliveryOrder);
        // The prints below read the in-memory object, so update only matters for what is stored.
        SaveServiceHelper.update(deliveryOrder);
        System.out.println("发货单状态：" + deliveryOrder.getString("billstatus"));
        System.out.println("收货人：" + deliveryOrder.getString("consignee") + " " + deliveryOrder.getString("consigneephone"));
        System.out.println("价税合计：" + deliveryOrder.getBigDecimal("taxallamount")
                + "，金额：" + deliveryOrder.getBigDecimal("totalamount")
                + "，税额：" + deliveryOrder.getBigDecimal("totaltaxamount"));
    }

    private static void addGoods(DynamicObject retailBill, String qty, String taxPrice) {
        // Rows are built from each collection's own type so they fit the entry schema. The strings
        // become exact BigDecimals, keeping 56.50 at scale 2, and the delivery row repeats the
        // goods quantity.
        DynamicObject goods = new DynamicObject(retailBill.getDynamicObjectCollection("entryentity").getDynamicObjectType());
        goods.set("qty", new BigDecimal(qty));
        goods.set("taxprice", new BigDecimal(taxPrice));
        goods.set("taxrate", new BigDecimal(13));
        DynamicObject delivery = new DynamicObject(goods.getDynamicObjectCollection("ribilldelivery").getDynamicObjectType());
        delivery.set("qty", new BigDecimal(qty));
        goods.getDynamicObjectCollection("ribilldelivery").add(delivery);
        retailBill.getDynamicObjectCollection("entryentity").add(goods);
    }
}

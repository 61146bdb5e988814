/*
 * Pushes a delivery-status, order-status or sign-status change from the chosen rows of a delivery
 * order to the retail bills those rows came from, and then to the sale or return orders behind
 * those retail bills. Each public method runs the same stages. First it walks the delivery rows,
 * updating them when the method changes them, and collects the retail delivery-row ids and retail
 * bill ids they point to. It returns early when no chosen row came from a retail bill. Next it
 * loads, updates and saves the retail bills, collecting a map of linked sale orders. Last it loads
 * each sale order and writes the change there. The stages share nothing but the local id lists and
 * map.
 */
package kd.occ.ocococ.business.rewrite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 发货单状态回写零售单及关联销售单的帮助类
 */
public class DeliveryOrderWriteBackHelper
{
    /**
     * 更新发货单、零售单及关联销售单的发货状态
     */
    public static void updateDeliveryOrderAndOtherDeliveryStatus(DynamicObject deliveryOrder,
            List<Long> deliveryIds, DynamicObject toDeliveryStatus)
    {
        // isUpdate records whether the delivery order needs saving. isUpdateHeadStatus starts
        // true, and any row that is not chosen and sits at a different status clears it.
        boolean isUpdate = false;
        boolean isUpdateHeadStatus = true;

        // 零售单下推的发货单才需要回写零售单
        List<Long> retailBillIds = new ArrayList<>(0);
        // retailDeliveryIds is only tested with contains, so repeated ids do no harm.
        // retailBillIds is kept free of duplicates so that each retail bill is loaded once.
        List<Long> retailDeliveryIds = new ArrayList<>(0);

        DynamicObjectCollection deliveryEntrys =
                deliveryOrder.getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(deliveryEntrys))
        {
            for (DynamicObject deliveryEntry : deliveryEntrys)
            {
                long deliveryPkId = DynamicObjectUtils.getPkValue(deliveryEntry);
                // An empty deliveryIds list treats every row as chosen. In that case no row can
                // clear isUpdateHeadStatus, so the header always gets the target status.
                if (CollectionUtils.isEmpty(deliveryIds) || deliveryIds.contains(deliveryPkId))
                {
                    isUpdate = true;
                    deliveryEntry.set("deliverystatus", toDeliveryStatus);

                    String srcbillentity = deliveryEntry.getString("srcbillentity");
                    long srcbillentryid = deliveryEntry.getLong("srcbillentryid");
                    // Only rows whose source entity is the retail bill and whose source entry id
                    // is positive feed the retail stage. srcbillentryid is the retail delivery-row
                    // id, and srcbilleid is the retail bill id.
                    if (StringUtils.equals(srcbillentity, "ocococ_retailbill") && srcbillentryid > 0)
                    {
                        retailDeliveryIds.add(srcbillentryid);

                        long srcbilleid = deliveryEntry.getLong("srcbilleid");
                        if (!retailBillIds.contains(srcbilleid))
                        {
                            retailBillIds.add(srcbilleid);
                        }
                    }
                }
                else
                {
                    // 其余明细行状态都与目标状态一致时，才更新表头的发货状态
                    DynamicObject deliveryStatus = deliveryEntry.getDynamicObject("deliverystatus");
                    // Statuses are compared by primary key. A row that is not chosen and has no
                    // status also blocks the header update. Example: rows A, B and C, deliveryIds
                    // = [A], B already at the target and C empty. isUpdateHeadStatus ends false,
                    // so only row A changes.
                    if (deliveryStatus == null || DynamicObjectUtils.getPkValue(toDeliveryStatus) != DynamicObjectUtils
                            .getPkValue(deliveryStatus))
                    {
                        isUpdateHeadStatus = false;
                    }
                }
            }

            // This sits inside the non-empty check, so an order with no rows never has its header
            // status set, even though the flag is still true.
            if (isUpdateHeadStatus)
            {
                isUpdate = true;
                deliveryOrder.set("deliveryallstatus", toDeliveryStatus);
            }
        }

        if (isUpdate)
        {
            // The delivery order is saved before the retail stage, so its change persists even
            // when the method returns early below.
            SaveServiceHelper.update(deliveryOrder);
        }

        if (CollectionUtils.isEmpty(retailBillIds))
        {
            return;
        }

        // 下面处理零售单对应发货行的回写
        isUpdate = false;

        // saleOrderId, saleOption and orderStatus are scratch variables that are reused, first in
        // the retail loop and then in the sale-order loop.
        long saleOrderId = 0;
        String saleOption = "";
        // 关联的各销售单及其销售类型
        Map<Long, String> saleOrderOptions = new LinkedHashMap<>(0);
        // isUpdateAll is reset for each retail bill. It stays true only if every delivery row of
        // that bill is among the changed rows.
        boolean isUpdateAll = true;
        String orderStatus = "";

        List<Long> saleOrderDeliveryIds = new ArrayList<>(0);
        DynamicObject[] retailBills = BusinessDataServiceHelper.load(retailBillIds.toArray(),
                MetadataServiceHelper.getDataEntityType("ocococ_retailbill"));
        for (DynamicObject retailBill : retailBills)
        {
            // orderStatus starts from the bill's stored value, so that value is written back
            // unchanged when the target status matches none of the fixed ids tested below.
            orderStatus = retailBill.getString("orderstatus");
            isUpdateAll = true;
            DynamicObjectCollection rtItemEntrys = retailBill.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(rtItemEntrys))
            {
                continue;
            }

            for (DynamicObject rtItemEntry : rtItemEntrys)
            {
                DynamicObjectCollection rtDeliveryEntrys =
                        rtItemEntry.getDynamicObjectCollection("ribilldelivery");
                if (CollectionUtils.isEmpty(rtDeliveryEntrys))
                {
                    continue;
                }

                for (DynamicObject deliveryEntry : rtDeliveryEntrys)
                {
                    long deliveryEntryId = DynamicObjectUtils.getPkValue(deliveryEntry);
                    // Retail delivery rows are matched by primary key against the srcbillentryid
                    // values collected from the delivery order.
                    if (retailDeliveryIds.contains(deliveryEntryId))
                    {
                        isUpdate = true;
                        deliveryEntry.set("deliverystatus", toDeliveryStatus);

                        // 记录对应的销售单发货行
                        long srcdeliveryentryid = deliveryEntry.getLong("srcdeliveryentryid");
                        // Sale-order delivery-row ids from all retail bills go into one list, and
                        // later every linked sale order is matched against that whole list.
                        saleOrderDeliveryIds.add(srcdeliveryentryid);

                        // The sale order comes from the item row's sourcebillid. An item row
                        // without a source gives a value that the skip on ids of 0 or less filters
                        // out later.
                        saleOrderId = rtItemEntry.getLong("sourcebillid");

                        // 销售类型决定回写销售单还是退货单
                        saleOption = retailBill.getString("saleoption");
                        saleOrderOptions.put(saleOrderId, saleOption);
                    }
                    else
                    {
                        // Any delivery row of this bill that is not being changed makes the bill
                        // only partly updated.
                        isUpdateAll = false;
                    }
                }
            }

            // 关联主单的订单状态
            if (DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026078976696892416L
                    || DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026079259451832320L)
            {
                // Reached when the target status id equals one of the first two fixed ids tested
                // above. The bill becomes "B" when all its delivery rows changed, otherwise "C".
                // Example: a bill with delivery rows R1 and R2 where only R1 matched gives "C".
                if (isUpdateAll)
                {
                    orderStatus = "B";
                }
                else
                {
                    orderStatus = "C";
                }
            }
            else if (DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026080474264747008L
                    || DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026080809389766656L
                    || DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1052882173696474112L)
            {
                // Reached when the target status id equals one of the three fixed ids in the
                // second group. This happens whether or not the bill's rows all changed.
                orderStatus = "E";
            }

            // Every retail bill that has item rows gets orderStatus set, even if none of its rows
            // matched. Because isUpdate is shared across bills, all loaded bills are saved
            // together once any row of any bill matched.
            retailBill.set("orderstatus", orderStatus);
        }

        if (isUpdate)
        {
            SaveServiceHelper.update(retailBills);
        }

        for (Map.Entry<Long, String> saleOrderOption : saleOrderOptions.entrySet())
        {
            saleOrderId = saleOrderOption.getKey();
            saleOption = saleOrderOption.getValue();
            // Ids of 0 or less are skipped without loading anything.
            if (saleOrderId <= 0)
            {
                continue;
            }

            isUpdate = false;
            isUpdateAll = true;

            String entityNumber = "ocpos_saleorder";
            // A saleoption of "0" routes the write-back to the return-order entity. Any other
            // value, including null, uses the sale-order entity.
            if (StringUtils.equals(saleOption, "0"))
            {
                // 退货单
                entityNumber = "ocpos_saleorder_return";
            }

            DynamicObject saleOrder =
                    BusinessDataServiceHelper.loadSingle(saleOrderId, entityNumber);
            // The sale order's stored status is the default. It is kept when the target status id
            // matches none of the fixed ids.
            orderStatus = saleOrder.getString("orderstatus");

            DynamicObjectCollection itemEntrys =
                    saleOrder.getDynamicObjectCollection("goodsentryentity");
            // An order with no goods rows is skipped before its status is set, so it is neither
            // changed nor saved.
            if (CollectionUtils.isEmpty(itemEntrys))
            {
                continue;
            }

            for (DynamicObject itemEntry : itemEntrys)
            {
                DynamicObjectCollection saleOrderDeliverys =
                        itemEntry.getDynamicObjectCollection("salesorderdelivery");
                if (CollectionUtils.isEmpty(saleOrderDeliverys))
                {
                    continue;
                }

                for (DynamicObject saleOrderDelivery : saleOrderDeliverys)
                {
                    long deliveryPkId = DynamicObjectUtils.getPkValue(saleOrderDelivery);
                    // The same rule as in the retail stage applies. A single sale-order delivery
                    // row outside the collected ids makes isUpdateAll false for this order.
                    if (saleOrderDeliveryIds.contains(deliveryPkId))
                    {
                        saleOrderDelivery.set("deliverystatus", toDeliveryStatus);
                        isUpdate = true;
                    }
                    else
                    {
                        isUpdateAll = false;
                    }
                }
            }

            // 关联主单的订单状态
            if (DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026078976696892416L
                    || DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026079259451832320L)
            {
                // This uses the same status-id mapping as the retail stage: "B" when every
                // delivery row of the sale order matched, "C" when only some did.
                if (isUpdateAll)
                {
                    orderStatus = "B";
                }
                else
                {
                    orderStatus = "C";
                }
            }
            else if (DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026080474264747008L
                    || DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026080809389766656L
                    || DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1052882173696474112L)
            {
                orderStatus = "E";
            }

            // The status is set on the loaded object, but it is saved only when at least one of
            // the order's delivery rows matched.
            saleOrder.set("orderstatus", orderStatus);

            if (isUpdate)
            {
                SaveServiceHelper.update(saleOrder);
            }
        }
    }

    /**
     * 更新零售单及对应销售单的订单状态
     */
    public static void updateDeliveryOrderAndOtherOrderStatus(DynamicObject deliveryOrder,
            List<Long> deliveryIds, String orderStatus)
    {
        // No delivery-order field changes in this method and the delivery order is never saved.
        // isUpdate is used only for the retail bills.
        boolean isUpdate = false;

        // 零售单下推的发货单才需要回写零售单
        List<Long> retailBillIds = new ArrayList<>(0);
        List<Long> retailDeliveryIds = new ArrayList<>(0);

        DynamicObjectCollection deliveryEntrys =
                deliveryOrder.getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(deliveryEntrys))
        {
            for (DynamicObject deliveryEntry : deliveryEntrys)
            {
                long deliveryPkId = DynamicObjectUtils.getPkValue(deliveryEntry);
                // Row selection is the same as in the delivery-status method: an empty deliveryIds
                // list counts every row.
                if (CollectionUtils.isEmpty(deliveryIds) || deliveryIds.contains(deliveryPkId))
                {
                    String srcbillentity = deliveryEntry.getString("srcbillentity");
                    long srcbillentryid = deliveryEntry.getLong("srcbillentryid");
                    if (StringUtils.equals(srcbillentity, "ocococ_retailbill") && srcbillentryid > 0)
                    {
                        retailDeliveryIds.add(srcbillentryid);

                        long srcbilleid = deliveryEntry.getLong("srcbilleid");
                        if (!retailBillIds.contains(srcbilleid))
                        {
                            retailBillIds.add(srcbilleid);
                        }
                    }
                }
            }
        }

        if (CollectionUtils.isEmpty(retailBillIds))
        {
            return;
        }

        // 下面处理零售单的回写
        isUpdate = false;

        long saleOrderId = 0;
        String saleOption = "";
        // 关联的各销售单及其销售类型
        Map<Long, String> saleOrderOptions = new LinkedHashMap<>(0);
        DynamicObject[] retailBills = BusinessDataServiceHelper.load(retailBillIds.toArray(),
                MetadataServiceHelper.getDataEntityType("ocococ_retailbill"));
        for (DynamicObject retailBill : retailBills)
        {
            DynamicObjectCollection rtItemEntrys = retailBill.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(rtItemEntrys))
            {
                continue;
            }

            for (DynamicObject rtItemEntry : rtItemEntrys)
            {
                DynamicObjectCollection rtDeliveryEntrys =
                        rtItemEntry.getDynamicObjectCollection("ribilldelivery");
                if (CollectionUtils.isEmpty(rtDeliveryEntrys))
                {
                    continue;
                }

                for (DynamicObject deliveryEntry : rtDeliveryEntrys)
                {
                    long deliveryEntryId = DynamicObjectUtils.getPkValue(deliveryEntry);
                    // A matched row only records its sale order here. No row-level field is
                    // changed.
                    if (retailDeliveryIds.contains(deliveryEntryId))
                    {
                        // 记录关联的销售单
                        saleOrderId = rtItemEntry.getLong("sourcebillid");

                        // 销售类型决定回写销售单还是退货单
                        saleOption = retailBill.getString("saleoption");
                        saleOrderOptions.put(saleOrderId, saleOption);
                    }
                }
            }

            // 更新状态
            isUpdate = true;
            // Every loaded retail bill with at least one item row receives the status, whether or
            // not any of its rows matched. A bill with no item rows is skipped by the continue
            // above and is not touched.
            retailBill.set("orderstatus", orderStatus);
        }

        if (isUpdate)
        {
            SaveServiceHelper.update(retailBills);
        }

        // The sale-order map is built the same way as in the delivery-status method: last
        // saleoption wins, in first-seen order.
        for (Map.Entry<Long, String> saleOrderOption : saleOrderOptions.entrySet())
        {
            saleOrderId = saleOrderOption.getKey();
            saleOption = saleOrderOption.getValue();
            if (saleOrderId <= 0)
            {
                continue;
            }

            String entityNumber = "ocpos_saleorder";
            if (StringUtils.equals(saleOption, "0"))
            {
                // 退货单
                entityNumber = "ocpos_saleorder_return";
            }

            // The status is written and saved on each linked sale or return order with no row
            // matching and no check that it changed.
            DynamicObject saleOrder =
                    BusinessDataServiceHelper.loadSingle(saleOrderId, entityNumber);
            saleOrder.set("orderstatus", orderStatus);

            SaveServiceHelper.update(saleOrder);
        }
    }

    /**
     * 更新发货单、零售单及关联销售单的签收状态
     */
    public static void updateDeliveryOrderAndOtherSignStatus(DynamicObject deliveryOrder,
            List<Long> deliveryIds, String toSignStatus)
    {
        // isUpdate and isUpdateHeadStatus play the same roles as in the delivery-status method.
        // Here the status is a plain string instead of a referenced object.
        boolean isUpdate = false;
        boolean isUpdateHeadStatus = true;

        // 零售单下推的发货单才需要回写零售单
        List<Long> retailBillIds = new ArrayList<>(0);
        List<Long> retailDeliveryIds = new ArrayList<>(0);

        DynamicObjectCollection deliveryEntrys =
                deliveryOrder.getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(deliveryEntrys))
        {
            for (DynamicObject deliveryEntry : deliveryEntrys)
            {
                long deliveryPkId = DynamicObjectUtils.getPkValue(deliveryEntry);
                if (CollectionUtils.isEmpty(deliveryIds) || deliveryIds.contains(deliveryPkId))
                {
                    isUpdate = true;
                    // Chosen rows receive the sign status directly. Their source fields are then
                    // checked exactly as in the other two methods.
                    deliveryEntry.set("signstatus", toSignStatus);

                    String srcbillentity = deliveryEntry.getString("srcbillentity");
                    long srcbillentryid = deliveryEntry.getLong("srcbillentryid");
                    if (StringUtils.equals(srcbillentity, "ocococ_retailbill") && srcbillentryid > 0)
                    {
                        retailDeliveryIds.add(srcbillentryid);

                        long srcbilleid = deliveryEntry.getLong("srcbilleid");
                        if (!retailBillIds.contains(srcbilleid))
                        {
                            retailBillIds.add(srcbilleid);
                        }
                    }
                }
                else
                {
                    // 其余明细行状态都与目标状态一致时，才更新表头的签收状态
                    String signStatus = deliveryEntry.getString("signstatus");
                    // A string comparison: a null sign status on a row that is not chosen counts
                    // as different unless the target is also null.
                    if (!StringUtils.equals(signStatus, toSignStatus))
                    {
                        isUpdateHeadStatus = false;
                    }
                }
            }

            if (isUpdateHeadStatus)
            {
                isUpdate = true;
                deliveryOrder.set("signallstatus", toSignStatus);
            }
            else if (StringUtils.equals(toSignStatus, "D"))
            {
                // A partial result with target "D" is still written to the header, as "C".
                // Example: rows A and B, deliveryIds = [A], target "D" and B at "A" gives a header
                // of "C". Any other partial target leaves the header alone.
                isUpdate = true;
                deliveryOrder.set("signallstatus", "C");
            }
        }

        if (isUpdate)
        {
            // The delivery order is saved before the retail stage, so it persists even if no
            // retail bill is linked.
            SaveServiceHelper.update(deliveryOrder);
        }

        if (CollectionUtils.isEmpty(retailBillIds))
        {
            return;
        }

        // 下面处理零售单对应发货行的回写，如果是零售退货单，则不需要回写销售单中状态了
        isUpdate = false;

        long saleOrderId = 0;
        String saleOption = "";
        // 关联的各销售单及其销售类型
        Map<Long, String> saleOrderOptions = new LinkedHashMap<>(0);

        // Collected sale-order delivery-row ids from all retail bills share this one list. Unlike
        // the delivery-status method, no retail bill's order status is recomputed here.
        List<Long> saleOrderDeliveryIds = new ArrayList<>(0);
        DynamicObject[] retailBills = BusinessDataServiceHelper.load(retailBillIds.toArray(),
                MetadataServiceHelper.getDataEntityType("ocococ_retailbill"));
        for (DynamicObject retailBill : retailBills)
        {
            DynamicObjectCollection rtItemEntrys = retailBill.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(rtItemEntrys))
            {
                continue;
            }

            for (DynamicObject rtItemEntry : rtItemEntrys)
            {
                DynamicObjectCollection rtDeliveryEntrys =
                        rtItemEntry.getDynamicObjectCollection("ribilldelivery");
                if (CollectionUtils.isEmpty(rtDeliveryEntrys))
                {
                    continue;
                }

                for (DynamicObject deliveryEntry : rtDeliveryEntrys)
                {
                    long deliveryEntryId = DynamicObjectUtils.getPkValue(deliveryEntry);
                    // Rows that are not matched have no effect, because this method tracks no
                    // all-rows flag.
                    if (retailDeliveryIds.contains(deliveryEntryId))
                    {
                        isUpdate = true;
                        deliveryEntry.set("signstatus", toSignStatus);

                        // 记录对应的销售单发货行
                        long srcdeliveryentryid = deliveryEntry.getLong("srcdeliveryentryid");
                        saleOrderDeliveryIds.add(srcdeliveryentryid);

                        saleOrderId = rtItemEntry.getLong("sourcebillid");

                        // 获取零售退货单的标记，如果是退货单，则不需要更新关联的销售单状态
                        saleOption = retailBill.getString("saleoption");
                        saleOrderOptions.put(saleOrderId, saleOption);
                    }
                }
            }
        }

        // All loaded retail bills are saved together once any row in any of them matched.
        if (isUpdate)
        {
            SaveServiceHelper.update(retailBills);
        }

        for (Map.Entry<Long, String> saleOrderOption : saleOrderOptions.entrySet())
        {
            saleOrderId = saleOrderOption.getKey();
            saleOption = saleOrderOption.getValue();
            // Return-type bills (saleoption "0") and ids of 0 or less are skipped. That is why
            // this loop always loads the sale-order entity and never the return entity.
            if (saleOrderId <= 0 || StringUtils.equals(saleOption, "0"))
            {
                continue;
            }

            isUpdate = false;
            DynamicObject saleOrder =
                    BusinessDataServiceHelper.loadSingle(saleOrderId, "ocpos_saleorder");
            DynamicObjectCollection itemEntrys =
                    saleOrder.getDynamicObjectCollection("goodsentryentity");
            if (CollectionUtils.isEmpty(itemEntrys))
            {
                continue;
            }

            for (DynamicObject itemEntry : itemEntrys)
            {
                DynamicObjectCollection saleOrderDeliverys =
                        itemEntry.getDynamicObjectCollection("salesorderdelivery");
                if (CollectionUtils.isEmpty(saleOrderDeliverys))
                {
                    continue;
                }

                for (DynamicObject saleOrderDelivery : saleOrderDeliverys)
                {
                    long deliveryPkId = DynamicObjectUtils.getPkValue(saleOrderDelivery);
                    // Only rows whose id is in the pooled list get the sign status. The order's
                    // own status is not recomputed, and the order is saved only when something
                    // matched.
                    if (saleOrderDeliveryIds.contains(deliveryPkId))
                    {
                        saleOrderDelivery.set("signstatus", toSignStatus);
                        isUpdate = true;
                    }
                }

            }

            if (isUpdate)
            {
                SaveServiceHelper.update(saleOrder);
            }
        }
    }
}

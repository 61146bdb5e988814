/*
 * Automatically pushes a retail bill to a delivery order with audit, and supplies the checks that
 * decide whether a retail bill may become a delivery order and a delivery order may become a sales
 * outbound bill. The dispatcher routes by source entity number to the retail-to-delivery push.
 * That push calls AutoPushHelper with the audit operation and turns its OperationResult, or any
 * exception, into a fastjson object with string status and msg fields. The two check methods
 * return an empty string when pushing is allowed and a message otherwise. They read the bill's
 * entries, load item and material inventory data to find serial-number settings, and look up
 * source or core bills by id.
 */
package kd.occ.ocococ.business.push;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @Description 零售单自动下推发货单，及零售单、发货单的下推校验
 **/

public class DeliveryOrderPushHelper {

    /**
     * Logs the collected error text after every push attempt, including an empty line when the
     * push succeeds.
     */
    private static final Log log = LogFactory.getLog(DeliveryOrderPushHelper.class);

    /**
     * 单据标识自动下推/并审核
     *
     * @param dataEntity 零售单数据包
     * @return result
     */
    public static JSONObject billAutoPushOcocBillAudit(DynamicObject dataEntity, String sourceEntityNumber) {
        JSONObject jsonObject = new JSONObject();
        // 判断来源标识
        switch (sourceEntityNumber) {
            // 零售单
            case "ocococ_retailbill": {
                jsonObject = DeliveryOrderPushHelper.billAutoPushDeliveryOrderAudit(dataEntity);
                break;
            }
            // Any other source entity gets status "false" and a not-implemented message, and no
            // push is attempted.
            default: {
                jsonObject.put("status", "false");
                jsonObject.put("msg", String.format("单据标识：%s 自动下推并审核功能未实现。", sourceEntityNumber));
            }
        }
        return jsonObject;
    }

    /**
     * 自动下推零售单生成发货通知单并审核
     *
     * @param dataEntity 零售单数据包
     * @return json
     */
    public static JSONObject billAutoPushDeliveryOrderAudit(DynamicObject dataEntity) {
        JSONObject jsonResult = new JSONObject();
        //是否下推成功：默认：false
        boolean isSuccessPush = false;
        StringBuilder errorMessage = new StringBuilder();
        try {
            // The retail bill's primary key is read as a long and pushed as the single source row,
            // with audit so the delivery order is submitted and then audited.
            long retailId = DynamicObjectUtils.getPkValue(dataEntity);
            OperationResult pushResult = AutoPushHelper.autoPushBill(retailId, "ocococ_retailbill",
                "ocococ_deliveryorder", "audit");
            // 下推失败
            if (pushResult == null) {
                // AutoPushHelper returns null when no target bill was saved for the submit and
                // audit, so that case ends here as a failure message naming the bill number.
                errorMessage.append(String.format("零售单%s下推失败:null",
                    DynamicObjectUtils.getString(dataEntity, "billno")));
            } else if (!pushResult.isSuccess()) {        // 下推失败
                // Same order as in AutoPushHelper: error and validation info, then the interaction
                // prompt, then the plain message only when nothing else was added.
                errorMessage.append(ObjectUtils.nullSafeToString(pushResult.getAllErrorOrValidateInfo()));
                if (pushResult.getInteractionContext() != null) {
                    errorMessage.append(pushResult.getInteractionContext().getSimpleMessage());
                }
                if (errorMessage.length() == 0) {
                    errorMessage.append(pushResult.getMessage());
                }
            } else {
                isSuccessPush = true;
            }
        } catch (Exception e) {
            // Any exception from reading the key through the push is caught, so the caller always
            // gets a JSON result carrying the exception message.
            errorMessage.append(String.format("零售单%s下推异常:%s",
                DynamicObjectUtils.getString(dataEntity, "billno"), e.getMessage()));
        }
        log.info(errorMessage.toString());
        if (isSuccessPush) {
            jsonResult.put("status", "true");
        } else {
            jsonResult.put("status", "false");
        }
        // status is the string "true" or "false", not a boolean; msg is empty on success.
        jsonResult.put("msg", errorMessage.toString());
        return jsonResult;
    }

    /**
     * @Description 校验零售单是否允许下推
     * @Param dataEntity :零售单
     * @return java.lang.String
     */
    public static String checkRetailOrderAllowPush(DynamicObject dataEntity) {
        // 零售单分录
        String msg = "";
        // With no entries the bill passes with an empty message and both checks below are skipped.
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return msg;
        }
        for (DynamicObject entry : entryentity) {
            // 商品
            DynamicObject goods = DynamicObjectUtils.getDynamicObject(entry, "goodsid");
            // The goods is reloaded by its id from ocdbd_iteminfo to read its material reference.
            goods = BusinessDataServiceHelper.loadSingle(goods.getPkValue(), "ocdbd_iteminfo");
            // 基础物料
            DynamicObject material = DynamicObjectUtils.getDynamicObject(goods, "material");
            Object materialId = material.getPkValue();
            //校验商品是否开启序列号管理，如开启序列号，则序列管理逻辑执行
            QFilter qFilter = new QFilter("masterid", "=", materialId);
            // Only the first matching inventory record's enableserial flag is read; no record or a
            // false flag means this entry needs no serial check.
            DynamicObject[] materialInventoryInfos = BusinessDataServiceHelper.load("bd_materialinventoryinfo", "enableserial", qFilter.toArray());
            if (materialInventoryInfos.length == 0) {
                continue;
            }
            boolean enableSerial = materialInventoryInfos[0].getBoolean("enableserial");
            if (!enableSerial) {
                continue;
            }
            DynamicObjectCollection ribilldelivery = entry.getDynamicObjectCollection("ribilldelivery");
            if (CollectionUtils.isEmpty(ribilldelivery)) {
                continue;
            }
            for (DynamicObject delivery : ribilldelivery) {
                boolean isdelivery = delivery.getBoolean("isdelivery");
                String deliveryserialnumber = delivery.getString("deliveryserialnumber");

                String srcBillType = dataEntity.getString("srcbilltype");
                // 仅来源单据类型为 L、S 的零售单校验序列号
                boolean isFromOls = StringUtils.equals(srcBillType, "L") || StringUtils.equals(srcBillType, "S");
                // Example: srcbilltype "L", isdelivery false and an empty deliveryserialnumber set
                // the message; the same row under any srcbilltype other than L or S passes.
                if (!isdelivery && StringUtils.isEmpty(deliveryserialnumber) && isFromOls) {
                    msg = "序列号为空，不生成发货单。";
                    // The break only ends this entry's delivery rows; the outer loop goes on, and
                    // later entries can set the same message again.
                    break;
                }
            }
        }

        // 如果是零售换货 并且是补差 不生成发货单
        long sourcebillid = entryentity.get(0).getLong("sourcebillid");
        // Only the first entry's sourcebillid is checked, and this runs even after the serial
        // check set a message; a matching exchange case overwrites that message.
        if (sourcebillid > 0) {
            DynamicObject sourceBill;
            String srcBizType = "";
            String saleoption = dataEntity.getString("saleoption");

            // saleoption "1" reads ocpos_saleorder and its srcbiztype field; any other value reads
            // ocpos_saleorder_return and its srcbillbiztype field.
            if (saleoption.equals("1")) {
                //销售模式：销售
                String selectFields = "sourcebillid,srcbiztype,srcchangeitemtype";
                sourceBill = BusinessDataServiceHelper.loadSingle(sourcebillid, "ocpos_saleorder", selectFields);
                srcBizType = DynamicObjectUtils.getString(sourceBill, "srcbiztype");
            } else {
                String selectFields = "sourcebillid,srcbillbiztype,srcchangeitemtype";
                sourceBill = BusinessDataServiceHelper.loadSingle(sourcebillid, "ocpos_saleorder_return", selectFields);
                srcBizType = DynamicObjectUtils.getString(sourceBill, "srcbillbiztype");
            }
            // The comparison ignores case, so "h" matches as well as "H"; for any other business
            // type the message from the serial check is kept.
            if (StringUtils.equalsIgnoreCase(srcBizType, "H")) {
                String srcchangeitemtype = DynamicObjectUtils.getString(sourceBill, "srcchangeitemtype");
                //差额: 3
                if (StringUtils.equals(srcchangeitemtype, "3")) {
                    msg = "零售换货：换货类型=补差，不生成发货单。";
                }
            }

        }
        return msg;
    }

    /**
     * @Description 校验发货单是否允许下推（销售出库单）
     * @Param dataEntity :发货单
     * @return java.lang.String
     */
    public static String checkDeliveryOrderAllowPush(DynamicObject dataEntity, String billtypenumber) {
        // Messages are appended rather than replaced, so several failed checks come back joined in
        // one string.
        StringBuilder sbMsg = new StringBuilder();
        // 1.发货单处于暂停发货，不生成销售出库单（标准零售发货单需要判断）
        DynamicObject deliveryallstatus = dataEntity.getDynamicObject("deliveryallstatus");
        if (deliveryallstatus != null) {
            String deliverystatusnumber = deliveryallstatus.getString("number");
            // The pause check applies only to bill type ocococ_deliveryorder_RD_S; other bill
            // types with status F011 pass this step.
            if (StringUtils.equals(billtypenumber, "ocococ_deliveryorder_RD_S")
                && StringUtils.equals(deliverystatusnumber, "F011")) {
                sbMsg.append("标准零售发货单： 发货状态 = 暂停发货，不生成销售出库单。");
            }
        }
        // 商品开启序列号
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        // 2.1 发货模式不=到店自提
        DynamicObject distributionmode = dataEntity.getDynamicObject("distributionmode");
        // When no distribution mode is set, or the mode is E or F, the serial-number check is
        // skipped entirely.
        if (distributionmode != null) {
            String distributionmodeNumber = distributionmode.getString("number");
            //E 到店自提，F 同城自提
            if (!StringUtils.equals(distributionmodeNumber, "E")
                    && !StringUtils.equals(distributionmodeNumber, "F")) {
                if (!CollectionUtils.isEmpty(entryentity)) {
                    for (DynamicObject entry : entryentity) {
                        // 基础物料
                        DynamicObject material = DynamicObjectUtils.getDynamicObject(entry, "material");
                        // The material's primary key is matched against masterid in
                        // bd_materialinventoryinfo, as the retail check does for its material.
                        QFilter qFilter = new QFilter("masterid", "=", DynamicObjectUtils.getPkValue(material));
                        DynamicObject[] materialInventoryInfos = BusinessDataServiceHelper.load("bd_materialinventoryinfo", "enableserial", qFilter.toArray());
                        if (materialInventoryInfos.length == 0) {
                            continue;
                        }
                        boolean enableSerial = materialInventoryInfos[0].getBoolean("enableserial");
                        if (!enableSerial) {
                            continue;
                        }
                        // 2.2 物品开启序列号，序列号必录，否则不生成销售出库单
                        String deliveryserialnumber = entry.getString("deliveryserialnumber");
                        // Appended once for each serial-managed entry without a serial number, so
                        // two such entries give the text twice.
                        if (StringUtils.isEmpty(deliveryserialnumber)) {
                            sbMsg.append("序列号为空，不生成销售出库单");
                        }
                    }
                }
            }
        }
        // 3. 如果是初始化单据不生成出库单
        if (!CollectionUtils.isEmpty(entryentity)) {
            // Only the first entry is checked; its corebillentity names the entity queried, so the
            // isinitbill lookup goes to whichever entity is recorded there.
            long coreBillId = DynamicObjectUtils.getLong(entryentity.get(0), "corebillid");
            String coreBillEntity = DynamicObjectUtils.getString(entryentity.get(0), "corebillentity");
            if (coreBillId > 0 && StringUtils.isNotEmpty(coreBillEntity)) {
                QFilter qFilter = new QFilter("id", "=", coreBillId);
                DynamicObject saleOrder = QueryServiceHelper.queryOne(coreBillEntity, "isinitbill", qFilter.toArray());
                boolean isInitBill = DynamicObjectUtils.getBoolean(saleOrder, "isinitbill");
                if (isInitBill) {
                    sbMsg.append("初始化单据，不生成销售出库单");
                }
            }
        }
        // An empty string means the delivery order may be pushed to a sales outbound bill.
        return sbMsg.toString();
    }

}

/*
 * Writes a delivery status from a triggering row back to a retail bill and to the sales orders it
 * was sourced from. writeBackEachRowData reads the bill id and delivery-entry id from the row and
 * loads the status record numbered F003 once. It then calls two methods that each reload the
 * retail bill by id. The first sets the status on the matching delivery row. The second follows
 * that row's entry source bill number to sales orders and marks their delivery rows. Each method
 * saves what it loaded.
 */
package kd.occ.ocococ.business.rewrite;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class WriteDeliveryStatusBackToRetailAndRetailKD {

    // 执行写回的rebill字段
    private static final String ORDER_DETAIL_ENTRY = "entryentity";
    private static final String CORE_BILL_ID = "corebillid";
    private static final String CORE_BILL_ENTRYID = "corebillentryid";
    private static final String DELIVERY_STATUS = "deliverystatus";

    // 执行写回的各个单据标识
    private static final String LSD_SIGN = "ocococ_retailbill";
    private static final String LSKD_SIGN = "ocpos_saleorder";

    // 要写回的值
    private static final String DELIVERY_STATUS_SIGN = "ococic_deliverstatus";


    /**
     * A null row is ignored, and nothing is written unless the F003 status record exists.
     */
    public static void writeBackEachRowData(DynamicObject eachEntity) {
        if (eachEntity == null){
            return;
        }

        // 要写回的值
        DynamicObject deliveryStatus = getDeliverySentStatus();

        // 获取触发的分录id
        Long corebillentryid = eachEntity.getLong(CORE_BILL_ENTRYID);

        // 获取触发的单据id
        Long corebillid = eachEntity.getLong(CORE_BILL_ID);

        // Both calls receive the retail bill identifier. The retail bill update saves first, then
        // the second call reloads that same bill.
        if (deliveryStatus != null
                && corebillentryid != null
                && corebillid != null){
            // 1、写回零售单
            commonBillEntityDataSetting(deliveryStatus, corebillentryid, corebillid, LSD_SIGN);

            // 2、写回零售云
            retailOrgDataSetting(deliveryStatus, corebillentryid, corebillid, LSD_SIGN);
        }
    }

    /**
     * 将零售单中匹配分录id的交付行设置为指定的发货状态
     * @param deliveryStatus 发货状态
     * @param corebillentryid 交付分录id
     * @param corebillid 单据id
     * @param corebillentity 单据标识
     */
    public static void commonBillEntityDataSetting(DynamicObject deliveryStatus, Long corebillentryid, Long corebillid, String corebillentity){
        //按单据id查询单据
        String selectfields = "id,orderstatus,entryentity,ribilldelivery,ribilldelivery.id,ribilldelivery.deliverystatus";
        // The id filter normally yields one bill, but the loop handles any array returned.
        QFilter idFilter = new QFilter("id", "=", corebillid);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                corebillentity, selectfields, idFilter.toArray());
        if (dynamicObjects != null && dynamicObjects.length > 0){
            for (DynamicObject eachBill :  dynamicObjects){
                // orderstatus becomes B on every loaded bill, even when no delivery row matches.
                eachBill.set("orderstatus", "B");

                DynamicObjectCollection entryentity = eachBill.getDynamicObjectCollection(ORDER_DETAIL_ENTRY);
                for (int j = 0; j < entryentity.size(); j++) {
                    // 获取交付 deliveryStatus entity
                    DynamicObjectCollection deliveryEntity = entryentity.get(j).getDynamicObjectCollection("ribilldelivery");

                    // Entries without delivery rows are skipped.
                    if (deliveryEntity == null || deliveryEntity.size() <= 0){ continue;}

                    for (int i = 0; i < deliveryEntity.size(); i++){
                        // Delivery rows are matched by their own id. For example, with
                        // corebillentryid 7, only the row whose id is 7 gets the status and the
                        // other rows keep theirs.
                        if (deliveryEntity.get(i).get("id").equals(corebillentryid)){
                            deliveryEntity.get(i).set("deliverystatus", deliveryStatus);
                        }
                    }
                }
            }
            // One save after the loop persists both the header change and the row changes.
            SaveServiceHelper.save(dynamicObjects);
        }
    }

    /**
     * 根据零售单分录的源单编号，将发货状态写回零售云销售单
     * @param deliveryStatus 发货状态
     * @param corebillentryid 交付分录id
     * @param corebillid 单据id
     * @param corebillentity 单据标识
     */
    public static void retailOrgDataSetting(DynamicObject deliveryStatus, Long corebillentryid, Long corebillid, String corebillentity){
        //查询单据，获取源单编号。
        String selectfields = "id,orderstatus,entryentity,entryentity.sourcebillno, entryentity.ribilldelivery,entryentity.ribilldelivery.deliverystatus";
        QFilter idFilter = new QFilter("id", "=", corebillid);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                corebillentity, selectfields, idFilter.toArray());
        if (dynamicObjects != null && dynamicObjects.length > 0){
            for (DynamicObject eachBill :  dynamicObjects){
                // This is the same header change as in commonBillEntityDataSetting, saved again at
                // the end of this method.
                eachBill.set("orderstatus", "B");

                DynamicObjectCollection entryentity = eachBill.getDynamicObjectCollection(ORDER_DETAIL_ENTRY);
                for (int j = 0; j < entryentity.size(); j++) {
                    // 获取源单编号
                    String billno = entryentity.get(j).getString("sourcebillno");

                    // 获取交付 deliveryStatus entity
                    DynamicObjectCollection deliveryEntity = entryentity.get(j).getDynamicObjectCollection("ribilldelivery");

                    if (deliveryEntity == null || deliveryEntity.size() <= 0){ continue;}

                    for (int i = 0; i < deliveryEntity.size(); i++){
                        // A null source number skips the write-back. Each matching row triggers
                        // its own sales order load and save.
                        if (deliveryEntity.get(i).get("id").equals(corebillentryid) && billno != null){
                            // 写回零售云
                            setretailOrgDelivery(deliveryStatus, billno, LSKD_SIGN, corebillentryid);
                        }
                    }
                }
            }
            // This saves the retail bill loaded here; this method changes only its header.
            SaveServiceHelper.save(dynamicObjects);
        }
    }

    /**
     * 将指定单据编号的单据所有交付行设置为指定的发货状态
     * @param deliveryStatus 发货状态
     * @param billno 单据编号
     * @param corebillentity 单据标识
     * @param corebillentryid 交付分录id
     */
    public static void setretailOrgDelivery(DynamicObject deliveryStatus, String billno, String corebillentity, Long corebillentryid){
        // Matching is by bill number, so every sales order carrying that number is updated.
        QFilter billnoFilter = new QFilter("billno", "=", billno);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(corebillentity);
        // Every field name from the entity metadata is selected, so the loaded sales orders are
        // complete when saved.
        Object[] fieldKeys = dataEntityType.getAllFields().values().stream().map(IMetadata::getName).toArray();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                corebillentity, StringUtils.join(fieldKeys, ','), billnoFilter.toArray());
        if (dynamicObjects != null && dynamicObjects.length > 0){
            for (DynamicObject eachBill :  dynamicObjects){
                DynamicObjectCollection goodsentryentity = eachBill.getDynamicObjectCollection("goodsentryentity");
                for (int j = 0; j < goodsentryentity.size(); j++) {
                    // 获取 deliveryStatus entity
                    DynamicObjectCollection deliveryEntity = goodsentryentity.get(j).getDynamicObjectCollection("salesorderdelivery");
                    if (deliveryEntity == null || deliveryEntity.size() <= 0) {
                        continue;
                    }

                    // Every delivery row of every goods entry gets the status; corebillentryid
                    // does not narrow this.
                    for (int i = 0; i < deliveryEntity.size(); i++) {
                        deliveryEntity.get(i).set("deliverystatus", deliveryStatus);
                    }
                }
            }
            // The save runs only when at least one sales order was found.
            SaveServiceHelper.save(dynamicObjects);
        }
    }

    /**
     * 获取编码为F003的发货状态
     * @return 发货状态，不存在时返回null
     */
    private static DynamicObject getDeliverySentStatus(){
        // The status record is looked up by its number, and the result is reused for both bills of
        // one trigger.
        QFilter numberFilter = new QFilter("number", "=", "F003");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                DELIVERY_STATUS_SIGN, "id", numberFilter.toArray());
        if (dynamicObjects != null && dynamicObjects.length > 0){
            // When several records share the number, the first returned is used; when none match,
            // the method returns null.
            return dynamicObjects[0];
        }
        return null;
    }
}

/*
 * Logs pushes in the flowing entity. insertBotpFlowing writes one row per target bill id created
 * from a source bill, or one row with a null target when the set is empty, with the conversion's
 * success flag and, on failure, its message. updateTargetBillStatus later reloads rows by target
 * id to set the target entity and an error, so it reaches only rows written with those ids.
 */
package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 自动下推记录（botp表）：每张目标单一行，未生成目标单时记一行
 */
public class BotpFlowingHelper {

    public static final String BOTP_FLOWING = "ocbase_botpflowing";

    /**
     * @Description 插入botp表：源单、目标单、是否成功，失败时记下推信息
     **/
    public static void insertBotpFlowing(ConvertOperationResult convertResult, Object sourcePk, Set<Object> targetBillIds) {
        // Copied so a null entry can be added without touching the caller's set.
        List<Object> targetIds = new ArrayList<>(targetBillIds);
        if (targetIds.isEmpty()) {
            // Keeps a record of the attempt even when no target bill exists.
            targetIds.add(null);
        }
        List<DynamicObject> flowings = new ArrayList<>();
        for (Object targetId : targetIds) {
            DynamicObject flowing = new DynamicObject(EntityMetadataCache.getDataEntityType(BOTP_FLOWING));
            flowing.set("sourcebillid", sourcePk);
            flowing.set("targetbillid", targetId);
            flowing.set("success", convertResult.isSuccess());
            if (!convertResult.isSuccess()) {
                flowing.set("message", convertResult.getMessage());
            }
            flowings.add(flowing);
        }
        SaveServiceHelper.save(flowings.toArray(new DynamicObject[0]));
    }

    /**
     * @Description 更新目标单错误日志：目标单标识、错误信息，无错误即成功
     **/
    public static void updateTargetBillStatus(Set<Object> targetBillIds, String targetEntityNumber, String errorMessage) {
        QFilter qFilter = new QFilter("targetbillid", "in", targetBillIds);
        DynamicObject[] flowings = BusinessDataServiceHelper.load(BOTP_FLOWING, "targetentity,message,success", qFilter.toArray());
        for (DynamicObject flowing : flowings) {
            flowing.set("targetentity", targetEntityNumber);
            flowing.set("message", errorMessage);
            // An empty message marks the row successful and overwrites any earlier message.
            flowing.set("success", StringUtils.isEmpty(errorMessage));
        }
        SaveServiceHelper.save(flowings);
    }
}

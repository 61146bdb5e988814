/*
 * Fills in the receiving details on delivery bills generated from retail bills during conversion.
 * initVariable runs first and caches the source and target main entity types in the fields.
 * afterCreateLink then visits each generated target bill. Where the bill has no consignee, it
 * loads the current operator's user record and copies the name and phone from it. It also sets the
 * address field to a fixed literal.
 */
package kd.occ.ocococ.business.retail;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 零售单转发货单插件<br/>
 * 目标单没有收货人时，使用当前操作人的用户信息填充收货信息<br/>
 */
public class RetailConvertDeliveryPlugin extends AbstractConvertPlugIn
{
    /**
     * Filled by initVariable. afterCreateLink calls getTgtMainType() again instead of reading
     * tgtMainType, so neither field is read in the code shown.
     */
    protected BillEntityType srcMainType;
    protected BillEntityType tgtMainType;

    @Override
    public void initVariable(InitVariableEventArgs e)
    {
        // 缓存源单和目标单的主实体类型
        srcMainType = this.getSrcMainType();
        tgtMainType = this.getTgtMainType();
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e)
    {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The target main type's string form is the key used to find the generated bill headers in
        // the extended entity set.
        ExtendedDataEntity[] billDataEntitys =
                entitySet.FindByEntityKey(this.getTgtMainType().toString());
        for (ExtendedDataEntity billDataEntity : billDataEntitys)
        {
            DynamicObject targetEntity = billDataEntity.getDataEntity();

            // 设置收货信息
            if (StringUtil.isAllEmpty(targetEntity.getString("consignee")))
            {
                // The user record is loaded separately for each bill that lacks a consignee, with
                // no cache shared across the loop. Bills that already have a consignee keep all
                // three fields unchanged.
                DynamicObject user = BusinessDataServiceHelper.loadSingle(
                        RequestContext.get().getUserId(), "bos_user");
                targetEntity.set("consignee", user.getString("name"));
                targetEntity.set("consigneephone", user.getString("phone"));
                targetEntity.set("alladdress", "XXXXXXXXXXX");
            }
        }

    }
}

/*
 * Runs after a conversion creates target bills and their links, and copies the inventory settings
 * from each bill's header invscheme reference onto every row of its billentry collection. The
 * single override reads the target bills by the target main type. It takes the inbound and
 * outbound inventory status, owner type and keeper type from the scheme and writes them to each
 * row, overwriting whatever the conversion mapping put there.
 */
package kd.occ.ocococ.business.retail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;

/**
 * 零售单转换插件<br/>
 * 转换后按表头的 invscheme 字段，把库存状态、货主类型、保管者类型（含转出方）写入每个分录<br/>
 */
public class RetailBillConvertPlugin extends AbstractConvertPlugIn
{
    /**
     * E_ names the entry collection, F_ a header field and EF_ entry fields; the invscheme object
     * is read with the same EF_ keys as the entry it fills.
     */
    public static final String E_BILLENTRY = "billentry";

    public static final String F_INVSCHEME = "invscheme";

    public static final String EF_INVSTATUS = "invstatus";

    public static final String EF_OWNERTYPE = "ownertype";

    public static final String EF_KEEPERTYPE = "keepertype";

    public static final String EF_INVTYPE = "invtype";

    public static final String EF_OWNER = "owner";

    public static final String EF_KEEPER = "keeper";

    public static final String EF_OUTINVSTATUS = "outinvstatus";

    public static final String EF_OUTOWNERTYPE = "outownertype";

    public static final String EF_OUTKEEPERTYPE = "outkeepertype";

    public static final String EF_OUTINVTYPE = "outinvtype";

    public static final String EF_OUTOWNER = "outowner";

    public static final String EF_OUTKEEPER = "outkeeper";

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e)
    {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only entities keyed by the target main type are returned, so each element is one target
        // bill header.
        ExtendedDataEntity[] billDataEntitys =
                entitySet.FindByEntityKey(this.getTgtMainType().toString());
        for (ExtendedDataEntity billDataEntity : billDataEntitys)
        {
            DynamicObject bill = billDataEntity.getDataEntity();
            DynamicObject invschemeObj = bill.getDynamicObject(F_INVSCHEME);
            // A bill without a scheme is skipped, and its rows keep the values the conversion
            // mapping set.
            if (invschemeObj != null)
            {
                // 分录的库存参数取自表头 invscheme 对应的字段
                DynamicObject invstatus = invschemeObj.getDynamicObject(EF_INVSTATUS);
                // The values are read once per bill before the row loop, so every row of one bill
                // gets the same settings.
                String ownertype = invschemeObj.getString(EF_OWNERTYPE);
                String keepertype = invschemeObj.getString(EF_KEEPERTYPE);

                DynamicObject outinvstatus = invschemeObj.getDynamicObject(EF_OUTINVSTATUS);
                String outownertype = invschemeObj.getString(EF_OUTOWNERTYPE);
                String outkeepertype = invschemeObj.getString(EF_OUTKEEPERTYPE);
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection(E_BILLENTRY);
                for (DynamicObject entry : billentry)
                {
                    // Status fields are set as referenced objects and type fields as strings; an
                    // empty billentry collection means nothing is written.
                    entry.set(EF_OUTINVSTATUS, outinvstatus);
                    entry.set(EF_OUTOWNERTYPE, outownertype);
                    entry.set(EF_OUTKEEPERTYPE, outkeepertype);

                    entry.set(EF_INVSTATUS, invstatus);
                    entry.set(EF_OWNERTYPE, ownertype);
                    entry.set(EF_KEEPERTYPE, keepertype);
                }
            }
        }

    }
}

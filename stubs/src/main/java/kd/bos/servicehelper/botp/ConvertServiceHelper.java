/*
 * Builds target bills from rules in a classpath properties file, not from the platform's
 * configured conversion rules, and copies every non-id header field and entry row instead of
 * applying field mappings.
 */
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 金蝶云苍穹平台的简易替身（不是平台本身）：BOTP 下推。
 * 转换规则读自 convertrules.properties：“源单.目标单=转换插件类（按顺序，逗号分隔）”，
 * “源单.目标单.源分录=目标分录”为分录对应，未写时分录同名对应。
 * 每张选中的源单生成一张目标单：复制表头字段和分录（不带 id），单据状态 A，再依次执行规则的插件。
 */
public class ConvertServiceHelper {

    private static final Properties RULES = new Properties();

    static {
        try (InputStream in = ConvertServiceHelper.class.getResourceAsStream("/convertrules.properties")) {
            if (in != null) {
                RULES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 只下推，不保存目标单 */
    public static ConvertOperationResult push(PushArgs pushArgs) {
        String source = pushArgs.getSourceEntityNumber();
        String target = pushArgs.getTargetEntityNumber();
        String rule = source + "." + target;
        String plugIns = RULES.getProperty(rule);
        List<DynamicObject> targets = new ArrayList<>();
        List<SourceBillReport> failReports = new ArrayList<>();
        for (ListSelectedRow row : pushArgs.getSelectedRows()) {
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), source);
            String failMessage = null;
            if (plugIns == null) {
                failMessage = String.format("没有%s到%s的转换规则。", source, target);
            } else if (sourceBill == null) {
                failMessage = String.format("源单%s不存在。", row.getPrimaryKeyValue());
            }
            if (failMessage != null) {
                SourceRowReport rowReport = new SourceRowReport();
                rowReport.getFailMessages().add(failMessage);
                SourceBillReport billReport = new SourceBillReport();
                billReport.getLinkEntityRowReports().add(rowReport);
                failReports.add(billReport);
                continue;
            }
            DynamicObject targetBill = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
            for (String name : sourceBill.getDataEntityType().getAllFields().keySet()) {
                Object value = sourceBill.get(name);
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = targetBill.getDynamicObjectCollection(RULES.getProperty(rule + "." + name, name));
                    for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                        rows.add(MemoryStore.copy(sourceRow, new DynamicObject(rows.getDynamicObjectType()), false));
                    }
                } else if (!"id".equals(name)) {
                    targetBill.set(name, value);
                }
            }
            targetBill.set("billstatus", "A");
            targets.add(targetBill);
        }
        if (!targets.isEmpty()) {
            for (String className : plugIns.split(",")) {
                if (!className.trim().isEmpty()) {
                    runPlugIn(className.trim(), source, target, targets);
                }
            }
        }
        return new ConvertOperationResult(targets, failReports);
    }

    /** 下推并保存目标单 */
    public static ConvertOperationResult pushAndSave(PushArgs pushArgs) {
        ConvertOperationResult result = push(pushArgs);
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
        for (DynamicObject targetBill : result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, targetType)) {
            SaveServiceHelper.save(targetBill);
            result.getTargetBillIds().add(targetBill.getPkValue());
        }
        return result;
    }

    private static void runPlugIn(String className, String source, String target, List<DynamicObject> targets) {
        AbstractConvertPlugIn plugIn;
        try {
            plugIn = (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("转换插件无法创建：" + className, e);
        }
        plugIn.setSrcMainType((BillEntityType) EntityMetadataCache.getDataEntityType(source));
        plugIn.setTgtMainType((BillEntityType) EntityMetadataCache.getDataEntityType(target));
        plugIn.initVariable(new InitVariableEventArgs());
        // Only initVariable and afterCreateLink are fired on each plug-in; the platform's other
        // conversion events, such as afterConvert, never reach it here.
        plugIn.afterCreateLink(new AfterCreateLinkEventArgs(new ExtendedDataEntitySet(target, targets)));
    }
}

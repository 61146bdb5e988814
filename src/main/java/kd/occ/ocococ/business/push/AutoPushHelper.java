/*
 * Pushes one source bill to a target entity through the conversion service, records the flow link,
 * then runs submit, or submit followed by audit, on the generated bills. The single primary key
 * becomes one selected row in PushArgs. For the im_saloutbill target, bills are only pushed and
 * then saved one by one, so a failed save leaves out just that bill. Every other target uses
 * push-and-save in one call. The resulting set of saved target ids drives the link insert, the
 * follow-up operation and the status update. A failed conversion becomes a single-bill
 * OperationResult whose message joins the conversion message with every row failure message.
 */
package kd.occ.ocococ.business.push;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.BotpFlowingHelper;

/**
 * @Description 自动下推
 */
public class AutoPushHelper {

    /**
     * @return OperationResult
     * @Description 自动下推生成目标单，并按操作编码提交或审核
     **/
    public static OperationResult autoPushBill(Object pkValue, String sourceEntityNumber, String targetEntityNumber, String opNumber) {
        // The push always covers exactly one source row, which is why the failure result built
        // below reports a bill count of 1.
        List<ListSelectedRow> list = new ArrayList<>();
        ListSelectedRow listSelectedRow = new ListSelectedRow(pkValue);
        list.add(listSelectedRow);
        PushArgs pushArgs = new PushArgs(sourceEntityNumber, targetEntityNumber, list);
        // Passes true for hasRight, so the push is told that the right to push is already granted.
        pushArgs.setHasRight(true);
        ConvertOperationResult convertResult;
        // Holds only the ids of target bills that were saved; the link insert, the submit or audit
        // load and the status update all read this set.
        Set<Object> targetBillIds = new HashSet<>();
        //保存失败的目标单的操作结果
        OperationResult saveFailResult = null;
        if (targetEntityNumber.equals("im_saloutbill")) {
            //只下推，再逐单保存
            convertResult = ConvertServiceHelper.push(pushArgs);
            if (convertResult.isSuccess()) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
                List<DynamicObject> targetDos = convertResult.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, mainEntityType);
                for (DynamicObject targetDo : targetDos) {
                    // The three variables mark rights as granted and ignore warnings and
                    // interactive prompts so the save runs unattended; the same three are set
                    // again for submit and audit below.
                    OperateOption saveOption = OperateOption.create();
                    saveOption.setVariableValue("ishasright", String.valueOf(true));
                    saveOption.setVariableValue("ignorewarn", String.valueOf(true));
                    saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                    OperationResult saveOpResult = SaveServiceHelper.saveOperate("im_saloutbill", new DynamicObject[]{targetDo}, saveOption);
                    if (saveOpResult.isSuccess()) {
                        targetBillIds.add(targetDo.getPkValue());
                    } else {
                        // Only the most recent failed save is kept; when conversion itself
                        // succeeded, it is returned at the end in place of the submit or audit
                        // result.
                        saveFailResult = saveOpResult;
                    }
                }
            }
        } else {
            // Here the service both pushes and saves and supplies the saved ids itself, replacing
            // the empty set created above.
            convertResult = ConvertServiceHelper.pushAndSave(pushArgs);
            targetBillIds = convertResult.getTargetBillIds();
        }
        //插入botp表
        BotpFlowingHelper.insertBotpFlowing(convertResult, pkValue, targetBillIds);
        if (!convertResult.isSuccess()) {
            OperationResult opResult = new OperationResult();
            opResult.setBillCount(1);
            opResult.setShowMessage(false);
            // Example: conversion message "A" with row failures "b1" and "b2" gives "Ab1b2"; if
            // everything appended is empty, the fixed no-error text is used so the error message
            // is never blank.
            StringBuilder sbMsg = new StringBuilder();
            List<OperateErrorInfo> lstErrorInfo = new ArrayList<>(0);
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            sbMsg.append(convertResult.getMessage());
            List<SourceBillReport> billReports = convertResult.getBillReports();
            // Null or empty report lists and row lists are skipped, leaving only the overall
            // conversion message.
            if (!CollectionUtils.isEmpty(billReports)) {
                for (SourceBillReport report : billReports) {
                    List<SourceRowReport> sourceRowReport = report.getLinkEntityRowReports();
                    if (!CollectionUtils.isEmpty(sourceRowReport)) {
                        for (SourceRowReport rowReport : sourceRowReport) {
                            rowReport.getFailMessages().forEach(sbMsg::append);
                        }
                    }
                }
            }
            if (sbMsg.length() > 0) {
                errorInfo.setMessage(sbMsg.toString());
            } else {
                errorInfo.setMessage("无错误提示");
            }
            lstErrorInfo.add(errorInfo);
            opResult.setSuccess(false);
            opResult.setAllErrorInfo(lstErrorInfo);
            return opResult;
        } else {
            OperationResult operationResult = null;
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("ignorewarn", String.valueOf(true));
            option.setVariableValue("ignoreinteraction", String.valueOf(true));
            StringBuilder errorMessage = new StringBuilder();
            // With no saved target bills nothing is loaded or operated on, operationResult stays
            // null, and the status update below still runs with the empty set.
            if (targetBillIds != null && targetBillIds.size() != 0) {
                DynamicObject[] targetBills = BusinessDataServiceHelper.load(targetBillIds.toArray(), EntityMetadataCache.getDataEntityType(targetEntityNumber));

                // An opNumber other than submit or audit matches no case, so no operation runs and
                // operationResult stays null.
                switch (opNumber) {
                    case "submit":
                        operationResult = OperationServiceHelper.executeOperate("submit", targetEntityNumber, targetBills, option);
                        if (!operationResult.isSuccess()) {
                            // Error text is gathered in a fixed order: error and validation info,
                            // then the interaction prompt if present, and the plain result message
                            // only when both added nothing.
                            errorMessage.append(ObjectUtils.nullSafeToString(operationResult.getAllErrorOrValidateInfo()));
                            if (operationResult.getInteractionContext() != null) {
                                errorMessage.append(operationResult.getInteractionContext().getSimpleMessage());
                            }
                            if (errorMessage.length() == 0) {
                                errorMessage.append(operationResult.getMessage());
                            }
                            //更新目标单错误日志
                            BotpFlowingHelper.updateTargetBillStatus(targetBillIds, targetEntityNumber, errorMessage.toString());
                            return operationResult;
                        }
                        break;
                    case "audit":
                        // In the audit case, submit runs first on the same loaded bills, with the
                        // same options and the same error handling as the submit case.
                        operationResult = OperationServiceHelper.executeOperate("submit", targetEntityNumber, targetBills, option);
                        if (!operationResult.isSuccess()) {
                            errorMessage.append(ObjectUtils.nullSafeToString(operationResult.getAllErrorOrValidateInfo()));
                            if (operationResult.getInteractionContext() != null) {
                                errorMessage.append(operationResult.getInteractionContext().getSimpleMessage());
                            }
                            if (errorMessage.length() == 0) {
                                errorMessage.append(operationResult.getMessage());
                            }
                            //更新目标单错误日志
                            BotpFlowingHelper.updateTargetBillStatus(targetBillIds, targetEntityNumber, errorMessage.toString());
                            // If some bills submitted, execution goes on to audit the loaded
                            // array; only when no bill submitted does the method stop with the
                            // submit result.
                            List<Object> successPkIds = operationResult.getSuccessPkIds();
                            if (successPkIds == null || successPkIds.size() == 0) {
                                return operationResult;
                            }
                        }
                        // errorMessage is not reset, so any submit error text from above stays at
                        // the front of the audit error text.
                        operationResult = OperationServiceHelper.executeOperate("audit", targetEntityNumber, targetBills, option);
                        if (!operationResult.isSuccess()) {
                            errorMessage.append(ObjectUtils.nullSafeToString(operationResult.getAllErrorOrValidateInfo()));
                            if (operationResult.getInteractionContext() != null) {
                                errorMessage.append(operationResult.getInteractionContext().getSimpleMessage());
                            }
                            if (errorMessage.length() == 0) {
                                errorMessage.append(operationResult.getMessage());
                            }
                            //更新目标单错误日志
                            BotpFlowingHelper.updateTargetBillStatus(targetBillIds, targetEntityNumber, errorMessage.toString());
                            return operationResult;
                        }
                        break;
                }
            }
            //更新目标单错误日志
            BotpFlowingHelper.updateTargetBillStatus(targetBillIds, targetEntityNumber, "");
            // A failed im_saloutbill save takes precedence. With no failed save and no operation
            // run, the method returns null.
            return saveFailResult != null ? saveFailResult : operationResult;
        }
    }

}

/*
 * Resets the state of consolidation report records and removes duplicate reports. The array
 * overload reads the selected list rows and sorts each one into a single outcome: clear its data,
 * delete its report, or fail as executing, no-dimension or closed-period. It then syncs task
 * status and deletes the reports chosen for deletion, clears the data of the others, and writes
 * success and error logs. All of this runs inside one transaction handle that is marked for
 * rollback on any Throwable. The single-id overload deletes one report unless it is committed or
 * complete, and clearRepeatRoport keeps the newest report per key and deletes the rest.
 */
package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.model.BCMOperationResult;

/**
 * 重置报表状态
 */
public class ReportRecordHelper {

    /**
     * 删除提报下的报表记录
     * @param delKeys 删除的标识
     * @return 结果
     */
    public static OperationResult delReportRecord(Object[] delKeys, IFormView view) {
        // all, success and fail are only assigned after the whole try body succeeds; on an
        // exception the method returns early, so setBillCount below is not reached.
        int all = 0;
        int success = 0;
        int fail = 0;
        String opName = ResManager.loadKDString("状态重置", "TemplateListPlugin_5", "fi-bcm-formplugin");
        BCMOperationResult operationResult = new BCMOperationResult();
        // The delete, the data reset and the task sync share this transaction handle, so a
        // Throwable anywhere in the body marks all of them for rollback together.
        try (TXHandle tx = TX.required()) {
            try {
                QFilter filter = new QFilter("id", "in", delKeys);
                String selectFields = "id,report,template,template.name,template.versionnumber,template.issavebydim,reportstatus,model,fyear," +
                        "period,scene,entity,entity.number,entity.name";
                // issavebydim and reportstatus choose the outcome, model/scene/fyear/period/entity
                // feed the execution and period checks, and entity.name, template.name and
                // versionnumber feed the success message.
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity",selectFields,new QFilter[]{filter});
                // canDelIds and resetdataIDs hold report ids, while the log lists hold list-row
                // ids; the two kinds of id must not be mixed when matching rows later.
                List<Long> canDelIds = new ArrayList<>();
                List<Long> resetdataIDs = new ArrayList<>(10);
                // 存储成功数据ID
                List<Long> delIdsLog = new ArrayList<>(10);
                // 执行中状态的ID列表
                List<Long> failIdsLog = new ArrayList<>(10);
                // 已上报/编制完成的无维度报表
                List<Long> noDimTempLogs = new ArrayList<>(10);
                //期间关闭的不允许重置的
                List<Long> closePeriodLogs = new ArrayList<>(10);
                // Each row lands in exactly one list; the execution check and the period check are
                // reached only for rows whose status is WEAVING or BACK.
                doc.forEach(p-> {
                    if (!ReportStatusEnum.WEAVING.status().equals(p.getString("reportstatus")) && !ReportStatusEnum.BACK.status().equals(p.getString("reportstatus"))) {
                        //非编制中、非打回状态：按维度保存或未编制的报表只重置数据
                        if(p.getBoolean("template.issavebydim")||ReportStatusEnum.UNWEAVE.status().equals(p.getString("reportstatus"))){
                            // A non-WEAVING, non-BACK row that is either saved by dimension or
                            // UNWEAVE keeps its report, and only its entered data is cleared later
                            // by resetData.
                            resetdataIDs.add(p.getLong("report"));
                            //添加到成功日志列表
                            delIdsLog.add(p.getLong("id"));
                            operationResult.putSuccessMsgMap(String.valueOf(p.getLong("report")), getSuccessMsgFromTemplate(p));
                        }else{
                            // Any other non-WEAVING, non-BACK row, for example a committed report
                            // without dimension saving, is refused.
                            noDimTempLogs.add(p.getLong("id"));
                        }
                    } else if (ReportServiceHelper.checkIsExcute(p.getLong("template"), p.getLong("model"), p.getLong("entity"), p.getLong("scene")
                            , p.getLong("fyear"), p.getLong("period"))) {
                        // A WEAVING or BACK report that checkIsExcute flags as still running is
                        // refused, and this check runs before the period check.
                        failIdsLog.add(p.getLong("id"));
                    } else if(!ConfigServiceHelper.getBoolParam(p.getLong("model"), "CM012")||getBillListOrgPeriodStatus(doc,p.getLong("model"),p.getLong("scene"),p.getLong("fyear"),p.getLong("period")).contains(p.getString("entity.number"))){
                        //未启用仅限开启期间参数  或者期间是开启状态
                        canDelIds.add(p.getLong("report"));
                        //添加到成功日志列表
                        delIdsLog.add(p.getLong("id"));
                        operationResult.putSuccessMsgMap(String.valueOf(p.getLong("report")), getSuccessMsgFromTemplate(p));
                    }else{
                        //期间关闭或者未开启
                        closePeriodLogs.add(p.getLong("id"));
                    }
                });
                // 同步任务提报的状态
                MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(), true);
                //刷新删除成功、失败数据
                QFilter idFilter = new QFilter("id","in",delKeys);
                // Both lists are sized to the number of keys, because each row re-read below goes
                // into exactly one of them.
                List<DynamicObject> sucessData = new ArrayList<>(delKeys.length);
                List<DynamicObject> failData = new ArrayList<>(delKeys.length);
                // This re-read runs before the delete below, so the selected rows can still be
                // found; a row counts as a success only when its id was put into delIdsLog.
                QueryServiceHelper.query("bcm_reportlistentity", "id,entity.name,template.number,template.name,model.id, period.number, fyear.number", new QFilter[]{idFilter}).forEach(row->{
                    if (!delIdsLog.contains(row.getLong("id"))){
                        failData.add(row);
                    }else{
                        sucessData.add(row);
                    }
                });
                // 删除报表
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"), canDelIds.toArray());
                // 重置录入态数据
                resetData(resetdataIDs);
                // all counts the keys passed in, not the rows found. Example: 5 keys, 2 deleted
                // and 1 reset gives success 3 and fail 2, and any key with no row also counts as a
                // failure.
                all = delKeys.length;
                success = canDelIds.size() + resetdataIDs.size();
                fail = all - success;
                for (int i = 0; i < canDelIds.size(); i++) {
                    // Success primary keys are report ids from both lists, not the list-row ids
                    // that were passed in.
                    operationResult.addSuccessPkId(canDelIds.get(i));
                }
                for (int i = 0; i < resetdataIDs.size(); i++) {
                    operationResult.addSuccessPkId(resetdataIDs.get(i));
                }
                // 构建成功日志
                long modelId = 0;
                List<String> sucessLogList = new ArrayList<>(sucessData.size());
                for (DynamicObject sucessDatum : sucessData) {
                    Object org = sucessDatum.get("entity.name");
                    Object number = sucessDatum.get("template.number");
                    Object name = sucessDatum.get("template.name");
                    // modelId ends up holding the model of the last success row and is reused for
                    // the failure log below; if there is no success row, 0 is passed.
                    modelId = sucessDatum.getLong("model.id");
                    String yearNum = sucessDatum.getString("fyear.number");
                    String periodNum = sucessDatum.getString("period.number");
                    // Fields are formatted in the order year, period, org name, template number,
                    // template name.
                    sucessLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,重置状态成功", "ReportRecordHelper_4", "fi-bcm-business"),yearNum,periodNum,org.toString(), number.toString(), name.toString()));
                }
                // The operation log is skipped entirely when nothing succeeded.
                if (sucessLogList.size() != 0) {
                    OperationLogUtil.batchWriteOperationLog(view, ResManager.loadKDString("重置状态", "ReportRecordHelper_6", "fi-bcm-business"), sucessLogList, modelId);
                }
                // 构建错误日志
                List<String> failLogList = new ArrayList<>(failData.size());
                for (DynamicObject failDataum : failData) {
                    Object org = failDataum.get("entity.name");
                    Object number = failDataum.get("template.number");
                    Object name = failDataum.get("template.name");
                    // The failure reason is taken from the classification lists in this order; a
                    // row found in none of them gets only a log line and no OperateErrorInfo in
                    // the result.
                    if (failIdsLog.contains(failDataum.getLong("id"))){
                        //执行中
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setTitle(opName);
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s %2$s %3$s在公式取数菜单中处于执行中状态,重置状态失败", "ReportRecordHelper_5", "fi-bcm-business"),org.toString(), number.toString(), name.toString()));
                        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                        operationResult.addErrorInfo(operateErrorInfo);
                        failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s在公式取数菜单中处于执行中状态,重置状态失败", "ReportRecordHelper_5", "fi-bcm-business"),org.toString(), number.toString(), name.toString()));
                    }else if (noDimTempLogs.contains(failDataum.getLong("id"))) {
                        // 已上报/编制完成的无维度报表
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setTitle(opName);
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s %2$s %3$s：已上报/编制完成的无维度报表不允许重置状态","ReportRecordHelper_7","fi-bcm-business"),org.toString(), number.toString(), name.toString()));
                        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                        operationResult.addErrorInfo(operateErrorInfo);
                        failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s：已上报/编制完成的无维度报表不允许重置状态", "ReportRecordHelper_7", "fi-bcm-business"),org.toString(), number.toString(), name.toString()));

                    }else if(closePeriodLogs.contains(failDataum.getLong("id"))){
                        // 期间已关闭或未开启
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setTitle(opName);
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s %2$s %3$s：期间已关闭或未开启，不允许重置状态","ReportRecordHelper_8","fi-bcm-business"),org.toString(), number.toString(), name.toString()));
                        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                        operationResult.addErrorInfo(operateErrorInfo);
                        failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s：期间已关闭或未开启，不允许重置状态", "ReportRecordHelper_8", "fi-bcm-business"),org.toString(), number.toString(), name.toString()));
                    }else {
                        // No OperateErrorInfo is added here, so the caller sees this failure only
                        // in the operation log.
                        failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s,重置状态失败", "ReportRecordHelper_3", "fi-bcm-business"),org.toString(), number.toString(), name.toString()));
                    }
                }
                if (failLogList.size() != 0) {
                    OperationLogUtil.batchWriteOperationLog(view, ResManager.loadKDString("重置状态", "ReportRecordHelper_6", "fi-bcm-business"), failLogList, modelId);
                }
            } catch (Throwable e) {
                // Only the exception message is returned; success messages added before the
                // failure stay in operationResult, and billCount stays unset.
                tx.markRollback();
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setTitle(opName);
                operateErrorInfo.setMessage(e.getMessage());
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                return operationResult;
            }
        }
        // billCount is the number of keys requested, not the number of successes.
        operationResult.setBillCount(all);
        return operationResult;
    }

    /**
     * 提示语
     */
    public static String getSuccessMsgFromTemplate(DynamicObject obj){
        // A null version shows as V1.0; otherwise it gets one decimal through Formatter's HALF_UP
        // rounding, so 2 gives V2.0 and 1.25 gives V1.3, in a result such as "OrgA Balance V2.0".
        BigDecimal versionnumber = obj.getBigDecimal("template.versionnumber");
        String version = versionnumber == null ? "V1.0": String.format("V%.1f", versionnumber) ;
        return obj.getString("entity.name")+" "+ obj.getString("template.name") + " "+ version;
    }

    /**
     * 查询期间开启的组织
     * @return 期间开启的组织编号
     */
    private static Set<String> getBillListOrgPeriodStatus(DynamicObjectCollection doc, long modelid, long scenarioid, long yearid, long periodid){
        // The supplier runs only on the first miss for this key within the thread cache, so later
        // calls with the same ids reuse the org set built from the first call's doc.
        return ThreadCache.get("ReportRecordHelper.getBillListOrgPeriodStatus"+modelid+scenarioid+yearid+periodid, () -> {
            Set<String> orgNums = doc.stream().map(r -> r.getString("entity.number")).collect(Collectors.toSet());
            return PeriodSettingHelper.batchSelectPeriodStatusOpen(modelid, orgNums, scenarioid, yearid, periodid, "datastatus");
        });
    }
    /**
     * 重置录入态数据bcm_report
     * @param resetdataIDs 重置
     */
    public static void resetData(List<Long> resetdataIDs){
        // An empty list returns at once, so no query or save is issued.
        if (resetdataIDs.isEmpty()){
            return;
        }
        // Only data and spreadjson are loaded, since they are the only fields changed before the
        // save.
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_reportentity", "data,spreadjson", new QFilter[]{new QFilter("id","in",resetdataIDs)});
        if (docs != null && docs.length>0){
            for (DynamicObject obj : docs) {
                // Nulling both fields clears the entered content and layout while the report
                // record itself is kept.
                obj.set("data",null);
                obj.set("spreadjson",null);
            }
            // The save uses the first element's type, which holds because every object was loaded
            // from bcm_reportentity.
            BusinessDataWriter.save(docs[0].getDynamicObjectType(),docs);
        }
    }
    /**
     * Deletes one report after syncing its task status, unless a list row marks it as complete or
     * committed, and returns a count summary or the exception message.
     */
    public static String delReportRecord(Long reportId) {
        int all = 0;
        int success = 0;
        int fail = 0;
        try (TXHandle tx = TX.required()) {
            try {
                QFilter filter = new QFilter("report", "=", reportId);
                String selectFields = "report, reportstatus";
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity",selectFields,new QFilter[]{filter});
                List<Long> canDelIds = new ArrayList<>();
                // The report starts out as deletable and is removed below if any of its list rows
                // is COMPLETE or COMMIT.
                canDelIds.add(reportId);
                doc.forEach(p-> {
                    if (ReportStatusEnum.COMPLETE.status().equals(p.getString("reportstatus")) || ReportStatusEnum.COMMIT.status().equals(p.getString("reportstatus"))) {
                        // 已提报(审核/完成)状态
                        canDelIds.remove(p.getLong("report"));
                    }
                });
                // 同步任务提报的状态
                MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(), true);
                // 删除报表
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"), canDelIds.toArray());
                // all is fixed at 1, so success is 1 when the report was deleted and 0 when it was
                // blocked.
                all = 1;
                success = canDelIds.size();
                fail = all - success;
            } catch (Throwable e) {
                tx.markRollback();
                // On failure the caller receives the raw exception message instead of the summary
                // string.
                return e.getMessage();
            }
        }
        return String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张", "ReportRecordHelper_0", "fi-bcm-business"),all,success,fail);

    }

    /**
     * Returns the value DeleteServiceHelper.delete reports for the duplicate reports found under
     * the given templates.
     */
    public static int clearRepeatRoport(Object[] tmpids) {
        QFilter tmpFilter = new QFilter("template","in",tmpids);
        // Sorting by modifytime descending means that for each combination the most recently
        // modified report is seen first.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", "id,fyear,period,currency,entity,scene,template", new QFilter[]{tmpFilter},"modifytime desc");
        Set<String> repeat = new HashSet<>();
        List<Long> ids = new ArrayList<>();
        if (doc!=null){
            for (DynamicObject rep : doc) {
                long fyear = rep.getLong("fyear");
                long period = rep.getLong("period");
                long currency = rep.getLong("currency");
                long entity = rep.getLong("entity");
                long scene = rep.getLong("scene");
                long template = rep.getLong("template");
                // The key joins year, period, currency, entity, scene and template, so reports
                // that match on all six count as duplicates.
                String key = ""+fyear+period+currency+entity+scene+template;
                // add returns false for a key already seen, so every report after the first is
                // queued for deletion. Example: three matches modified at t3, t2 and t1 keep t3
                // and delete t2 and t1.
                if(!repeat.add(key)){
                    ids.add(rep.getLong("id"));
                }
            }
        }
        // The filter is built even when ids is empty, and the delete count is passed back to the
        // caller.
        return DeleteServiceHelper.delete("bcm_reportentity", new QFilter[]{new QFilter( "id","in",ids)});

    }
}

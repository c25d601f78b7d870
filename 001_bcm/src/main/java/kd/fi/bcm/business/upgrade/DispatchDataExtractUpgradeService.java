/*
 * Migrates data-extraction dispatch settings into sub-page configuration JSON for intelligent
 * schedules that belong to consolidation or report models. Model report types are loaded first,
 * then mapped onto schedule ids, and then schedule entries are scanned inside one transaction. For
 * each data-extraction entry, the existing row in t_bcm_dspparamentity_s decides what happens: a
 * blank config is updated, a filled one is left alone, and a missing row is inserted. getParams
 * builds the JSON and the id for both the update and insert statements. Writes are batched at 2000
 * rows, and the remainder is flushed after the scan.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DispatchTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: DataExtract数据推送模板迁移
 */
public class DispatchDataExtractUpgradeService extends BcmUpgradeService {

    /**
     * Logs any failure during the migration before it is rethrown as a business exception.
     */
    private static final Log logger = LogFactory.getLog(DispatchDataExtractUpgradeService.class);
    @Override
    public Map<String, Object> upgrade() {
        // Model id 0 is excluded. The resulting id-to-report-type map is the only source used to
        // classify schedules.
        DataSet modelSet = DB.queryDataSet("DataExtract_bcm_model", BCMConstant.DBROUTE,
                "select fid, freporttype from t_bcm_model where fid != 0");
        Map<Long, String> id2type = new HashMap<>(16);
        for (Row row : modelSet) {
            id2type.put(row.getLong("fid"), row.getString("freporttype"));
        }

        // With no models there is nothing to classify, so the upgrade ends without touching any
        // schedule table.
        if (id2type.size() == 0) {
            return success();
        }

        DataSet intelSchedules = DB.queryDataSet("bcm_model_BCM_IntelSchedule", BCMConstant.DBROUTE,
                "select fid, fmodelid from T_BCM_IntelSchedule");
        Map<Long, String> scheId2type = new HashMap<>(16);
        for (Row intelSchedule : intelSchedules) {
            Long id = intelSchedule.getLong("fid");
            Long modelId = intelSchedule.getLong("fmodelid");
            // Schedules whose model is not in the map get no entry, so their schedule entries are
            // ignored later.
            String reportType = id2type.get(modelId);
            if (reportType != null) {
                scheId2type.put(id, reportType);
            }
        }
        if (scheId2type.size() == 0) {
            return success();
        }
        // The model map is no longer needed once every schedule carries its own report type.
        id2type.clear();

        // Schedule entries are matched by their fid against these schedule ids.
        Set<Long> scheIds = scheId2type.keySet();
        List<Object[]> updateList = new ArrayList<>(16);
        List<Object[]> insertList = new ArrayList<>(16);
        String insertSql = "insert into t_bcm_dspparamentity_s (fsubpageconfig, fid) values (?,?)";
        String upSql = "update t_bcm_dspparamentity_s set fsubpageconfig = ? where fid = ?";

        DataSet intelScheduleEntrys = DB.queryDataSet("DispatchDataExtract_BCM_IntelScheduleEntry_select", BCMConstant.DBROUTE,
                "select fid, fexecparamid, fexecoperation from T_BCM_IntelScheduleEntry");
        // Every update and insert batch runs in this one transaction, so a failure rolls back all
        // batches written so far.
        try (TXHandle tx = TX.required()) {
            try {
                for (Row scheduleEntry : intelScheduleEntrys) {
                    Long id = scheduleEntry.getLong("fid");
                    if (scheIds.contains(id)) {
                        String modelReportType = scheId2type.get(id);
                        // Only report types "1" and "2" are migrated; a null, empty or any other
                        // value skips the entry.
                        if (!StringUtils.isNotEmpty(modelReportType) || !("1".equals(modelReportType) || "2".equals(modelReportType))) {
                            continue;
                        }
                        // Translates the model type into an application number for the JSON
                        // "appid". For example, "1" gives the CM appnum and "2" gives the RPT
                        // appnum.
                        modelReportType = "1".equals(modelReportType) ? ApplicationTypeEnum.CM.getAppnum() :
                                ApplicationTypeEnum.RPT.getAppnum();
                        String operation = scheduleEntry.getString("fexecoperation");
                        // Entries with any other execution operation are left untouched.
                        if (DispatchTypeEnum.DATA_EXTRACTION.getValue().equals(operation)) {
                            Long paramId = scheduleEntry.getLong("fexecparamid");
                            DataSet dspparamentity_s = DB.queryDataSet("DispatchDataExtract_bcm_dspparamentity_s_select",
                                    BCMConstant.DBROUTE, "select fid, fsubpageconfig from t_bcm_dspparamentity_s where fid = ?",
                                    new Object[]{paramId});
                            if (dspparamentity_s.hasNext()) {
                                Row entry_s = dspparamentity_s.next();
                                // A null or whitespace-only config counts as empty and gets
                                // overwritten. Any other value is kept, so rerunning the upgrade
                                // does not overwrite configs it has already written.
                                if (entry_s.getString("fsubpageconfig") == null ||
                                        "".equals(entry_s.getString("fsubpageconfig").trim())) {
                                    dspparamentity_s.close();
                                    Object[] params = getParams(paramId, modelReportType);
                                    // A null result means no t_bcm_dspparamentity row exists for
                                    // this parameter id, so nothing is queued for it.
                                    if (params != null) {
                                        updateList.add(params);
                                    }
                                    // Flushes at exactly 2000 and then clears the list, which
                                    // keeps each batch statement bounded.
                                    if (updateList.size() == 2000) {
                                        DB.executeBatch(BCMConstant.DBROUTE, upSql, updateList);
                                        updateList.clear();
                                    }
                                    continue;
                                } else {
                                    dspparamentity_s.close();
                                    continue;
                                }
                            }
                            // Reached only when no t_bcm_dspparamentity_s row exists for the
                            // parameter id, so a new row is inserted with the same id.
                            dspparamentity_s.close();
                            Object[] params = getParams(paramId, modelReportType);
                            if (params != null) {
                                insertList.add(params);
                            }
                            if (insertList.size() == 2000) {
                                DB.executeBatch(BCMConstant.DBROUTE, insertSql, insertList);
                                insertList.clear();
                            }
                        }
                    }
                }
                // Flushes the partial batches left after the loop; updates are written before
                // inserts.
                if (updateList.size() > 0) {
                    DB.executeBatch(BCMConstant.DBROUTE, upSql, updateList);
                }
                if (insertList.size() > 0) {
                    DB.executeBatch(BCMConstant.DBROUTE, insertSql, insertList);
                }
            } catch (Exception ex) {
                // Marks the shared transaction for rollback, then rethrows so the caller sees the
                // upgrade fail.
                tx.markRollback();
                logger.error(ex.getMessage(), ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        return success();
    }

    /**
     * Returns the parameters in the order both SQL statements expect: the JSON config, then the
     * id. The JSON holds the push scheme id from t_bcm_dspparamentity, "iscover" fixed to "false",
     * and the given appid. Returns null when no parameter entity row exists.
     */
    private Object[] getParams(Long paramId, String modelReportType) {
        try (DataSet paramEntity = DB.queryDataSet("DispatchDataExtractUpgradeService_bcm_dspparamentity",
                BCMConstant.DBROUTE, "select fid, fdatapushschemeid from t_bcm_dspparamentity where fid = ?",
                new Object[]{paramId})) {
            if (paramEntity.hasNext()) {
                Row param = paramEntity.next();
                Map<String, String> data = new HashMap<>();
                data.put("datapushscheme", param.getString("fdatapushschemeid"));
                data.put("iscover", "false");
                data.put("appid", modelReportType);
                String jsonData = SerializationUtils.toJsonString(data);
                return new Object[]{jsonData, paramId};
            }
        }
        return null;
    }
}

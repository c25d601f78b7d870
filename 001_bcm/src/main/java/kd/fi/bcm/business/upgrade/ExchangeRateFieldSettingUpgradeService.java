/*
 * Adds a default exchange-rate field setting for each consolidation or report model that has a
 * "ClosingRate" account member but no rate field setting yet. The model ids come from
 * getCmAndRptModel. The closing-rate member ids are then looked up per model, and models that
 * already have any setting are removed. All new rows are inserted in one batch inside one
 * transaction.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class ExchangeRateFieldSettingUpgradeService extends BcmUpgradeService {

    /**
     * Logs a failed insert batch before it is rethrown.
     */
    private static final Log logger = LogFactory.getLog(ExchangeRateFieldSettingUpgradeService.class);

    @Override
    public Map<String, Object> upgrade() {
        List<Pair<Long,String>>  allModels = getCmAndRptModel();
        // With no models, the IN clause below would be empty, so the upgrade returns early.
        if(allModels.isEmpty()) {
            return success();
        }
        // The ids are joined into the SQL text as numbers, which removes duplicate model ids.
        Set<Long> modelIds = allModels.stream().map(s->s.p1).collect(Collectors.toSet());

        String queryClosingRateSql = "select fid,fmodelid,fnumber from t_bcm_structofaccount where fnumber = 'ClosingRate' and fmodelid in ( " +
                Joiner.on(",").join(modelIds) + ")";
        Map<Long,Long> closingRateIdMap = new HashMap<>(16);
        try(DataSet result = DB.queryDataSet("queryClosingRate",BCMConstant.DBROUTE,queryClosingRateSql)){
            for(Row member : result) {
                Long modelId = member.getLong("fmodelid");
                Long closingRateId = member.getLong("fid");
                // If a model has several "ClosingRate" rows, the last row read wins.
                closingRateIdMap.put(modelId,closingRateId);
            }
        }


        String currentSettingDataSql = "select fid,fmodelid from t_bcm_ratefieldsetting";
        Set<Long> existModelIdSet = new HashSet<>(16);
        try(DataSet result = DB.queryDataSet("queryExistModelId",BCMConstant.DBROUTE,currentSettingDataSql)){
            for(Row member : result) {
                // A model with even one existing setting row is excluded, which keeps reruns from
                // adding duplicates.
                existModelIdSet.add(member.getLong("fmodelid"));
            }
        }

        List<Object[]> insertParamsList = new ArrayList<>(16);
        long creatorId = RequestContext.getOrCreate().getCurrUserId();
        Date now = TimeServiceHelper.now();
        for (Map.Entry<Long,Long> entry : closingRateIdMap.entrySet()) {
            // Models whose ClosingRate row has a null model id or member id are skipped.
            if(entry.getKey() != null && entry.getValue() != null && !existModelIdSet.contains(entry.getKey())) {
                Object[] insertParams = new Object[7];
                insertParams[0] = GlobalIdUtil.genGlobalLongId();
                insertParams[1] = entry.getKey();
                // Each new setting maps source field "excval" to the model's ClosingRate account,
                // with sequence 0 and the current user and time as creator and creation time.
                insertParams[2] = "excval";
                insertParams[3] = entry.getValue();
                insertParams[4] = 0;
                insertParams[5] = creatorId;
                insertParams[6] = now;
                insertParamsList.add(insertParams);
            }
        }
        if (insertParamsList.size() > 0) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_bcm_ratefieldsetting");
            insertSql.append(" (fid,fmodelid,fsourcefield,faccountid,fseq,fcreatorid,fcreatetime)");
            insertSql.append(" VALUES(?,?,?,?,?,?,?);");
            // The whole batch commits or rolls back as one; a failure is rethrown as a business
            // exception.
            try (TXHandle tx = TX.required("exchangeRateFieldSetting")) {
                try {
                    DB.executeBatch(BCMConstant.DBROUTE, insertSql.toString(), insertParamsList);
                } catch (Exception ex) {
                    tx.markRollback();
                    logger.error("ExchangeRateFieldSettingUpgradeService error", ex);
                    throw new KDBizException(ex.getMessage());
                }
            }
        }
        return success();
    }
}

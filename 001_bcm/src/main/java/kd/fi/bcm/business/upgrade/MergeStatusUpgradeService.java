/*
 * Fills in the merge status of merge-control rows whose status is blank or null, either across the
 * whole table or for one model. Each row gets C when its flow status or calculate status is C,
 * ignoring case, and B otherwise; the updates are queued and sent in batches of BATCH_SIZE.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 迁移优化 数据迁移工具
 */
public class MergeStatusUpgradeService extends BcmUpgradeService {

    /**
     * Queue size that triggers a batch; with 4500 matching rows, two batches of 2000 run inside
     * the loop and the last 500 go out after it.
     */
    public static final int BATCH_SIZE = 2000;

    public Map<String, Object> updateByModelId(long modelId) {
        return upgradeStatus(modelId);
    }

    @Override
    public Map<String, Object> upgrade() {
        return upgradeStatus(null);
    }

    /**
     * A null or zero modelId means no model filter, so every blank-status row is updated. The
     * status test is put in parentheses so its OR stays bound to the model condition.
     */
    public Map<String, Object> upgradeStatus(Long modelId) {
        StringBuilder sql = new StringBuilder("select fid, fcalculatestatus, fflowstatus from t_bcm_mergecontrol");
        if (modelId != null && modelId != 0L) {
            sql.append(" where fmodelid=").append(modelId).append(" and (fmergestatus = \' \' or fmergestatus is null)");
        } else {
            sql.append(" where fmergestatus = \' \' or fmergestatus is null");
        }
        try (DataSet ds = DB.queryDataSet("find_mergestatus_bcm_mergecontrol", DBRoute.of("bcm"), sql.toString(), null)) {
            List<Object[]> paramList = new ArrayList<>(16);
            String updateSql = "update t_bcm_mergecontrol set fmergestatus = ? where fid = ?;";
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long fid = row.getLong("fid");
                String calStatus = row.getString("fcalculatestatus");
                String flowStatus = row.getString("fflowstatus");
                String mergeStatus = "B";
                if ("C".equalsIgnoreCase(flowStatus) || "C".equalsIgnoreCase(calStatus)) {
                    mergeStatus = "C";
                }
                paramList.add(new Object[]{mergeStatus, fid});
                if (paramList.size() == BATCH_SIZE) {
                    DB.executeBatch(DBRoute.of("bcm"), updateSql, paramList);
                    paramList.clear();
                }
            }
            if (!paramList.isEmpty()) {
                DB.executeBatch(DBRoute.of("bcm"), updateSql, paramList);
            }
        }
        return success();
    }
}

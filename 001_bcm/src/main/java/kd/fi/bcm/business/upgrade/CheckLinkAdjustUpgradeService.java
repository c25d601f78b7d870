/*
 * Backfills t_bcm_adjustlinkmapping for adjustment rows that came from check entries. Each
 * unmapped row gets one insert with a new global id, the inserts are written in batches, and the
 * base upgrade result is returned.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 为关联校验分录的调整数据补充关联映射
 */
public class CheckLinkAdjustUpgradeService extends BcmUpgradeService {
    @Override
    public Map<String, Object> upgrade() {
        // A row counts as mapped once some mapping's felimentry equals its fid, so a rerun inserts
        // nothing for rows already handled.
        DataSet ds = DB.queryDataSet("find_rptadjustdata", DBRoute.of("bcm"),
                "select fmodelid ,fcheckentryid,fadjustid ,fid from t_bcm_rptadjustdata a where a" +
                        ".fcheckentryid >0 and  not exists (select 1 from t_bcm_adjustlinkmapping b where  b" +
                        ".felimentry = a.fid)", null);
        List<Object[]> paramList = new ArrayList<>(16);
        String insertSql = "Insert into t_bcm_adjustlinkmapping(fid ,fmodelid ,flinkid,felimid,felimentry,fbiztype) VALUES  (?,?,?,?,?,?)";
        while (ds != null && ds.hasNext()) {
            Row row = ds.next();
            // flinkid takes the check entry, felimid the adjustment, felimentry the data row, and
            // fbiztype is fixed at 4.
            paramList.add(new Object[]{GlobalIdUtil.genGlobalLongId(), row.getLong("fmodelid"), row.getLong("fcheckentryid"), row.getLong("fadjustid"), row.getLong("fid"), "4"});
            if (paramList.size() == 1000) {
                DB.executeBatch(DBRoute.of("bcm"), insertSql, paramList);
                paramList.clear();
            }
        }
        // Flushes the partial tail, e.g. 2,350 rows give two batches of 1,000 and then this batch
        // of 350.
        if (paramList.size() > 0) {
            DB.executeBatch(DBRoute.of("bcm"), insertSql, paramList);
        }
        return super.upgrade();
    }
}

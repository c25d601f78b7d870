/*
 * A mergecontrol row inserted with only an org, a currency and model 1, and no calculate, flow or
 * check status, is run through ChkStatusUpgradeService.updateByModelId for that model. Its stored
 * fchkstatus is then read back as "B".
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.StandIn;

class ChkStatusUpgradeBlankTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @Test
    void aRowWithoutFlowAndCalculateStatusGetsTheDefaultCheckStatus() {
        DB.execute(DBRoute.of("bcm"), "insert into t_bcm_mergecontrol (fid, fmodelid, forgnumber, fcurrencynumber) values (1, 1, 'O1', 'CNY')");
        new ChkStatusUpgradeService().updateByModelId(1L);
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("bcm"), "select fchkstatus from t_bcm_mergecontrol where fid = 1")) {
            assertEquals("B", ds.next().getString("fchkstatus"));
        }
    }
}

/*
 * Tests DatacollectLogCleanTask by inserting data collection logs through SQL at chosen ages and
 * types, running the task, and reading back age and type pairs. Only the ten-day-old type "0" log
 * is removed. The two-day type "0" log and the ten-day type "1" log remain.
 */
package kd.fi.bcm.business.datacollet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.StandIn;

class DatacollectLogCleanTaskTest {

    private static final DBRoute ROUTE = DBRoute.of("bcm");

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @Test
    void dropsOnlyDataCollectionLogsOlderThanSevenDays() {
        log(10, "0");
        log(2, "0");
        log(10, "1");
        new DatacollectLogCleanTask().execute(RequestContext.get(), new HashMap<>());

        List<String> left = new ArrayList<>();
        // Rows are ordered by age, then type, so the expected list can be compared in a fixed
        // order.
        try (DataSet ds = DB.queryDataSet("t", ROUTE,
                "select DATEDIFF(DAY, fcollecttime, NOW()) as d, flogtype from t_bcm_datacollectlog order by d, flogtype", new Object[0])) {
            for (Row row : ds) {
                left.add(row.get("d") + "/" + row.get("flogtype"));
            }
        }
        assertEquals(Arrays.asList("2/0", "10/1"), left);
    }

    private static void log(int daysAgo, String logType) {
        // daysAgo is negated inside DATEADD, so 10 sets the collect time ten days before now.
        DB.execute(ROUTE, "insert into t_bcm_datacollectlog (fcollecttime, flogtype) values (DATEADD(DAY, ?, NOW()), ?)",
                new Object[]{-daysAgo, logType});
    }
}

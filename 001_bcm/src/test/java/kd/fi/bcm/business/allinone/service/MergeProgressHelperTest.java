/*
 * Tests MergeProgressHelper against in-memory entity members and merge progress rows. It covers
 * three things: reporting running merges that overlap a new merge, the day window that decides
 * whether a merge still counts as running, and status updates written to the progress table. setUp
 * builds a model, a user and a tree in which Group holds A and B, H2 holds a second B with storage
 * type "2", and Other holds Y. running() then adds progress rows that point at those members. Each
 * test depends on setUp's reset clearing the rows left by the previous test.
 */
package kd.fi.bcm.business.allinone.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.model.ResultBox;

class MergeProgressHelperTest {

    private DynamicObject model;
    private DynamicObject user;

    @BeforeEach
    void setUp() {
        // The reset must come first; otherwise the member ids below would meet rows stored by an
        // earlier test.
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        user = StandIn.row("bos_user", "id", 1001L, "name", "Alice");
        DynamicObject root = org(10L, "Entity", null, "Entity", "1");
        DynamicObject group = org(11L, "Group", root, "Entity!Group", "1");
        org(12L, "A", group, "Entity!Group!A", "1");
        org(13L, "B", group, "Entity!Group!B", "1");
        DynamicObject h2 = org(14L, "H2", root, "Entity!H2", "1");
        // This row has the same number as member 13 but storage type "2". The first test relies on
        // it being tied back to B under Group.
        org(15L, "B", h2, "Entity!H2!B", "2");
        DynamicObject other = org(17L, "Other", root, "Entity!Other", "1");
        org(18L, "Y", other, "Entity!Other!Y", "1");
    }

    /**
     * The long number is passed in rather than built from the parent, so each caller must keep the
     * two consistent. The parent is stored as the row object itself.
     */
    private DynamicObject org(long id, String number, DynamicObject parent, String longNumber, String storageType) {
        return StandIn.row("bcm_entitymembertree", "id", id, "number", number, "name", number, "longnumber", longNumber,
                "storagetype", storageType, "parent", parent, "model", model);
    }

    /**
     * Issue 1, scenario 30, year 31 and period 32 are fixed here to match the ids that the first
     * test passes to checkOnProcessing. Only the member, the status and the begin time vary.
     */
    private void running(long id, long orgId, String status, Date begin) {
        StandIn.row("bcm_mergeprogressentity", "id", id, "issueid", 1L, "scenarioid", 30L, "yearid", 31L, "periodid", 32L,
                "orgid", org(orgId), "userid", user, "fstatus", status, "tasktype", "1", "deletestatus", 0, "begintime", begin);
    }

    /**
     * Reads back the member row that setUp stored, so the progress row holds the same object as
     * the tree.
     */
    private static DynamicObject org(long id) {
        return kd.bos.orm.impl.MemoryStore.get("bcm_entitymembertree", id);
    }

    @Test
    void aMergeOverlappingARunningOneIsReportedOnce() {
        // the shared copy of B runs under H2: it overlaps Group through its base B; Y runs apart
        running(501L, 15L, "1", new Date());
        // Y sits under Other, outside Group. Its status "4" row must not add a second message.
        running(502L, 18L, "4", new Date());
        ResultBox result = MergeProgressHelper.checkOnProcessing(1L, 11L, 30L, 31L, 32L);
        assertEquals(1, result.getMessageList().size());
        assertTrue(result.getMessageList().get(0).getMessage().contains("B"));
        // Checked against A (id 12), no message is expected, because neither running member lies
        // under A.
        assertTrue(MergeProgressHelper.checkOnProcessing(1L, 12L, 30L, 31L, 32L).getMessageList().isEmpty());
    }

    @Test
    void onlyMergesBegunWithinTheConfiguredDaysAreRunning() {
        // A two-day window is set under model 0.
        StandIn.row("epbs_paramsetting", "number", "checkBeforeDay", "model", 0L, "value", "2");
        // Begun 3 × 86,400,000 ms ago, which is three days and outside the two-day window, so no
        // merge counts as running yet.
        running(501L, 12L, "1", new Date(System.currentTimeMillis() - 3 * 86400000L));
        assertFalse(MergeProgressHelper.hasMergeExecute(1L));
        // Begun one day ago, inside the window. Its status "4" still makes the model report a
        // running merge.
        running(502L, 13L, "4", new Date(System.currentTimeMillis() - 86400000L));
        assertTrue(MergeProgressHelper.hasMergeExecute(1L));
    }

    @Test
    void terminationAlsoWritesBothLogs() {
        DBRoute route = DBRoute.of("bcm");
        // Two progress rows with fid 1 and fid 2 are inserted directly on the table, each with
        // status '1'.
        DB.execute(route, "insert into t_bcm_mergeprogress (fid, fstatus) values (1, '1')");
        DB.execute(route, "insert into t_bcm_mergeprogress (fid, fstatus) values (2, '1')");
        MergeProgressHelper.updateStatus("5", Arrays.asList(1L));
        MergeProgressHelper.updateStatus("3", Arrays.asList(2L));
        // An empty id list must neither fail nor change either row.
        MergeProgressHelper.updateStatus("3", new ArrayList<>());
        List<Object[]> rows = new ArrayList<>();
        // Ordering by fid puts fid 1 at index 0 and fid 2 at index 1.
        try (DataSet ds = DB.queryDataSet("t", route, "select fstatus, ffailedlog, fbizrulelog from t_bcm_mergeprogress order by fid", new Object[0])) {
            for (Row row : ds) {
                rows.add(new Object[]{row.get("fstatus"), row.get("ffailedlog"), row.get("fbizrulelog")});
            }
        }
        assertEquals("5", rows.get(0)[0]);
        // Status "5" also fills the failed log with the asserted message text.
        assertTrue(rows.get(0)[1].toString().contains("程序意外终止"));
        assertEquals("3", rows.get(1)[0]);
        // Status "3" leaves a single space in the business rule log.
        assertEquals(" ", rows.get(1)[2]);
    }
}

/*
 * Tests TaskRecordServiceHelper's distribution list and report progress on a small entity tree.
 * The tree is Entity (10) over E00 (11), whose children are E01 (12) and E02 (13), and the three
 * below the root use CNY. member registers tree rows with dseq equal to the id, and entry builds a
 * detached DynamicObject from alternating name and value arguments. One test builds the
 * distribution list for a template at E00. The other counts each user task's templates as total,
 * complete, committed and checked for year 3 (FY2026) and period 4 (M12).
 */
package kd.fi.bcm.business.taskmanage.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.TaskTmplStatus;
import kd.fi.bcm.common.StandIn;

class TaskRecordProgressTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        DynamicObject dim = StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "membermodel", "bcm_entitymembertree", "model", model);
        DynamicObject cny = new DynamicObject("bcm_currencymembertree");
        cny.set("id", 91L);
        cny.set("number", "CNY");
        member(10L, "Entity", 0L, 1, dim, null);
        member(11L, "E00", 10L, 2, dim, cny);
        member(12L, "E01", 11L, 3, dim, cny);
        member(13L, "E02", 11L, 3, dim, cny);
        StandIn.row("bcm_currencymembertree", "id", 90L, "number", "DC", "model", model);
        StandIn.row("bcm_fymembertree", "id", 3L, "number", "FY2026", "model", 1L);
        StandIn.row("bcm_periodmembertree", "id", 4L, "number", "M12", "model", 1L);
    }

    /**
     * parent is the parent's id, 0 for the root, and currency may be null, as it is for the root.
     */
    private void member(Long id, String number, Long parent, int level, DynamicObject dim, DynamicObject currency) {
        StandIn.row("bcm_entitymembertree", "id", id, "number", number, "longnumber", number, "parent", parent, "level", level,
                "dseq", id.intValue(), "model", model, "dimension", dim, "currency", currency);
    }

    private static DynamicObject entry(String entity, Object... nameValues) {
        DynamicObject row = new DynamicObject(entity);
        // Reads the arguments in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last name, and each name must be a String.
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    @Test
    void theDistributionListHoldsTheMembersBelowTheTemplatesMember() {
        DynamicObjectCollection disdim = new DynamicObjectCollection();
        disdim.add(entry("disdimentry", "disdimension", 5L, "memberid", 11L, "range", 40));
        DynamicObject template = StandIn.row("bcm_tasktemplate", "id", 30L, "model", 1L, "comefrom", 29L,
                "disdimensionentity", "bcm_entitymembertree", "disdimentry", disdim);

        // With member 11 and range 40 the expected list holds E01 and E02 but not E00 itself.
        TaskRecordServiceHelper.createDisList(new TaskTemplateModel(template), "g1");

        // Each row is rendered as number/isnotleaf/groupid: both children are leaves, so isnotleaf
        // reads 0, and the group id g1 passed in is stored on each row.
        assertEquals(Arrays.asList("E01/0/g1", "E02/0/g1"), Arrays.asList(MemoryStore.rows("bcm_taskcreate_dis").stream()
                .map(r -> r.getString("number") + "/" + r.getString("isnotleaf") + "/" + r.getString("groupid")).toArray()));
    }

    @Test
    void progressCountsCompleteCommittedAndCheckedTemplatesLessExceptions() {
        DynamicObjectCollection filter = new DynamicObjectCollection();
        // The filter fixes Scenario 2, Year 3 and Period 4, the same keys the report and status
        // rows below carry.
        filter.add(entry("filtermemberentry", "dimension", entry("bcm_dimension", "number", "Scenario"), "member", 2L));
        filter.add(entry("filtermemberentry", "dimension", entry("bcm_dimension", "number", "Year"), "member", 3L));
        filter.add(entry("filtermemberentry", "dimension", entry("bcm_dimension", "number", "Period"), "member", 4L));
        DynamicObjectCollection acts = new DynamicObjectCollection();
        // Activity 41 lists templates 61 and 62, neither cyclic.
        acts.add(entry("acttemplateentry", "activity", 41L, "iscycletable", false, "template", 61L));
        acts.add(entry("acttemplateentry", "activity", 41L, "iscycletable", false, "template", 62L));
        DynamicObject record = StandIn.row("bcm_taskrecord", "id", 51L, "model", 1L, "filtermemberentry", filter, "acttemplateentry", acts);
        DynamicObject activity = StandIn.row("bcm_tasktplactivity", "id", 41L, "type", "1");
        // User tasks 71 and 72 both belong to activity 41; the usertasks map ties 71 to E01 (12)
        // and 72 to E02 (13).
        StandIn.row("bcm_usertaskinfo", "id", 81L, "usertask", 71L, "activity", activity);
        StandIn.row("bcm_usertaskinfo", "id", 82L, "usertask", 72L, "activity", activity);
        // With this row for entity 13 and template 62, E02's expected total is 1 while E01 keeps
        // both templates.
        StandIn.row("bcm_taskrecord_tplentity", "model", 1L, "activity", 41L, "entity", 13L, "template", 62L);
        StandIn.row("bcm_templateentity", "id", 61L, "model", 1L, "group", 1L, "versionnumber", 1, "effectivedate", new java.util.Date(0));
        StandIn.row("bcm_templateentity", "id", 62L, "model", 1L, "group", 2L, "versionnumber", 1, "effectivedate", new java.util.Date(0));
        // Reports: E01 has 61 in status C and 62 in status D, and E02 has 61 in status D.
        for (Object[] r : new Object[][]{{12L, 61L, "C"}, {12L, 62L, "D"}, {13L, 61L, "D"}}) {
            StandIn.row("bcm_reportentity", "model", 1L, "entity", r[0], "template", r[1], "scene", 2L, "fyear", 3L, "period", 4L,
                    "reportstatus", r[2], "currency", entry("bcm_currencymembertree", "number", "CNY"));
        }
        // A single check-up row with status "1", for org 12 and template 61 under scheme 7.
        StandIn.row("bcm_status", "model", 1L, "cslscheme", 7L, "org", 12L, "tmp", entry("bcm_templateentity", "id", 61L, "group", 1L),
                "scenario", 2L, "year", 3L, "period", 4L, "process", entry("bcm_processmembertree", "number", "Rpt"),
                "checkedstatus", "1", "currency", entry("bcm_currencymembertree", "number", "CNY"));
        Map<Long, Long> usertasks = new HashMap<>();
        usertasks.put(71L, 12L);
        usertasks.put(72L, 13L);

        Map<Long, TaskTmplStatus> progress = TaskRecordServiceHelper.getUserTaskReportProgress(
                TaskRecordModel.dynObjToTaskRecordModel(record), usertasks, 7L, null);
        // E01 expects 2 complete and 1 committed out of 2, and E02 1 complete and 1 committed, so
        // C and D both count as complete and only D as committed; only E01's template 61 passed
        // its check.
        assertEquals("2:2/1/1", count(progress.get(71L)));
        assertEquals("1:1/1/0", count(progress.get(72L)));
        // without a scheme no check-up counts as passed
        assertEquals("2:2/1/0", count(TaskRecordServiceHelper.getUserTaskReportProgress(
                TaskRecordModel.dynObjToTaskRecordModel(record), usertasks, null, null).get(71L)));
    }

    /**
     * Renders total:complete/commit/chkup from the template status and its EC counts.
     */
    private static String count(TaskTmplStatus status) {
        TaskTmplStatus.TmplCount c = status.getEcCount();
        return status.getTotal() + ":" + c.getComplete() + "/" + c.getCommit() + "/" + c.getChkup();
    }
}

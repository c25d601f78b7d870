/*
 * Tests TaskRecordServiceHelper against rows built before each test. The rows are one task
 * template with two activities, and record 51 at status "2" with schedule S1, two template entries
 * and 2 of 2 done. There is also record 52 at status "1" with 1 of 2 done, a user task on record
 * 51 with two step infos, and one exception row. Each test calls a helper method and then reads
 * the stored rows back through MemoryStore, so it checks what the helper wrote and not only what
 * it returned.
 */
package kd.fi.bcm.business.taskmanage.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.common.StandIn;

class TaskRecordServiceHelperTest {

    @BeforeEach
    void setUp() {
        // Reset comes before seeding so that no test sees rows written by an earlier test.
        StandIn.reset();
        StandIn.row("bcm_tasktemplate", "id", 31L, "name", "Close");
        StandIn.row("bcm_tasktplactivity", "id", 41L, "tasktemplate", 31L, "type", "1");
        StandIn.row("bcm_tasktplactivity", "id", 42L, "tasktemplate", 31L, "type", "2");
        // Record 51 has two entries, both on activity 41, with templates 61 and 62. The template
        // lookup test expects both of them for an org that has no exception.
        DynamicObjectCollection acts = new DynamicObjectCollection();
        acts.add(entry(41L, 61L));
        acts.add(entry(41L, 62L));
        // Record 51 has finishnum equal to totalnum, which is why a RUNNING request stores
        // COMPLETE for it. Its scheduleid S1 is what delete hands back.
        StandIn.row("bcm_taskrecord", "id", 51L, "model", 1L, "tasktemplate", 31L, "status", "2", "scheduleid", "S1",
                "totalnum", 2, "finishnum", 2, "acttemplateentry", acts);
        // Record 52 has no template and 1 of 2 done, so it stays RUNNING and is the only record
        // left after the delete test.
        StandIn.row("bcm_taskrecord", "id", 52L, "model", 1L, "status", "1", "totalnum", 2, "finishnum", 1);
        // The user task starts past its first step, on activity 42 with status "3" and finishnum
        // 2, so reset has something to undo.
        StandIn.row("bcm_usertask", "id", 71L, "taskrecord", 51L, "status", "3", "activity", 42L, "finishnum", 2);
        StandIn.row("bcm_usertaskinfo", "id", 81L, "usertask", 71L, "activity", 41L, "status", "3", "executeseq", 1);
        StandIn.row("bcm_usertaskinfo", "id", 82L, "usertask", 71L, "activity", 42L, "status", "2", "executeseq", 2);
        // Exception row: entity 12 under activity 41 of model 1 is excluded from template 62.
        StandIn.row("bcm_taskrecord_tplentity", "id", 91L, "model", 1L, "activity", 41L, "entity", 12L, "template", 62L);
    }

    /**
     * Builds one acttemplateentry row with iscycletable false.
     */
    private static DynamicObject entry(Long activity, Long template) {
        DynamicObject entry = new DynamicObject("acttemplateentry");
        entry.set("activity", activity);
        entry.set("iscycletable", false);
        entry.set("template", template);
        return entry;
    }

    /**
     * Reads the stored status rather than the returned object, so the assertions prove the value
     * was saved.
     */
    private static String status(String entity, long id) {
        return MemoryStore.get(entity, id).getString("status");
    }

    @Test
    void onlyASuspendedRecordIsReopenedAndAnyOtherIsSuspended() {
        assertEquals("1", TaskRecordServiceHelper.beginRecord(51L, true).getStatus());
        assertEquals("1", TaskRecordServiceHelper.beginRecord(51L, true).getStatus());
        assertEquals("2", TaskRecordServiceHelper.beginRecord(52L, false).getStatus());
        assertEquals("2", status("bcm_taskrecord", 52L));
    }

    @Test
    void runningAFinishedRecordCompletesIt() {
        // RUNNING is asked for both records. Record 51 (2 of 2) is stored as COMPLETE, and record
        // 52 (1 of 2) is stored as RUNNING.
        TaskRecordServiceHelper.modifyTaskRecordStatus(TaskReocrdStatusEnum.RUNNING,
                TaskRecordServiceHelper.loadTaskRecords(new HashSet<>(Arrays.asList(51L, 52L))));
        assertEquals(TaskReocrdStatusEnum.COMPLETE.getValue(), status("bcm_taskrecord", 51L));
        assertEquals(TaskReocrdStatusEnum.RUNNING.getValue(), status("bcm_taskrecord", 52L));
    }

    @Test
    void resetSendsEveryUserTaskBackToItsFirstStep() {
        // After reset the record's finishnum is 0. The user task returns to status "2", activity
        // 41 (the step with executeseq 1) and finishnum 0. Info 81 (seq 1) becomes "2" and info 82
        // (seq 2) becomes "1".
        TaskRecordServiceHelper.resetTaskRecord(Collections.singleton(51L));
        assertEquals(0, MemoryStore.get("bcm_taskrecord", 51L).getInt("finishnum"));
        DynamicObject usertask = MemoryStore.get("bcm_usertask", 71L);
        assertEquals(Arrays.asList("2", 41L, 0), Arrays.asList(usertask.getString("status"), usertask.getLong("activity"), usertask.getInt("finishnum")));
        assertEquals(Arrays.asList("2", "1"), Arrays.asList(status("bcm_usertaskinfo", 81L), status("bcm_usertaskinfo", 82L)));
    }

    @Test
    void anOrganizationDoesNotGetItsExceptionTemplates() {
        // For model 1, record 51 and activity 41, org 11 gets 61 and 62 in entry order. Org 12
        // gets only 61, because the exception row removes 62.
        Map<Long, List<Long>> templates = TaskRecordServiceHelper.getTaskRecordTemplateIds(1L,
                new HashSet<>(Arrays.asList(11L, 12L)), 51L, 41L, false);
        assertEquals(Arrays.asList(61L, 62L), templates.get(11L));
        assertEquals(Arrays.asList(61L), templates.get(12L));
    }

    @Test
    void deletingARecordRemovesItsUserTasksTemplateAndActivities() {
        // Delete returns the schedule ids of the removed records, here {"S1"}, and leaves only
        // record 52.
        Set<String> scheduleIds = TaskRecordServiceHelper.deleteTaskRecord(Collections.singleton(51L));
        assertEquals(Collections.singleton("S1"), scheduleIds);
        assertEquals(Arrays.asList(52L), MemoryStore.rows("bcm_taskrecord").stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        // Passing the entity name as the message makes a failure name the table that still has
        // rows.
        for (String entity : Arrays.asList("bcm_usertask", "bcm_usertaskinfo", "bcm_tasktemplate", "bcm_tasktplactivity", "bcm_taskrecord_tplentity")) {
            assertEquals(0, MemoryStore.rows(entity).size(), entity);
        }
    }
}

/*
 * Checks that updateStatus changes only the listed progress ids, and that getMergeProgress reads
 * the new status back from the entity.
 */
package kd.fi.bcm.business.allinone.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.StandIn;

class MergeProgressStatusTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @Test
    void theStatusUpdatedOnTheTableIsTheStatusReadFromTheEntity() {
        StandIn.row("bcm_mergeprogressentity", "id", 601L, "issueid", 1L, "fstatus", "1", "tasktype", "1");
        // A second row of the same issue acts as the control and must keep status "1" after the
        // update.
        StandIn.row("bcm_mergeprogressentity", "id", 602L, "issueid", 1L, "fstatus", "1", "tasktype", "1");
        MergeProgressHelper.updateStatus("5", Arrays.asList(601L));
        assertEquals("5", MergeProgressHelper.getMergeProgress(601L).getString("fstatus"));
        assertEquals("1", MergeProgressHelper.getMergeProgress(602L).getString("fstatus"));
    }
}

/*
 * Tests ReportEditStatus with the four template lists: unweave, weaving, commit and back. Worked
 * numbers: getAllReportCount is 1+2+1+1 = 5, counting 101 twice. getHasRptRecordTemplates lists
 * weaving, then commit, then back, keeping the duplicate.
 */
package kd.fi.bcm.business.template.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ReportEditStatusTest {

    @Test
    void filteringLeavesTheUnweavedTemplatesAndAllCommitLooksPastTheCommitted() {
        ReportEditStatus status = new ReportEditStatus(1L, 11L, 2L, 3L, 4L, 5L);
        status.getUnweaveTemplates().add(100L);
        status.getWeavingTemplates().addAll(Arrays.asList(101L, 102L));
        status.getCommitTemplates().add(103L);
        status.getBackTemplates().add(101L);
        assertEquals(5, status.getAllReportCount());
        assertEquals(Arrays.asList(101L, 102L, 103L, 101L), status.getHasRptRecordTemplates());

        // The filter list holds 100 and 101. Afterwards 101 is gone from every list while 100
        // stays, which leaves [100, 102, 103].
        status.filterTemplates(Arrays.asList(100L, 101L));
        assertEquals(Arrays.asList(100L, 102L, 103L), status.getAllTemplates());
        status.filterTemplate(102L);
        // The unweave list still holds 100, so not every template is committed. Once it is
        // emptied, isAllCommit turns true.
        assertFalse(status.isAllCommit());
        status.getUnweaveTemplates().clear();
        assertTrue(status.isAllCommit());
    }
}

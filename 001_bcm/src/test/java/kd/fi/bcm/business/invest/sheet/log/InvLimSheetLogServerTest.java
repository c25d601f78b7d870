/*
 * Tests InvLimSheetLogServer, which records removed sheet data for one model, scenario, year,
 * period and org. It writes that data asynchronously to bcm_invlimsheetlog, but only when the
 * isInvLimSheetLog parameter is true. buildInvLimSheetLogServer creates the server,
 * logSheetDataRemove collects entries, and successLogAsync starts the write.
 */
package kd.fi.bcm.business.invest.sheet.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant.Operation;

class InvLimSheetLogServerTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        StandIn.row("bcm_entitymembertree", "id", 10L, "number", "H", "model", model);
        StandIn.row("bcm_scenemembertree", "id", 2L, "number", "Actual", "model", model);
        StandIn.row("bcm_fymembertree", "id", 3L, "number", "FY2025", "model", model);
        StandIn.row("bcm_periodmembertree", "id", 4L, "number", "M01", "model", model);
    }

    private static void waitForRows(int count) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 s in all, until the row count matches. It
        // returns either way and leaves the check to the caller, since the write runs off the test
        // thread.
        for (int i = 0; i < 100 && MemoryStore.rows("bcm_invlimsheetlog").size() != count; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    void theSheetLogGoesToTheLogStoreOncePerCell() throws InterruptedException {
        // The switch row that turns the sheet log on; without it, the second test shows nothing is
        // written.
        StandIn.row("epbs_paramsetting", "model", 0L, "number", "isInvLimSheetLog", "value", "true");
        IInvLimSheetLogServer log = InvLimSheetLogServer.buildInvLimSheetLogServer(1L, 2L, 3L, 4L, 10L, Operation.GENERATE_LIST);
        // The same entry is given twice, yet only one row results.
        log.logSheetDataRemove("INV01", "DM1", "A1001", "row->SH01->IV01->1->1");
        log.logSheetDataRemove("INV01", "DM1", "A1001", "row->SH01->IV01->1->1");
        // This form takes the parts as separate arguments; the call above packs the same kind of
        // parts into one string separated by ->. The different account makes this the second row.
        log.logSheetDataRemove("INV01", "DM1", "A1002", "SH01", "IV01", "1", "1");
        log.successLogAsync();
        waitForRows(2);
        assertEquals(2, MemoryStore.rows("bcm_invlimsheetlog").size());
        // orgunit holds H, the number of org 10, not its id.
        assertEquals("H", MemoryStore.rows("bcm_invlimsheetlog").get(0).getString("orgunit"));
    }

    @Test
    void withTheSwitchOffNothingIsLogged() throws InterruptedException {
        IInvLimSheetLogServer log = InvLimSheetLogServer.buildInvLimSheetLogServer(1L, 2L, 3L, 4L, 10L, Operation.SAVE);
        log.logSheetDataRemove("INV01", "DM1", "A1002", "SH01", "IV01", "1", "1");
        log.successLogAsync();
        // A fixed wait is used because, with nothing to log, there is no row count to poll for.
        Thread.sleep(100);
        assertTrue(MemoryStore.rows("bcm_invlimsheetlog").isEmpty());
    }
}

/*
 * Tests MergeStatusService and MergeStatusHelper on the merge-control status rows of an entity
 * tree: root Entity, Group in CNY, A in CNY and B in USD under Group. All rows use model 1,
 * scenario 30, year 31, period 32. org stores an entity whose currency is an unsaved currency
 * object, or null when no currency is given. status stores a status row with calculatestatus C.
 * stored lists every status row as org/currency in sorted order, so assertions do not depend on
 * insertion order.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.common.StandIn;

class MergeStatusServiceTest {

    /**
     * All tests share the instance getInstance returns.
     */
    private final MergeStatusService service = MergeStatusService.getInstance();

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        DynamicObject root = org(10L, "Entity", null, null, model);
        DynamicObject group = org(11L, "Group", root, "CNY", model);
        org(12L, "A", group, "CNY", model);
        org(13L, "B", group, "USD", model);
    }

    private static DynamicObject org(long id, String number, DynamicObject parent, String currency, DynamicObject model) {
        DynamicObject cur = new DynamicObject("bcm_currencymembertree");
        cur.set("number", currency);
        // longnumber is set to the bare number, not a path, for every org here.
        return StandIn.row("bcm_entitymembertree", "id", id, "number", number, "longnumber", number, "storagetype", "1",
                "parent", parent, "model", model, "currency", currency == null ? null : cur);
    }

    private static DynamicObject status(String org, String currency, String flow, String chk) {
        return StandIn.row("bcm_mergecontrolstatus", "model", 1L, "scenario", 30L, "year", 31L, "period", 32L,
                "orgnumber", org, "currencynumber", currency, "flowstatus", flow, "chkstatus", chk, "calculatestatus", "C");
    }

    private static List<String> stored() {
        return MemoryStore.rows("bcm_mergecontrolstatus").stream()
                .map(r -> r.getString("orgnumber") + "/" + r.getString("currencynumber")).sorted().collect(Collectors.toList());
    }

    @Test
    void batchInitCreatesTheOwnAndTheParentCurrencyRowOfEachOrg() {
        // the org number is written where every reader takes it, so same-currency rows of two orgs are both kept
        service.batchInitMcData(1L, 30L, 31L, 32L, Arrays.asList(11L, 12L, 13L));
        // Orgs 11, 12 and 13 each get a row in their own currency. B also gets a CNY row for its
        // parent Group's currency, while A's parent currency is the same as its own, so A keeps a
        // single row: four rows in all.
        assertEquals(Arrays.asList("A/CNY", "B/CNY", "B/USD", "Group/CNY"), stored());
        // On the initialised rows, B's calculate status reads B and Group's convert status reads
        // A.
        McStatus b = McStatus.getMcStatus(1L, 13L, 30L, 31L, 32L);
        assertEquals("B", b.getCalculate().getStatus());
        assertEquals("A", McStatus.getMcStatus(1L, 11L, 30L, 31L, 32L).getConvert().getStatus());
    }

    @Test
    void getOrInitWithACurrencyGivesTheRowOfThatCurrencyAsPcData() {
        // Asking for EUR on B creates a B/EUR row, returned as the pc data, and B's own USD row,
        // returned as the ec data. Nothing is created for other orgs.
        MergeData data = service.getOrInitMcData(1L, 30L, 31L, 32L, 13L, "EUR");
        assertEquals("EUR", data.getPcData().getString("currencynumber"));
        assertEquals("USD", data.getEcData().getString("currencynumber"));
        assertEquals(Arrays.asList("B/EUR", "B/USD"), stored());
    }

    @Test
    void aResetOfAnOrgAndItsParentResetsTheParentsCalcAndCheckStatus() {
        // Group and A both start with merge, calc and check status C and flow B.
        DynamicObject group = StandIn.row("bcm_mergecontrolstatus", "model", 1L, "scenario", 30L, "year", 31L, "period", 32L,
                "orgnumber", "Group", "currencynumber", "CNY", "flowstatus", "B", "chkstatus", "C", "calculatestatus", "C", "mergestatus", "C");
        StandIn.row("bcm_mergecontrolstatus", "model", 1L, "scenario", 30L, "year", 31L, "period", 32L,
                "orgnumber", "A", "currencynumber", "CNY", "flowstatus", "B", "chkstatus", "C", "calculatestatus", "C", "mergestatus", "C");
        // Resetting A and its parent Group in CNY sets Group's merge, calculate and check status
        // all to B.
        service.batchUpdateCalcStatusByCurrencyNum(1L, 30L, 31L, 32L, "CNY", Arrays.asList("A", "Group"));
        DynamicObject stored = MemoryStore.get("bcm_mergecontrolstatus", group.getPkValue());
        assertEquals("B", stored.getString("mergestatus"));
        assertEquals("B", stored.getString("calculatestatus"));
        assertEquals("B", stored.getString("chkstatus"));
    }

    @Test
    void chkStatusLeavesFinishedFlowsAndAManualReadNeedsACurrency() {
        // Open has flowstatus B and done has flowstatus C; both start with chkstatus B.
        DynamicObject open = status("B", "USD", "B", "B");
        DynamicObject done = status("A", "CNY", "C", "B");
        MergeStatusHelper.updateChkStatusFail(1L, 30L, 31L, 32L, 13L, "USD");
        MergeStatusHelper.updateChkStatusFail(1L, 30L, 31L, 32L, 12L, "CNY");
        // The fail update turns open's check status to U but leaves done's at B.
        assertEquals("U", MemoryStore.get("bcm_mergecontrolstatus", open.getPkValue()).getString("chkstatus"));
        assertEquals("B", MemoryStore.get("bcm_mergecontrolstatus", done.getPkValue()).getString("chkstatus"));
        // Reading by currency number with a null currency throws KDBizException instead of
        // returning a status.
        assertThrows(KDBizException.class, () -> MergeStatusHelper.getMcStatusByCurrencyNumber(1L, 30L, 31L, 32L, 13L, null));
    }
}

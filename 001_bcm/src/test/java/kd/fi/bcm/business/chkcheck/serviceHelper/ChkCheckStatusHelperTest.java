/*
 * Tests three ChkCheckStatusHelper behaviours: reading a status pair from a map of concatenated
 * keys, building per-org status from running-check keys and stored bcm_status rows, and refusing
 * template ids that have no row. Each test starts from StandIn.reset, so rows from one test do not
 * reach another.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.chkcheck.DimensionVO;
import kd.fi.bcm.common.chkcheck.EntityDimensionVO;
import kd.fi.bcm.common.chkcheck.MergeOrgChkCheckStatus;
import kd.fi.bcm.common.chkcheck.SingleDimComposition;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;

class ChkCheckStatusHelperTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @Test
    void aStatusIsFoundByItsSchemeKeyThenBySchemeZeroElseUnchecked() {
        // Keys are plain string concatenations. The first entry has no scheme part, while the
        // second carries scheme "5" between the leading "0" and the org.
        Map<String, Pair<Integer, Integer>> sts = new HashMap<>();
        sts.put("0" + "12" + "70" + "41", Pair.onePair(2, 2));
        sts.put("0" + "5" + "12" + "71" + "41", Pair.onePair(1, 3));

        // Org 12 with template 70 matches only the schemeless key, and the true flag still finds
        // it there.
        assertEquals(Pair.onePair(2, 2), ChkCheckStatusHelper.getStatus("5", "12", 70L, "41", sts, true));
        // Template 71 only exists under the key that includes scheme "5".
        assertEquals(Pair.onePair(1, 3), ChkCheckStatusHelper.getStatus("5", "12", 71L, "41", sts, false));
        // Org 13 has no entry under either key, so both halves of the pair fall back to UNCHECK.
        assertEquals(Pair.onePair(ChkStatusEnum.UNCHECK.getStatus(), ChkStatusEnum.UNCHECK.getStatus()),
                ChkCheckStatusHelper.getStatus("5", "13", 70L, "41", sts, true));
    }

    @Test
    void anOrgUnderARunningCheckIsCheckingAndTheOthersReadTheirOrgRow() {
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // Only org 13 has a stored row, for process 50. Its checkedstatus 2 is read as UNPASS.
        StandIn.row("bcm_status", "model", model, "org", 13L, "process", 50L, "currency", 42L, "tmp", 0L, "scenario", 30L, "year", 31L,
                "period", 32L, "isnewgenerate", "1", "checkedstatus", 2, "modifytime", new java.util.Date());
        MergeOrgChkCheckStatus query = new MergeOrgChkCheckStatus("M1", new DimensionVO(30L, "ACT"), new DimensionVO(31L, "FY2026"),
                new DimensionVO(32L, "M12"),
                Arrays.asList(new EntityDimensionVO(12L, "A", 12L, 41L, 41L), new EntityDimensionVO(13L, "B", 13L, 42L, 41L)),
                Collections.singletonList(new DimensionVO(50L, "ERpt")));
        // The key is built from model, org A and the period members. Registering it marks A as
        // under a running check, whatever its rows say.
        String key = ChkCheckServiceHelper.generateKey("M1", "A", "ACT", "FY2026", "M12");
        ChkCheckServiceHelper.addCheckingKey(key);
        try {
            Map<SingleDimComposition, ChkStatusEnum> status = ChkCheckStatusHelper.queryOrgChkCheckStatus(query);
            assertEquals(ChkStatusEnum.CHECKING, status.get(new SingleDimComposition(12L, 50L)));
            assertEquals(ChkStatusEnum.UNPASS, status.get(new SingleDimComposition(13L, 50L)));
        } finally {
            // The key is removed in finally so that later tests never see A as checking, even
            // after a failed assertion.
            ChkCheckServiceHelper.removeCheckingKey(key);
        }
    }

    @Test
    void templateStatusOfReportsThatDoNotExistIsRefused() {
        // Report id 999 has no row in the store, so the helper throws instead of returning an
        // empty status.
        assertThrows(KDBizException.class, () -> ChkCheckStatusHelper.getTemplateChkStatus(Collections.singletonList(999L)));
    }
}

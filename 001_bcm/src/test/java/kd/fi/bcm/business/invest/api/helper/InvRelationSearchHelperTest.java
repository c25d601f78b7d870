/*
 * Checks the InvRelationSearchHelper investment-relation API. addInvRelation stores static
 * relations in bcm_invrelation and change ratios in bcm_dynamicstockratio, with one log row per
 * info, and rejects bad periods and types. The tests also cover copyFromAnotherPeriod,
 * recalculateRatioRelation and a permission refusal. setUp builds the entity tree H > A > B > C
 * (ids 10 to 13), members H and A for the shareholder side, scenario Actual that allows only
 * period M01 (id 4), year FY2025, relation type "1", change type BD001, and a period status row
 * for H. dto and recalculation build the requests for model 1, scenario 2 and year 3.
 */
package kd.fi.bcm.business.invest.api.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.invest.api.dto.InvCopyRatioRelationDTO;
import kd.fi.bcm.business.invest.api.dto.InvMsResult;
import kd.fi.bcm.business.invest.api.dto.InvRecalculateRatioRelationDTO;
import kd.fi.bcm.business.invest.invratio.model.InvRelationRadioDTO;
import kd.fi.bcm.business.invest.invratio.model.InvRelationRadioInfo;
import kd.fi.bcm.common.StandIn;

class InvRelationSearchHelperTest {

    private DynamicObject h;
    private DynamicObject b;
    private DynamicObject icH;
    private DynamicObject icA;
    private DynamicObject bd;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // The parent links make B a grandchild of H through A, the path the recalculation follows.
        h = StandIn.row("bcm_entitymembertree", "id", 10L, "number", "H", "model", model);
        DynamicObject a = StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "model", model, "parent", h);
        b = StandIn.row("bcm_entitymembertree", "id", 12L, "number", "B", "model", model, "parent", a);
        StandIn.row("bcm_entitymembertree", "id", 13L, "number", "C", "model", model, "parent", b);
        // Stored relations use these bcm_icmembertree rows as shareholders.
        icH = StandIn.row("bcm_icmembertree", "id", 20L, "number", "H", "model", model);
        icA = StandIn.row("bcm_icmembertree", "id", 21L, "number", "A", "model", model);
        DynamicObject period = StandIn.row("bcm_periodmembertree", "id", 4L, "number", "M01", "model", model);
        StandIn.row("bcm_periodmembertree", "id", 5L, "number", "M02", "model", model);
        // The scenario's period collection holds only M01 (id 4); a request for M02 (id 5) is
        // rejected with a periodId error.
        DynamicObjectCollection periods = new DynamicObjectCollection();
        periods.addNew().set("fbasedataid", period);
        StandIn.row("bcm_scenemembertree", "id", 2L, "number", "Actual", "model", model, "period", periods);
        StandIn.row("bcm_fymembertree", "id", 3L, "number", "FY2025", "model", model);
        StandIn.row("bcm_invrelationtype", "id", 31L, "number", "1", "name", "Direct", "catalog", "1", "model", 1L);
        bd = StandIn.row("bcm_invchangetype", "id", 61L, "number", "BD001", "name", "init", "model", 1L, "enable", "1");
        StandIn.row("bcm_orgperiodstatus", "model", 1L, "scenario", 2L, "year", 3L, "period", 4L, "entity", h, "datastatus", true);
    }

    private static InvRelationRadioInfo info(String holder, String investee, String type, String catalog) {
        return new InvRelationRadioInfo(holder, investee, type, catalog);
    }

    private static InvRelationRadioDTO dto(Long period, InvRelationRadioInfo... infos) {
        InvRelationRadioDTO dto = new InvRelationRadioDTO();
        dto.setModel(1L);
        dto.setScenario(2L);
        dto.setYear(3L);
        dto.setPeriod(period);
        // Every request is filed under organisation H.
        dto.setOrgUnit("H");
        dto.setInvRelationRadioInfos(Arrays.asList(infos));
        return dto;
    }

    /** Recalculation of organisation 10 in the period, all types over the whole range. */
    private static InvRecalculateRatioRelationDTO recalculation() {
        InvRecalculateRatioRelationDTO calc = new InvRecalculateRatioRelationDTO();
        calc.setModelId(1L);
        calc.setScenarioId(2L);
        calc.setYearId(3L);
        calc.setPeriodId(4L);
        calc.setOrgId(10L);
        calc.setCalcType(1);
        calc.setCalcRange(4);
        return calc;
    }

    @Test
    void addedRelationsAreStoredRoundedAndLogged() {
        // The catalog "1" info gives a static relation and the catalog "2" info with BD001 gives a
        // dynamic ratio.
        InvRelationRadioInfo direct = info("A", "B", "D", "1");
        direct.setConfirmscale(new BigDecimal("60.123456"));
        InvRelationRadioInfo change = info("A", "C", "BD001", "2");
        change.setConfirmopenscale(new BigDecimal("10"));
        change.setConfirmchangescale(new BigDecimal("5.55555"));
        change.setConfirmsharescale(new BigDecimal("15.55555"));
        assertTrue(InvRelationSearchHelper.addInvRelation(dto(4L, direct, change)).isSuccess());

        List<DynamicObject> statics = MemoryStore.rows("bcm_invrelation");
        assertEquals(1, statics.size());
        // Scales are rounded to four places: 60.123456 becomes 60.1235, and the remainder 100 −
        // 60.1235 = 39.8765.
        assertEquals(new BigDecimal("60.1235"), statics.get(0).getBigDecimal("confirmscale"));
        assertEquals(new BigDecimal("39.8765"), statics.get(0).getBigDecimal("minconfirmscale"));
        List<DynamicObject> dynamics = MemoryStore.rows("bcm_dynamicstockratio");
        // 5.55555 rounds up to 5.5556, and the change type is resolved from the number BD001 to id
        // 61.
        assertEquals(new BigDecimal("5.5556"), dynamics.get(0).getBigDecimal("confirmchangescale"));
        assertEquals(61L, dynamics.get(0).getLong("invchangetype.id"));
        // One log row is written per info, so two infos give two.
        assertEquals(2, MemoryStore.rows("bcm_invrelationlog").size());

        // the same relation again is matched by its numbers and updated
        direct.setConfirmscale(new BigDecimal("70"));
        assertTrue(InvRelationSearchHelper.addInvRelation(dto(4L, direct, change)).isSuccess());
        // The second call finds the existing row by its numbers, so no second row appears and the
        // scale becomes 70.0000.
        assertEquals(1, MemoryStore.rows("bcm_invrelation").size());
        assertEquals(new BigDecimal("70.0000"), MemoryStore.rows("bcm_invrelation").get(0).getBigDecimal("confirmscale"));
    }

    @Test
    void aRequestWithOnlyRelationEntriesIsStored() {
        InvRelationRadioInfo direct = info("A", "B", "D", "1");
        direct.setConfirmscale(new BigDecimal("60"));
        InvMsResult result = InvRelationSearchHelper.addInvRelation(dto(4L, direct));
        // On failure, the data is shown as the assertion message.
        assertTrue(result.isSuccess(), String.valueOf(result.getData()));
        assertEquals(1, MemoryStore.rows("bcm_invrelation").size());
        assertTrue(MemoryStore.rows("bcm_dynamicstockratio").isEmpty());
    }

    @Test
    void requestsOutsideTheScenarioPeriodsOrWithUnknownTypesFail() {
        InvRelationRadioInfo direct = info("A", "B", "D", "1");
        direct.setConfirmscale(BigDecimal.ONE);
        InvMsResult wrongPeriod = InvRelationSearchHelper.addInvRelation(dto(5L, direct, info("A", "C", "BD001", "2")));
        assertEquals(InvMsResult.ResultEnum.PARAM_ERROR.getCode(), wrongPeriod.getCode());
        // The error data is a map keyed by the field in error.
        assertTrue(((Map<?, ?>) wrongPeriod.getData()).containsKey("periodId"));

        InvRelationRadioInfo multiple = info("A", "B", "M", "1");
        multiple.setConfirmscale(BigDecimal.ONE);
        // The unknown type "M" fails the whole request, so even its valid catalog "2" info is not
        // stored.
        InvMsResult unknownType = InvRelationSearchHelper.addInvRelation(dto(4L, multiple, info("A", "C", "BD001", "2")));
        assertEquals(InvMsResult.ResultEnum.BUSINESS_EXCEPTION.getCode(), unknownType.getCode());
        assertTrue(MemoryStore.rows("bcm_invrelation").isEmpty());
    }

    @Test
    void copyThenRecalculateGivesTheEquivalentRatios() {
        // Two static relations: H holds 80% of A (11), and A holds 50% of B (12).
        for (Object[] r : new Object[][]{{41L, icH, 11L, "80"}, {42L, icA, 12L, "50"}}) {
            StandIn.row("bcm_invrelation", "id", r[0], "model", 1L, "scenario", 2L, "year", 3L, "period", 4L, "orgunit", h,
                    "shareholder", r[1], "investeecompany", MemoryStore.get("bcm_entitymembertree", r[2]), "invrelatype", "1",
                    "confirmscale", new BigDecimal((String) r[3]), "isdelete", "0");
        }
        InvCopyRatioRelationDTO copy = new InvCopyRatioRelationDTO();
        copy.setModelId(1L);
        copy.setScenarioId(2L);
        copy.setYearId(3L);
        copy.setPeriodId(4L);
        copy.setTarScenarioId(2L);
        copy.setTarYearId(3L);
        copy.setTargetPeriodId(4L);
        copy.setOrgId(10L);
        copy.setCopyWay(1);
        copy.setCopyStaticStock(true);
        // the same scenario, year and period on both sides
        assertEquals(3, ((Map<?, ?>) InvRelationSearchHelper.copyFromAnotherPeriod(copy).getData()).size());
        // an indirect ratio in C, which no holding path reaches any more
        StandIn.row("bcm_invrelation", "id", 43L, "model", 1L, "scenario", 2L, "year", 3L, "period", 4L, "orgunit", h, "shareholder", icH,
                "investeecompany", MemoryStore.get("bcm_entitymembertree", 13L), "invrelatype", "2", "confirmscale", new BigDecimal("30"), "isdelete", "0");

        InvRecalculateRatioRelationDTO calc = recalculation();
        // Static relations are recalculated as well.
        calc.setCalcStaticStock(true);
        InvMsResult result = InvRelationSearchHelper.recalculateRatioRelation(calc);
        assertTrue(result.isSuccess(), String.valueOf(result.getData()));
        // H holds 80% of A, A 50% of B: H's equivalent share in B is 40%
        DynamicObject indirect = MemoryStore.rows("bcm_invrelation").stream()
                .filter(r -> "2".equals(r.getString("invrelatype")) && r.getLong("investeecompany.id") == 12L).findFirst().orElse(null);
        assertEquals(new BigDecimal("40.0000"), indirect.getBigDecimal("confirmscale"));
        // The relation to C is marked deleted with "1" rather than removed.
        assertEquals("1", MemoryStore.get("bcm_invrelation", 43L).getString("isdelete"));
        // Calculation type 7 is refused with a business exception.
        calc.setCalcType(7);
        assertEquals(InvMsResult.ResultEnum.BUSINESS_EXCEPTION.getCode(), InvRelationSearchHelper.recalculateRatioRelation(calc).getCode());
    }

    /** An organisation in a permission class the user is not granted is refused before anything is calculated. */
    @Test
    void recalculatingForAMemberTheUserMayNotWriteIsRefused() {
        // The Entity dimension names bcm_entitymembertree as its member table, so the permission
        // row below applies to entity members.
        StandIn.row("bcm_dimension", "id", 90L, "number", "Entity", "membermodel", "bcm_entitymembertree", "model", MemoryStore.get("bcm_model", 1L));
        // Organisation 10 (H) is placed in permission class 900.
        StandIn.row("bcm_permclass_entity", "model", 1L, "entityname", "bcm_entitymembertree", "entityid", 10L, "permclass", 900L);
        InvRecalculateRatioRelationDTO calc = recalculation();
        InvMsResult result = InvRelationSearchHelper.recalculateRatioRelation(calc);
        assertEquals(InvMsResult.ResultEnum.PARAM_ERROR.getCode(), result.getCode());
        // The refusal is returned under the key orgId and names member 10.
        assertEquals("无成员10的写权限。", ((Map<?, ?>) result.getData()).get("orgId"));
    }
}

/*
 * Checks ExtConvertServiceHelper.convertExtModel, which converts model M4's extension data rows
 * from an org's source currency into a target currency and writes the results as rows of that
 * currency. setUp builds eight dimensions and the entity tree Entity > P (GBP) > C1 (EUR). It adds
 * a rate preset org holding a EUR-to-GBP rate for scenario 42, year 43 and period 44. It also
 * builds extension model EXM1 of group LEASE with two numeric fields and one text field, and seeds
 * two EUR source rows for C1. Each test converts to GBP and reads back the GBP rows.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.extend.ExtConvertBaseUnit;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.StandIn;

class ExtConvertSaveTest {

    /**
     * Each entry gives a dimension number, a member entity suffix and a mapped field. In this
     * order the ids run 401 to 408 and dseq 1 to 8, and the first two letters become the short
     * number.
     */
    private static final String[][] DIMS = {{"Entity", "entitymembertree", "entity"}, {"Currency", "currencymembertree", "currency"},
        {"Scenario", "scenemembertree", "scenario"}, {"Year", "fymembertree", "year"}, {"Period", "periodmembertree", "period"},
        {"Process", "processmembertree", "process"}, {"AuditTrail", "audittrialmembertree", "audittrail"}, {"Account", "accountmembertree", "account"}};

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 4L, "number", "M4", "shownumber", "M4");
        for (int i = 0; i < DIMS.length; i++) {
            StandIn.row("bcm_dimension", "id", 401L + i, "number", DIMS[i][0], "name", DIMS[i][0], "shortnumber", DIMS[i][0].substring(0, 2),
                    "membermodel", "bcm_" + DIMS[i][1], "fieldmapped", DIMS[i][2], "dseq", i + 1, "model", model);
        }
        DynamicObject eur = member("bcm_currencymembertree", 431L, "EUR");
        DynamicObject gbp = member("bcm_currencymembertree", 432L, "GBP");
        // The rate's source is the process member numbered EUR (421), while its target is the
        // currency member GBP (432).
        DynamicObject eurSource = member("bcm_processmembertree", 421L, "EUR");
        StandIn.row("bcm_entitymembertree", "id", 410L, "number", "Entity", "longnumber", "Entity", "model", model, "parent", 0L);
        StandIn.row("bcm_entitymembertree", "id", 411L, "number", "P", "longnumber", "Entity!P", "model", model, "parent", 410L, "currency", gbp);
        StandIn.row("bcm_entitymembertree", "id", 412L, "number", "C1", "longnumber", "Entity!P!C1", "model", model, "parent", 411L, "currency", eur);
        // Both rate rows are attached to this preset org, not to C1 or P.
        DynamicObject preset = StandIn.row("bcm_entitymembertree", "id", 419L, "number", "RatePreset", "longnumber", "Entity!RatePreset",
                "model", model, "parent", 410L, "isexchangerate", true);
        // Period-end rate 0.85 and average rate 0.86 for scenario 42, year 43 and period 44.
        StandIn.row("bcm_exchagerate", "id", 4901L, "model", model, "scene", 42L, "fy", 43L, "period", 44L, "entity", preset,
                "source", eurSource, "target", gbp, "periodend", new BigDecimal("0.85"), "average", new BigDecimal("0.86"));
        StandIn.row("bcm_audittrialmembertree", "id", 461L, "number", "EntityInput", "model", model, "storagetype", "1");
        StandIn.row("bcm_basecvtformula", "id", 471L, "model", model, "scenario", 0L, "balance", 1, "profitloss", 2, "rights", 3, "convertmodel", "0");
        DynamicObject group = StandIn.row("bcm_structofextend", "id", 480L, "number", "LEASE", "status", "C", "level", 1, "dseq", 1,
                "grouptype", "1", "isparticipmerge", false, "model", model);
        // Each field gives number, data type, rate type and mapped column. amt uses rate type 1
        // and avgamt rate type 2, while memo is text with no rate type. The expected results show
        // amt converted at the period-end rate and avgamt at the average rate.
        String[][] fields = {{"amt", "1", "1", "numext1"}, {"avgamt", "1", "2", "numext2"}, {"memo", "2", null, "textext1"}};
        StandIn.row("bcm_extendsmodel", "id", 5001L, "number", "EXM1", "model", model, "extendsgroup", group, "enable", true, "isconvert", true);
        for (int i = 0; i < fields.length; i++) {
            DynamicObject field = StandIn.row("bcm_structofextend", "id", 481L + i, "number", fields[i][0], "status", "C", "level", 2, "dseq", i + 1,
                    "datatype", fields[i][1], "ratetype", fields[i][2], "fieldmapped", fields[i][3], "parent", group, "model", model);
            StandIn.row("bcm_extmodelfield", "id", 5011L + i, "extmodelid", 5001L, "extfield", field, "sequence", i + 1);
        }
        // The extension model's single dimension is Account (408, the eighth entry).
        StandIn.row("bcm_extmodeldim", "id", 5021L, "extmodelid", 5001L, "dimension", MemoryStore.get("bcm_dimension", 408L), "sequence", 1);
        source(6001L, "4001", 1000, 200, "lease A");
        source(6002L, "5001", 50, 10, "lease B");
    }

    private DynamicObject member(String entity, long id, String number) {
        return StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", number, "model", model);
    }

    /**
     * Seeds one EUR source row of EXM1 for C1 in Budget, FY2025, M07 and IRpt. The amount goes in
     * numext1, the average in numext2 and the memo in textext1.
     */
    private static void source(long id, String account, int amount, int average, String memo) {
        StandIn.row("bcm_extenddata", "id", id, "modelnumber", "M4", "extendsgroup", "LEASE", "datamodel", "EXM1", "org", "C1", "entity", "C1",
                "scenario", "Budget", "year", "FY2025", "period", "M07", "process", "IRpt", "auditTrail", "EntityInput", "currency", "EUR",
                "account", account, "numext1", amount, "numext2", average, "textext1", memo);
    }

    @Test
    void convertingAgainReplacesTheConvertedRows() {
        // Scenario, year and period ids 42, 43 and 44 match the rate row.
        BaseData base = new BaseData(4L, new SimpleItem(42L, "Budget"), new SimpleItem(43L, "FY2025"), new SimpleItem(44L, "M07"));
        // Converts C1 (412) into process ERpt, from EUR to GBP, for the single extension model.
        List<ExtConvertBaseUnit> units = Collections.singletonList(new ExtConvertBaseUnit(base, new SimpleVo("C1", 412L), "ERpt", "EUR", "GBP",
                Collections.singletonList(new SimpleVo("EXM1", 5001L))));
        ExtConvertServiceHelper.convertExtModel(units);
        // A second run must still leave one GBP row per source row, so it replaces the output of
        // the first run.
        ExtConvertServiceHelper.convertExtModel(units);
        // Traced: 4001 gives 1000 × 0.85 = 850 and 200 × 0.86 = 172. 5001 gives 50 × 0.85 = 42.5
        // and 10 × 0.86 = 8.6. Trailing zeros are stripped so that scale does not matter.
        assertEquals(Arrays.asList("4001 850 172", "5001 42.5 8.6"), MemoryStore.rows("bcm_extenddata").stream()
                .filter(r -> "GBP".equals(r.getString("currency"))).map(r -> r.getString("account") + " "
                        + r.getBigDecimal("numext1").stripTrailingZeros().toPlainString() + " " + r.getBigDecimal("numext2").stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void theScenariosOwnRateWinsOverTheSharedOne() {
        // Adds a second rate of 0.5, with scene 0, for the same org, year, period and currency
        // pair.
        StandIn.row("bcm_exchagerate", "id", 4902L, "model", model, "scene", 0L, "fy", 43L, "period", 44L,
                "entity", MemoryStore.get("bcm_entitymembertree", 419L), "source", MemoryStore.get("bcm_processmembertree", 421L),
                "target", MemoryStore.get("bcm_currencymembertree", 432L), "periodend", new BigDecimal("0.5"), "average", new BigDecimal("0.5"));
        BaseData base = new BaseData(4L, new SimpleItem(42L, "Budget"), new SimpleItem(43L, "FY2025"), new SimpleItem(44L, "M07"));
        ExtConvertServiceHelper.convertExtModel(Collections.singletonList(new ExtConvertBaseUnit(base, new SimpleVo("C1", 412L), "ERpt", "EUR", "GBP",
                Collections.singletonList(new SimpleVo("EXM1", 5001L)))));
        // The results still use 0.85 and 0.86, so the rate of scenario 42 is chosen over the scene
        // 0 rate.
        assertEquals(Arrays.asList("4001 850 172", "5001 42.5 8.6"), MemoryStore.rows("bcm_extenddata").stream()
                .filter(r -> "GBP".equals(r.getString("currency"))).map(r -> r.getString("account") + " "
                        + r.getBigDecimal("numext1").stripTrailingZeros().toPlainString() + " " + r.getBigDecimal("numext2").stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void anOrgWithoutARateKeepsItsConvertedRows() {
        // C2, under P, has USD as its currency, and there is no USD-to-GBP rate.
        member("bcm_currencymembertree", 433L, "USD");
        StandIn.row("bcm_entitymembertree", "id", 413L, "number", "C2", "longnumber", "Entity!P!C2", "model", model, "parent", 411L,
                "currency", MemoryStore.get("bcm_currencymembertree", 433L));
        // An existing GBP row for C2 with memo "earlier", which the conversion must leave in
        // place.
        StandIn.row("bcm_extenddata", "id", 6003L, "modelnumber", "M4", "extendsgroup", "LEASE", "datamodel", "EXM1", "org", "C2", "entity", "C2",
                "scenario", "Budget", "year", "FY2025", "period", "M07", "process", "IRpt", "auditTrail", "EntityInput", "currency", "GBP",
                "account", "4001", "numext1", 77, "numext2", 7, "textext1", "earlier");
        BaseData base = new BaseData(4L, new SimpleItem(42L, "Budget"), new SimpleItem(43L, "FY2025"), new SimpleItem(44L, "M07"));
        List<SimpleVo> extModels = Collections.singletonList(new SimpleVo("EXM1", 5001L));
        ExtConvertServiceHelper.convertExtModel(Arrays.asList(new ExtConvertBaseUnit(base, new SimpleVo("C1", 412L), "ERpt", "EUR", "GBP", extModels),
                new ExtConvertBaseUnit(base, new SimpleVo("C2", 413L), "ERpt", "USD", "GBP", extModels)));
        // C1's two rows are converted. C2 has no rate, so its existing row survives with memo
        // "earlier" and nothing new is written for it.
        assertEquals(Arrays.asList("C1 4001", "C1 5001", "C2 4001 earlier"), MemoryStore.rows("bcm_extenddata").stream()
                .filter(r -> "GBP".equals(r.getString("currency"))).map(r -> r.getString("org") + " " + r.getString("account")
                        + ("C2".equals(r.getString("org")) ? " " + r.getString("textext1") : ""))
                .sorted().collect(Collectors.toList()));
    }
}

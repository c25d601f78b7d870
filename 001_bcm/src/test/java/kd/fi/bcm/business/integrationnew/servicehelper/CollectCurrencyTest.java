/*
 * Runs IntegrateServiceHelper.doCollect for two orgs of scheme S1 and checks the currency of each
 * execution record it stores. Org A has a rate-convert row pointing at HKD, org B has none, and
 * the test expects B to fall back to EC.
 */
package kd.fi.bcm.business.integrationnew.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;

class CollectCurrencyTest {

    private DynamicObject model;

    /**
     * Builds a top-level member of model M1 whose name and longnumber equal its number.
     */
    private DynamicObject member(String entity, long id, String number) {
        return StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", number, "model", model,
                "storagetype", "1");
    }

    @Test
    void anOrgWithoutRateSettingIsCollectedInEcAfterARateOrg() {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "model", model);
        DynamicObject root = member("bcm_entitymembertree", 10L, "Entity");
        // A and B sit below root with longnumbers Entity!A and Entity!B.
        DynamicObject a = StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "longnumber", "Entity!A",
                "parent", root, "model", model, "storagetype", "1");
        StandIn.row("bcm_entitymembertree", "id", 12L, "number", "B", "longnumber", "Entity!B", "parent", root,
                "model", model, "storagetype", "1");
        DynamicObject actual = member("bcm_scenemembertree", 20L, "Actual");
        member("bcm_fymembertree", 30L, "FY2024");
        member("bcm_periodmembertree", 40L, "M_M03");
        member("bcm_currencymembertree", 50L, "EC");
        DynamicObject hkd = member("bcm_currencymembertree", 51L, "HKD");
        DynamicObject scen = new DynamicObject("bcm_isscheme_scen");
        scen.set("scenario", actual);
        DynamicObjectCollection scens = new DynamicObjectCollection();
        scens.add(scen);
        DynamicObject scheme = StandIn.row("bcm_isscheme", "id", 70L, "number", "S1", "model", model, "enable", true,
                "issrc", StandIn.row("bcm_isproduct", "id", 61L, "number", "NGACC_C"),
                "istarg", StandIn.row("bcm_isproduct", "id", 60L, "number", "NG"), "scenarioentry", scens);
        // Assigns scheme S1 on root with range 50 and applytype "1", which here reaches both
        // children A and B.
        StandIn.row("bcm_isschemeassignentity", "model", model, "scheme", scheme, "entity", root, "range", 50, "applytype", "1");
        // A converts into HKD; B has no rate setting
        StandIn.row("bcm_israteconvert", "model", model, "org", a, "currency", hkd);

        // Log id 9, model 1, orgs 11 and 12, scene 20, year 30, period 40, scheme 70 and an empty
        // status set.
        IntegrateServiceHelper.doCollect(true, 9L, 1L, Arrays.asList(11L, 12L), 20L, 30L, 40L,
                Collections.singletonList(70L), new HashSet<>());

        // Sorted "number|currency id": A gets 51 (HKD) from its rate row, B gets 50 (EC).
        assertEquals(Arrays.asList("A|51", "B|50"), MemoryStore.rows("bcm_isschemeexecuterec").stream()
                .map(r -> r.getString("org.number") + "|" + r.getLong("currency")).sorted().collect(Collectors.toList()));
    }
}

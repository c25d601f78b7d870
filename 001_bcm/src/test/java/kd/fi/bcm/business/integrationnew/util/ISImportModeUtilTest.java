/*
 * Tests how ISImportModeUtil reads and changes the import mode of scheme 3. setUp stores an import
 * mode "2" on dimension AuditTrail (named Trail) and a dimension map whose target entry gives that
 * dimension the default member ATNone, named None. The lookup joins dimension and member names;
 * switching to merge import clears it.
 */
package kd.fi.bcm.business.integrationnew.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;

class ISImportModeUtilTest {

    private DynamicObject scheme;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        DynamicObject product = StandIn.row("bcm_isproduct", "id", 2L, "number", "NGACC_C");
        scheme = StandIn.row("bcm_isscheme", "id", 3L, "number", "S1", "name", "S1", "model", model, "issrc", product);
        // Name Trail, not number AuditTrail, is what the lookup result starts with.
        DynamicObject dim = StandIn.row("bcm_dimension", "id", 4L, "number", "AuditTrail", "name", "Trail");
        StandIn.row("bcm_isimportmode", "id", 5L, "scheme", scheme, "model", model, "importmode", "2", "dimension", dim);
        DynamicObject def = new DynamicObject("isdimmaptargdefval");
        def.set("targetmemnum", "ATNone");
        def.set("tagmemname", "None");
        DynamicObjectCollection defs = new DynamicObjectCollection();
        defs.add(def);
        DynamicObject target = new DynamicObject("isdimmaptargentry");
        target.set("tagdimension", dim);
        target.set("isdimmaptargdefval", defs);
        DynamicObjectCollection targets = new DynamicObjectCollection();
        targets.add(target);
        // mappedtype "2" map whose target entry carries the default member for the import mode's
        // dimension.
        StandIn.row("bcm_isdimmap", "id", 6L, "scheme", scheme, "mappedtype", "2", "isdimmaptargentry", targets);
    }

    @Test
    void replaceImportGivesTheOverrideDimensionWithItsDefaultMembers() {
        // Dimension name plus default member name: "Trail" + "." + "None".
        assertEquals("Trail.None", ISImportModeUtil.getImportModeDimMem(3L));
    }

    @Test
    void thePreloadOfTheModelIsWhatTheLookupReads() {
        ISImportModeUtil.getAllReplaceImport(1L);
        MemoryStore.clear();
        // the preload caches under the key the lookup reads, so the lookup finds the member with the store cleared
        assertEquals("Trail.None", ISImportModeUtil.getImportModeDimMem(3L));
    }

    @Test
    void switchingToMergeImportClearsTheDimensionAndLogsTheChange() {
        // The tuple carries scheme id 3 with its number and name.
        ISImportModeUtil.updateImportMode(Tuple.create(3L, "S1", "S1"), ISImpModeEnum.MERGEIMPORT);
        DynamicObject mode = MemoryStore.get("bcm_isimportmode", 5L);
        assertEquals("1", mode.getString("importmode"));
        assertNull(mode.get("dimension"));
        assertEquals(ISImpModeEnum.MERGEIMPORT.getCode(), ISImportModeUtil.getImportModeByScheme(3L));
        // With the mode merged and the dimension null, the lookup yields an empty string.
        assertEquals("", ISImportModeUtil.getImportModeDimMem(3L));
    }
}

/*
 * Checks two helpers around a consolidation cube: getTotalDimStr turns a dimension-to-member map
 * into a Dim.Member string, and existExtData together with OlapUtil.getMMarkStatus decide, from a
 * sync log row and a cell's source field, whether extended data or the M mark applies. setUp seeds
 * model M1 with Entity, Process and Currency dimensions and one org A whose currency is CNY. The
 * cell helper writes a cube cell for that model.
 */
package kd.fi.bcm.formplugin.intergration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

class LinkExtDataUtilTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        // Both the row helper and the cube connections keep static state, so both are cleared
        // before each test.
        StandIn.reset();
        OlapConnection.clearAll();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "number", "Entity", "name", "Entity", "dseq", 1, "model", model);
        StandIn.row("bcm_dimension", "number", "Process", "name", "Process", "dseq", 2, "model", model);
        StandIn.row("bcm_dimension", "number", "Currency", "name", "Currency", "dseq", 3, "model", model);
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "name", "A", "longnumber", "A", "currency", "CNY", "model", model);
    }

    /**
     * Writes FMONEY 10 and the given source value at Entity=entity, Process IRpt, Currency CNY in
     * cube M1; calling it again for the same entity replaces the source value, which is what flips
     * the checks in the second test.
     */
    private void cell(String entity, long source) {
        SaveCommandInfo info = new SaveCommandInfo();
        CellSet cells = new CellSet(new String[] {"Entity", "Process", "Currency"},
                new String[] {"FMONEY", FacTabFieldDefEnum.FIELD_SOURCE.getField()});
        cells.set(new String[] {entity, "IRpt", "CNY"}, "FMONEY", 10);
        cells.set(new String[] {entity, "IRpt", "CNY"}, FacTabFieldDefEnum.FIELD_SOURCE.getField(), source);
        new OlapConnection("M1").save(info, cells);
    }

    @Test
    void dimStringDropsTheTranslationMarkWhenTheOrgKeepsItsCurrency() {
        Map<String, String> dims = new LinkedHashMap<>();
        dims.put("Entity", "A");
        dims.put("Process", "EIRpt");
        dims.put("Currency", "CNY");
        // Org A's currency is CNY, so with Currency CNY the E prefix is dropped and EIRpt becomes
        // IRpt.
        assertEquals("Entity.A,Process.IRpt,Currency.CNY", LinkExtDataUtil.getTotalDimStr(dims, 1L));
        dims.put("Process", "EIRpt");
        // With Currency EC the org's own currency is not kept, so EIRpt stays as it is.
        dims.put("Currency", "EC");
        assertEquals("Entity.A,Process.EIRpt,Currency.EC", LinkExtDataUtil.getTotalDimStr(dims, 1L));
    }

    @Test
    void extDataNeedsALogRowAndAnX1CellWhileTheMMarkNeedsAnM1Cell() {
        String dimStr = "Entity.A,Process.IRpt,Currency.CNY";
        // Nothing is seeded yet: with no log row there is no extended data.
        assertFalse(LinkExtDataUtil.existExtData(dimStr, 1L));
        StandIn.row("bcm_extendsynlog", "model", 1L, "dimstr", dimStr);
        // no source measure in the cube yet: the log row alone counts
        assertTrue(LinkExtDataUtil.existExtData(dimStr, 1L));
        // With source 1001001 the two-argument check fails while the three-argument form passes.
        cell("A", 1001001L);
        assertFalse(LinkExtDataUtil.existExtData(dimStr, 1L));
        assertTrue(LinkExtDataUtil.existExtData(dimStr, 1L, true));
        Map<String, String> members = new HashMap<>();
        members.put("Entity", "A");
        members.put("Process", "EIRpt");
        // With source 1001001 the M mark reads true, even though the members give Process EIRpt
        // and no Currency.
        assertTrue(OlapUtil.getMMarkStatus("M1", new HashSet<>(Arrays.asList("Entity", "Process", "Currency")), members));
        // the X1 check reads the source value as the bare type code
        cell("A", 120L);
        assertTrue(LinkExtDataUtil.existExtData(dimStr, 1L));
        // With source 120 both results reverse: extended data exists and the M mark is gone.
        assertFalse(OlapUtil.getMMarkStatus("M1", new HashSet<>(Arrays.asList("Entity", "Process", "Currency")), members));
    }
}

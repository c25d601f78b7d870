/*
 * Tests InvElimPaperGenerateService on the InvPaperFixture model: generating papers of the
 * investment template for merge org Group, storing their values in bcm_extenddata_inv, and running
 * the manual rules of the template group. The first pair value is checked as an outcome code. It
 * is 1 for one generated paper, 0 when a hand-saved paper blocks generation, and -1 when the
 * investment catalog is missing.
 */
package kd.fi.bcm.business.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;

class InvElimPaperGenerateServiceTest {

    @BeforeEach
    void setUp() {
        InvPaperFixture.setUp();
    }

    private static Pair<Integer, String> generate() {
        // The arguments are model 1, scenario 51, year 31, period 42 and merge org 9 (Group), all
        // taken from the fixture.
        return new InvElimPaperGenerateService(1L, 51L, 31L, 42L, 9L, InvLimSheetLogConstant.Operation.GENERATE_LIST).generatePaper();
    }

    private static List<DynamicObject> generated() {
        // Only generated papers count here; the fixture's hand-saved paper of A has from set to 2.
        return MemoryStore.rows("bcm_invlimsheetentity").stream().filter(r -> "1".equals(r.getString("from"))).collect(Collectors.toList());
    }

    private static List<String> extData() {
        // Each stored value reads as internal company>entity account=value, with trailing zeros
        // removed so 0.60 and 0.6 compare equal. The list is sorted to ignore row order.
        return MemoryStore.rows("bcm_extenddata_inv").stream()
                .map(r -> r.getString("internalcompany") + ">" + r.getString("entity") + " " + r.getString("account") + "="
                        + r.getBigDecimal("numext").stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void generatesOnePaperWithALinePerRelationAndStoresItsValues() {
        Pair<Integer, String> result = generate();
        assertEquals(Integer.valueOf(1), result.p1);
        List<DynamicObject> papers = generated();
        assertEquals(1, papers.size());
        // The number is built from template T01 and its version number 1.
        assertEquals("T01_V1.0", papers.get(0).getString("number"));
        // Each ratio comes from GETINVPER() on its relation (A over B 0.6, A over C 0.3), and each
        // cost from the template's constant 100.
        assertEquals(Arrays.asList("A>B cost=100", "A>B ratio=0.6", "A>C cost=100", "A>C ratio=0.3"), extData());
    }

    @Test
    void generatingAgainReplacesTheGeneratedPaperAndReusesItsStoredValues() {
        generate();
        List<String> values = extData();
        generate();
        assertEquals(1, generated().size());
        // the old paper's values are cleared with it (its data model is read through) and stored again
        assertEquals(values, extData());
    }

    @Test
    void aPaperSavedByHandKeepsItsTemplateFromBeingGenerated() {
        // A hand-saved paper (from 2) of template 700 for Group itself, in the same scenario, year
        // and period.
        StandIn.row("bcm_invlimsheetentity", "number", "T01_V1.0", "template", 700L, "entity", 9L, "model", 1L, "scenario", 51L,
                "year", 31L, "period", 42L, "from", "2");
        assertEquals(Integer.valueOf(0), generate().p1);
        assertEquals(0, generated().size());
    }

    @Test
    void aModelWithoutTheInvestmentCatalogGetsNoPaper() {
        // Removing catalog 901, which the template refers to, leaves the model with no investment
        // catalog.
        DeleteServiceHelper.delete("bcm_papertemplatecatalog", new QFilter("id", "=", 901L).toArray());
        assertEquals(Integer.valueOf(-1), generate().p1);
    }

    @Test
    void manualRulesOfTheTemplateGroupRunOnTheCubeAfterTheValuesAreSaved() {
        // A manual rule on process EJE that writes 1 to account InvChecked. It is allocated to
        // template 700 with both the open and the save triggers off.
        DynamicObject rule = StandIn.row("bcm_bizruleentity", "id", 801L, "number", "R01", "content", "v('A@InvChecked') = 1;", "model", InvPaperFixture.model);
        StandIn.row("bcm_bizruleprocess", "seq", 1, "model", InvPaperFixture.model, "process", InvPaperFixture.eje, "bizrule", rule);
        StandIn.row("bcm_brallocateentity", "bizrule", rule, "papertemplate", MemoryStore.get("bcm_papertemplate", 700L),
                "execwhenopen", false, "execwhensave", false);
        generate();
        List<DynamicObject> records = MemoryStore.rows("bcm_brexecuteinfoentity");
        assertEquals(1, records.size());
        // A single execution record with status 1 shows the rule ran once during generation.
        assertEquals("1", records.get(0).getString("execstatus"));
    }
}

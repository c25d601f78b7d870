/*
 * Checks a round trip through IntrTmplImportExportHelper: template IntrFixture.TMPL of
 * IntrFixture.MODEL is exported to a file, read back as UTF-8 text and passed to importTmpls.
 * IntrFixture.load rebuilds the data before each test. Importing under the same number gives the
 * template's next version in the same group, and the adjustment setting's catalog is remapped by
 * number. Renaming the template through the map is refused.
 */
package kd.fi.bcm.business.innertrade.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IntrTmplImportExportHelperTest {

    @BeforeEach
    void setUp() {
        IntrFixture.load();
    }

    private static String exported() throws Exception {
        // exportTmpls returns a file path; the template's whole content is then read from that
        // file as text.
        String url = IntrTmplImportExportHelper.exportTmpls(IntrFixture.MODEL, Collections.singleton(IntrFixture.TMPL));
        return new String(Files.readAllBytes(new File(url).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void anExportedTemplateComesBackAsItsNextVersion() throws Exception {
        // the elimination setting's catalog is the source's; the importing model has its own of that number
        DynamicObject sourceCatalog = StandIn.row("bcm_templatecatalog", "id", 70L, "number", "Elim", "model", 9L);
        // Both catalogs have the number Elim, so only the model they belong to tells them apart.
        StandIn.row("bcm_templatecatalog", "id", 71L, "number", "Elim", "model", IntrFixture.MODEL);
        StandIn.row("bcm_adjsetting", "id", 80L, "model", IntrFixture.MODEL, "templateid", IntrFixture.TMPL, "number", "ADJ1",
                "adjustcatalog", sourceCatalog, "entryentity", new DynamicObjectCollection());
        // The null fourth argument means no template is renamed on import.
        PaperTmplImportResult result = IntrTmplImportExportHelper.importTmpls(IntrFixture.MODEL, IntrFixture.SCENE, 501L,
                exported(), null);

        assertEquals(1, result.getSuccessTmpls().size());
        assertEquals(1, result.getNeedUpdateTmpls().size());
        List<DynamicObject> versions = MemoryStore.rows("bcm_papertemplate").stream()
                .filter(t -> "T1".equals(t.getString("number"))).collect(Collectors.toList());
        // The original and the imported template share number T1; the test takes the second row as
        // the imported version.
        assertEquals(2, versions.size());
        DynamicObject imported = versions.get(1);
        assertEquals(2, imported.getBigDecimal("versionnumber").intValue());
        assertEquals(IntrFixture.TMPL, imported.getLong("group"));
        assertEquals(3, imported.getDynamicObjectCollection("papertemplatefield").size());
        // The third field keeps its formula unchanged.
        assertEquals("seller.AMT - buyer.AMT", imported.getDynamicObjectCollection("papertemplatefield").get(2).getString("formula"));
        DynamicObject setting = MemoryStore.rows("bcm_adjsetting").stream()
                .filter(a -> a.getLong("templateid") == imported.getLong("id")).findFirst().get();
        // The imported setting points to catalog 71, not 70, showing the catalog was matched by
        // number within the importing model.
        assertEquals(71L, setting.getLong("adjustcatalog.id"));
    }

    @Test
    void aTemplateUnderANewNumberMayNotTakeAMergeModelInUse() throws Exception {
        PaperTmplImportResult result = IntrTmplImportExportHelper.importTmpls(IntrFixture.MODEL, IntrFixture.SCENE, 501L,
                exported(), Collections.singletonMap("T1_1.0", "T9"));

        assertEquals(0, result.getSuccessTmpls().size());
        // The failure message names the source number T1.
        assertTrue(result.getFailTmpls().get(0).getFailMsg().contains("T1"));
    }
}

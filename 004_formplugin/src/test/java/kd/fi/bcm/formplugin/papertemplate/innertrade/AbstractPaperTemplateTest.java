/*
 * Tests the base paper template page through a minimal subclass. The template model and the
 * spreadsheet model are built on first use. cacheSpreadModel writes them into the view's page
 * cache, and a later page object on the same view reads them back from there.
 * invokeJsUpdateCellValues sets a cell from a field's name and queues one client action per call.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.ClientViewProxy;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.common.StandIn;

class AbstractPaperTemplateTest {

    /** The plainest page on the base: a template page with no report. */
    static class TradeTemplatePage extends AbstractPaperTemplate {
        /**
         * Returning false tells the base page that no report exists for the template.
         */
        @Override
        public boolean checkIsExistReport() {
            return false;
        }
    }

    /**
     * Page objects in one test share this view, so the page cache is the only state that carries
     * from one to the next.
     */
    private FormView view;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        // A new view for each test makes each test begin with an empty page cache.
        view = new FormView("bcm_intrtemplate");
    }

    private TradeTemplatePage page() {
        TradeTemplatePage page = new TradeTemplatePage();
        page.setView(view);
        return page;
    }

    @Test
    void theTemplateAndTheSpreadAreKeptInThePageCacheBetweenRequests() {
        TradeTemplatePage first = page();
        assertTrue(first.getTemplateModel() instanceof InnerTradeTemplateModel);
        assertEquals(1, first.getSpreadModel().getBook().getSheetCount());
        first.getEffectiveSheet().getCell(0, 0).setValue("Seller");
        // The spreadsheet and template are stored in the page cache under paper_template_model.
        first.cacheSpreadModel();
        assertNotNull(view.getPageCache().get("paper_template_model"));

        // A new page object on the same view stands for the next request, and the cached value
        // Seller is read back from the cache.
        TradeTemplatePage next = page();
        assertTrue(next.getTemplateModel() instanceof InnerTradeTemplateModel);
        assertEquals("Seller", next.getEffectiveSheet().getCell(0, 0).getValue());
    }

    @Test
    void aFieldNameIsWrittenToTheCellAndPushedToTheClientSpread() {
        TradeTemplatePage page = page();
        // The field's name Amount is written at row 2, column 3, and a null field leaves cell (2,
        // 4) empty.
        page.invokeJsUpdateCellValues(2, 3, new IntrField(81L, 91L, "ext", "AMT", "Amount", "2", 1));
        page.invokeJsUpdateCellValues(2, 4, null);
        assertEquals("Amount", page.getEffectiveSheet().getCell(2, 3).getValue());
        assertNull(page.getEffectiveSheet().getCell(2, 4).getValue());
        List<Map<String, Object>> actions = ((ClientViewProxy) view.getService(IClientViewProxy.class)).getActions();
        // Both calls queue an action, including the one with null. The first action goes to
        // control intrspreadap and carries the value Amount.
        assertEquals(2, actions.size());
        assertTrue(actions.get(0).toString().contains("intrspreadap"), actions.get(0).toString());
        assertTrue(actions.get(0).toString().contains("v=Amount"), actions.get(0).toString());
    }
}

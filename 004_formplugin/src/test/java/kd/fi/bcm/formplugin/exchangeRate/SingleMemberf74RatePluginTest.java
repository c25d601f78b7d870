/*
 * Checks SingleMemberf74RatePlugin, the single-member picker opened as a child of a
 * bcm_ratefieldmapping view. setUp seeds RateForms, passes the model id and bcm_accountmembertree
 * as entity, and runs registerListener then afterCreateNewData, which fill treeentryentity. pick
 * moves the current entry row and clicks OK.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

class SingleMemberf74RatePluginTest {

    private FormView view;
    private SingleMemberf74RatePlugin plugin;

    @BeforeEach
    void setUp() {
        RateForms.store();
        FormView parent = new FormView("bcm_ratefieldmapping");
        view = new FormView("bcm_singlememberf7_rate");
        view.setParentView(parent);
        view.getFormShowParameter().setParentFormId(parent.getFormId());
        view.addControl(new Control("btnok"));
        // Entry starts empty, so the rows come only from the plugin's load.
        view.getModel().getDataEntity().set("treeentryentity", new DynamicObjectCollection());
        view.getFormShowParameter().setCustomParam("KEY_MODEL_ID", RateForms.model.getPkValue());
        view.getFormShowParameter().setCustomParam("entity", "bcm_accountmembertree");
        plugin = new SingleMemberf74RatePlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
    }

    /**
     * Row indexes follow the account dseq seeded in RateForms: 0 is the parent, 1 the closing
     * rate, 2 the calculated average rate.
     */
    private void pick(int row) {
        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex("treeentryentity", row);
        plugin.click(new EventObject(view.getControl("btnok")));
    }

    @Test
    void aLeafAccountIsReturnedToTheParent() {
        assertEquals(false, view.getVisible().get("datasource"));
        assertEquals(false, view.getEnabled().get("cslscheme"));
        pick(1);
        ListSelectedRowCollection returned = (ListSelectedRowCollection) view.getReturnData();
        assertEquals(RateForms.endRate.getPkValue(), returned.get(0).getPrimaryKeyValue());
        assertTrue(view.isClosed());
    }

    @Test
    void aParentNodeOrACalculatedAccountIsRefused() {
        assertEquals("请选择明细节点。", assertThrows(KDBizException.class, () -> pick(0)).getMessage());
        assertEquals("不能选择计算类科目。", assertThrows(KDBizException.class, () -> pick(2)).getMessage());
        assertEquals(null, view.getReturnData());
    }
}

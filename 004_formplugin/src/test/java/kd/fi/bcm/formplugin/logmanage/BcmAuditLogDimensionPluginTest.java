/*
 * Drives the audit-log dimension dialog for a model with four dimensions: Entity, Account, Process
 * and Currency. Members reach the plugin either as a picker closing with selected rows or as typed
 * numbers through property changes. OK returns a map from dimension number to member numbers and
 * closes the view. The tests check how account parents expand to leaves, how processes and the
 * org's currency are returned, when orgs widen to parent_son numbers, and which pickers allow
 * multiple selection.
 */
package kd.fi.bcm.formplugin.logmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;

class BcmAuditLogDimensionPluginTest {

    private FormView view;
    private BcmAuditLogDimensionPlugin plugin;

    @BeforeEach
    void members() {
        // Orgs Group and A below it both carry currency CNY; accounts ACC has BS and PL below it,
        // with Cash and Bank below BS; processes are ERpt and ERAdj; currencies are CNY and EC.
        StandIn.reset();
        Object model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        dim(5L, "Entity", "bcm_entitymembertree", 1, model);
        dim(6L, "Account", "bcm_accountmembertree", 2, model);
        dim(7L, "Process", "bcm_processmembertree", 3, model);
        dim(8L, "Currency", "bcm_currencymembertree", 4, model);
        Object cny = member("bcm_currencymembertree", 41L, "CNY", null, model);
        member("bcm_currencymembertree", 40L, "EC", null, model);
        Object group = member("bcm_entitymembertree", 10L, "Group", null, model, "currency", cny);
        member("bcm_entitymembertree", 11L, "A", group, model, "currency", cny);
        Object acc = member("bcm_accountmembertree", 20L, "ACC", null, model);
        Object bs = member("bcm_accountmembertree", 21L, "BS", acc, model);
        member("bcm_accountmembertree", 22L, "Cash", bs, model);
        member("bcm_accountmembertree", 23L, "Bank", bs, model);
        member("bcm_accountmembertree", 24L, "PL", acc, model);
        member("bcm_processmembertree", 30L, "ERpt", null, model);
        member("bcm_processmembertree", 32L, "ERAdj", null, model);
    }

    private static void dim(long id, String number, String members, int dseq, Object model) {
        StandIn.row("bcm_dimension", "id", id, "number", number, "name", number, "membermodel", members, "dseq", dseq, "model", model);
    }

    /**
     * Builds the field list of a member, with name and longnumber equal to its number, and appends
     * any extra name-value pairs, such as currency.
     */
    private static Object member(String entity, long id, String number, Object parent, Object model, Object... more) {
        Object[] values = {"id", id, "number", number, "name", number, "longnumber", number, "parent", parent, "model", model};
        Object[] all = Arrays.copyOf(values, values.length + more.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        return StandIn.row(entity, all);
    }

    /**
     * Builds a fresh view and plugin on each call and takes custom parameters as key, value pairs,
     * so calling it again starts over with no shown forms and no picks.
     */
    private void open(Object... params) {
        view = new FormView("bcm_auditlogdimfilter");
        for (int i = 0; i < params.length; i += 2) {
            view.getFormShowParameter().setCustomParam((String) params[i], params[i + 1]);
        }
        for (String key : Arrays.asList("btnok", "f7_entity", "f7_account", "f7_process", "f7_currency")) {
            view.addControl(new Control(key));
        }
        plugin = new BcmAuditLogDimensionPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
    }

    /**
     * Acts as a picker closing with one selected row; the event's key is the field key, and the
     * row carries id and number.
     */
    private void pick(String f7Key, long id, String number) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow(id);
        row.setNumber(number);
        rows.add(row);
        plugin.closedCallBack(new ClosedCallBackEvent(view, f7Key, rows));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Set<String>> ok() {
        plugin.click(new EventObject(view.getControl("btnok")));
        return (Map<String, Set<String>>) view.getReturnData();
    }

    @Test
    void okReturnsPicksWithLeavesAndTheOrgsCurrency() {
        open("model", 1L);
        pick("f7_entity", 11L, "A");
        // a typed parent: itself and the leaves below it (not the middle member BS)
        plugin.propertyChanged(new PropertyChangedArgs("f7_account", null, "ACC", 0));
        pick("f7_process", 30L, "ERpt");
        pick("f7_currency", 40L, "EC");

        Map<String, Set<String>> picks = ok();

        assertEquals("[ACC, Bank, Cash, PL]", new TreeSet<>(picks.get("Account")).toString());
        assertEquals("[A]", picks.get("Entity").toString());
        // The picked ERpt comes back as Rpt.
        assertEquals("[Rpt]", picks.get("Process").toString());
        // The picked currency EC is not returned; CNY, the currency of the picked org A, is
        // returned instead.
        assertEquals("[CNY]", picks.get("Currency").toString());
        assertTrue(view.isClosed());
    }

    @Test
    void orgsWidenToParentSonNumbersUnlessOnlyUnrelatedProcessesArePicked() {
        open("model", 1L);
        pick("f7_entity", 11L, "A");
        // With only an org picked, A widens to A and Group_A.
        assertEquals("[A, Group_A]", new TreeSet<>(ok().get("Entity")).toString());

        // The earlier pick of A is still held, and picking ERAdj keeps the widening.
        pick("f7_process", 32L, "ERAdj");
        assertEquals("[A, Group_A]", new TreeSet<>(ok().get("Entity")).toString());

        // an unknown typed number is named and left out
        plugin.propertyChanged(new PropertyChangedArgs("f7_process", null, "ERpt,XX", 0));
        // After ERpt,XX is typed the orgs come back unwidened, as in the first test where ERpt was
        // picked.
        assertEquals("[A]", ok().get("Entity").toString());
        assertEquals("Members not found: XX", view.getShownMessages().get(0).getText());
    }

    @Test
    void singleSelectDimensionsOpenSingleSelectPickersUnlessTypeIsOne() {
        open("model", 1L);
        // Each click opens a picker whose f7Parameter JSON records whether several members may be
        // chosen.
        plugin.click(new EventObject(view.getControl("f7_entity")));
        plugin.click(new EventObject(view.getControl("f7_account")));
        // Entity's picker is single-select and Account's is multi-select.
        assertTrue(f7Parameter(0).contains("\"multiSelect\":false"));
        assertTrue(f7Parameter(1).contains("\"multiSelect\":true"));
        // Reopening with type "1" starts a new view, so the entity picker is again shown form 0,
        // now multi-select.
        open("model", 1L, "type", "1");
        plugin.click(new EventObject(view.getControl("f7_entity")));
        assertTrue(f7Parameter(0).contains("\"multiSelect\":true"));
    }

    /**
     * Reads the f7Parameter text of the picker shown at the given position.
     */
    private String f7Parameter(int shown) {
        return view.getShownForms().get(shown).getCustomParam("f7Parameter");
    }
}

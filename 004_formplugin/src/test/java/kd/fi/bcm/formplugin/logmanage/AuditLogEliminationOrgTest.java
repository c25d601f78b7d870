/*
 * Checks that picking an org together with process EJE widens the org filter of the audit-log
 * dimension dialog. The seeded model has an Entity dimension with org A under Group and a Process
 * dimension with member EJE. The dialog opens with the model id, the org and the process are typed
 * into their fields, and OK returns a map from dimension number to chosen member numbers.
 */
package kd.fi.bcm.formplugin.logmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;

class AuditLogEliminationOrgTest {

    /**
     * Seeds a member whose name and longnumber both equal its number; parent is another seeded row
     * or null.
     */
    private static Object member(String entity, long id, String number, Object parent, Object model) {
        return StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", number, "parent", parent,
                "model", model);
    }

    @Test
    @SuppressWarnings("unchecked")
    void anEliminationProcessWidensThePickedOrgToItsParentSonNumber() {
        StandIn.reset();
        Object model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "membermodel", "bcm_entitymembertree", "dseq", 1, "model", model);
        StandIn.row("bcm_dimension", "id", 7L, "number", "Process", "membermodel", "bcm_processmembertree", "dseq", 2, "model", model);
        // A (id 11) sits under Group (id 10).
        member("bcm_entitymembertree", 11L, "A", member("bcm_entitymembertree", 10L, "Group", null, model), model);
        member("bcm_processmembertree", 33L, "EJE", null, model);
        FormView view = new FormView("bcm_auditlogdimfilter");
        view.getFormShowParameter().setCustomParam("model", 1L);
        for (String key : Arrays.asList("btnok", "f7_entity", "f7_account", "f7_process", "f7_currency")) {
            view.addControl(new Control(key));
        }
        BcmAuditLogDimensionPlugin plugin = new BcmAuditLogDimensionPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        // Values arrive as typed numbers through property changes, at row 0, with no old value.
        plugin.propertyChanged(new PropertyChangedArgs("f7_entity", null, "A", 0));
        plugin.propertyChanged(new PropertyChangedArgs("f7_process", null, "EJE", 0));

        plugin.click(new EventObject(view.getControl("btnok")));

        Set<String> orgs = ((Map<String, Set<String>>) view.getReturnData()).get("Entity");
        // The org set keeps A and adds Group_A, which is the parent number and the member number
        // joined by an underscore.
        assertEquals("[A, Group_A]", new TreeSet<>(orgs).toString());
    }
}

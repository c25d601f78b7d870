/*
 * Exercises TextEditElement binding a text field into a form at runtime, both in a plain panel and
 * as a column of an entry grid. The first test binds twice to show that the property and the panel
 * control are added only once. The second adds the element to a DynamicEntry, then checks that the
 * entry layout, the control's entry key and the entry's row type all receive the field.
 */
package kd.fi.bcm.business.page.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.common.StandIn;

class TextEditElementTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_reportnote", "id", 1L, "number", "N1");
    }

    @Test
    void bindingOnAPlainViewAddsThePropertyAndControlOnce() {
        FormView view = new FormView("bcm_reportnote");
        Container panel = new Container("notepanel");
        view.addControl(panel);
        Area area = new Area("notepanel");
        TextEditElement remark = new TextEditElement("Remark", "remark", "");
        area.addElement(remark);

        // The bind is repeated on purpose: the second call must find the existing property and
        // control and add nothing.
        remark.bindCtrlMapping(view);
        remark.bindCtrlMapping(view);

        MainEntityType type = (MainEntityType) view.getModel().getDataEntityType();
        // The count of 3 includes the added remark property and must not grow after the second
        // bind. The added property is marked dbIgnore.
        assertEquals(3, type.getProperties().size());
        assertTrue(((TextProp) type.getProperties().get("remark")).isDbIgnore());
        assertEquals(1, panel.getItems().size());
        assertEquals("remark", panel.getItems().get(0).getKey());
    }

    @Test
    void anEntryColumnGoesToTheEntryLayoutAndRowType() {
        DynamicEntry entry = new DynamicEntry("entryentity");
        TextEditElement cell = new TextEditElement("Cell", "celldata", "");
        entry.addElement(cell);
        // The field style is set before addToFront, so the entry field layout created there
        // carries style 2.
        cell.setFieldStyle(2);
        cell.addToFront();
        EntryFieldAp ap = (EntryFieldAp) entry.getEntryAp().getItems().get(0);
        assertEquals("celldata", ap.getField().getKey());
        assertEquals(2, ap.getFieldStyle());

        FormView view = new FormView("bcm_reportnote");
        // For a column inside an entry, getControl returns a TextEdit that carries the entry's
        // key.
        assertEquals("entryentity", ((TextEdit) cell.getControl(view)).getEntryKey());

        MainEntityType type = new MainEntityType("bcm_reportnote");
        EntityType rowType = new EntityType("entryentity", "t_entry", Collections.emptyList());
        type.addProperty(new EntryProp("entryentity", rowType));
        EntryGrid grid = new EntryGrid("entryentity");
        // The grid's key selects the entry property whose row type receives celldata, rather than
        // the main type, and the column is also added to the grid.
        TextEditElement.addTextFieldToMainEntity(grid, type, null, "celldata", view.getModel(), view, true);
        assertTrue(rowType.getProperties().containsKey("celldata"));
        assertEquals("celldata", grid.getItems().get(0).getKey());
    }
}

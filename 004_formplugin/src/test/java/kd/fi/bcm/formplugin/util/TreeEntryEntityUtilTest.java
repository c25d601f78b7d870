/*
 * Tests two methods of TreeEntryEntityUtil: createTreeEntry, which fills the treeentryentity entry
 * of a view from member rows, and cascaderSelection, which changes the grid's selected rows after
 * a row click. members() builds bcm_entitymembertree objects from id, number, level and isleaf
 * values. view() gives a form holding only the tree grid. tree() preloads a four-row id/pid
 * hierarchy whose two deepest rows carry a tab key.
 */
package kd.fi.bcm.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;

class TreeEntryEntityUtilTest {

    private static final List<String> PROPS = Arrays.asList("number", "isleaf");

    @BeforeEach
    void reset() {
        StandIn.reset();
    }

    /**
     * Each array holds id, number, level (a string) and isleaf, in that order.
     */
    private static DynamicObjectCollection members(Object[]... rows) {
        DynamicObjectCollection members = new DynamicObjectCollection();
        for (Object[] r : rows) {
            DynamicObject member = new DynamicObject("bcm_entitymembertree");
            member.set("id", r[0]);
            member.set("number", r[1]);
            member.set("level", r[2]);
            member.set("isleaf", r[3]);
            members.add(member);
        }
        return members;
    }

    private static FormView view() {
        FormView view = new FormView("bcm_entitytree");
        view.addControl(new TreeEntryGrid("treeentryentity"));
        return view;
    }

    @Test
    void theRootIsCreatedAndItsChildrenHangUnderItAsAGroupNode() {
        FormView view = view();
        // Level "1" matches only Group, which becomes row 0, and A and Sub follow at rows 1 and 2,
        // so [1, 2] is expected back. Sub is not a leaf, so it is marked as a group node; A is
        // not.
        int[] rows = TreeEntryEntityUtil.createTreeEntry(view, members(new Object[]{10L, "Group", "1", false},
                new Object[]{11L, "A", "2", true}, new Object[]{12L, "Sub", "2", false}), PROPS, "1", true);

        assertArrayEquals(new int[]{1, 2}, rows);
        DynamicObjectCollection entry = view.getModel().getEntryEntity("treeentryentity");
        // the parent is marked under "isgroupnode", the key every other write uses
        assertEquals(Boolean.TRUE, entry.get(0).get("isgroupnode"));
        assertEquals(10L, entry.get(1).getLong("pid"));
        assertEquals("A", entry.get(1).getString("number"));
        assertNull(entry.get(1).get("isgroupnode"));
        assertEquals(Boolean.TRUE, entry.get(2).get("isgroupnode"));
        assertEquals(2, ((ClientViewProxy) view.getService(IClientViewProxy.class)).getActions().size());
    }

    @Test
    void aTreeWithoutAMemberOfTheLevelIsRefused() {
        // The only member has level "2", so no member of level "1" exists for the root and a
        // KDBizException is expected.
        assertThrows(KDBizException.class, () -> TreeEntryEntityUtil.createTreeEntry(view(),
                members(new Object[]{11L, "A", "2", true}), PROPS, "1", false));
    }

    private static FormView tree() {
        FormView view = view();
        DynamicObjectCollection entry = new DynamicObjectCollection();
        // Id 1 is the root, 2 hangs under it, and 3 and 4 hang under 2; only 3 and 4 get tab keys,
        // T3 and T4, at row indexes 2 and 3.
        long[][] rows = {{1, 0}, {2, 1}, {3, 2}, {4, 2}};
        for (long[] r : rows) {
            DynamicObject row = entry.addNew();
            row.set("id", r[0]);
            row.set("pid", r[1]);
            row.set("tabkey", r[0] >= 3 ? "T" + r[0] : null);
        }
        view.getModel().getDataEntity().set("treeentryentity", entry);
        return view;
    }

    /**
     * Preselects the given rows, fires a click on row, and returns the selection as
     * cascaderSelection left it.
     */
    private static int[] click(FormView view, int row, int... selected) {
        TreeEntryGrid grid = view.getControl("treeentryentity");
        grid.selectRows(selected);
        TreeEntryEntityUtil.cascaderSelection(view, "treeentryentity", new RowClickEvent(grid, row));
        return grid.getSelectRows();
    }

    @Test
    void checkingRowZeroPicksAllAndUncheckingAReportUnchecksItsAncestors() {
        FormView view = tree();
        assertArrayEquals(new int[]{0, 1, 2, 3}, click(view, 0, 0));
        // Row 2 (id 3) is clicked while rows 0, 1 and 3 are selected, so it is being unchecked;
        // its ancestors, rows 1 and 0, are expected to drop as well, leaving row 3.
        int[] left = click(view, 2, 0, 1, 3);
        assertArrayEquals(new int[]{3}, left);
        assertTrue(view.getPageCache().get("select_rows") != null);
    }
}

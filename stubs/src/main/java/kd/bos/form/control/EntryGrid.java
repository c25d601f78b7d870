// Stand-in for the host platform's entry grid control (its key is the entry's name).
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class EntryGrid extends Container {

    private final EntryState entryState = new EntryState();

    public EntryGrid(String key) {
        super(key);
    }

    private int[] selectRows = new int[0];
    private transient kd.bos.form.IFormView view;

    /** The model of the view the grid is in (not part of the grid's printed state). */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    /** Stand-in helper: the view the grid is in (the view sets it when the grid is added). */
    public void setView(kd.bos.form.IFormView view) {
        this.view = view;
    }

    /** The grid's field controls. */
    public java.util.List<kd.bos.form.control.Control> getControls() {
        return getItems();
    }

    /** The indexes of the rows the user selected. */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Stand-in helper: the rows the user selects. */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }

    /** Selects the rows and puts the focus on focusRow. */
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows.clone();
        entryState.setFocusRow(focusRow);
    }

    /** The grid's state: its focused row. */
    public EntryState getEntryState() {
        return entryState;
    }

    /** Stand-in for the grid's state. */
    public static class EntryState {
        private int focusRow;

        public int getFocusRow() {
            return focusRow;
        }

        /** Stand-in helper: the row the user put the focus on. */
        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }

    private final transient java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners =
            new java.util.ArrayList<kd.bos.form.events.HyperLinkClickListener>();

    /** The listener is told when a hyperlink cell of the grid is clicked. */
    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** Stand-in helper: the user clicks the hyperlink cell of the field in the row; every listener gets it. */
    public void hyperLinkClick(String fieldName, int row) {
        kd.bos.form.events.HyperLinkClickEvent event = new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row);
        for (kd.bos.form.events.HyperLinkClickListener listener : hyperClickListeners) {
            listener.hyperLinkClick(event);
        }
    }
}

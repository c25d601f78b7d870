// Stand-in for the host platform's list view: a form view with a tree beside its lists.
package kd.bos.mvc.list;

import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    private final TreeListView treeListView = new TreeListView();

    public ListView(String formId) {
        super(formId);
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    /** Stand-in helper: the tree's node is clicked, then every list of the view loads again. */
    public void clickTreeNode(Object nodeId) {
        treeListView.clickNode(nodeId);
        refreshLists();
    }

    /** Stand-in helper: every list of the view loads its first page. */
    public void refreshLists() {
        for (Control control : getControls().values()) {
            if (control instanceof BillList) {
                ((BillList) control).refresh();
            }
        }
    }
}

// Stand-in for the sibling library's tree member picker: the dimension's members as a tree; the entity dimension's tree follows the chosen view (consolidation scheme).
package kd.epm.epbs.formplugin.member.f7;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public class MemberTreeF7Base extends MemberF7Base {

    private static final String VIEW = "view";

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (VIEW.equals(evt.getProperty().getName())) {
            beforeF7Select_view(evt);
        }
    }

    /** The views offered are the model's. */
    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
        evt.getFormShowParameter().setCustomParam("model", getF7Parameter().getModelId());
    }

    /** A new view shows the tree again, limited to that view. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (VIEW.equals(e.getProperty().getName()) && getControl(LEFT_TREE) instanceof TreeView) {
            Object view = e.getChangeSet()[0].getNewValue();
            getF7Parameter().setViewId(view instanceof DynamicObject ? ((DynamicObject) view).getLong("id")
                    : view == null ? null : Long.valueOf(view.toString()));
            init_leftTree(getF7Parameter());
        }
    }
}

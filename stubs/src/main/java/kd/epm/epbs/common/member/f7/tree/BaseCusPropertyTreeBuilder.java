// Stand-in for the sibling library's tree builder of a dimension's custom property values.
package kd.epm.epbs.common.member.f7.tree;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

public abstract class BaseCusPropertyTreeBuilder extends BaseTreeBuilder {

    protected BaseCusPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    /** The root node of the property values. */
    protected abstract TreeNode builderPropertyTree(IPageCache pageCache);

    @Override
    public void buildTree(TreeView treeView, IPageCache pageCache) {
        treeView.addNode(builderPropertyTree(pageCache));
    }
}

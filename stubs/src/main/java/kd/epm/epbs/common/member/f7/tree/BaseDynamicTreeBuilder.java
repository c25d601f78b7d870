// Stand-in for the sibling library's member tree builder: the dimension's member rows as a tree under a root node.
package kd.epm.epbs.common.member.f7.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

public abstract class BaseDynamicTreeBuilder extends BaseTreeBuilder {

    protected BaseDynamicTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    /**
     * Reads the member rows (the parameter's fields, filters and order) and links each node under
     * its parent; members whose parent is not among the rows hang under the root "root". The
     * parents of the members picked before are expanded.
     */
    @Override
    public void buildTree(TreeView treeView, IPageCache pageCache) {
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        String fields = f7Param.fields();
        if (!(',' + fields + ',').contains(",longnumber,")) {
            fields += ",longnumber";
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<Long, String> longNumbers = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(f7Param.getEntityNumber(), fields, f7Param.filters(true), f7Param.getOrderBy())) {
            rows.add(new LinkedHashMap<>(row.getValues()));
            longNumbers.put(row.getLong("id"), row.getString("longnumber"));
        }
        TreeNode root = createNode("", "root", f7Param.getDimensionName());
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (TreeNode node : transTreeNodes(rows, false)) {
            nodes.put(node.getId(), node);
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            (parent != null ? parent : root).addChild(node);
        }
        treeView.addNode(root);
        if (f7Param.getSelectIds() != null) {
            List<String> selected = new ArrayList<>();
            for (Long id : f7Param.getSelectIds()) {
                if (longNumbers.get(id) != null) {
                    selected.add(longNumbers.get(id));
                }
            }
            for (String parentId : getAllParentIdSetByLongNumber(f7Param, selected)) {
                treeView.expand(parentId);
            }
        }
    }

    /** The ids of all members above the members with those long numbers. */
    protected abstract Set<String> getAllParentIdSetByLongNumber(AbstractMemberF7Parameter f7Param, List<String> longNumberList);
}

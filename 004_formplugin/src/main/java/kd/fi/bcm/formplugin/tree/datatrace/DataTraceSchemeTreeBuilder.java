/*
 * Turns each data trace scheme row into a child of one opened root with id "0" and name "Root". It
 * copies id, name, number and isdefault, and no child gets children of its own, so the tree is one
 * level deep.
 */
package kd.fi.bcm.formplugin.tree.datatrace;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.tree.ITreeNode;

public class DataTraceSchemeTreeBuilder {

    public static DataTraceSchemeTreeNode buildSchemeTree(DynamicObjectCollection doc) {
        DataTraceSchemeTreeNode root = new DataTraceSchemeTreeNode("0", "Root");
        List<ITreeNode<DynamicObject>> trees = new ArrayList<>(16);
        for (DynamicObject dyn : doc) {
            DataTraceSchemeTreeNode child = new DataTraceSchemeTreeNode(dyn.getString("id"),dyn.getString("name"),dyn.getString("number"),dyn.getBoolean("isdefault"));
            trees.add(child);
        }
        // Children are attached in one call in the collection's order. An empty collection yields
        // a root with no children.
        root.addAllChild(trees);
        root.SetIsOpened(true);
        return root;
    }
}

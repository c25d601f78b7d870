package kd.fi.bcm.business.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;

/**
 * Builds the trees shown in forms from member and catalog rows (id, number, name, parent): a row
 * hangs under the row of its parent, or under the given root when its parent is not among the
 * rows. The show type picks the node text: "0" the number, "1" the name, else "number name".
 */
public class TreeBuilder {

    protected TreeBuilder() {
    }

    /**
     * Hangs the org rows under root, in row order; returns root.
     */
    public static OrgTreeNode getOrgTree(DynamicObjectCollection orgs, OrgTreeNode root, String showType) {
        // LinkedHashMap keeps row order, so children hang under their parent in the order of the
        // rows.
        Map<Long, OrgTreeNode> nodes = new LinkedHashMap<>(16);
        for (DynamicObject org : orgs) {
            nodes.put(org.getLong("id"), new OrgTreeNode(org.getString("id"), text(org, showType)));
        }
        // The second pass runs after every node exists, so a child row may come before its parent
        // row.
        for (DynamicObject org : orgs) {
            // A parent id not among the rows hangs the row under root.
            OrgTreeNode parent = nodes.getOrDefault(org.getLong("parent"), root);
            parent.getChildren().add(nodes.get(org.getLong("id")));
        }
        return root;
    }

    /**
     * Hangs the catalog rows under root, then each report template (bcm_templateentity, in its
     * sequence) that the filters keep and the test accepts (null accepts all) under its catalog;
     * templates of other catalogs are left out. Returns root.
     */
    public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection catalogs, TemplateTreeNode root, Supplier<QFilter[]> filters,
            String showType, Predicate<DynamicObject> test) {
        Map<Long, TemplateTreeNode> nodes = new LinkedHashMap<>(16);
        for (DynamicObject catalog : catalogs) {
            nodes.put(catalog.getLong("id"), new TemplateTreeNode(catalog.getString("id"), text(catalog, showType), catalog.getString("number"), true));
        }
        for (DynamicObject catalog : catalogs) {
            TemplateTreeNode parent = nodes.getOrDefault(catalog.getLong("parent"), root);
            // add goes through addAllChild, so each template node's parent link is set.
            add(parent, nodes.get(catalog.getLong("id")));
        }
        // Templates come in "sequence" order and after all catalogs, so within a catalog the
        // sub-catalogs come first.
        for (DynamicObject template : QueryServiceHelper.query("bcm_templateentity", "id,number,name,templatecatalog", filters.get(), "sequence")) {
            TemplateTreeNode catalog = nodes.get(template.getLong("templatecatalog"));
            // A template whose catalog is not among the rows is dropped even when the test accepts
            // it.
            if (catalog != null && (test == null || test.test(template))) {
                add(catalog, new TemplateTreeNode(template.getString("id"), text(template, showType), template.getString("number"), false));
            }
        }
        return root;
    }

    /**
     * The single child is wrapped in a list, since addAllChild takes a list.
     */
    private static void add(TemplateTreeNode parent, TemplateTreeNode child) {
        List<ITreeNode<DynamicObject>> children = new ArrayList<>(1);
        children.add(child);
        parent.addAllChild(children);
    }

    /**
     * With number "C01" and name "Cash": "0" gives "C01", "1" gives "Cash", and anything else,
     * null included, gives "C01 Cash".
     */
    private static String text(DynamicObject row, String showType) {
        if ("0".equals(showType)) {
            return row.getString("number");
        }
        if ("1".equals(showType)) {
            return row.getString("name");
        }
        return row.getString("number") + " " + row.getString("name");
    }
}

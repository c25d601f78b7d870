package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * The member order of a dimension (bcm_memberorder: model, dimid, cslschemeid, memberid, number,
 * dseq), used to sort data by the members' place in the dimension tree.
 */
public class DimMemberSortUtil {

    private static final String ORDER_ENTITY = "bcm_memberorder";

    private DimMemberSortUtil() {
    }

    /**
     * Rewrites the stored member order of the dimension (under the consolidation scheme, 0 for
     * none) when the dimension's members, in tree order (parents before children, stored members
     * only), are no longer the stored ones.
     */
    public static void compareTimeOfChangeAndRefresh(long modelId, long cslschemeId, long dimId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        List<IDNumberTreeNode> members = new ArrayList<>(16);
        // Only parentless nodes start a walk; each one adds itself and its subtree.
        for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(MemberReader.getDimensionNumById(dimId), modelNum)) {
            if (node.getParent() == null) {
                addInTreeOrder(node, members);
            }
        }
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimid", "=", dimId);
        qf.and("cslschemeid", "=", cslschemeId);
        List<Long> stored = new ArrayList<>(16);
        // Sorting by dseq makes the stored ids comparable, position by position, with the tree
        // order.
        QueryServiceHelper.query(ORDER_ENTITY, "memberid", new QFilter[]{qf}, "dseq").forEach(row -> stored.add(row.getLong("memberid")));
        List<Long> current = new ArrayList<>(members.size());
        members.forEach(m -> current.add(m.getId()));
        // List equality also compares order, so the same members in a new order trigger a rewrite.
        if (stored.equals(current)) {
            return;
        }
        // All rows of this model, dimension and scheme are replaced, not merged.
        DeleteServiceHelper.delete(ORDER_ENTITY, new QFilter[]{qf});
        DynamicObject[] rows = new DynamicObject[members.size()];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ORDER_ENTITY);
            row.set("model", modelId);
            row.set("dimid", dimId);
            row.set("cslschemeid", cslschemeId);
            row.set("memberid", members.get(i).getId());
            row.set("number", members.get(i).getNumber());
            // dseq counts from 1; for example, the third stored member in tree order gets 3.
            row.set("dseq", i + 1);
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
    }

    private static void addInTreeOrder(IDNumberTreeNode node, List<IDNumberTreeNode> members) {
        // A shared member is left out, but its children are still walked.
        if (node.getStorageType() != StorageTypeEnum.SHARE) {
            members.add(node);
        }
        node.getChildren().forEach(child -> addInTreeOrder(child, members));
    }
}

/*
 * Adds an org's number to a model's my-company dimension as a leaf directly under that dimension's
 * root node, then creates the same member in the model's cube. Nothing is written when the model
 * lacks the dimension or its root, or already holds the number.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Members that other members' saves maintain.
 */
public class MemberServiceHelper {

    private static final String MYCOMPANY_TREE = "bcm_mycompanymembertree";

    private MemberServiceHelper() {
    }

    /**
     * Every org is also a member of the my-company dimension: when the model has that dimension
     * and no such member yet, a leaf under the dimension's root is stored and created in the cube.
     */
    public static void createMyCompanyMember(long modelId, String number, String name, String simpleName, int aggOprt) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{
            new QFilter("model", "=", modelId), new QFilter("number", "=", PresetConstant.MYCOMPANY_DIM)});
        if (dim == null) {
            return;
        }
        QFilter inModel = new QFilter("model", "=", modelId);
        // The check is by number within the model, so a repeated call for the same org adds no
        // second row and no second cube member.
        if (QueryServiceHelper.exists(MYCOMPANY_TREE, new QFilter[]{inModel, new QFilter("number", "=", number)})) {
            return;
        }
        DynamicObject root = QueryServiceHelper.queryOne(MYCOMPANY_TREE, "id,longnumber,level", new QFilter[]{inModel,
            new QFilter("number", "=", PresetConstant.MYCOMPANY_DIM)});
        if (root == null) {
            return;
        }
        // The display order is one past the root's current child count: with three children, the
        // new member gets dseq 4.
        int dseq = QueryServiceHelper.query(MYCOMPANY_TREE, "id", new QFilter[]{new QFilter("parent", "=", root.getLong("id"))}).size() + 1;
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(MYCOMPANY_TREE);
        member.set("model", modelId);
        member.set("dimension", dim.getLong("id"));
        member.set("number", number);
        member.set("name", name);
        member.set("simplename", simpleName);
        member.set("aggoprt", aggOprt);
        member.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
        member.set("parent", root.getLong("id"));
        // The path extends the root's path: a root longnumber "R" and number "A" give "R!A", and
        // the level is one below the root's.
        member.set("longnumber", root.getString("longnumber") + "!" + number);
        member.set("level", root.getInt("level") + 1);
        member.set("isleaf", true);
        member.set("dseq", dseq);
        SaveServiceHelper.save(new DynamicObject[]{member});
        // The row is saved first. The cube is then addressed by the model's number, and the member
        // is created there under the dimension-numbered parent.
        String modelNumber = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)})
            .getString("number");
        OlapServiceHelper.createMember(modelNumber, PresetConstant.MYCOMPANY_DIM, number, aggOprt, PresetConstant.MYCOMPANY_DIM);
    }
}

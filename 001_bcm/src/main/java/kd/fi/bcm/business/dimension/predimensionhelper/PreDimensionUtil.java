/*
 * Creates a new model's preset dimensions and members. resolveDimemTrees builds an in-memory tree,
 * and afterModelSave walks it: it saves one dimension row per top node, then saves each member row
 * depth-first through saveMember, creating each one in the cube named by the model's number. The
 * model must already be saved, because its id and number are read. The default rate scheme is
 * added only when it is missing.
 */
package kd.fi.bcm.business.dimension.predimensionhelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IDimensionComponent;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * The dimensions a new model starts with, and the members the saves and services of the model
 * rely on: the exchange-rate orgs (Entity!RateEntity!RatePreset), the currency root, the process
 * members of currency translation (TCF) and of the entity report (ERpt with EIRpt and EAdj), the
 * intercompany roots (ICTotal with ICEntity, ICOEntity and ICNone; a consolidation model only).
 */
public class PreDimensionUtil {

    /**
     * This is the number and name of the scheme afterModelSave adds; checking for this number
     * keeps a second scheme from being added.
     */
    private static final String DEFAULT_RATE_SCHEME = "DefaultRateScheme";

    private final DynamicObject model;
    private final ApplicationTypeEnum app;

    public PreDimensionUtil(DynamicObject model, ApplicationTypeEnum app) {
        this.model = model;
        this.app = app;
    }

    /** The preset dimensions of the model's application, each with its preset members. */
    public List<IDimensionComponent> resolveDimemTrees() {
        List<IDimensionComponent> dims = new ArrayList<>();
        dims.add(node(DimTypesEnum.ENTITY.getNumber(), node("RateEntity", node("RatePreset"))));
        dims.add(node(DimTypesEnum.ACCOUNT.getNumber()));
        dims.add(node(DimTypesEnum.SCENARIO.getNumber()));
        dims.add(node(DimTypesEnum.YEAR.getNumber()));
        dims.add(node(DimTypesEnum.PERIOD.getNumber()));
        dims.add(node(DimTypesEnum.CURRENCY.getNumber()));
        dims.add(node(DimTypesEnum.PROCESS.getNumber(), node("TCF"), node("ERpt", node("EIRpt"), node("EAdj"))));
        if (app == ApplicationTypeEnum.CM) {
            dims.add(node(DimTypesEnum.INTERCOMPANY.getNumber(),
                node("ICTotal", node("ICEntity"), node("ICOEntity"), node("ICNone"))));
        }
        return dims;
    }

    /**
     * Stores each dimension (in order) and its members, creates the members under their parents
     * in the model's cube, and gives the model its default exchange-rate scheme.
     */
    public void afterModelSave(List<IDimensionComponent> dims) {
        long modelId = model.getLong("id");
        String cube = model.getString("number");
        // Dimension order follows list order from 1: for the list resolveDimemTrees returns,
        // Entity is 1, Process is 7, and Intercompany, when present, is 8.
        int dseq = 1;
        for (IDimensionComponent dim : dims) {
            // The member tree entity is looked up from the dimension number; it is stored as
            // membermodel and is the entity of every member row below.
            String treeEntity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber());
            DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
            dimension.set("model", modelId);
            dimension.set("number", dim.getNumber());
            dimension.set("name", dim.getNumber());
            dimension.set("shortnumber", shortNumber(dim.getNumber()));
            dimension.set("membermodel", treeEntity);
            dimension.set("dseq", dseq++);
            // The dimension row is saved before its members, and its id is then read and set on
            // each of them.
            SaveServiceHelper.save(new DynamicObject[]{dimension});
            // The top node is stored as the tree root, with no parent, level 1, dseq 1, and the
            // dimension's own number.
            saveMember(treeEntity, dimension.getLong("id"), dim, null, cube, dim.getNumber(), 1);
        }
        if (!QueryServiceHelper.exists("bcm_cslscheme", new QFilter[]{new QFilter("model", "=", modelId),
            new QFilter("number", "=", DEFAULT_RATE_SCHEME)})) {
            DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
            scheme.set("model", modelId);
            scheme.set("number", DEFAULT_RATE_SCHEME);
            scheme.set("name", DEFAULT_RATE_SCHEME);
            SaveServiceHelper.save(new DynamicObject[]{scheme});
        }
    }

    /**
     * Saves one member row and then its children, each child numbered by position from 1; parent
     * is null only for a dimension's root.
     */
    private void saveMember(String treeEntity, long dimensionId, IDimensionComponent node, DynamicObject parent, String cube,
            String dimNumber, int dseq) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(treeEntity);
        DimensionServiceHelper.initDimensionDyObject(member);
        member.set("model", model.getLong("id"));
        member.set("dimension", dimensionId);
        member.set("number", node.getNumber());
        member.set("name", node.getNumber());
        // Roots get parent 0 and their own number as longnumber, and the path grows by "!" below
        // that: Entity, Entity!RateEntity, Entity!RateEntity!RatePreset at levels 1, 2 and 3.
        member.set("parent", parent == null ? 0L : parent.getLong("id"));
        member.set("longnumber", parent == null ? node.getNumber() : parent.getString("longnumber") + "!" + node.getNumber());
        member.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        // The leaf flag follows the preset tree. RatePreset, TCF, EIRpt and a root without preset
        // members such as Account are leaves; ERpt and ICTotal are not.
        member.set("isleaf", node.getChildren().isEmpty());
        member.set("dseq", dseq);
        member.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
        member.set("aggoprt", 1);
        member.set("issysmember", 1);
        // The member is saved before its children, since each child reads this row's id,
        // longnumber and level.
        SaveServiceHelper.save(new DynamicObject[]{member});
        // The root gets no cube call. A direct child of the root uses the short call, and a deeper
        // member is created under its parent's number with aggregation 1: ERpt goes in directly,
        // EIRpt under ERpt.
        if (parent != null && !parent.getString("number").equals(dimNumber)) {
            OlapServiceHelper.createMember(cube, dimNumber, node.getNumber(), 1, parent.getString("number"));
        } else if (parent != null) {
            OlapServiceHelper.createMember(cube, dimNumber, node.getNumber());
        }
        int childSeq = 1;
        for (IDimensionComponent child : node.getChildren()) {
            saveMember(treeEntity, dimensionId, child, member, cube, dimNumber, childSeq++);
        }
    }

    /**
     * This returns the short number of the DimTypesEnum entry whose number matches, or the number
     * itself when none matches.
     */
    private static String shortNumber(String dimNumber) {
        for (DimTypesEnum type : DimTypesEnum.values()) {
            if (type.getNumber().equals(dimNumber)) {
                return type.getShortNumber();
            }
        }
        return dimNumber;
    }

    /**
     * PresetNode wraps the children list as unmodifiable, so callers of getChildren cannot alter
     * the preset trees.
     */
    private static IDimensionComponent node(String number, IDimensionComponent... children) {
        return new PresetNode(number, Arrays.asList(children));
    }

    private static final class PresetNode implements IDimensionComponent {
        private final String number;
        private final List<IDimensionComponent> children;

        PresetNode(String number, List<IDimensionComponent> children) {
            this.number = number;
            this.children = Collections.unmodifiableList(children);
        }

        @Override
        public String getNumber() {
            return number;
        }

        @Override
        public List<IDimensionComponent> getChildren() {
            return children;
        }
    }
}

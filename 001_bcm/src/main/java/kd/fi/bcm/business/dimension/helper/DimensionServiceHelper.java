package kd.fi.bcm.business.dimension.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.disclosure.DatasetServiceHelper;
import kd.fi.bcm.common.PresetConstant;

/**
 * Dimension lookups of a consolidation model.
 */
public class DimensionServiceHelper {

    /**
     * The member entity of a dimension number, e.g. "Entity" -> bcm_entitymembertree; numbers of
     * no system dimension are user-defined dimensions.
     */
    public static String getDimMembEntityNumByDimNum(String dimNum) {
        return DatasetServiceHelper.getDimMembEntityNumByDimNum(dimNum, true);
    }

    /**
     * Dimension number -> the stored field of extension data it maps to, for the model's
     * dimensions.
     */
    public static Map<String, String> getDimensionNumMapped(Long modelId) {
        Map<String, String> mapped = new HashMap<>(16);
        // If two dimensions share a number, the one read last wins.
        QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", new QFilter("model", "=", modelId).toArray())
                .forEach(dim -> mapped.put(dim.getString("number"), dim.getString("fieldmapped")));
        return mapped;
    }

    /**
     * Dimension number -> the stored field of extension data it maps to, for the model's
     * user-defined dimensions (and its system ones too with includeSys); dimensions with no stored
     * field are left out.
     */
    public static Map<String, String> getUserDefineDimensionNameAndMapByModel(Long modelId, boolean includeSys) {
        Map<String, String> mapped = new HashMap<>(16);
        QueryServiceHelper.query("bcm_dimension", "number,fieldmapped,issysdimension", new QFilter("model", "=", modelId).toArray())
                .forEach(dim -> {
                    String field = dim.getString("fieldmapped");
                    // System dimensions are left out unless includeSys is set; a null or empty
                    // fieldmapped is always left out.
                    if ((includeSys || !dim.getBoolean("issysdimension")) && field != null && !field.isEmpty()) {
                        mapped.put(dim.getString("number"), field);
                    }
                });
        return mapped;
    }

    /**
     * Whether the model has the my-company dimension.
     */
    public static boolean existsMyCompanyDim(long modelId) {
        return QueryServiceHelper.exists("bcm_dimension", new QFilter("model", "=", modelId)
                .and(new QFilter("number", "=", PresetConstant.MYCOMPANY_DIM)).toArray());
    }

    /**
     * The ids of the model's year members in year order (by number).
     */
    public static List<Long> getYearIdsByModel(Long modelId) {
        // Sorting is by number as stored, so year order holds only while the numbers sort as text.
        return QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter("model", "=", modelId).toArray(), "number")
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * A new member's audit fields: created and last modified by the current user, now.
     */
    public static void initDimensionDyObject(DynamicObject member) {
        // Creator and modifier, and both times, are set to the same values, so a new member reads
        // as never modified since it was created.
        long userId = RequestContext.get().getCurrUserId();
        java.util.Date now = TimeServiceHelper.now();
        member.set("creator", userId);
        member.set("createtime", now);
        member.set("modifier", userId);
        member.set("modifytime", now);
    }

    /**
     * As initDimensionDyObject, and the member belongs to the current org.
     */
    public static void initDimensionDyObjectWithOrg(DynamicObject member) {
        initDimensionDyObject(member);
        member.set("createorg", RequestContext.get().getOrgId());
    }

    /**
     * Creates the currency member (member row and its tree node, a leaf under the Currency root,
     * last among its siblings) and its cube member. algoKey names the queries.
     */
    public static void createCurrencyMember(long modelId, String modelNumber, String number, String name, String algoKey) {
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", PresetConstant.CURRENCY_DIM)});
        DynamicObject member = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_currencymember");
        initDimensionDyObjectWithOrg(member);
        member.set("model", modelId);
        // 0 when the model has no Currency dimension.
        member.set("dimension", dimension == null ? 0L : dimension.getLong("id"));
        member.set("number", number);
        member.set("name", name);
        // The member is saved before the tree node is built, because the node copies the member's
        // id and dimension.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{member});
        DynamicObject root = QueryServiceHelper.queryOne("bcm_currencymembertree", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", PresetConstant.CURRENCY_DIM)});
        // Without a Currency root the node gets parent 0.
        long parentId = root == null ? 0L : root.getLong("id");
        int dseq = 1;
        // Siblings come back sorted by dseq, so the last one read sets the value. Siblings 1, 2
        // and 5 give 6; no siblings leaves 1.
        for (DynamicObject sibling : QueryServiceHelper.query(algoKey, "bcm_currencymembertree", "dseq",
                new QFilter[]{new QFilter("parent", "=", parentId)}, "dseq")) {
            dseq = sibling.getInt("dseq") + 1;
        }
        DynamicObject tree = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_currencymembertree");
        initDimensionDyObject(tree);
        tree.set("model", modelId);
        tree.set("dimension", member.get("dimension"));
        tree.set("member", member.get("id"));
        tree.set("number", number);
        tree.set("name", name);
        tree.set("storagetype", 4);
        tree.set("aggoprt", 5);
        tree.set("isleaf", 1);
        // Level 2 and the longnumber (root number, "!", own number) place the member directly
        // under the Currency root.
        tree.set("level", 2);
        tree.set("longnumber", PresetConstant.CURRENCY_DIM + "!" + number);
        tree.set("parent", parentId);
        tree.set("dseq", dseq);
        tree.set("issysmember", 9);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{tree});
        // The cube member is created only after both rows are saved.
        kd.fi.bcm.business.serviceHelper.OlapServiceHelper.createMember(modelNumber, PresetConstant.CURRENCY_DIM, number, 5, PresetConstant.CURRENCY_DIM);
    }

    /**
     * The period rows the scenario of the model is set to cover (its "period" list, each row's
     * "fbasedataid" the period); empty when the scenario is not found.
     */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getScenePeriod(long modelId, long sceneId) {
        DynamicObject scene = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,period",
                new QFilter[]{new QFilter("id", "=", sceneId), new QFilter("model", "=", modelId)});
        // A missing scenario or period list gives a new empty collection, so callers can iterate
        // without a null check.
        if (scene == null || scene.getDynamicObjectCollection("period") == null) {
            return new kd.bos.dataentity.entity.DynamicObjectCollection();
        }
        return scene.getDynamicObjectCollection("period");
    }
}

package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * What paper-template export and import share: member and data-model lookups by number, and the
 * rows an imported template needs besides itself.
 */
public class PaperTmplExpImpHelper {

    private PaperTmplExpImpHelper() {
    }

    /**
     * For each of the numbers that a template of the catalog kind already has: (highest version
     * number, its group, the id of that version, its catalog).
     */
    public static Map<String, FourTuple<Integer, Long, Long, Long>> getTmplMaxVersion(long modelId,
            TemplateCatalogEnum catalog, Set<String> numbers) {
        // Numbers with no template of the kind are absent from the map.
        Map<String, FourTuple<Integer, Long, Long, Long>> result = new HashMap<>(16);
        // Rows come sorted by versionnumber ascending and each put overwrites the number's entry,
        // so the highest version wins, e.g. versions 1, 2, 3 of one number leave 3 with its id.
        QueryServiceHelper.query("bcm_papertemplate", "id,number,group,versionnumber,templatecatalog",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "in", numbers),
                        new QFilter("templatecatalog", "in", catalog.getCatalogIds(modelId)) }, "versionnumber")
                .forEach(t -> result.put(t.getString("number"), new FourTuple<>(t.getBigDecimal("versionnumber") == null ? 0
                        : t.getBigDecimal("versionnumber").intValue(), t.getLong("group"), t.getLong("id"),
                        t.getLong("templatecatalog"))));
        return result;
    }

    /**
     * A new row that puts the template group into the scenario.
     */
    public static DynamicObject createTmplSceneDyn(long modelId, Long sceneId, Long groupId, PaperTemplateTypeEnum type) {
        // No id is set on the new row; type.name() stores the enum's name as the template type.
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplatescene");
        dyn.set("model", modelId);
        dyn.set("scene", sceneId);
        dyn.set("group", groupId);
        dyn.set("templatetype", type.name());
        return dyn;
    }

    /**
     * New assignment rows of the template: copies of those of the given earlier version.
     */
    public static List<DynamicObject> createDistributionDyn(long modelId, Long tmplId, Long sourceTmplId) {
        List<DynamicObject> result = new ArrayList<>(16);
        // Each row of the earlier version gives one copy; when it has none, the list is empty.
        for (DynamicObject source : BusinessDataServiceHelper.load("bcm_templateassignrecord",
                "model,template,entity,property,propertyvalue,range,isexcept",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("template", "=", sourceTmplId) })) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bcm_templateassignrecord");
            // The template field is left out of the list because the copy points to the new
            // template below.
            for (String field : new String[] { "model", "entity", "property", "propertyvalue", "range", "isexcept" }) {
                copy.set(field, source.get(field));
            }
            // A fresh global id makes the copy a separate row from its source rather than the same
            // one.
            copy.set("id", GlobalIdUtil.genGlobalLongId());
            copy.set("template", tmplId);
            result.add(copy);
        }
        // The copies are returned unsaved.
        return result;
    }

    /**
     * The model's dimensions by their field ("dim1" ... of the user-defined ones) and by number:
     * both give the dimension's number.
     */
    public static Map<String, String> getDimFieldMapped(long modelId) {
        Map<String, String> result = new HashMap<>(16);
        QueryServiceHelper.query("bcm_dimension", "number,fieldmapped", new QFilter[] { new QFilter("model", "=", modelId) })
                .forEach(d -> {
                    // Dimensions with a blank fieldmapped are keyed by number only.
                    if (StringUtils.isNotBlank(d.getString("fieldmapped"))) {
                        result.put(d.getString("fieldmapped"), d.getString("number"));
                    }
                    // Both keys map to the number, e.g. "dim1" to "D1" and "D1" to "D1", so a
                    // lookup by field or number gives the same result.
                    result.put(d.getString("number"), d.getString("number"));
                });
        return result;
    }

    /**
     * The value (a member id, or a member number as the row keeps it) when the dimension exists and
     * the value was found, else the default.
     */
    public static Object getOrDeafult(boolean exists, Object value, Object defaultValue) {
        // Null, a Long 0 and a blank string count as not found; an Integer 0 is not equal to Long
        // 0 and counts as found.
        boolean found = value != null && !Long.valueOf(0L).equals(value) && StringUtils.isNotBlank(value.toString());
        // When exists is false, the default is returned even for a found value, e.g. (true, 0L,
        // -1L) gives -1L and (true, "M01", null) gives "M01".
        return exists && found ? value : defaultValue;
    }

    /**
     * The id of the dimension's member of that number; null when there is none.
     */
    public static Long getMemberId(long modelId, String dimNum, String memberNum) {
        // A blank dimension or member number skips the lookup.
        if (StringUtils.isBlank(dimNum) || StringUtils.isBlank(memberNum)) {
            return null;
        }
        // The model number is looked up from the id because members are found by model number.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, memberNum);
        // A miss is the NotFoundTreeNode marker, compared by identity and mapped to null.
        return node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getId();
    }

    /**
     * The id of the model's extended data model of that number; null when there is none.
     */
    public static Long getExtModelIdByNum(long modelId, String number) {
        // A blank number is not queried.
        if (StringUtils.isBlank(number)) {
            return null;
        }
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) });
        return dyn == null ? null : dyn.getLong("id");
    }

    /**
     * The numbers, of the given ones, that the dimension has no member of, joined by ","; empty
     * when all are there.
     */
    public static String getNotExistNumber(String modelNum, String dimNum, Set<String> numbers) {
        // Blank numbers are dropped before the lookup; sorting keeps the message stable, e.g.
        // missing "B" and "A" give "A,B".
        return numbers.stream().filter(StringUtils::isNotBlank)
                .filter(n -> !MemberReader.isExistMember(modelNum, dimNum, n)).sorted().collect(Collectors.joining(","));
    }

    /**
     * The message naming the numbers the dimension has no member of; null when all are there.
     */
    public static String getErrorMsg(String modelNum, String dimNum, Set<String> numbers) {
        String notExist = getNotExistNumber(modelNum, dimNum, numbers);
        // An empty join means every non-blank number exists, which includes an empty or all-blank
        // set.
        if (StringUtils.isEmpty(notExist)) {
            return null;
        }
        // %1$s takes the dimension number and %2$s the joined missing numbers.
        return String.format(ResManager.loadKDString("当前体系维度为[%1$s]中，没有找到编码为[%2$s]的成员。",
                "PaperTmplExpImpHelper_0", "fi-bcm-business"), dimNum, notExist);
    }
}

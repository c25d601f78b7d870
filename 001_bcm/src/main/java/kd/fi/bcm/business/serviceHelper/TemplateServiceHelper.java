/*
 * Finds report templates of a model: one template model by id, or the newest version of each
 * template group named by template numbers. Groups are found in a first query, then all their
 * versions are read in a second query sorted by version, where the last row per group wins.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;

/**
 * Report templates (bcm_templateentity) of a model.
 */
public class TemplateServiceHelper {

    public static TemplateModel getTemplateModelById(long templateId) {
        // Takes element 0 of the list built for a one-id set; an empty list would make get(0)
        // throw.
        return TemplateRangeService.getWholeTemplateModels(Collections.singleton(templateId)).get(0);
    }

    /**
     * Group -> its last version (highest versionnumber) among the templates of the given numbers.
     */
    public static Map<Long, DynamicObject> getGroupId2LastTempMap(long modelId, List<String> numbers) {
        return lastOfGroups(modelId, new QFilter("number", "in", numbers));
    }

    /**
     * As getGroupId2LastTempMap, for the export API (its templates given by number too).
     */
    public static Map<Long, DynamicObject> getGroupId2LastTempMap4AEF(long modelId, List<String> numbers) {
        return getGroupId2LastTempMap(modelId, numbers);
    }

    private static Map<Long, DynamicObject> lastOfGroups(long modelId, QFilter tplFilter) {
        QFilter qf = new QFilter("model", "=", modelId);
        // Several numbers may name the same group; a repeated id does no harm in the in-filter
        // below.
        List<Long> groups = QueryServiceHelper.query("bcm_templateentity", "group", new QFilter[]{qf, tplFilter})
                .stream().map(t -> t.getLong("group")).collect(Collectors.toList());
        Map<Long, DynamicObject> result = new LinkedHashMap<>(16);
        // Rows come in ascending versionnumber, so each put overwrites the group's earlier row:
        // versions 1, 2 and 3 of group 7 leave the version 3 row.
        QueryServiceHelper.query("bcm_templateentity", "id,number,name,group,versionnumber",
                new QFilter[]{qf, new QFilter("group", "in", groups)}, "versionnumber")
                .forEach(t -> result.put(t.getLong("group"), t));
        return result;
    }
}

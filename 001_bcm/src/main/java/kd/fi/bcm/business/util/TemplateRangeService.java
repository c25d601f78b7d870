package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * Templates with their member ranges: entry "rangeentry" of bcm_templateentity, one row per
 * limited member (rangeentity: the member entity, rangemember: the member id).
 */
public class TemplateRangeService {

    public static List<TemplateModel> getWholeTemplateModels(Set<Long> templateIds) {
        List<TemplateModel> result = new ArrayList<>(templateIds.size());
        // Ids with no row are left out, and the result follows the order the load returns.
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_templateentity", "id,number,name,data,rangeentry",
                new QFilter("id", "in", templateIds).toArray());
        for (DynamicObject row : rows) {
            TemplateModel t = new TemplateModel();
            t.setId(row.getLong("id"));
            t.setNumber(row.getString("number"));
            t.setName(row.getString("name"));
            t.setRptData(row.getString("data"));
            for (DynamicObject range : row.getDynamicObjectCollection("rangeentry")) {
                // Range members are grouped by member entity. A set exists only once a row adds to
                // it, so it is never empty.
                t.getRanges().computeIfAbsent(range.getString("rangeentity"), k -> new HashSet<>(4)).add(range.getLong("rangemember"));
            }
            result.add(t);
        }
        return result;
    }

    /**
     * Whether the member is within the template's range of that member entity; a template with
     * no range of the entity takes every member.
     */
    public static boolean isInnerRange(String entityName, TemplateModel t, long memberId) {
        Set<Long> members = t.getRanges().get(entityName);
        // Absence of a range means no limit; the set is never empty here.
        return members == null || members.contains(memberId);
    }
}

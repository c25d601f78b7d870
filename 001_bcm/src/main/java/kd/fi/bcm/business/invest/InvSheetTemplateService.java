package kd.fi.bcm.business.invest;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The investment sheet templates (bcm_papertemplate) of a model.
 */
public class InvSheetTemplateService {

    private InvSheetTemplateService() {
    }

    /**
     * The model's sheet templates (id, number, group) in effect on the first day of the year and
     * period: effective on or before it and not expired before it. None when the period has no date.
     */
    public static DynamicObjectCollection querySheetTemp(long modelId, long yearId, long periodId) {
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate",
                "id,number,group,effectivedate,expiringdate", new QFBuilder("model", "=", modelId).toArray());
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        Date firstDay = EntityVersioningUtil.getFilterDay(true, EntityVersioningUtil.getModelFilter(modelId), yearNum,
                EntityVersioningUtil.getPeriodFilter(periodId));
        // The templates are filtered in memory on the collection that is returned.
        templates.removeIf(t -> !inEffect(t, firstDay));
        return templates;
    }

    private static boolean inEffect(DynamicObject template, Date day) {
        Date effective = template.getDate("effectivedate");
        Date expiring = template.getDate("expiringdate");
        // Both bounds are inclusive: a template effective or expiring on that very day applies.
        // With no expiring date there is no end. A missing effective date, or a null day, excludes
        // the template.
        return day != null && effective != null && !effective.after(day) && (expiring == null || !expiring.before(day));
    }
}

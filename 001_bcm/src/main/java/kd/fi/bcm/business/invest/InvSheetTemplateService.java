package kd.fi.bcm.business.invest;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The investment sheet templates (bcm_papertemplate) of a model.
 */
public class InvSheetTemplateService {

    private InvSheetTemplateService() {
    }

    /**
     * The model's sheet templates (id, number, group) whose version is effective in the year and
     * period: the effective year/period, when a template names one, lies at or before the given one.
     */
    public static DynamicObjectCollection querySheetTemp(long modelId, long yearId, long periodId) {
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate",
                "id,number,group,effectiveyear.number,effectiveperiod.number", new QFBuilder("model", "=", modelId).toArray());
        String yearNum = kd.fi.bcm.common.cache.MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = kd.fi.bcm.common.cache.MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        templates.removeIf(t -> {
            String effYear = t.getString("effectiveyear.number");
            String effPeriod = t.getString("effectiveperiod.number");
            if (effYear == null || yearNum == null) {
                return false;
            }
            int byYear = effYear.compareTo(yearNum);
            return byYear > 0 || byYear == 0 && effPeriod != null && periodNum != null && effPeriod.compareTo(periodNum) > 0;
        });
        return templates;
    }
}

package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * The header must name its org, process, scenario, year and period; an adjustment released to
 * the data (sys to MDD) must be audited.
 */
public class AdjustBaseInfoCheckValidator extends AbstractValidator {

    private static final String[] BASE_FIELDS = {"entity", "process", "scenario", "year", "period"};

    private final boolean isSysToMDD;

    public AdjustBaseInfoCheckValidator(boolean isSysToMDD) {
        this.isSysToMDD = isSysToMDD;
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // One error per missing field, so a single adjustment can collect up to five errors here.
        for (String field : BASE_FIELDS) {
            // the header holds its process as the member number
            if ("process".equals(field) ? StringUtils.isEmpty(adjust.getString(field)) : DynUtils.getBaseId(adjust, field) == 0L) {
                // The message names the raw field key, e.g. "year".
                addErrorMessage(adjust, String.format(ResManager.loadKDString("调整分录%1$s缺少%2$s。", "AdjustBaseInfoCheckValidator_0", "fi-bcm-business"), adjust.getString("number"), field));
            }
        }
        // The audit status is required only when releasing to the data.
        if (isSysToMDD && !RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
            addErrorMessage(adjust, String.format(ResManager.loadKDString("调整分录%s未审核，不能下达数据。", "AdjustBaseInfoCheckValidator_1", "fi-bcm-business"), adjust.getString("number")));
        }
    }
}

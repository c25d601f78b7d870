/*
 * Goes through each entry row of each adjustment and reports every row whose olaporg is blank. One
 * adjustment may therefore collect several errors, each naming the row's group number and
 * sequence.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Rows released to the data must name the org they are booked on (olaporg).
 */
public class AdjustCheckDataSysToMDDValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        for (DynamicObject adjustData : adjustDataList) {
            // isBlank also catches a value of only spaces, not just an empty or null one.
            if (StringUtils.isBlank(adjustData.getString("olaporg"))) {
                addErrorMessage(adjust, String.format(ResManager.loadKDString("调整分录%1$s分组号%2$s序号%3$s没有可下达的组织。", "AdjustCheckDataSysToMDDValidator_0", "fi-bcm-business"),
                        adjust.getString("number"), adjustData.getString("groupnum"), adjustData.getString("dseq")));
            }
        }
    }
}

/*
 * Reports an adjustment whose entry-row list is empty; validate passes an empty list when nothing
 * is mapped under the adjustment's id, so an adjustment with no entry at all also fails here.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * An adjustment must have entry rows.
 */
public class AdjustCheckDataNotNullValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (adjustDataList.isEmpty()) {
            addErrorMessage(adjust, String.format(ResManager.loadKDString("调整分录%s没有明细分录。", "AdjustCheckDataNotNullValidator_0", "fi-bcm-business"), adjust.getString("number")));
        }
    }
}

/*
 * Wraps the header and its entry rows in dynamic models and hands them to
 * AdjustOperationHelper.validateSceneVersion, whose result pair gives a pass flag and a message. A
 * failed adjustment gets that message as its error. The static methods build the message text from
 * an org, year and period number.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;

/**
 * In a quoted scene, the orgs of the adjustment must have their own version in its year and
 * period (AdjustOperationHelper.validateSceneVersion).
 */
public class AdjustSceneVersionValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        List<IDynamicObjectModel> datas = adjustDataList.stream().map(LoadDynamicModel::new).collect(Collectors.toList());
        Pair<Boolean, String> result = AdjustOperationHelper.validateSceneVersion(getCtx(), new LoadDynamicModel(adjust), datas);
        // p1 false means the check failed, and p2 is then used unchanged as the error message.
        if (!result.p1) {
            addErrorMessage(adjust, result.p2);
        }
    }

    public static String packErrorMsg(String orgNumber, String yearNumber, String periodNumber) {
        return String.format(ResManager.loadKDString("组织%1$s在%2$s年%3$s期没有版本，不能保存调整分录。", "AdjustSceneVersionValidator_0", "fi-bcm-business"), orgNumber, yearNumber, periodNumber);
    }

    /**
     * Several org numbers are joined with commas into one message, e.g. orgs A and B give "A,B",
     * in the set's iteration order.
     */
    public static String packErrorMsg(Set<String> orgNumbers, String yearNumber, String periodNumber) {
        return packErrorMsg(String.join(",", orgNumbers), yearNumber, periodNumber);
    }
}

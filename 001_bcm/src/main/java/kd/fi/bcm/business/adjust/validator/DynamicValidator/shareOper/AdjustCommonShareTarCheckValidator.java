/*
 * For each share adjustment, queries the stored adjustments for another one with the same model,
 * scenario, year, period, source (extendfrom) and org. It reports the adjustment when such a row
 * exists.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator.shareOper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.common.util.DynUtils;

/**
 * A new share adjustment must not repeat one already stored: the same source adjustment
 * (extendfrom) shared to the same org in the same version.
 */
public class AdjustCommonShareTarCheckValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // The id != condition leaves the adjustment's own stored row out, so saving an adjustment
        // that is already stored does not match itself.
        QFilter filter = new QFilter("model", "=", getCtx().getModelId())
                .and("scenario", "=", DynUtils.getBaseId(adjust, "scenario"))
                .and("year", "=", DynUtils.getBaseId(adjust, "year"))
                .and("period", "=", DynUtils.getBaseId(adjust, "period"))
                .and("extendfrom", "=", adjust.getString("extendfrom"))
                .and("entity", "=", DynUtils.getBaseId(adjust, "entity"))
                .and("id", "!=", adjust.getLong("id"));
        if (QueryServiceHelper.exists("bcm_rptadjust", filter.toArray())) {
            // The message names the source by its extendfrom value and the org by the number read
            // through the entity reference.
            addErrorMessage(adjust, String.format(ResManager.loadKDString("调整分录%1$s已共享到组织%2$s。", "AdjustCommonShareTarCheckValidator_0", "fi-bcm-business"),
                    adjust.getString("extendfrom"), adjust.getString("entity.number")));
        }
    }
}

/*
 * Looks up, for each adjustment, its org's number and then asks whether the merge control status
 * table holds a row for that org in the adjustment's model, scenario, year and period with archive
 * status "D". It reports one error for each adjustment it finds. The context comes from
 * AbstractValidator.validate.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;

/**
 * The adjustment's org must not be archived (merge status "D") in the adjustment's version.
 */
public class AdjustCheckArchiveStatusValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // The org is read from the model's member cache by its id, because the status rows are
        // matched on the org number and not the id.
        IDNumberTreeNode org = MemberReader.findEntityMemberById(getCtx().getModelId(), DynUtils.getBaseId(adjust, "entity"));
        QFilter filter = new QFilter("model", "=", getCtx().getModelId())
                .and("scenario", "=", DynUtils.getBaseId(adjust, "scenario"))
                .and("year", "=", DynUtils.getBaseId(adjust, "year"))
                .and("period", "=", DynUtils.getBaseId(adjust, "period"))
                .and("orgnumber", "=", org.getNumber())
                .and("archivestatus", "=", "D");
        // One matching row is enough to refuse; an org with no archived row for that version
        // passes.
        if (QueryServiceHelper.exists("bcm_mergecontrolstatus", filter.toArray())) {
            addErrorMessage(adjust, String.format(ResManager.loadKDString("组织%1$s已归档，调整分录%2$s不能保存。", "AdjustCheckArchiveStatusValidator_0", "fi-bcm-business"), org.getNumber(), adjust.getString("number")));
        }
    }
}

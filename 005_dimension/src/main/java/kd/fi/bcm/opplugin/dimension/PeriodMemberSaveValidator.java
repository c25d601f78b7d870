package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Besides the member checks: a period member takes its place among the children of its parent,
 * so it needs one.
 */
public class PeriodMemberSaveValidator extends DimensionMemberSaveValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extended : getDataEntities()) {
            // The base check skips a parent id of 0, so a top-level period is caught only here.
            if (extended.getDataEntity().getLong("parent.id") == 0L) {
                addErrorMessage(extended, ResManager.loadKDString("请选择上级期间。", "PeriodMemberSaveValidator_0",
                    "fi-bcm-opplugin", new Object[0]));
            }
        }
    }
}

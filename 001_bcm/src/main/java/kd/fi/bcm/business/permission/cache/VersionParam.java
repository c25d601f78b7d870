/*
 * Carries model, scene, year and period ids plus a parent member id for the Ic lookups in the
 * permission code. The constructor normalises the period so that quarter and YD_ periods are
 * stored as a month period id. parentId is mutable and is overwritten by MembBaseItem before each
 * lookup.
 */
package kd.fi.bcm.business.permission.cache;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class VersionParam {

    private long modelId;
    private long sceneId;
    private long yearId;
    private long periodId;
    private long parentId;

    public VersionParam(long modelId, long sceneId, long yearId, long periodId) {
        this.modelId = modelId;
        this.sceneId = sceneId;
        this.yearId = yearId;
        setPeriodId(modelId, periodId);
    }

    public VersionParam(long modelId, long sceneId, long yearId, long periodId, long parentId) {
        this(modelId, sceneId, yearId, periodId);
        this.parentId = parentId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    /**
     * Resolves the period first; if it is not found, or its mapped month is not found, periodId
     * stays 0.
     */
    private void setPeriodId(long modelId, long periodId) {
        IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelId, periodId);
        if (period == IDNumberTreeNode.NotFoundTreeNode) return;
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Quarter periods map by period index 1 to 4 onto M_M03, M_M06, M_M09 or M_M12; for
        // example, index 2 looks up M_M06 in the model.
        if (period.getNumber().startsWith("Q_Q") || period.getNumber().startsWith("M_Q")) {
            String number = null;
            switch (period.getPeriod()) {
                case 1:
                    number = "M_M03";
                    break;
                case 2:
                    number = "M_M06";
                    break;
                case 3:
                    number = "M_M09";
                    break;
                case 4:
                    number = "M_M12";
                    break;
                default:
                    break;
            }
            IDNumberTreeNode monthPeriod = MemberReader.findPeriodMemberByNum(modelNum, number);
            if (monthPeriod != IDNumberTreeNode.NotFoundTreeNode) {
                this.periodId = monthPeriod.getId();
            }
        } else if (period.getNumber().startsWith("YD_")) {
            // Uses the parent's number with YD replaced by M, so a parent numbered YD_M05 is
            // looked up as M_M05.
            IDNumberTreeNode monthPeriod = MemberReader.findPeriodMemberByNum(modelNum, period.getParent().getNumber().replace("YD", "M"));
            if (monthPeriod != IDNumberTreeNode.NotFoundTreeNode) {
                this.periodId = monthPeriod.getId();
            }
        } else {
            // Any other period is kept as given.
            this.periodId = periodId;
        }
    }

    public long getModelId() {
        return modelId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}

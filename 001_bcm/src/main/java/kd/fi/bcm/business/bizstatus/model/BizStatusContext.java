/*
 * Carries the state shared by the status-access checks for one query: the command, an
 * EffectCombChecker built from the command's model, and the stop flags and point info set during
 * preparation. With a null command, both the command and the checker stay null.
 */
package kd.fi.bcm.business.bizstatus.model;

import java.util.Map;

import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

public class BizStatusContext {

    private QueryStatusCommandInfo queryInfo;
    private EffectCombChecker effCombChecker;

    private boolean isStopPreData;

    private int stopBizCode;

    private RangeModel rangeModel;
    private BasePointInfo pointInfo;

    public BizStatusContext(QueryStatusCommandInfo queryInfo) {
        if (queryInfo != null) {
            this.queryInfo = queryInfo;
            // The checker is created from the model id resolved from the command's model number,
            // once for each context.
            this.effCombChecker = new EffectCombChecker(MemberReader.findModelIdByNum(queryInfo.getModelNumber()));
        }

    }

    /**
     * True only when the command has common dimensions and a non-null entry for this dimension;
     * false when the command is null.
     */
    public boolean isCommonDimsIncludeDim(String dimNum) {
        if (queryInfo != null) {
            Map<String, Object[]> commonDims = queryInfo.getCommonDims();
            if (commonDims != null && commonDims.get(dimNum) != null) {
                return true;
            }
        }
        return false;
    }

    public QueryStatusCommandInfo getQueryCommandInfo() {
        return queryInfo;
    }

    public EffectCombChecker getEffCombChecker() {
        return effCombChecker;
    }

    public boolean isStopPreData() {
        return isStopPreData;
    }

    public void setStopPreData(boolean stopPreData) {
        isStopPreData = stopPreData;
    }

    public int getStopBizCode() {
        return stopBizCode;
    }

    public void setStopBizCode(int stopBizCode) {
        this.stopBizCode = stopBizCode;
    }

    public BasePointInfo getPointInfo() {
        return pointInfo;
    }

    public void setPointInfo(BasePointInfo pointInfo) {
        this.pointInfo = pointInfo;
    }

}

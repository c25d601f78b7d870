/*
 * Variant of EDSaveComInfo: getSrcStr returns "RLE", checkValue accepts every value array without
 * checking it, and checkSize rethrows any exception from the inherited size check wrapped in a
 * BizRuleException.
 */
package kd.fi.bcm.business.bizrule.extendscript;

import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.common.exception.BizRuleException;

public class SaveCommand extends EDSaveComInfo {
    private String srcStr = "RLE";

    public SaveCommand(String dataModelKey, String useGroupKey, String dataModelCode) {
        super(dataModelKey, useGroupKey, dataModelCode);
    }

    @Override
    protected boolean checkSize(Object[] value, String[] dimValues) {
        try {
            return super.checkSize(value, dimValues);
        } catch (Exception e) {
            throw new BizRuleException(e);
        }
    }

    @Override
    public boolean checkValue(Object[] values) {
        return true;
    }

    @Override
    public String getSrcStr() {
        return srcStr;
    }

}

package kd.fi.bcm.common.constant.invest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/**
 * Layout keys of the equity working papers.
 */
public class InvestConstant {

    /**
     * The relation head without further head dimensions: relation type, org, shareholder and
     * invested company.
     */
    private static final int DEFAULT_SHEET_HEAD_LENGTH = 4;

    private InvestConstant() {
    }

    /**
     * How many cells the relation head of a line takes: the head dimensions of the sheet's
     * dimension setting (a JSON array, e.g. ["relationtype","currency","org","shareholder",
     * "investee"] gives 5), at least the default four; no setting gives the default.
     */
    public static int getSheetHeadLength(String dimSetting) {
        if (dimSetting == null || dimSetting.trim().isEmpty()) {
            return DEFAULT_SHEET_HEAD_LENGTH;
        }
        // Only the element count is used. Malformed json makes parseArray throw, and fewer than
        // four entries still give 4; e.g. ["org"] gives 4.
        JSONArray dims = JSON.parseArray(dimSetting);
        return Math.max(DEFAULT_SHEET_HEAD_LENGTH, dims.size());
    }
}

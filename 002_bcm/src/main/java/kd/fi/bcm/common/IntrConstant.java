package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * Constants of internal-trade templates.
 */
public class IntrConstant {

    /**
     * Holds constants only, so it is never instantiated.
     */
    private IntrConstant() {
    }

    /** Number of the preset seller field: the selling org, an Entity member. */
    public static final String FIELD_ORG_NUMBER = "Entity";
    /** Number of the preset buyer field: the buying org, an InternalCompany member. */
    public static final String FIELD_IC_NUMBER = "InternalCompany";

    /** Ids of the two preset fields and of what they refer to; stored fields have positive ids. */
    public static final Long SELL_FIELD_ID = -1L;
    /**
     * Has the same value as SELL_FIELD_ID: both ids of the preset seller field are -1.
     */
    public static final Long SELL_FIELD_REF_ID = -1L;
    /**
     * The buyer's -2 must stay apart from the seller's -1 and from the positive ids of stored
     * fields.
     */
    public static final Long BUY_FIELD_ID = -2L;
    public static final Long BUY_FIELD_REF_ID = -2L;

    /** Data types stored as numbers (currency, number, proportion), compared by value. */
    public static final List<String> DB_DIGITAL_DATA_TYPE = Arrays.asList(DataTypeEnum.CURRENCY.getOIndex(),
            DataTypeEnum.UNCURRENCY.getOIndex(), DataTypeEnum.PROPORTION.getOIndex());

    /** Processes whose extended data hold the sellers' and buyers' own rows: report data and adjustments. */
    public static final List<String> SELLER_BUYER_DATA_PROCESS = Arrays.asList("IRpt", "ADJ");

    /** Rows a template sheet is padded to when it is opened. */
    public static final int TMP_INIT_ROW_COUNT = 100;
}

package kd.fi.bcm.common;

/**
 * Constants of internal-trade templates.
 */
public class IntrConstant {

    private IntrConstant() {
    }

    /** Number of the preset seller field: the selling org, an Entity member. */
    public static final String FIELD_ORG_NUMBER = "Entity";
    /** Number of the preset buyer field: the buying org, an InternalCompany member. */
    public static final String FIELD_IC_NUMBER = "InternalCompany";

    /** Ids of the two preset fields and of what they refer to; stored fields have positive ids. */
    public static final Long SELL_FIELD_ID = -1L;
    public static final Long SELL_FIELD_REF_ID = -1L;
    public static final Long BUY_FIELD_ID = -2L;
    public static final Long BUY_FIELD_REF_ID = -2L;
}

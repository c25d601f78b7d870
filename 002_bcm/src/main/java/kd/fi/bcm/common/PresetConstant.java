package kd.fi.bcm.common;

/**
 * Numbers of the preset dimensions of every model.
 */
public class PresetConstant {

    /**
     * Has the same value as IntrConstant.FIELD_ORG_NUMBER.
     */
    public static final String ENTITY_DIM = "Entity";
    public static final String SCENE_DIM = "Scenario";
    public static final String FY_DIM = "Year";
    public static final String PERIOD_DIM = "Period";
    /**
     * Has the same value as IntrConstant.FIELD_IC_NUMBER. This is a separate dimension from
     * MyCompany.
     */
    public static final String INTERNALCOMPANY_DIM = "InternalCompany";
    public static final String CURRENCY_DIM = "Currency";
    public static final String PROCESS_DIM = "Process";
    public static final String MYCOMPANY_DIM = "MyCompany";
    public static final String ACCOUNT_DIM = "Account";
    /**
     * The value is "AuditTrail", the number used by the rule scripts' AuditTrail.In.
     */
    public static final String AUDITTRIAL_DIM = "AuditTrail";
    public static final String CHANGETYPE_DIM = "ChangeType";
    public static final String DATASORT_DIM = "DataSort";
    /**
     * The number is "MultiGAAP"; search for it by value, not by the constant's name.
     */
    public static final String RULE_DIM = "MultiGAAP";
    /**
     * The preset rate accounts: the parent of the rate accounts, the parent of the rate types, then
     * one account per rate type.
     */
    public static final java.util.List<String> ACCOUNT_MEMS = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
            "ExchangeRate", "RateType", "BOYRate", "ClosingRate", "AverageRate", "UserdefinedRate", "BOYAverageRate",
            "BOYUserdefinedRate"));
}

package kd.fi.bcm.common.enums.invest;

/**
 * Formula trace logs of the investment sheets and templates. Both are kept in the data collection
 * log (bcm_datacollectlog) under their own log type; log type "0" there is the data collection's own.
 */
public enum InvFormulaLogTypeEnum {
    /**
     * Both entries share bcm_datacollectlog, so only logType tells their rows apart; the codes
     * must stay distinct and must not be "0".
     */
    InvSheetFormulaLog("1", "bcm_datacollectlog", "bcm_invelimtemplate"),
    InvTemplateFormulaLog("2", "bcm_datacollectlog", "bcm_templateentity");

    private final String logType;
    private final String logEntity;
    private final String templateEntity;

    InvFormulaLogTypeEnum(String logType, String logEntity, String templateEntity) {
        this.logType = logType;
        this.logEntity = logEntity;
        this.templateEntity = templateEntity;
    }

    public String getLogType() {
        return logType;
    }

    public String getLogEntity() {
        return logEntity;
    }

    public String getTemplateEntity() {
        return templateEntity;
    }

    /** The log type with that number (its log type code), or null. */
    public static InvFormulaLogTypeEnum getEnumByNumber(String number) {
        // Looks up by the log type code, not by the constant name: "1" gives InvSheetFormulaLog,
        // and null matches nothing.
        for (InvFormulaLogTypeEnum e : values()) {
            if (e.logType.equals(number)) {
                return e;
            }
        }
        return null;
    }
}

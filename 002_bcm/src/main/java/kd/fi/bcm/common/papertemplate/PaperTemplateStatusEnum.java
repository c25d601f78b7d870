/*
 * Maps the two template states to the text kept in the status field: disabled is "0" and enabled
 * is "1".
 */
package kd.fi.bcm.common.papertemplate;

/**
 * Status of a paper template (bcm_papertemplate.status).
 */
public enum PaperTemplateStatusEnum {

    DISABLE("0"),
    ENABLE("1");

    private final String statusValue;

    PaperTemplateStatusEnum(String statusValue) {
        this.statusValue = statusValue;
    }

    public String getStatusValue() {
        return statusValue;
    }
}

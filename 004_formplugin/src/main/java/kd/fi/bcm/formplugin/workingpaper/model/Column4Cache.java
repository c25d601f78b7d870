package kd.fi.bcm.formplugin.workingpaper.model;

/**
 * A work-paper column as the column settings keep it: the process, audit-trail and currency member
 * numbers it reads.
 */
public class Column4Cache extends AbstractColumn {

    private static final long serialVersionUID = 1L;

    /**
     * Member numbers as plain strings, fixed at construction. Unlike Column, no organisation or
     * column index is kept.
     */
    private final String process;
    private final String auditTrial;
    private final String currency;

    /**
     * The formula and loanShow start unset, as in AbstractColumn.
     */
    public Column4Cache(String number, String headerName, String process, String auditTrial, String currency,
        boolean useDefault, Boolean displayChild) {
        super(number, headerName, useDefault, displayChild);
        this.process = process;
        this.auditTrial = auditTrial;
        this.currency = currency;
    }

    public String getProcess() {
        return process;
    }

    public String getAuditTrial() {
        return auditTrial;
    }

    public String getCurrency() {
        return currency;
    }
}

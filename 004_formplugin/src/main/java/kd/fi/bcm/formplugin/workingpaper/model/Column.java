/*
 * Extends the shared column with its place on the sheet and the four dimension pairs it reads. The
 * index is set in the constructor and can be moved later. The four pairs start null and are filled
 * only through their setters, so a reader must handle a missing pair as well as a pair whose
 * member is null.
 */
package kd.fi.bcm.formplugin.workingpaper.model;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Pair;

/**
 * A work-paper column on the sheet: its sheet column index and the organisation, process, audit
 * trail and currency (dimension with member, member null when not fixed) it reads.
 */
public class Column extends AbstractColumn {

    private static final long serialVersionUID = 1L;

    /**
     * Mutable, unlike the header, so the column can be placed at another sheet column without
     * being rebuilt.
     */
    private int colIndex;
    private Pair<Dimension, Member> org;
    private Pair<Dimension, Member> process;
    private Pair<Dimension, Member> auditTrial;
    private Pair<Dimension, Member> currency;

    /**
     * The four pairs are not taken here, so a column built by this constructor alone has a null
     * org, process, audit trail and currency.
     */
    public Column(String number, String headerName, int colIndex, boolean useDefault, Boolean displayChild) {
        super(number, headerName, useDefault, displayChild);
        this.colIndex = colIndex;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public Pair<Dimension, Member> getOrg() {
        return org;
    }

    public void setOrg(Pair<Dimension, Member> org) {
        this.org = org;
    }

    public Pair<Dimension, Member> getProcess() {
        return process;
    }

    public void setProcess(Pair<Dimension, Member> process) {
        this.process = process;
    }

    public Pair<Dimension, Member> getAuditTrial() {
        return auditTrial;
    }

    public void setAuditTrial(Pair<Dimension, Member> auditTrial) {
        this.auditTrial = auditTrial;
    }

    public Pair<Dimension, Member> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Dimension, Member> currency) {
        this.currency = currency;
    }
}

/*
 * Shared state of the work-paper columns, which subclasses extend with what each column reads. The
 * header, default flag and child flag are fixed at construction, while the number, formula and
 * loanShow can change later.
 */
package kd.fi.bcm.formplugin.workingpaper.model;

import java.io.Serializable;

import kd.bos.util.StringUtils;

/**
 * A work-paper column: its number (custom ones are col_defined_N), header, formula, whether it uses
 * the default setting, shows the children's amounts and shows debit and credit in two cells.
 */
public abstract class AbstractColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not final: setNumber can rename the column after it is built.
     */
    private String number;
    private final String headerName;
    private String formula;
    private final boolean useDefault;
    /**
     * A Boolean object, so it can be null as well as true or false; the constructor stores
     * whatever it is given.
     */
    private final Boolean displayChild;
    /**
     * Has no constructor argument, so it starts false until setLoanShow is called.
     */
    private boolean loanShow;

    protected AbstractColumn(String number, String headerName, boolean useDefault, Boolean displayChild) {
        this.number = number;
        this.headerName = headerName;
        this.useDefault = useDefault;
        this.displayChild = displayChild;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * True only for a formula with text: a null (never set) formula and an empty string both count
     * as none.
     */
    public boolean hasFormula() {
        return StringUtils.isNotEmpty(formula);
    }

    public boolean isUseDefault() {
        return useDefault;
    }

    public Boolean getDisplayChild() {
        return displayChild;
    }

    public boolean getLoanShow() {
        return loanShow;
    }

    public void setLoanShow(boolean loanShow) {
        this.loanShow = loanShow;
    }
}

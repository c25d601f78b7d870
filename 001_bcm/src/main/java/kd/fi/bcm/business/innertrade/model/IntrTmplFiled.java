/*
 * Holds one template field setting as a mutable serializable bean. The setting links an extended
 * field number to a dimension field number and a linked dimension number. It carries a formula
 * with its name, description and execution order, plus merge, unique and required-style flags. All
 * values are boxed or String and have no defaults, so anything unset reads back as null.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

public class IntrTmplFiled implements Serializable {
    private static final long serialVersionUID = -5048081199869166180L;

    private String extFieldNum;

    private String dimFieldNum;

    private String formula;

    private String formulaname;

    /**
     * Boxed, so it is null until set, and unboxing it for ordering without a null check throws
     * NullPointerException.
     */
    private Integer executeseq;

    private String formulades;

    /**
     * These flags are boxed Booleans that start null rather than false, so a test like if
     * (getIsmerge()) throws NullPointerException when the flag was never set.
     */
    private Boolean ismerge;

    private Boolean isUnique;

    private Boolean isRequest;

    private String linkDimNum;

    public String getExtFieldNum() {
        return extFieldNum;
    }

    public void setExtFieldNum(String extFieldNum) {
        this.extFieldNum = extFieldNum;
    }

    public String getDimFieldNum() {
        return dimFieldNum;
    }

    public void setDimFieldNum(String dimFieldNum) {
        this.dimFieldNum = dimFieldNum;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaname() {
        return formulaname;
    }

    public void setFormulaname(String formulaname) {
        this.formulaname = formulaname;
    }

    public Integer getExecuteseq() {
        return executeseq;
    }

    public void setExecuteseq(Integer executeseq) {
        this.executeseq = executeseq;
    }

    public String getFormulades() {
        return formulades;
    }

    public void setFormulades(String formulades) {
        this.formulades = formulades;
    }

    public Boolean getIsmerge() {
        return ismerge;
    }

    public void setIsmerge(Boolean ismerge) {
        this.ismerge = ismerge;
    }

    /**
     * The accessor names are getUnique/setUnique and getRequest/setRequest, so JavaBeans
     * introspection sees properties named unique and request, not isUnique and isRequest.
     */
    public Boolean getUnique() {
        return isUnique;
    }

    public void setUnique(Boolean unique) {
        isUnique = unique;
    }

    public Boolean getRequest() {
        return isRequest;
    }

    public void setRequest(Boolean request) {
        isRequest = request;
    }

    public String getLinkDimNum() {
        return linkDimNum;
    }

    public void setLinkDimNum(String linkDimNum) {
        this.linkDimNum = linkDimNum;
    }
}

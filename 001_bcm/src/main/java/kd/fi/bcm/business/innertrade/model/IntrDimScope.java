/*
 * Holds one exported field's member scope as numbers rather than ids, so a template's scope can be
 * carried to another model and resolved there by number. It is a serializable bean of getters and
 * setters only: no value is checked or derived, so any field may be null. Keeping isfix and
 * fixvalueNum consistent is up to the code that fills and reads it.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

/**
 * A member scope of an exported template field: the dimension or extended field, and its members
 * and fixed value by number, so it can be imported into another model.
 */
public class IntrDimScope implements Serializable {

    /**
     * A fixed value lets Java deserialize streams written before a compatible field change, with
     * added fields left at their defaults.
     */
    private static final long serialVersionUID = 1L;
    private String extFieldNum;
    private String dimNum;
    private String memberNum;
    private String propertyNum;
    private String scope;
    private boolean isfix;
    private String fixvalueNum;
    private String displaymode;

    public String getExtFieldNum() {
        return extFieldNum;
    }

    public void setExtFieldNum(String extFieldNum) {
        this.extFieldNum = extFieldNum;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }

    public String getPropertyNum() {
        return propertyNum;
    }

    public void setPropertyNum(String propertyNum) {
        this.propertyNum = propertyNum;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * Named getIsfix rather than isFix, so bean tools see a property called "isfix".
     */
    public boolean getIsfix() {
        return isfix;
    }

    public void setIsfix(boolean isfix) {
        this.isfix = isfix;
    }

    public String getFixvalueNum() {
        return fixvalueNum;
    }

    public void setFixvalueNum(String fixvalueNum) {
        this.fixvalueNum = fixvalueNum;
    }

    public String getDisplaymode() {
        return displaymode;
    }

    public void setDisplaymode(String displaymode) {
        this.displaymode = displaymode;
    }
}

/*
 * A serializable bean for a whole exported intercompany template. To the inherited number and name
 * it adds the sheet layout, the seller, purchaser and merge node data model numbers, formula text,
 * and lists of fields, member scopes and elimination entries. Nothing is validated or derived:
 * strings and lists stay null until set. Getters and setters hand out the same list objects they
 * hold, not copies. getLocalName is the one computed member and turns the inherited name object
 * into text.
 */
package kd.fi.bcm.business.innertrade.model;

import java.util.List;

/**
 * An intercompany template as exported: its sheet, data models by number, fields, member scopes and
 * elimination entry settings.
 */
public class IntrTemplate extends IntrExportItem {

    /**
     * IntrExportItem has its own version id; each serializable class in the hierarchy is versioned
     * separately.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The spellings versiondescriction and filedList are part of the accessor names, so renaming
     * the fields changes the bean property names.
     */
    private String versionNumber;
    private String versiondescriction;
    /**
     * A primitive int, so sequence reads 0 when never set, unlike the nullable strings.
     */
    private int sequence;
    private String description;
    private String usage;
    private String templatetype;
    private String areapoint;
    /**
     * Seller, purchaser and merge node are held as text numbers, so they carry no ids from the
     * exporting model.
     */
    private String seller;
    private String purchaser;
    private String mergenode;
    private String mfformula;
    /**
     * spreadJson and data are opaque strings to this class; it neither parses nor checks them.
     */
    private String spreadJson;
    private String data;
    /**
     * The setters store the given list itself, so a caller that later changes its list also
     * changes this template.
     */
    private List<IntrTmplFiled> filedList;
    private List<IntrDimScope> dimScopeList;
    private List<IntrAdjEntry> adjEntrys;

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getVersiondescriction() {
        return versiondescriction;
    }

    public void setVersiondescriction(String versiondescriction) {
        this.versiondescriction = versiondescriction;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }

    public String getAreapoint() {
        return areapoint;
    }

    public void setAreapoint(String areapoint) {
        this.areapoint = areapoint;
    }

    public String getSeller() {
        return seller;
    }

    public void setSeller(String seller) {
        this.seller = seller;
    }

    public String getPurchaser() {
        return purchaser;
    }

    public void setPurchaser(String purchaser) {
        this.purchaser = purchaser;
    }

    public String getMergenode() {
        return mergenode;
    }

    public void setMergenode(String mergenode) {
        this.mergenode = mergenode;
    }

    public String getMfformula() {
        return mfformula;
    }

    public void setMfformula(String mfformula) {
        this.mfformula = mfformula;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<IntrTmplFiled> getFiledList() {
        return filedList;
    }

    public void setFiledList(List<IntrTmplFiled> filedList) {
        this.filedList = filedList;
    }

    public List<IntrDimScope> getDimScopeList() {
        return dimScopeList;
    }

    public void setDimScopeList(List<IntrDimScope> dimScopeList) {
        this.dimScopeList = dimScopeList;
    }

    public List<IntrAdjEntry> getAdjEntrys() {
        return adjEntrys;
    }

    public void setAdjEntrys(List<IntrAdjEntry> adjEntrys) {
        this.adjEntrys = adjEntrys;
    }

    /**
     * The name as text: a multi-language name gives its text in the current language.
     */
    public String getLocalName() {
        // The name is turned into text with toString on whatever object it holds, a plain String
        // giving itself; the null check makes a missing name come back as null, not the text
        // "null".
        return getName() == null ? null : getName().toString();
    }
}

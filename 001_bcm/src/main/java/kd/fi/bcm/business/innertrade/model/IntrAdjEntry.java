/*
 * Plain bean for one elimination entry setting of an exported template and its rows: every member
 * is a getter or setter, nothing is checked, and a reference type set is stored as given. Each
 * accessor pair wraps one field, so a setter replaces its field outright.
 */
package kd.fi.bcm.business.innertrade.model;

import java.util.List;

/**
 * An elimination entry setting of an exported template, with its rows; members by number.
 */
public class IntrAdjEntry extends IntrExportItem {

    /**
     * Fixed version id for Java serialization of the entry.
     */
    private static final long serialVersionUID = 1L;

    private String bussinesstype;
    private String journaltype;
    private String processNum;
    private String linkage;
    /**
     * Typed Object rather than String, so whatever value is set comes back unchanged from
     * getDescription.
     */
    private Object description;
    private String status;
    private String adjustCatalogNumber;
    /**
     * Null until setRowList is called; the list is kept by reference, so the caller's later
     * changes to it show through getRowList.
     */
    private List<IntrAdjRow> rowList;

    public String getBussinesstype() {
        return bussinesstype;
    }

    public void setBussinesstype(String bussinesstype) {
        this.bussinesstype = bussinesstype;
    }

    public String getJournaltype() {
        return journaltype;
    }

    public void setJournaltype(String journaltype) {
        this.journaltype = journaltype;
    }

    public String getProcessNum() {
        return processNum;
    }

    public void setProcessNum(String processNum) {
        this.processNum = processNum;
    }

    public String getLinkage() {
        return linkage;
    }

    public void setLinkage(String linkage) {
        this.linkage = linkage;
    }

    public Object getDescription() {
        return description;
    }

    public void setDescription(Object description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAdjustCatalogNumber() {
        return adjustCatalogNumber;
    }

    public void setAdjustCatalogNumber(String adjustCatalogNumber) {
        this.adjustCatalogNumber = adjustCatalogNumber;
    }

    public List<IntrAdjRow> getRowList() {
        return rowList;
    }

    public void setRowList(List<IntrAdjRow> rowList) {
        this.rowList = rowList;
    }
}

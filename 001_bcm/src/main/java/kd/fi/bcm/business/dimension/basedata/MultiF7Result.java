/*
 * Plain holder of one picked member's ids, name, number and range scope, filled and read by
 * MultiF7Results.
 */
package kd.fi.bcm.business.dimension.basedata;

/**
 * One member (or defined property value) of a multi-select reference with its range scope.
 */
public class MultiF7Result {

    private long id;
    /**
     * Stays zero unless set; MultiF7Results sets it only for a defined property value, and toList
     * writes zero as an empty string.
     */
    private long pid;
    /**
     * Read through RangeEnum.getRangeByVal; with no matching range the member shows by bare name.
     */
    private int scope;
    private String name;
    private String number;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}

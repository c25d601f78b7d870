package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/**
 * A member as a template places it: id (0 when only the number is known), number, name, long
 * number, the range it spreads to (RangeEnum value), its member entity and its dimension.
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id stays 0 until set; at 0 only the number identifies the member.
     */
    private long id;
    private String number;
    private String name;
    private String longNumber;
    /**
     * The scope is a RangeEnum value; it stays 0 until setScope.
     */
    private int scope;
    /**
     * This is the member entity, the same value as the dimension's getMemberEntityNumber where
     * TemplateModel builds it.
     */
    private String dataEntityNumber;
    /**
     * TemplateModel gives every member of a page entry that entry's own Dimension instance.
     */
    private Dimension dimension;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getDataEntityNumber() {
        return dataEntityNumber;
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        this.dataEntityNumber = dataEntityNumber;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }
}

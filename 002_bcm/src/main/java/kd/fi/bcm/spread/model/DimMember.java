/*
 * Implements IDimMember with a number that can change: name and dimension are fixed at
 * construction, while number, id and par_SonNum can be set later. Unlike the interface default,
 * setNumber succeeds here.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;

/**
 * A member a spread cell or filter carries: its name, number and its dimension.
 */
public class DimMember implements IDimMember, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private String number;
    private final IDimension dimension;
    /**
     * Null until setId is called; getId returns it as stored.
     */
    private Object id;
    /**
     * Null until setPar_SonNum is called; the interface describes it as the parent's and the
     * member's numbers joined by "_".
     */
    private String par_SonNum;

    /** The short name is not kept. */
    public DimMember(String name, String number, String simpleName, IDimension dimension) {
        this.name = name;
        this.number = number;
        this.dimension = dimension;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    @Override
    public String getPar_SonNum() {
        return par_SonNum;
    }

    public void setPar_SonNum(String par_SonNum) {
        this.par_SonNum = par_SonNum;
    }
}

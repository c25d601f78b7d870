/*
 * Holds a fiscal-year row and a period row with the key they are filed under. The fields are final
 * and set once in the constructor, and the fixed serialVersionUID keeps serialized pairs readable
 * while the fields keep this shape.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One year and period to export, under its key "yearNumber|periodNumber".
 */
public class FYPeriodPair implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final DynamicObject year;
    private final DynamicObject period;

    public FYPeriodPair(String key, DynamicObject year, DynamicObject period) {
        this.key = key;
        this.year = year;
        this.period = period;
    }

    public String getKey() {
        return key;
    }

    public DynamicObject getYear() {
        return year;
    }

    public DynamicObject getPeriod() {
        return period;
    }
}

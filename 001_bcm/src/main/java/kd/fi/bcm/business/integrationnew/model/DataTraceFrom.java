package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.util.List;

/**
 * Where a traced value came from; a calculated cell keeps it under the "datatrace" user object.
 * m is the value, symbol how it enters the cell, df the source amounts it was made of.
 */
public class DataTraceFrom implements Serializable {
    /**
     * Fixed, so traces serialized earlier stay readable after a field is added.
     */
    private static final long serialVersionUID = 1L;

    private String m;
    private String symbol;
    private List<DataTraceFromItem> df;

    public void setM(String m) {
        this.m = m;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setDf(List<DataTraceFromItem> df) {
        this.df = df;
    }
}

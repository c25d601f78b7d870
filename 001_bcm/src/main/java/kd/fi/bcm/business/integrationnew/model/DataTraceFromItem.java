package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;

/**
 * One source amount of a traced value: s its sequence, d the source members it was read with
 * ("dimension|name：member" joined by "，"), v the amount and oprt how it enters the value.
 */
public class DataTraceFromItem implements Serializable {
    /**
     * Fixed, so items serialized earlier stay readable after a field is added.
     */
    private static final long serialVersionUID = 1L;

    private int s;
    private String d;
    private String v;
    private String oprt;

    public void setS(int s) {
        this.s = s;
    }

    public void setD(String d) {
        this.d = d;
    }

    public void setV(String v) {
        this.v = v;
    }

    public void setOprt(String oprt) {
        this.oprt = oprt;
    }
}

package kd.fi.bcm.business.dimension.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The members a multi-select reference holds, with the dimension they belong to.
 */
public class MultiF7Results {

    private final List<MultiF7Result> list = new ArrayList<>(10);
    private DynamicObject dimDy;

    public List<MultiF7Result> getList() {
        return list;
    }

    public DynamicObject getDimDy() {
        return dimDy;
    }

    public void setDimDy(DynamicObject dimDy) {
        this.dimDy = dimDy;
    }
}

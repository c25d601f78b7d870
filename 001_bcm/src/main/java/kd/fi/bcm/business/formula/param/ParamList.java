package kd.fi.bcm.business.formula.param;

import java.util.ArrayList;

/**
 * The parameters of a formula in the order they are written.
 */
public class ParamList extends ArrayList<ParamItem> {

    /**
     * Position is the parameter index: get(1) is the second parameter.
     */
    private static final long serialVersionUID = 1L;
}

/*
 * Holds one CheckParam, fixed at construction, which the settling check reads through getParam.
 */
package kd.fi.bcm.business.check;

/**
 * One reconciliation run: its parameters.
 */
public class CheckContext {

    private final CheckParam param;

    public CheckContext(CheckParam param) {
        this.param = param;
    }

    public CheckParam getParam() {
        return param;
    }
}

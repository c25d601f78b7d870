package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Hands out new global ids one at a time to the rows a caller builds.
 */
public class GlobalIdDistributer {

    /**
     * Every call asks GlobalIdUtil for a new id, and nothing is kept between calls.
     */
    public long getLongId() {
        return GlobalIdUtil.genGlobalLongId();
    }
}

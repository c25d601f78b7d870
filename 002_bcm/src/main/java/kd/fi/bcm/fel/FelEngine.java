package kd.fi.bcm.fel;

import kd.fi.bcm.fel.context.FelContext;

/**
 * The expression engine with the variables its expressions read.
 */
public class FelEngine {

    /**
     * There is one context per engine, so a variable set on it is seen by every expression of this
     * engine.
     */
    private final FelContext context = new FelContext();

    public FelContext getContext() {
        return context;
    }
}

package kd.fi.bcm.business.allinone.dispatch;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

/**
 * Hands the consolidation of the context's org to the services that do it.
 */
public interface IServiceDispatcher {

    /**
     * Takes the whole context; what runs is up to the implementing class.
     */
    void dispatchService(ExecuteContext ctx);
}

package kd.fi.bcm.business.allinone.service.thread;

/**
 * One piece of work handed to a pool of ThreadPoolService.
 */
@FunctionalInterface
public interface IRunner {

    /**
     * Returns nothing and declares no checked exception; a runtime exception fails the waiting
     * call.
     */
    void doRun();
}

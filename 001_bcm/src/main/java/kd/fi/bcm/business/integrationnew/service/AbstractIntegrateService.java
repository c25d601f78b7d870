package kd.fi.bcm.business.integrationnew.service;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;

/**
 * 集成服务基类：按上下文校验后执行一次组织-方案的采集。
 */
public abstract class AbstractIntegrateService {

    protected final IIntegrateContext _ctx;

    protected AbstractIntegrateService(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    /**
     * Refuses the pair before anything is read; the base refuses nothing.
     */
    protected void check() {
    }

    public abstract void execute();
}

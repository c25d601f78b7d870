package kd.fi.bcm.business.integrationnew.provider;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * A data provider that loads the source rows and then releases what it held for the load.
 */
public abstract class AbstractDataProvider implements IDataProvider<IDataSet<IRow>> {

    protected final IIntegrateContext _ctx;

    protected AbstractDataProvider(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public IDataSet<IRow> loadData() {
        try {
            return doLoadData();
        } finally {
            // Runs even when doLoadData throws, so a subclass also releases what it held after a
            // failed load.
            afterLoadData();
        }
    }

    protected abstract IDataSet<IRow> doLoadData();

    /**
     * Called after every load, whether it succeeded or failed; the base holds nothing to release.
     */
    protected void afterLoadData() {
    }
}

package kd.fi.bcm.business.integrationnew.service;

import java.util.List;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 集成服务基类：按上下文校验后执行一次组织-方案的采集。
 * Before the run the service is checked and gets its data provider and its output. Each source row is matched against the mapping rows; the values go into
 * the context's result. Tracing (custom parameter isOpenTrace) keeps where each value came from;
 * the global parameter DataTransUseDimMapOrder resolves unnamed source fields in mapping sequence.
 */
public abstract class AbstractIntegrateService {

    protected final IIntegrateContext _ctx;
    protected IDataProvider<IDataSet<IRow>> _provider;
    protected IOutput _output;
    /**
     * Both flags stay false until beforeExecute has run.
     */
    protected boolean isOpenTrace;
    protected boolean isDataTransUseDimMapOrder;

    protected AbstractIntegrateService(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    /**
     * Refuses the pair before anything is read; the base refuses nothing.
     */
    protected void check() {
    }

    public abstract void execute();

    public abstract List<MappedGroup> getServiceMappedGroup();

    protected void beforeExecute() {
        // The check comes first, so a refused pair throws before the flags, the provider or the
        // output are set up.
        check();
        // Only a Boolean TRUE turns tracing on; the string "true" or a missing parameter leaves it
        // off.
        this.isOpenTrace = Boolean.TRUE.equals(_ctx.getCustomParam("isOpenTrace"));
        this.isDataTransUseDimMapOrder = ConfigServiceHelper.getGlobalBoolParam("DataTransUseDimMapOrder");
        // The provider and the output are created after the flags are set, so getDataProvider and
        // getOutput can read the flags.
        this._provider = getDataProvider();
        this._output = getOutput();
    }

    protected void afterExecute() {
    }

    protected abstract IDataProvider<IDataSet<IRow>> getDataProvider();

    protected abstract IOutput getOutput();

    /**
     * Matches one source row against one mapping row and, when it matches, adds its values to the
     * context's result.
     */
    public abstract void match(IRow realRow, MappedRow mappedRow);
}

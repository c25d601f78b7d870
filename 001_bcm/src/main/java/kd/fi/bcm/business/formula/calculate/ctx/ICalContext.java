package kd.fi.bcm.business.formula.calculate.ctx;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;

/**
 * What a calculation runs in: the model, year, period and scenario it is bound to, named
 * properties set by its caller, and the provider of outside values.
 */
public interface ICalContext {

    void setExternalDataProvider(IExternalDataProvider provider);

    IExternalDataProvider getExternalDataProvider();

    void setProperty(String key, Object value);

    Object getProperty(String key);
}

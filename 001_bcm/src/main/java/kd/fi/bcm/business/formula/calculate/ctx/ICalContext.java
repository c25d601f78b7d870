package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;

/**
 * What a calculation runs in: the model (cube), organization, year, period, scenario and currency it
 * is bound to (a member not given when it was made is read from the property of that name, e.g.
 * "org", "yearId", "currency"), named properties set by its caller, the provider of outside values and the handles a
 * collect calculation installs.
 */
public interface ICalContext {

    void setExternalDataProvider(IExternalDataProvider provider);

    IExternalDataProvider getExternalDataProvider();

    /**
     * Properties are untyped: getProperty hands back whatever was stored under the key as the
     * caller's type, so a wrong type only fails, with a ClassCastException, where the value is
     * used.
     */
    void setProperty(String key, Object value);

    <T> T getProperty(String key);

    String getCubeNumber();

    Long getModelId();

    String getOrg();

    /**
     * The auxiliary dimensions every ledger formula of the calculation is limited to, written
     * "dim|m1,m2|dim2|m3", kept as the property "commonDimension".
     */
    default void setCommonDimension(String commonDimension) {
        // Stored as given; the "dim|m1,m2" form is not checked here, so a malformed string only
        // shows where the property is read.
        setProperty("commonDimension", commonDimension);
    }

    Long getOrgId();

    String getYear();

    Long getYearId();

    String getPeriod();

    Long getPeriodId();

    String getScenario();

    Long getScenarioId();

    String getCurrency();

    Long getCurrencyId();

    List<String> getProcessList();

    void setProcessList(List<String> processList);

    /**
     * Process member number -> id, kept as the property "bp_Number2Id".
     */
    Map<String, Long> getBpNumber2Id();

    void setCollectResultHandle(ICollectResultHandle handle);

    ICollectResultHandle getCollectResultHandle();

    void setCollectStableResultHandle(ICollectStableResultHandle handle);

    ICollectStableResultHandle getCollectStableResultHandle();

    /**
     * Asked before a formula is calculated: true when it already got its value.
     */
    void setCheckFormulaHandle(Predicate<IFormula> handle);

    Predicate<IFormula> getCheckFormulaHandle();

    /**
     * Called on each formula before it is calculated.
     */
    void setDefaultParamHandle(IFormulaHandle handle);

    IFormulaHandle getDefaultParamHandle();

    /**
     * Whether the calculation runs for an investment sheet.
     */
    default boolean isFromInvest() {
        // False unless an implementation overrides it.
        return false;
    }
}

/*
 * Holds the settings that one formula calculation reads: the model, the dimension members or ids,
 * a free map of properties, and the handles that CalculateService calls while it calculates. Each
 * getter for a member or id returns the constructor's value when one was given, and otherwise the
 * property of the same name. So values set with setProperty act as defaults for whatever the
 * chosen constructor left null. The model id is the one field filled in later, by lookup, on first
 * use. The handles and the data provider start null until set, and CalculateService checks each
 * for null before using it.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The context of one calculation: the model, and the organization, year, period, scenario and
 * currency members (by number) or the year, period and scenario ids it is bound to; what the
 * constructor does not give is read from the property of that name.
 */
public class CalContext implements ICalContext {

    private final String modelNum;
    private Long modelId;
    private Long fyId;
    private Long periodId;
    private Long scenarioId;
    private String org;
    private String year;
    private String period;
    private String scenario;
    private String currency;
    /**
     * Free key/value settings. They hold the fallbacks the getters read, and flags such as
     * "is_calc_collect_single", which CalculateService reads to decide whether batch calls take
     * their values from the collect result handle.
     */
    private final Map<String, Object> properties = new HashMap<>(8);
    private IExternalDataProvider externalDataProvider;
    private ICollectResultHandle collectResultHandle;
    private ICollectStableResultHandle collectStableResultHandle;
    /**
     * When this predicate is true for a formula, CalculateService skips calculating it and records
     * the value the formula already holds.
     */
    private Predicate<IFormula> checkFormulaHandle;
    private List<String> processList;
    /**
     * Applied to every formula about to be calculated, before its kind's calculator runs, so the
     * formula's parameters may already be changed when it is calculated.
     */
    private IFormulaHandle defaultParamHandle;

    /**
     * The id-based form leaves org, year, period, scenario and currency null, so their getters
     * read only properties.
     */
    public CalContext(String modelNum, Long modelId, Long fyId, Long periodId, Long scenarioId) {
        this.modelNum = modelNum;
        this.modelId = modelId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.scenarioId = scenarioId;
    }

    /**
     * The member-based form leaves modelId and the year, period and scenario ids null. The model
     * id is looked up when first asked for, and the ids come from properties.
     */
    public CalContext(String modelNum, String org, String year, String period, String scenario, String currency) {
        this.modelNum = modelNum;
        this.org = org;
        this.year = year;
        this.period = period;
        this.scenario = scenario;
        this.currency = currency;
    }

    @Override
    public void setExternalDataProvider(IExternalDataProvider provider) {
        this.externalDataProvider = provider;
    }

    @Override
    public IExternalDataProvider getExternalDataProvider() {
        return externalDataProvider;
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * The cast is unchecked, so a property of another type, such as an Integer under "yearId",
     * fails with ClassCastException in the calling getter, not here. A missing key gives null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    @Override
    public String getCubeNumber() {
        return modelNum;
    }

    /**
     * Given, or else looked up by the model number once.
     */
    @Override
    public Long getModelId() {
        if (modelId == null) {
            modelId = MemberReader.findModelIdByNum(modelNum);
        }
        return modelId;
    }

    @Override
    public String getOrg() {
        return org != null ? org : getProperty("org");
    }

    @Override
    public String getYear() {
        return year != null ? year : getProperty("year");
    }

    @Override
    public String getPeriod() {
        return period != null ? period : getProperty("period");
    }

    @Override
    public String getScenario() {
        return scenario != null ? scenario : getProperty("scenario");
    }

    @Override
    public String getCurrency() {
        return currency != null ? currency : getProperty("currency");
    }

    /**
     * Org and currency ids have no constructor field and come only from properties.
     */
    @Override
    public Long getOrgId() {
        return getProperty("orgId");
    }

    @Override
    public Long getYearId() {
        return fyId != null ? fyId : getProperty("yearId");
    }

    @Override
    public Long getPeriodId() {
        return periodId != null ? periodId : getProperty("periodId");
    }

    @Override
    public Long getScenarioId() {
        return scenarioId != null ? scenarioId : getProperty("scenarioId");
    }

    @Override
    public Long getCurrencyId() {
        return getProperty("currencyId");
    }

    @Override
    public List<String> getProcessList() {
        return processList;
    }

    @Override
    public void setProcessList(List<String> processList) {
        this.processList = processList;
    }

    /**
     * When the property is absent, each call returns a new empty map, so entries put into it are
     * not kept.
     */
    @Override
    public Map<String, Long> getBpNumber2Id() {
        Map<String, Long> bpNumber2Id = getProperty("bp_Number2Id");
        return bpNumber2Id == null ? new HashMap<>(0) : bpNumber2Id;
    }

    @Override
    public void setCollectResultHandle(ICollectResultHandle handle) {
        this.collectResultHandle = handle;
    }

    @Override
    public ICollectResultHandle getCollectResultHandle() {
        return collectResultHandle;
    }

    @Override
    public void setCollectStableResultHandle(ICollectStableResultHandle handle) {
        this.collectStableResultHandle = handle;
    }

    @Override
    public ICollectStableResultHandle getCollectStableResultHandle() {
        return collectStableResultHandle;
    }

    @Override
    public void setCheckFormulaHandle(Predicate<IFormula> handle) {
        this.checkFormulaHandle = handle;
    }

    @Override
    public Predicate<IFormula> getCheckFormulaHandle() {
        return checkFormulaHandle;
    }

    @Override
    public void setDefaultParamHandle(IFormulaHandle handle) {
        this.defaultParamHandle = handle;
    }

    @Override
    public IFormulaHandle getDefaultParamHandle() {
        return defaultParamHandle;
    }
}

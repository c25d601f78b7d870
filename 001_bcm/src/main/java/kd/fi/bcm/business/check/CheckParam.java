/*
 * Carries what a reconciliation run needs from its starter to CheckServiceHelper: in each Pair, p1
 * is the id written onto records and p2 the number used in cube filters. Most fields are fixed in
 * the constructor, while the diff mode, the auto-elimination flag, the free parameters and the
 * callback can still change afterwards.
 */
package kd.fi.bcm.business.check;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.fi.bcm.common.Pair;

/**
 * What one intercompany reconciliation runs on: model, scenario, year, period, the entity and the
 * currency (each id and number), the counterparties (numbers; all that hold data when empty), the
 * check template, whether adjustments count, how it was started and how a batch difference process
 * settles differences, plus free parameters. The progress callback is not serialized.
 */
public class CheckParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Pair<Long, String> model;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> entity;
    /**
     * May be null, and the amount queries then carry no currency filter.
     */
    private final Pair<Long, String> currency;
    /**
     * True adds the ERAdj process to EIRpt in every amount query, so adjustments count on both
     * sides.
     */
    private final boolean includeAdj;
    private final boolean generateElim;
    /**
     * Null or empty makes the first check find the counterparties from the entity's own amounts in
     * the cube.
     */
    private final Set<String> icNumbers;
    private final String elimType;
    /**
     * When null, both checks fail with the template-missing message, except an ACCEPT settlement,
     * which never reads the template.
     */
    private final Pair<Long, String> checkTmpl;
    private final CheckCreateTypeEnum createTypeEnum;
    private DiffModeEnum diffModeEnum = DiffModeEnum.ACCEPT;
    private String isAutoElim = "1";
    /**
     * Free parameters by key; the settling check reads "checkRecordIds", a Set of record ids, from
     * here.
     */
    private final Map<String, Object> params = new HashMap<>(4);
    /**
     * Transient, so a deserialized copy has no callback; callers test it for null, and it is
     * called with false once for each counterparty or record handled.
     */
    private transient Consumer<Boolean> taskCallback;

    public CheckParam(Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> year, Pair<Long, String> period,
                      Pair<Long, String> entity, Pair<Long, String> currency, boolean includeAdj, boolean generateElim,
                      Set<String> icNumbers, String elimType, Pair<Long, String> checkTmpl, CheckCreateTypeEnum createTypeEnum) {
        this.model = model;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.entity = entity;
        this.currency = currency;
        this.includeAdj = includeAdj;
        this.generateElim = generateElim;
        this.icNumbers = icNumbers;
        this.elimType = elimType;
        this.checkTmpl = checkTmpl;
        this.createTypeEnum = createTypeEnum;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public boolean isIncludeAdj() {
        return includeAdj;
    }

    public boolean isGenerateElim() {
        return generateElim;
    }

    public Set<String> getIcNumbers() {
        return icNumbers;
    }

    public String getElimType() {
        return elimType;
    }

    public Pair<Long, String> getCheckTmpl() {
        return checkTmpl;
    }

    public CheckCreateTypeEnum getCreateTypeEnum() {
        return createTypeEnum;
    }

    public DiffModeEnum getDiffModeEnum() {
        return diffModeEnum;
    }

    public void setDiffModeEnum(DiffModeEnum diffModeEnum) {
        this.diffModeEnum = diffModeEnum;
    }

    public String getIsAutoElim() {
        return isAutoElim;
    }

    public void setIsAutoElim(String isAutoElim) {
        this.isAutoElim = isAutoElim;
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    /**
     * Unchecked cast: a value of the wrong type fails with ClassCastException where the result is
     * assigned, not here, and a missing key gives null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) params.get(key);
    }

    public Consumer<Boolean> getTaskCallback() {
        return taskCallback;
    }

    public void setTaskCallback(Consumer<Boolean> taskCallback) {
        this.taskCallback = taskCallback;
    }
}

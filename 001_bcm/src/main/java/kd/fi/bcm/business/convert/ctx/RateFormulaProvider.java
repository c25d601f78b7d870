package kd.fi.bcm.business.convert.ctx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Gives a rate formula the rates of the row being calculated: a name in the formula is a rate
 * account number (ClosingRate, AverageRate, UserdefinedRate1, ...) and reads that rate of the
 * current row. It holds the rate rows per entity; the rows calculated are those of the entity in
 * the context property "orgId" (all entities when it is 0), without the reverse rows (those with a
 * fromid, the row they were derived from), which follow their source row.
 */
public class RateFormulaProvider implements IExternalDataProvider {

    private final ICalContext ctx;
    /**
     * Empty until setOriginData is called, so getMainData returns no rows before then.
     */
    private Map<Long, List<DynamicObject>> originData = Collections.emptyMap();
    /** Reverse rate rows by the id of the row they were derived from. */
    private final Map<Long, DynamicObject> mutualObjs = new HashMap<>(16);
    private DynamicObject curobj;

    public RateFormulaProvider(ICalContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Rebuilds the reverse-row index from scratch. If two rows name the same fromid, the later one
     * read wins.
     */
    public void setOriginData(Map<Long, List<DynamicObject>> originData) {
        this.originData = originData;
        mutualObjs.clear();
        originData.values().forEach(rows -> rows.forEach(row -> {
            if (row.getLong("fromid") > 0L) {
                mutualObjs.put(row.getLong("fromid"), row);
            }
        }));
    }

    public Map<Long, List<DynamicObject>> getOriginData() {
        return originData;
    }

    public List<DynamicObject> getMainData() {
        Object orgId = ctx.getProperty("orgId");
        // This is a fresh list, so removeIf below leaves the rows of originData untouched.
        List<DynamicObject> rows = new ArrayList<>(16);
        if (LongUtil.isvalidLong(orgId)) {
            rows.addAll(originData.getOrDefault(LongUtil.toLong(orgId), Collections.emptyList()));
        } else {
            originData.values().forEach(rows::addAll);
        }
        // Reverse rows are not calculated on their own; getMutualObj reaches them from their
        // source row.
        rows.removeIf(row -> row.getLong("fromid") > 0L);
        return rows;
    }

    /**
     * This is the row a formula is evaluated against. It must be set before get is called.
     */
    public void setCurobj(DynamicObject curobj) {
        this.curobj = curobj;
    }

    /**
     * The reverse row derived from the row with that id, or null.
     */
    public DynamicObject getMutualObj(long id) {
        return mutualObjs.get(id);
    }

    public static int getPrecision(DynamicObject rate) {
        return rate.getInt("precision");
    }

    @Override
    public Object get(String key) {
        // get does not check curobj as containsKey does. Both map the key through
        // getRealRateNumber, so a key accepted by containsKey reads the same field here.
        return curobj.getBigDecimal(ExchangeRateShareSceneHelper.getRealRateNumber(key));
    }

    @Override
    public boolean containsKey(String key) {
        return curobj != null && curobj.containsProperty(ExchangeRateShareSceneHelper.getRealRateNumber(key));
    }
}

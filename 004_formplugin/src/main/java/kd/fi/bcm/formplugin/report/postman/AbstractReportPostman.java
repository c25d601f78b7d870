package kd.fi.bcm.formplugin.report.postman;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * The reports to open as tabs of one report page: the common dimension members (scenario, year,
 * period, currency ids of a model) and a list of pairs, one per report. Each subclass tells how a
 * pair names its tab, template and entity; the page carries the postman serialized.
 */
public abstract class AbstractReportPostman implements ITabSort, Serializable {

    /**
     * Each member, the model and every pair value must also be serializable, or serializing the
     * postman fails.
     */
    private static final long serialVersionUID = 1L;

    protected final Object scenario;
    protected final Object year;
    protected final Object period;
    protected final Object currency;
    protected final Object model;
    private final List<Pair<Object, Object>> pairs = new ArrayList<>();

    protected AbstractReportPostman(Object scenario, Object year, Object period, Object currency, Object model) {
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.model = model;
    }

    /**
     * Pairs keep the order they are added in; nothing checks for duplicates, so adding the same
     * pair twice gives two pairs.
     */
    public void addPair(Object p1, Object p2) {
        pairs.add(Pair.onePair(p1, p2));
    }

    /**
     * Returns the list itself, not a copy: changes to it change the postman's pairs.
     */
    public List<Pair<Object, Object>> getPairs() {
        return pairs;
    }

    public abstract String getTabKey(Pair<Object, Object> pair);

    /** The entity whose rows, keyed by querySortPrimaryPK, give the tab names. */
    public abstract String getFormEntityNumber();

    public abstract Object getEntityPK(Pair<Object, Object> pair);

    public abstract Object getTemplatePK(Pair<Object, Object> pair);

    /** The id of the row of getFormEntityNumber that names the pair's tab. */
    public abstract Object querySortPrimaryPK(Pair<Object, Object> pair);

    public abstract Object getSortViewPK();
}

package kd.fi.bcm.formplugin.innertrade.report.multi;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * The internal trade reports of one template to open as tabs: one pair per entity, p1 the entity
 * id and p2 the name its tab shows; the common members, the template and how the reports open.
 */
public class IntrReportPostmanByTemplate extends AbstractReportPostman {

    private static final long serialVersionUID = 1L;

    private final Object template;
    private final boolean readonly;
    private final boolean cslReport;

    public IntrReportPostmanByTemplate(Object model, Object scenario, Object year, Object period, Object currency,
            Object template, boolean readonly, boolean cslReport) {
        // The superclass takes model last, though this constructor takes it first.
        super(scenario, year, period, currency, model);
        this.template = template;
        this.readonly = readonly;
        this.cslReport = cslReport;
    }

    /** Adds the report of the entity, its tab named tabName. */
    public void addEntity(Object entityId, Object tabName) {
        // The tab key is built from the entity id, so adding the same entity twice gives two tabs
        // with one key.
        addPair(entityId, tabName);
    }

    /** entity id + "|" + template id, e.g. "12|301". */
    @Override
    public String getTabKey(Pair<Object, Object> pair) {
        return pair.p1 + "|" + template;
    }

    @Override
    public String getFormEntityNumber() {
        // getTabSort is fixed, so this is always the template sort's entity number.
        return getTabSort().getEntityNumber();
    }

    @Override
    public Object getEntityPK(Pair<Object, Object> pair) {
        return pair.p1;
    }

    /** Every pair has the one template. */
    @Override
    public Object getTemplatePK(Pair<Object, Object> pair) {
        // These three return the same template whatever the pair, so every tab opens that
        // template.
        return template;
    }

    @Override
    public Object querySortPrimaryPK(Pair<Object, Object> pair) {
        return template;
    }

    @Override
    public Object getSortViewPK() {
        return template;
    }

    @Override
    public SortEnum getTabSort() {
        return SortEnum.SORT_TEMPLATE;
    }

    /**
     * model, scenario, year, period and currency are superclass fields, filled by the super call.
     */
    public Object getModelPK() {
        return model;
    }

    public Object getScenarioPK() {
        return scenario;
    }

    public Object getYearPK() {
        return year;
    }

    public Object getPeriodPK() {
        return period;
    }

    public Object getCurrencyPK() {
        return currency;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean isCslReport() {
        return cslReport;
    }
}

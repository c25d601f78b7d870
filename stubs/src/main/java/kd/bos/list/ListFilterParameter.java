// Stand-in for the host platform's filter and order a list is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters;
    private final String orderBy;
    private QFilter filter;

    public ListFilterParameter() {
        this(null, null);
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters == null ? new ArrayList<QFilter>() : qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The list's rows are filtered by these filters (in place of the ones held). */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters.clear();
        this.qFilters.addAll(qFilters);
    }

    /** One more filter of the list's rows, or null. */
    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }
}

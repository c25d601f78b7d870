/*
 * Asks PeriodUtils for the start and end dates of the year and period. It then keeps the given ids
 * in the chain's model whose validity window overlaps that range.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * Keeps the templates in effect at some time of the year and period: effective by the period's
 * last day and not expired before its first day.
 */
public class YearPeriodFilter extends AbstractPaperFilter {

    private final Long yearId;
    private final Long periodId;

    public YearPeriodFilter(Long yearId, Long periodId) {
        this.yearId = yearId;
        this.periodId = periodId;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        Long modelId = getCommonParam().getModelId();
        // range[0] is used as the start date and range[1] as the end date.
        Date[] range = PeriodUtils.calcStartAndEndDate(modelId, yearId, periodId);
        // Both bounds are inclusive: a template effective on the end day, or expiring on the start
        // day, is kept. A template with no effective date is dropped, and a null expiring date
        // never expires.
        return QueryServiceHelper.query("bcm_papertemplate", "id,effectivedate,expiringdate",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("id", "in", tmplIds) })
                .stream().filter(t -> t.getDate("effectivedate") != null
                        && !t.getDate("effectivedate").after(range[1])
                        && (t.getDate("expiringdate") == null || !t.getDate("expiringdate").before(range[0])))
                .map(t -> t.getLong("id")).collect(Collectors.toSet());
    }
}

package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Adds the templates that already hold an intercompany report of the orgs in the scenario, year
 * and period (of the currency, when one is given), so reports filled before stay in reach.
 */
public class IntrRecordAddition extends AbstractPaperFilter {

    private final Long currencyId;
    private final Set<Long> orgIds;
    private final Long sceneId;
    private final Long yearId;
    private final Long periodId;

    public IntrRecordAddition(Long currencyId, Set<Long> orgIds, Long sceneId, Long yearId, Long periodId) {
        this.currencyId = currencyId;
        this.orgIds = orgIds;
        this.sceneId = sceneId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        // Every given id stays: this step only adds, and the templates it adds still face any
        // steps after it.
        Set<Long> result = new HashSet<>(tmplIds);
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getCommonParam().getModelId());
        // The orgs go through change2BaseMember before they are matched against the report's
        // entity.
        qf.add("entity", "in", QueryMemberDetailsHelper.change2BaseMember(orgIds));
        qf.add("scenario", "=", sceneId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        // With no currency, the reports of every currency count.
        if (currencyId != null) {
            qf.add("currency", "=", currencyId);
        }
        // A template held by several reports is added once, since result is a set.
        QueryServiceHelper.query("bcm_intrreportentity", "papertemplate", qf.toArray())
                .forEach(e -> result.add(e.getLong("papertemplate")));
        return result;
    }
}

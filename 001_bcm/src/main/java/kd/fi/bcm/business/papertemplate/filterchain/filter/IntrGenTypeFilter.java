/*
 * Narrows a set of paper template ids to those that already have an inner-trade report row for one
 * organisation, scenario, year, period, currency and generation type. All of these values are
 * fixed at construction. doFilter resolves the real currency through IntrReportHelper, using the
 * model id from the chain's common parameter, and then queries bcm_intrreportentity.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;
import kd.fi.bcm.common.enums.innertrade.IntrRptGenTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class IntrGenTypeFilter extends AbstractPaperFilter {

    private Long orgId;
    private Long sceneId;
    private Long yearId;
    private Long periodId;
    private Long currencyId;
    private IntrRptGenTypeEnum genType;

    public IntrGenTypeFilter(Long orgId, Long sceneId, Long yearId, Long periodId, Long currencyId, IntrRptGenTypeEnum genType) {
        this.orgId      = orgId;
        this.sceneId    = sceneId;
        this.yearId     = yearId;
        this.periodId   = periodId;
        this.currencyId = currencyId;
        this.genType    = genType;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {

        // 获取实际币种
        Long realCurrencyId = IntrReportHelper.getRealCurrencyId(getCommonParam().getModelId(), orgId, currencyId).p1;

        QFBuilder qf = new QFBuilder();
        qf.add("papertemplate", "in", tmplIds);
        qf.add("entity", "=", orgId);
        qf.add("scenario", "=", sceneId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("currency", "=", realCurrencyId);
        qf.add("gentype", "=", genType.value);

        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_intrreportentity", "id, papertemplate", qf.toArray());
        if (!CollectionUtil.isEmpty(doc)) {
            // The result is collected into a set, so several report rows for one template collapse
            // into a single id.
            return doc.stream().map(e -> e.getLong("papertemplate")).collect(Collectors.toSet());
        } else {
            // When no row matches, an empty set is returned and no template passes this filter.
            return new HashSet<>(1);
        }
    }

}

/*
 * Uses a single query to keep the given ids that belong to the chain's model and whose status
 * column equals the value stored for the chosen enum constant.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;
import kd.fi.bcm.common.papertemplate.PaperTemplateStatusEnum;

/**
 * Keeps the enabled templates (enabled true) or the disabled ones (false).
 */
public class StatusFilter extends AbstractPaperFilter {

    private final boolean enabled;

    public StatusFilter(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        // Takes the stored value from PaperTemplateStatusEnum rather than writing a literal, so
        // the filter follows whatever value ENABLE or DISABLE maps to.
        String status = (enabled ? PaperTemplateStatusEnum.ENABLE : PaperTemplateStatusEnum.DISABLE).getStatusValue();
        // Ids outside the model, or with any other status, are dropped.
        return QueryServiceHelper.query("bcm_papertemplate", "id",
                new QFilter[] { new QFilter("model", "=", getCommonParam().getModelId()),
                        new QFilter("id", "in", tmplIds), new QFilter("status", "=", status) })
                .stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
    }
}

/*
 * Narrows the chain's current template ids to those that IntrTemplateHelper reports as assigned to
 * the given orgs in the chain's model.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;

/**
 * Keeps the templates assigned to at least one of the orgs.
 */
public class OrgAssignFilter extends AbstractPaperFilter {

    private final Set<Long> orgIds;

    public OrgAssignFilter(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        // Only the map's values are kept, so ids are taken from the helper's result, not from
        // tmplIds.
        return new HashSet<>(IntrTemplateHelper.queryDispensedTmpls(getCommonParam().getModelId(), orgIds, tmplIds).values());
    }
}

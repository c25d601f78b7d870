package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;

/**
 * Replaces each template by the version of its group in effect in the year and period; groups
 * with no version in effect drop out.
 */
public class VersionFilter extends AbstractPaperFilter {

    private final Long yearId;
    private final Long periodId;

    public VersionFilter(Long yearId, Long periodId) {
        this.yearId = yearId;
        this.periodId = periodId;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        // The result holds the versions returned, not the given ids. Two templates of one group
        // that share a version collapse into one id.
        return new HashSet<>(IntrTemplateHelper
                .getRightTplIdByVersioned(getCommonParam().getModelId(), yearId, periodId, tmplIds).values());
    }
}

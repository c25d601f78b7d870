package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Templates distributed to organizations: the report list (bcm_reportlistentity) holds one row per
 * organization and template it must fill.
 */
public class TemplateDistributionOrgUtil {

    private TemplateDistributionOrgUtil() {
    }

    /**
     * Ids of the model's templates distributed to the organization.
     */
    public static Set<Long> getDisTemplateByOrg(Long modelId, Long orgId) {
        Set<Long> templateIds = new HashSet<>(16);
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("entity", "=", orgId));
        QueryServiceHelper.query("bcm_reportlistentity", "template.id", filter.toArray())
                .forEach(row -> templateIds.add(row.getLong("template.id")));
        return templateIds;
    }
}

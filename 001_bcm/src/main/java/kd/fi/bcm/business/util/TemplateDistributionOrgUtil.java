package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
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
        // A template listed several times for the organization appears once.
        QueryServiceHelper.query("bcm_reportlistentity", "template.id", filter.toArray())
                .forEach(row -> templateIds.add(row.getLong("template.id")));
        return templateIds;
    }

    /**
     * Template id -> the organizations, among the given ones, the template is distributed to; only
     * templates, among the given ones, distributed to at least one of them appear.
     */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfDispense(Long modelId, Set<Long> templateIds, Set<Long> orgIds) {
        // Templates keep the order in which the query first returns them.
        Map<Long, Set<Long>> template2Orgs = new LinkedHashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("template", "in", templateIds))
                .and(new QFilter("entity", "in", orgIds));
        QueryServiceHelper.query("bcm_reportlistentity", "template.id,entity.id", filter.toArray())
                .forEach(row -> template2Orgs.computeIfAbsent(row.getLong("template.id"), k -> new HashSet<>(16))
                        .add(row.getLong("entity.id")));
        return template2Orgs;
    }
}

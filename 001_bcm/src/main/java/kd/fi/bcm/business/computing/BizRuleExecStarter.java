package kd.fi.bcm.business.computing;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Starts business rule runs.
 */
public class BizRuleExecStarter {

    private BizRuleExecStarter() {
    }

    /**
     * The ids of the rules linked to the report templates (bcm_bizruletemplate rows: bizrule,
     * template).
     */
    public static Set<Long> getRuleByTmp(java.util.List<Long> templateIds) {
        return QueryServiceHelper.query("bcm_bizruletemplate", "bizrule.id", new QFilter("template.id", "in", templateIds).toArray())
                .stream().map(row -> row.getLong("bizrule.id")).collect(Collectors.toSet());
    }
}

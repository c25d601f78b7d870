package kd.fi.bcm.business.computing;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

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
        // The set keeps a rule once, even when it is linked to several of the templates.
        return QueryServiceHelper.query("bcm_bizruletemplate", "bizrule.id", new QFilter("template.id", "in", templateIds).toArray())
                .stream().map(row -> row.getLong("bizrule.id")).collect(Collectors.toSet());
    }

    /**
     * One execution record (executing) per rule allocation row (bizrule.id), saved, in the order of
     * the rows; BizRuleUtil.createExecRecord builds them, reached by name as the rule engine reaches
     * the other rule helpers. The parameter is not part of the record.
     */
    public static DynamicObject[] createExecRecord(DynamicObject[] allocateRecords, BizRuleExecParam param, Long modelId) {
        // The ids follow the order of the rows, boxed into an Object array.
        Object[] ruleIds = java.util.Arrays.stream(allocateRecords).map(row -> row.getLong("bizrule.id")).toArray();
        // The call goes by name, so a renamed class or method fails only at run time. The cast
        // requires the method to return a DynamicObject array.
        return (DynamicObject[]) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.BizRuleUtil", "createExecRecord",
                new Object[]{ruleIds, modelId});
    }
}

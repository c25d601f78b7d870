/*
 * Chooses the extension-function service from the executeType argument of the outline's builtin:
 * EQUITY_ONLY, INVEST_ONLY and INTR_ONLY get the equity, invest and intrade services.
 */
package kd.fi.bcm.business.bizrule.extendscript.service;

import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.datasource.IOutline;

public class BizRuleExtServiceStrategyFactory {

    public static IBizRuleExtFuncService getFuncService(IOutline outline) {
        Object type = outline.getBuiltin().getArgs().get("executeType");
        if (BizRuleExecuteTypeEnum.EQUITY_ONLY == type) {
            return new EquityBizRuleExtFuncService();
        } else if (BizRuleExecuteTypeEnum.INVEST_ONLY == type) {
            return new InvestBizRuleExtFuncService();
        } else if (BizRuleExecuteTypeEnum.INTR_ONLY == type) {
            return new IntradeBizRuleExtFuncService();
        }
        // Any other value, including a missing argument, gets the base service. Matching is by
        // identity, so only the enum constants themselves select a subtype.
        return new AbstractBizRuleExtFuncService();
    }

}

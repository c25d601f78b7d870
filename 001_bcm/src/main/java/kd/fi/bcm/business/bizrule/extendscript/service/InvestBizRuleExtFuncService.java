/*
 * Service variant that adds nothing, taking all behavior from AbstractBizRuleExtFuncService.
 */
package kd.fi.bcm.business.bizrule.extendscript.service;

public class InvestBizRuleExtFuncService extends AbstractBizRuleExtFuncService {
}

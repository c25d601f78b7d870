/*
 * Service variant whose isIntrOnlyExectype hook always answers true.
 */
package kd.fi.bcm.business.bizrule.extendscript.service;

public class IntradeBizRuleExtFuncService extends AbstractBizRuleExtFuncService {

    @Override
    public boolean isIntrOnlyExectype() {
        return true;
    }

}

package kd.fi.bcm.common.util;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.service.ServiceFactory;

/**
 * Access to the host's coding rules, which give bills their numbers.
 */
public class CodeRuleUtil {

    private CodeRuleUtil() {
    }

    public static ICodeRuleService getCodeRuleService() {
        // Looked up on each call; the service is not held here.
        return ServiceFactory.getService(ICodeRuleService.class);
    }
}

// Stand-in for the host platform's coding-rule service helper (bill numbers by rule).
package kd.bos.servicehelper.coderule;

import java.util.Collections;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

/**
 * Asks the coding-rule service for numbers; no rule for the entity gives null.
 */
public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    /** The next count numbers of the entity's rule for bills like the given one. */
    public static String[] getBatchNumber(String entityId, DynamicObject data, String orgId, int count) {
        ICodeRuleService service = ServiceFactory.getService(ICodeRuleService.class);
        if (!service.isExist(entityId, data, orgId)) {
            return null;
        }
        List<String> numbers = service.getNumbers(entityId, Collections.nCopies(count, data));
        return numbers.toArray(new String[0]);
    }
}

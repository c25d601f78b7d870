// Stand-in for the host platform's coding-rule service (bill numbers by rule).
package kd.bos.coderule.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** Whether a coding rule numbers the entity's bills. */
    boolean isExist(String entityId, DynamicObject data, String orgId);

    /** The next numbers of the entity's rule, one per bill, in order. */
    List<String> getNumbers(String entityId, List<DynamicObject> dataList);
}

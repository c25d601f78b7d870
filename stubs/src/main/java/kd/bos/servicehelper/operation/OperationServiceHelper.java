// Stand-in for the host platform's operation service: runs an operation on stored rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The stand-in has no operation configuration of the entities, so no plug-in runs: each stored row
 * with one of the keys counts as done, a key with no row gives an error.
 */
public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            if (BusinessDataServiceHelper.loadSingle(pk, entityNumber) != null) {
                result.addSuccessPkId(pk);
            } else {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setTitle(operationKey);
                error.setMessage(entityNumber + " " + pk + " does not exist");
                result.addErrorInfo(error);
            }
        }
        result.setBillCount(pks.length);
        return result;
    }
}

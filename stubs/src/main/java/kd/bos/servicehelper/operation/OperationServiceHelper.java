// Stand-in for the host platform's operation service: runs an operation on stored rows.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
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

    /**
     * Stand-in helper for the start and tests, the save as the host runs it with the entity's
     * operation plug-in: onPreparePropertys, onAddValidators and the validators on the row; when
     * they found nothing, beforeExecuteOperationTransaction, then in one transaction
     * beginOperationTransaction, the save and endOperationTransaction, then
     * afterExecuteOperationTransaction. The validators' error messages (empty: the row was saved).
     */
    public static List<String> executeSave(AbstractOperationServicePlugIn plugIn, String entityNumber, String operationKey,
            DynamicObject row) {
        DynamicObject[] rows = {row};
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validators);
        List<String> errors = new ArrayList<String>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setEntityKey(entityNumber);
            validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(row)});
            validator.validate();
            for (List<String> messages : validator.getErrors().values()) {
                errors.addAll(messages);
            }
        }
        if (!errors.isEmpty()) {
            return errors;
        }
        plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(rows));
        try (TXHandle tx = TX.required(operationKey)) {
            try {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(rows));
                SaveServiceHelper.save(rows);
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(rows));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(rows));
        return errors;
    }
}

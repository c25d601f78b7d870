package kd.fi.bcm.business.adjust.validator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.common.Pair;

/**
 * Runs the validators, in the order added, over adjustments (p1) and their entry rows by
 * adjustment id (p2). An adjustment that fails a check is taken out of both, so later checks and
 * the caller see only the good ones; the result holds an error per failure and the ids of the
 * adjustments that passed.
 */
public class AdjustValidatorExecute<T extends Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> {

    private final AdjustOperationContext ctx;
    private final List<AbstractValidator> validators = new ArrayList<>(8);
    /**
     * Replaceable so a caller can gather several runs into one result; a second excute adds to the
     * same result.
     */
    private OperationResult validateResult = new OperationResult();

    public AdjustValidatorExecute(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public void setValidateResult(OperationResult validateResult) {
        this.validateResult = validateResult;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public OperationResult excute(T pars) {
        // Snapshot taken before any removal, so errors are reported in input order, including for
        // adjustments dropped along the way.
        List<DynamicObject> adjusts = new ArrayList<>(pars.p1);
        // Keyed by object identity, so each adjustment keeps its own errors whatever its equals
        // does.
        Map<DynamicObject, List<String>> errors = new IdentityHashMap<>(16);
        for (AbstractValidator validator : validators) {
            // Each validator gets the live p1 and p2, so it sees only adjustments that passed the
            // earlier ones.
            validator.validate(ctx, (adjust, msg) -> errors.computeIfAbsent(adjust, k -> new ArrayList<>(2)).add(msg), pars.p1, pars.p2);
            // The caller's lists change in place; p1 and p2 must be modifiable.
            for (Iterator<DynamicObject> it = pars.p1.iterator(); it.hasNext(); ) {
                DynamicObject adjust = it.next();
                if (errors.containsKey(adjust)) {
                    it.remove();
                    pars.p2.remove(adjust.getLong("id"));
                }
            }
        }
        // Every error is titled with its adjustment's number.
        for (DynamicObject adjust : adjusts) {
            for (String msg : errors.getOrDefault(adjust, Collections.emptyList())) {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setTitle(adjust.getString("number"));
                info.setMessage(msg);
                info.setErrorLevel("Error");
                validateResult.addErrorInfo(info);
            }
        }
        // Success ids are exactly the adjustments left after all checks.
        pars.p1.forEach(adjust -> validateResult.addSuccessPkId(adjust.getLong("id")));
        // A single failing adjustment marks the whole result unsuccessful, even when others
        // passed.
        validateResult.setSuccess(errors.isEmpty());
        return validateResult;
    }
}

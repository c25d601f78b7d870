package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * One check of adjustments before they are saved: it looks at each adjustment with its entry
 * rows and reports what is wrong; an adjustment with an error is not saved.
 */
public abstract class AbstractValidator {

    /**
     * Both fields are reset on each validate call, so one instance must not run two validations at
     * once.
     */
    private AdjustOperationContext ctx;
    private BiConsumer<DynamicObject, String> errorSink;

    /**
     * Checks each adjustment with its entry rows (by adjustment id); errors go to the sink.
     */
    public final void validate(AdjustOperationContext ctx, BiConsumer<DynamicObject, String> errorSink,
                               List<DynamicObject> adjusts, Map<Long, List<DynamicObject>> adjustDatas) {
        this.ctx = ctx;
        this.errorSink = errorSink;
        beforeValidate();
        for (DynamicObject adjust : adjusts) {
            // An adjustment without rows gets an empty list, never null.
            validateSingle(adjust, adjustDatas.getOrDefault(adjust.getLong("id"), Collections.emptyList()));
        }
    }

    protected AdjustOperationContext getCtx() {
        return ctx;
    }

    /** Once per run, before the first adjustment. */
    protected void beforeValidate() {
    }

    protected abstract void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList);

    /**
     * Valid only during validate; before the first call there is no sink.
     */
    protected void addErrorMessage(DynamicObject adjust, String message) {
        errorSink.accept(adjust, message);
    }
}

package kd.fi.bcm.business.adjust.inputReader;

import kd.fi.bcm.business.adjust.inputReader.handler.IInputHandler;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * The handler of an input box that stands for nothing the context knows: every input resolves to
 * nothing.
 */
public class EmptyInputHandler implements IInputHandler<Object> {

    private final AdjustOperationContext ctx;

    public EmptyInputHandler(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public Object resolveInputValue(Object inputValue) {
        // Every input, null included, gives null, the same result an amount handler gives for
        // empty input.
        return null;
    }
}

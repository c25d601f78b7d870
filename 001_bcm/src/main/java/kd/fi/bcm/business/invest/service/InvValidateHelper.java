package kd.fi.bcm.business.invest.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Runs a list of checks of one validator on a row: each check gives its message, or null when
 * the row passes it.
 */
public class InvValidateHelper<T> {

    private final InvShareholdingValidator<T> validator;
    private final List<Supplier<String>> checks = new ArrayList<>(8);

    public InvValidateHelper(InvShareholdingValidator<T> validator) {
        this.validator = validator;
    }

    /** Adds a check; checks run in the order added. */
    public InvValidateHelper<T> add(Supplier<String> check) {
        // Returns this helper so that checks can be chained.
        checks.add(check);
        return this;
    }

    /** The messages of the checks the row fails, in check order; empty when it passes all. */
    public List<String> doValidate(T data) {
        // The shared validator must hold this row before the checks run, since each check reads
        // the current row.
        validator.setData(data);
        List<String> messages = new ArrayList<>(2);
        // Every check runs; one that fails does not stop the rest.
        for (Supplier<String> check : checks) {
            String message = check.get();
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }
}

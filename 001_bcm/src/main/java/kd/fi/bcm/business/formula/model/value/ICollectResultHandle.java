package kd.fi.bcm.business.formula.model.value;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;

/**
 * Takes the value a collect formula gives for one pack key (a float row) back into the formula.
 */
public interface ICollectResultHandle {

    /**
     * @param collects the batch result of the formula (for example key -> value)
     */
    void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx);

    /**
     * Called for a formula of the pool while one pack key is evaluated; a handle that is only given
     * the batch result (a handle passed to evalExpress) takes nothing here.
     */
    default void handle(IFormula formula, ICalContext ctx) {
    }
}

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

    void handle(IFormula formula, ICalContext ctx);
}

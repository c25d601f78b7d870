package kd.fi.bcm.business.formula.calculate;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Calculates all formulas of one kind in a context: initFormula checks and completes the parameters
 * of every formula (a formula that fails gets its exception), then execCalculate gets the formulas
 * that are still valid and sets their values.
 */
public abstract class AbstractCalculate<T extends IFormula> {

    protected static final Log log = LogFactory.getLog(AbstractCalculate.class);

    /**
     * Set on each calculate call, so an instance serves one calculation at a time.
     */
    protected ICalContext _ctx;

    protected List<T> originalFormulas;

    public void calculate(ICalContext ctx, List<T> formulas) {
        // Set before initFormula, because subclasses read both fields there.
        this._ctx = ctx;
        this.originalFormulas = formulas;
        initFormula();
        // Runs after initFormula, so formulas that failed there, or already carried an exception,
        // are skipped. The formula objects are shared, so values set here reach the caller's list.
        execCalculate(formulas.stream().filter(f -> !f.hasException()).collect(Collectors.toList()));
    }

    protected abstract void initFormula();

    protected abstract void execCalculate(List<T> formulas);
}

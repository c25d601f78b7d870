package kd.fi.bcm.business.formula.model.value;

import java.util.List;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Keeps the values of formulas that do not depend on the pack key, so later evaluations reuse them.
 */
public interface ICollectStableResultHandle {

    void handle(List<IFormula> formulaList);
}

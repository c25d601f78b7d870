package kd.fi.bcm.business.model.formula;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * The model of an ACCT formula (the balance of an account). Of a floating ACCT (or ICT) formula of
 * an integration it carries the formula text, the target dimensions and members of its floating
 * fields and its message, its value coming from the batch (collect) calculation it is added to. Of
 * an account check it is calculated by the formula engine, which reads the ledger balances its
 * parameters select (0 org, 1 book type, 2 account|aux, 3 fetch field, 4 year, 5 period, 6
 * currency); a model that already has a message keeps it, one the engine cannot calculate gets the
 * calculation error.
 */
public class AcctFormulaModel extends FunctionFormulaModel {

    public AcctFormulaModel(String formulaStr) {
        super(formulaStr);
    }

    @Override
    public void excute(Long modelId) {
        // An earlier failure is kept as it is; nothing is calculated.
        if (StringUtils.isNotEmpty(getMsg())) {
            return;
        }
        // A new service for each call, so expressions of different formulas are never batched
        // together.
        CalculateService service = new CalculateService(new CalContext("", "", "", "", "", ""));
        // Order matters: the expression is added, the batch is run, and only then does the status
        // carry a value.
        ExpressStatus status = service.addCalculateExpress(formulaStr);
        service.batchCalculate();
        Object value = service.evalExpress(status);
        // A value that is not a number (null included) becomes the calculation error, and the
        // result stays null.
        if (value instanceof Number) {
            setResult(((Number) value).doubleValue());
        } else {
            setMsg(ResManager.loadKDString("公式计算出错。", "AcctFormulaModel_0", "fi-bcm-business", new Object[0]));
        }
    }
}

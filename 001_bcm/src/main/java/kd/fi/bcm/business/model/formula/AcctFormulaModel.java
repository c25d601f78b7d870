package kd.fi.bcm.business.model.formula;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.model.AbstractFormula;

import org.apache.commons.lang3.StringUtils;

/**
 * The model of a floating ACCT (or ICT) formula of an integration: the formula text, the target
 * dimensions and members of its floating fields and its message. Its value comes from the batch
 * (collect) calculation it is added to, so calculating the model on its own leaves the calculation
 * error unless it already has a message.
 */
public class AcctFormulaModel extends AbstractFormula {

    public AcctFormulaModel(String formulaStr) {
        super(formulaStr);
    }

    @Override
    public void excute(Long modelId) {
        if (StringUtils.isEmpty(getMsg())) {
            setMsg(ResManager.loadKDString("公式计算出错。", "AcctFormulaModel_0", "fi-bcm-business", new Object[0]));
        }
    }
}

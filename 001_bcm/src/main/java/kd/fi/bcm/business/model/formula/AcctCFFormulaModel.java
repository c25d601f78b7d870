package kd.fi.bcm.business.model.formula;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * The model of an ACCTCF formula (the cash flow of an account). The cash flow comes from the
 * ledger the integration collects ACCTCF formulas against; this model carries the formula text
 * and its message, so calculating it leaves the calculation error unless it already has a message.
 */
public class AcctCFFormulaModel extends FunctionFormulaModel {

	public AcctCFFormulaModel() {
		super(null);
	}

	@Override
	public void excute(Long modelId) {
		if (StringUtils.isEmpty(getMsg())) {
			setMsg(ResManager.loadKDString("公式计算出错。", "AcctCFFormulaModel_0", "fi-bcm-business", new Object[0]));
		}
	}
}

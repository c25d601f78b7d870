package kd.fi.bcm.business.adjust.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Adjustment template of a report: the stored template plus the process its entries post to and,
 * for a converting process, the currency before conversion.
 */
public class RptAdjustTemplateModel extends AdjustTemplateModel {

	private static final long serialVersionUID = 1L;

	private static final String PROCESS = "process";
	private static final String CVT_BEFORE_CURRENCY = "cvtbeforecurrency";

	/**
	 * The process member number (stored as the "process" text of the template).
	 */
	public String getProcess() {
		// A value under "process" that is not a String throws ClassCastException.
		return (String) get(PROCESS);
	}

	public void setProcess(String process) {
		put(PROCESS, process);
	}

	/**
	 * The id of the currency before conversion; 0 when none is set.
	 */
	public long getCvtBeforeCurrencyId() {
		// loadDynaObj2Model always stores a Long here, 0 when the template has no currency.
		return get(CVT_BEFORE_CURRENCY, Long.valueOf(0)).longValue();
	}

	@Override
	public void loadDynaObj2Model(DynamicObject dyna) {
		super.loadDynaObj2Model(dyna);
		setProcess(dyna.getString(PROCESS));
		DynamicObject currency = dyna.getDynamicObject(CVT_BEFORE_CURRENCY);
		// Stores the id rather than the object, so a missing currency reads as 0.
		put(CVT_BEFORE_CURRENCY, currency == null ? Long.valueOf(0) : Long.valueOf(currency.getLong("id")));
	}
}

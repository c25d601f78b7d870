/*
 * Carries what the style strategies need beyond the model, scenario, year and period ids passed to
 * the base context: the form view, the source page, the control type and a data-permission flag.
 */
package kd.fi.bcm.business.adjust.controller;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.IDataPermControl;
import kd.fi.bcm.common.enums.adjust.AdjustControlTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustSrcPageControlEnum;

/**
 * @description 样式控制处理上下文
 * 
 */
public class AdjustStyleNewContext extends AbstractContext implements IDataPermControl {

	private IFormView view;
	private AdjustSrcPageControlEnum srcPage; // 来源页面
	/**
	 * Button control is the default, so callers that never set a type get controls hidden rather
	 * than disabled by the permission strategy.
	 */
	private AdjustControlTypeEnum controlType = AdjustControlTypeEnum.BTN_CONTROL;// 默认控制类型为按钮显示
	/**
	 * Defaults to true, so no control is restricted unless a caller sets it to false.
	 */
	private boolean hasDataPerm = true;

	public AdjustStyleNewContext(long modelId, long scenarioId, long fyId, long periodId) {
		super(modelId, scenarioId, fyId, periodId);
	}

	public void setControlType(AdjustControlTypeEnum controlType) {
		this.controlType = controlType;
	}

	public AdjustControlTypeEnum getControlType() {
		return controlType;
	}

	public void setSrcPage(AdjustSrcPageControlEnum srcPage) {
		this.srcPage = srcPage;
	}

	public AdjustSrcPageControlEnum getSrcPage() {
		return this.srcPage;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return this.view;
	}

	@Override
	public void setDataPerm(boolean dataPerm) {
		hasDataPerm = dataPerm;
	}

	@Override
	public boolean getDataPerm() {
		return hasDataPerm;
	}
}

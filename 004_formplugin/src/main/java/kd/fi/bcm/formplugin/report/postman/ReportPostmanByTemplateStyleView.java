package kd.fi.bcm.formplugin.report.postman;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.fi.bcm.common.Pair;

public class ReportPostmanByTemplateStyleView extends AbstractReportPostman {

	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final long serialVersionUID = 1L;
	private Object templatePK;

	/**
	 * 按照模板样式打包
	 * 
	 * @param templatePK
	 * @param scenario   id
	 * @param year       id
	 * @param period     id
	 * @param currency   id
	 */
	public ReportPostmanByTemplateStyleView(Object templatePK, Object scenario, Object year, Object period,
			Object currency, Object model) {
		super(scenario, year, period, currency, model);
		this.templatePK = templatePK;
		this.addPair(templatePK, null);
	}

	/**
	 * @param model      id
	 * @param templatePK
	 */
	public ReportPostmanByTemplateStyleView(Object model, Object templatePK) {
		// This form leaves scenario, year, period and currency null and keeps only the model.
		super(null, null, null, null, model);
		this.templatePK = templatePK;
		this.addPair(templatePK, null);
	}

	public void addTemplate(Object templatePK) {
		this.addPair(templatePK, null);
	}

	@Override
	public String getTabKey(Pair<Object, Object> pair) {
		// The tab key comes from the template held in the pair, so each template gets its own tab.
		return "" + pair.p1;
	}

	@Override
	public ITabSort.SortEnum getTabSort() {
		return ITabSort.SortEnum.SORT_TEMPLATE;
	}

	@Override
	public String getFormEntityNumber() {
		return ITabSort.SortEnum.SORT_TEMPLATE.getEntityNumber();
	}

	@Override
	public Object getEntityPK(Pair<Object, Object> pair) {
		// A template-only view has no entity, so this getter always throws instead of returning a
		// value.
		throw new KDException(new ErrorCode("fi.bcm.report",
				ResManager.loadKDString("不适用的参数获取。", "ReportPostmanByTemplateStyleView_0", FI_BCM_FORMPLUGIN, new Object[0])), ResManager.loadKDString("不适用的参数获取。", "ReportPostmanByTemplateStyleView_0", FI_BCM_FORMPLUGIN, new Object[0]));
	}

	@Override
	public Object getTemplatePK(Pair<Object, Object> pair) {
		return pair.p1;
	}

	// 按照模板打包 一样取 template
	@Override
	public Object querySortPrimaryPK(Pair<Object, Object> pair) {
		// Pairs hold the template key in p1 with a null p2, so the sort key is the template
		// itself, the same value that getTemplatePK returns.
		return pair.p1;
	}

	@Override
	public Object getSortViewPK() {
		throw new KDException(new ErrorCode("fi.bcm.report",
				ResManager.loadKDString("不适用的参数获取。", "ReportPostmanByTemplateStyleView_0", FI_BCM_FORMPLUGIN, new Object[0])), ResManager.loadKDString("不适用的参数获取。", "ReportPostmanByTemplateStyleView_0", FI_BCM_FORMPLUGIN, new Object[0]));
	}

}

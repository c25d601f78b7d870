/*
 * Runs the check for a merge scheme and keeps the merge-control check status of the organization
 * in step with it. Each status write resolves a shared entity node to the node it was copied from,
 * so the status lands on the base organization. beforeCheck marks the status as processing, and
 * the inherited check flow then runs the formulas. updateMergeChkStatus and afterCheck then write
 * success or fail, and if check throws, the status is set back to need-check. Which process list
 * is checked depends on whether the current currency is the entity currency or the parent
 * currency.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.ChkCtxConstant;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.lang.StringUtils;

/**
 * @Description:
 * 合并方案的校验
 */
public class ChkCheckMergeService extends AbstractChkCheckService {
	
	/**
	 * Single shared instance returned by getInstance; the constructor is protected, so subclasses
	 * can still extend the class.
	 */
	private static final ChkCheckMergeService CHK_CHECK_MERGE_SERVICE = new ChkCheckMergeService();
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ChkCheckMergeService.class);
	
	protected ChkCheckMergeService() {
		super();
	}
	
	public static ChkCheckMergeService getInstance() {
		return CHK_CHECK_MERGE_SERVICE;
	}
	
	@Override
	public CheckResultenum check(CalculateService service) {
		CheckResultenum result = null;
		// Any exception from the inherited check resets the status to need-check before it is
		// logged and rethrown, so a failed run does not stay marked as processing from
		// beforeCheck.
		try {
			result = super.check(service);
			return result;
		} catch (Exception e) {
			this.trans2NeedChk(service.get_ctx());
			log.error("ChkCheck[Merge] failed: ", e);
			throw e;
		}
	}
	
	private void trans2NeedChk(ICalContext ctx) {
		// Common properties are filled into the context first, as this runs on the error path and
		// cannot rely on the check having filled them.
		fillCommonProperty2CTX(ctx);
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelId(), ChkCheckServiceHelper.getRealOrgId(ctx));
		long baseOrgId = orgNode.isShare() ? orgNode.getCopyfromId() : orgNode.getId();
		MergeStatusHelper.updateChkStatusNeedChk(
				ctx.getModelId(),
				ctx.getScenarioId(),
				ctx.getYearId(),
				ctx.getPeriodId(),
				baseOrgId,
				ctx.getCurrency()
		);
	}
	
	@Override
	protected void beforeCheck(ICalContext ctx) {
		super.beforeCheck(ctx);
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelId(), ChkCheckServiceHelper.getRealOrgId(ctx));
		long baseOrgId = orgNode.isShare() ? orgNode.getCopyfromId() : orgNode.getId();
		MergeStatusHelper.updateChkStatusProcessing(
				ctx.getModelId(),
				ctx.getScenarioId(),
				ctx.getYearId(),
				ctx.getPeriodId(),
				baseOrgId,
				ctx.getCurrency()
		);
	}
	
	@Override
	protected void fillProcessListByCurrency(ICalContext ctx) {
		// Entity currency: the check runs on the ERpt group, or on MergeEcProcess when the entity
		// currency also counts as the parent currency and pcCurrency is set; mcstatus records
		// which org status applies.
		if (ChkCheckServiceHelper.isEcCurrency(ctx, (String)ctx.getProperty("ecCurrency"))) {
			// 本币
			ctx.setProperty("mcstatus", ChkCtxConstant.CHECK_ORG_ERPT);
			if (ChkCheckServiceHelper.isParentCurrency(ctx, (String)ctx.getProperty("pcCurrency")) && StringUtils.isNotEmpty((String)ctx.getProperty("pcCurrency"))) {
				// 本币产生的母币数据
				ctx.setProcessList(ParamConstant.MergeEcProcess);
			} else {
				ctx.setProcessList(ParamConstant.ERptProcess);
			}
		} else if (ChkCheckServiceHelper.isParentCurrency(ctx, (String)ctx.getProperty("pcCurrency"))) {
			// 母币
			ctx.setProperty("mcstatus", ChkCtxConstant.CHECK_ORG_RPT);
			// Parent currency only: the check runs on MergePcProcess with the RPT org status.
			ctx.setProcessList(ParamConstant.MergePcProcess);
		} else {
			// 折算币别直接默认校验调整后
			ctx.setProcessList(ParamConstant.RptProcess);
		}
	}
	
	@Override
	protected void updateMergeChkStatus(ICalContext ctx, CheckResultenum chkResult) {
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelId(), ChkCheckServiceHelper.getRealOrgId(ctx));
		long baseOrgId = orgNode.isShare() ? orgNode.getCopyfromId() : orgNode.getId();
		// NOFORMULA is treated as success; any result other than these two and FAIL leaves the
		// merge status unchanged.
		if (chkResult == CheckResultenum.SUCCESS || chkResult == CheckResultenum.NOFORMULA) {
			MergeStatusHelper.updateChkStatusSuccess(
					ctx.getModelId(),
					ctx.getScenarioId(),
					ctx.getYearId(),
					ctx.getPeriodId(),
					baseOrgId,
					ctx.getCurrency()
			);
		} else if (chkResult == CheckResultenum.FAIL) {
			MergeStatusHelper.updateChkStatusFail(
					ctx.getModelId(),
					ctx.getScenarioId(),
					ctx.getYearId(),
					ctx.getPeriodId(),
					baseOrgId,
					ctx.getCurrency()
			);
		}
	}
	
	@Override
	protected void afterCheck(ICalContext ctx, ChkStatusBuilder csb, List<DynamicObject> newReportAfterCheck, List<DynamicObject> oldReportAfterCheck) {
		super.afterCheck(ctx, csb, newReportAfterCheck, oldReportAfterCheck);
		// Finds the stored check status row of the base org for this model, scenario, year, period
		// and currency, with tmp and cslscheme both 0.
		QFilter qFilter = new QFilter("model", "=", ctx.getModelId());
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelId(), ChkCheckServiceHelper.getRealOrgId(ctx));
		long baseOrgId = orgNode.isShare() ? orgNode.getCopyfromId() : orgNode.getId();
		qFilter.and(new QFilter("org", "=", baseOrgId));
		qFilter.and(new QFilter("scenario", "=", ctx.getScenarioId()));
		qFilter.and(new QFilter("year", "=", ctx.getYearId()));
		qFilter.and(new QFilter("period", "=", ctx.getPeriodId()));
		qFilter.and(new QFilter("currency", "=", ctx.getCurrencyId()));
		// The process is ERpt when the current currency is the entity currency, and Rpt for any
		// other currency.
		if (ctx.getCurrency().equals(ctx.getProperty("ecCurrency"))) {
			qFilter.and(new QFilter("process", "=", MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), "ERpt").getId()));
		} else {
			qFilter.and(new QFilter("process", "=", MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), "Rpt").getId()));
		}
		qFilter.and(new QFilter("tmp", "=", 0L));
		qFilter.and(new QFilter("cslscheme", "=", 0L));
		DynamicObject status = QueryServiceHelper.queryOne("bcm_status", "process,currency,checkedstatus", qFilter.toArray());
		// Without a status row the result cannot be read back, so the merge status goes to
		// need-check.
		if (status == null) {
			log.info("query status null:" + qFilter.toString());
			MergeStatusHelper.updateChkStatusNeedChk(
					ctx.getModelId(),
					ctx.getScenarioId(),
					ctx.getYearId(),
					ctx.getPeriodId(),
					baseOrgId,
					ctx.getCurrency());
		} else {
			// PASS maps to success and UNPASS to fail; any other checkedstatus leaves the merge
			// status as it was set earlier.
			if (ChkStatusEnum.PASS.getStatus() == status.getInt("checkedstatus")) {
				MergeStatusHelper.updateChkStatusSuccess(
						ctx.getModelId(),
						ctx.getScenarioId(),
						ctx.getYearId(),
						ctx.getPeriodId(),
						baseOrgId,
						ctx.getCurrency());
			} else if (ChkStatusEnum.UNPASS.getStatus() == status.getInt("checkedstatus")) {
				MergeStatusHelper.updateChkStatusFail(
						ctx.getModelId(),
						ctx.getScenarioId(),
						ctx.getYearId(),
						ctx.getPeriodId(),
						baseOrgId,
						ctx.getCurrency());
			}
		}
		
	}
}

/*
 * Runs the check from a schedule, where the org, process and currency may be given only in part
 * and are completed before the check. fillProcess widens the chosen processes to whole ERpt or Rpt
 * groups, and fillCurrency picks the parent or entity currency when none was passed. getCurrency
 * applies the same fallback for each process. Before reports are regenerated, earlier check
 * reports in scope that carry no note and were not force-passed are deleted.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

public class ChkCheckScheduleService extends AbstractChkCheckService {
	
	/**
	 * Single shared instance returned by getInstance.
	 */
	private static final ChkCheckScheduleService CHK_CHECK_SCHEDULE_SERVICE = new ChkCheckScheduleService();
	
	protected ChkCheckScheduleService() {
		super();
	}
	
	public static ChkCheckScheduleService getInstance() {
		return CHK_CHECK_SCHEDULE_SERVICE;
	}
	
	@Override
	protected void deleteLastCheckReports(ICalContext ctx) {
		// 删除上次生成的无备注且非强制通过的校验报告, 待重新生成
		List<QFilter> fl = new ArrayList<>();
		fl.add(new QFilter("model", "=", ctx.getModelId()));
		fl.add(new QFilter("year", "=", ctx.getYearId()));
		fl.add(new QFilter("period", "=", ctx.getPeriodId()));
		fl.add(new QFilter("scenario", "=", ctx.getScenarioId()));
		// Orgs and processes are filtered as sets taken from the context, so one delete covers
		// every org and process of the run.
		fl.add(new QFilter("org", "in", ctx.getProperty("orgIds")));
		fl.add(new QFilter("process", "in", ctx.getProperty("processIds")));
		Long orgparent = (Long) ctx.getProperty("orgparent");
		// When an org parent is given, reports stored under that parent or under 0 are both
		// deleted.
		if (orgparent != null) {
			fl.add(new QFilter("orgparent", "=", orgparent)
					.or(new QFilter("orgparent", "=", 0)));
		}
		Set<Long> ids = ChkCheckServiceHelper.getAllFormulaIds(ctx);
		fl.add(new QFilter("chkformula", "in", ids));
		// Reports with a note or a force-pass result are kept, so that user input is not lost when
		// reports are regenerated.
		fl.add(new QFilter("note", "=", ""));
		fl.add(new QFilter("chkresulttype", "!=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())));
		if (CollectionUtils.isNotEmpty(fl)) {
			DeleteServiceHelper.delete("bcm_chkreport", fl.toArray(new QFilter[0]));
		}
	}
	
	@Override
	protected void fillProcess(ICalContext ctx) {
		List<String> processList = ctx.getProcessList();
		List erpt = ListUtils.intersection(processList, ParamConstant.ERptProcess);
		List rpt = ListUtils.intersection(processList, ParamConstant.RptProcess);
		// The set removes duplicates, so a process that was both chosen and added with its group
		// appears once; the original order is not kept.
		Set<String> newProcess = new HashSet<>(processList);
		// 只选了ERpt或Rpt组中的部分流程时, 补全整组流程
		if (!erpt.isEmpty() && erpt.size() < ParamConstant.ERptProcess.size()) {
			// For example, choosing one process of a group with more than one member gives an
			// intersection smaller than the group, so all of the group's members are added.
			newProcess.addAll(ParamConstant.ERptProcess);
		}
		if (!rpt.isEmpty() && rpt.size() < ParamConstant.RptProcess.size()) {
			newProcess.addAll(ParamConstant.RptProcess);
		}
		// 不校验调整后流程时, 移除Rpt组的流程
		if (ChkCheckServiceHelper.notChkRptProcess(ctx)) {
			ParamConstant.RptProcess.forEach(newProcess::remove);
		}
		ctx.setProcessList(new ArrayList<>(newProcess));
		ctx.setProperty("report_process_list", newProcess);
		// Process ids are filled after the list is set, so they follow the widened list.
		ChkCheckServiceHelper.fillProcessIdsByProcessList(ctx);
	}
	
	@Override
	protected void fillCurrency(ICalContext ctx, long modelId) {
		super.fillCurrency(ctx, modelId);
		if (ctx.getCurrency() == null && CollectionUtils.isNotEmpty(ctx.getProcessList())) {
			// 传递过来的为空, 则为整体校验
			if (ctx.getProperty("PCSchedule") != null) {
				ctx.setProperty("currency", ctx.getProperty("pcCurrency")); // 母币
			} else {
				ctx.setProperty("currency", ctx.getProperty("ecCurrency"));
			}
			// currencyId is looked up only when a currency was found, so an empty pcCurrency or
			// ecCurrency leaves it unset.
			if (StringUtils.isNotEmpty(ctx.getCurrency())) {
				long currencyId = MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), ctx.getCurrency()).getId();
				ctx.setProperty("currencyId", currencyId);
			}
		}
	}
	
	@Override
	protected void valid(ICalContext ctx) {
		// Only negative ids are rejected; zero passes this check.
		if (ctx.getModelId() < 0
				|| ctx.getYearId() < 0
				|| ctx.getPeriodId() < 0
				|| ctx.getScenarioId() < 0
				|| ctx.getOrgId() < 0) {
			throw new KDBizException(ResManager.loadKDString("存在无效维度成员","ChkCheckScheduleService_4",
					"fi-bcm-business", new Object[0]));
		}
	}
	
	@Override
	protected void fillReportProcessProperty(ICalContext ctx) {
		super.fillReportProcessProperty(ctx);
		// MIX is used when the entity and parent currencies differ, and ONLY_ERPT when they are
		// the same.
		if (!ctx.getProperty("ecCurrency").equals(ctx.getProperty("pcCurrency"))) {
			ctx.setProperty("report_process_mode", ChkCheckReportModeEnum.MIX.getMode());
		} else {
			ctx.setProperty("report_process_mode", ChkCheckReportModeEnum.ONLY_ERPT.getMode());
		}
	}
	
	@Override
	protected String getCurrency(ICalContext ctx, String process) {
		String currency = super.getCurrency(ctx, process);
		// Falls back by process group: ERpt processes use the entity currency, and all others use
		// the parent currency.
		if (currency == null) {
			if (ParamConstant.ERptProcess.contains(process)) {
				currency = (String)ctx.getProperty("ecCurrency");
			} else {
				currency = (String)ctx.getProperty("pcCurrency");
			}
		}
		return currency;
	}
}

/*
 * Reads and maintains check-status rows in bcm_status and keeps them consistent with failed check
 * reports in bcm_chkreport and the merge-control status. getChkStatusMap builds a lookup map whose
 * keys are scheme, org, template and currency ids joined with no separator, and getStatus reads it
 * back, so both sides must build keys the same way. resetCheckStatus deletes status rows for given
 * templates and then the reports of formulas left without any template status.
 * dealChkStsAfterChangeReport flips template-level rows between pass and fail after a report edit,
 * then updateOrgAndMergeChkSts rolls the result up to org-level rows (template id 0) and to
 * MergeStatusHelper. getTemplateChkStatus and queryOrgChkCheckStatus return read-only summaries.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.chkcheck.EntityDimensionVO;
import kd.fi.bcm.common.chkcheck.MergeOrgChkCheckStatus;
import kd.fi.bcm.common.chkcheck.SingleDimComposition;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusGenEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;

public class ChkCheckStatusHelper {

	/**
	 * Used only by queryOrgChkCheckStatus to log its input and its result.
	 */
	public static final Log LOG = LogFactory.getLog(ChkCheckStatusHelper.class);

	/**
	 * 老版本用映射关系生成状态表
	 * @param modelId 模型ID
	 * @param orgs 成员ID集合
	 * @param yearId 年度
	 * @param scenId 情景
	 * @param periodId 期间
	 * @param org_curr 映射关系
	 * @param cslschemeId 合并方案ID
	 */
	private static Map<String, Pair<Integer, Integer>> initStatusMap(Long modelId, Set<Long> orgs, Long yearId,
			Long scenId, Long periodId,
			Map<Long, Long> org_curr, Long cslschemeId) {
		// Builds the map for status data not marked as newly generated; the filter accepts scheme
		// 0 as well as the requested scheme, so rows without a scheme are read too. qBuilder is
		// reused below: process and result-type filters are appended after the status query, so
		// that query stays unrestricted by process.
		QFBuilder qBuilder = new QFBuilder();
		qBuilder.add("model", "=", modelId);
		qBuilder.add("org", "in", orgs);
		qBuilder.add("scenario", "=", scenId);
		qBuilder.add("year", "=", yearId);
		qBuilder.add("period", "=", periodId);
		qBuilder.add("cslscheme", "in", Arrays.asList(cslschemeId, 0L));
		// bpIds collects the ids of every ERpt and Rpt process member for the report query;
		// rptPorcessIds holds only the Rpt ids and decides the "0" key prefix for reports.
		List<Long> bpIds = new ArrayList<>(6);
		String modelNum = MemberReader.findModelNumberById(modelId);
		ParamConstant.ERptProcess.forEach(p -> {
			bpIds.add(MemberReader.findProcessMemberByNum(modelNum, p).getId());
		});
		List<Long> rptPorcessIds = new ArrayList<Long>(3);
		ParamConstant.RptProcess.forEach(p -> {
			Long id = MemberReader.findProcessMemberByNum(modelNum, p).getId();
			bpIds.add(id);
			rptPorcessIds.add(id);
		});

		// Rows come newest first, and the containsKey check below keeps only the first row per
		// key, so each key reflects its most recently modified row.
		DynamicObjectCollection status = QueryServiceHelper.query("bcm_status",
				"tmp.id," + "tmp.number,"
						+ "tmp.group,"
						+ "org.id,"
						+ "currency.id,"
						+ "process.id,audittrail.id,checkedstatus,cslscheme.id,chkresult,modifytime",
				qBuilder.toArray(), "modifytime desc");
		final HashMap<String, Pair<Integer, Integer>> stsMap = new HashMap<String, Pair<Integer, Integer>>(16);
		status.forEach(s -> {
			// Key is scheme id + org id + template id + currency id as plain strings; for example
			// "5", "12", "7", "3" give "51273".
			String key = s.getString("cslscheme.id");
			key += s.getString("org.id") + s.getString("tmp.id") + s.getString("currency.id");
			// In this path the "0" prefix depends on currency: when org_curr gives the org a
			// currency different from the row's, "51273" becomes "051273". Orgs missing from
			// org_curr are never prefixed.
			Long ec = org_curr.get(s.getLong("org.id"));
			if (ec != null && ec != s.getLong("currency.id")) {
				key = "0" + key;
			}
			if (!stsMap.containsKey(key)) {
				// Every entry starts with p1 = PASS; p2 takes chkresult, or PASS when chkresult is
				// 0.
				stsMap.put(key, Pair.onePair(ChkStatusEnum.PASS.getStatus(),
						s.getInt("chkresult") == 0
								? ChkStatusEnum.PASS.getStatus()
								: s.getInt("chkresult")));
			}
		});

		// 公式未通过
		qBuilder.add("process", "in", bpIds);
		// The report query now shares the dimension filters of the status query and adds the
		// ERpt/Rpt processes and the failed result type.
		qBuilder.add("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));// 核对结果-失败
		DynamicObjectCollection reports = QueryServiceHelper.query("bcm_chkreport",
				"chkformula.id, " + "org.id," + "currency.id, " + "process.id, " + "cslscheme.id", qBuilder.toArray());
		if (!reports.isEmpty()) {

			// Settings are loaded for every formula that has a failed report; an empty report list
			// skips all downgrading.
			List<Long> chkSettingIds = reports.stream().map(report -> report.getLong("chkformula.id"))
					.collect(Collectors.toList());
			DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting",
					"id,multitemplate.fbasedataid.id,status", new QFBuilder("id", "in", chkSettingIds).toArray());
			Multimap<Long, DynamicObject> enableSetting = ArrayListMultimap.create();
			// Only enabled settings survive. The setting query yields one row per template entry,
			// so the multimap keeps every template of a formula under its id.
			chkSetting.stream()
					.filter(setting -> CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status")))
					.forEach(set -> enableSetting.put(set.getLong("id"), set));

			if (enableSetting.size() > 0) {
				List<DynamicObject> afterReports = reports.stream()
						.filter(chk -> enableSetting.containsKey(chk.getLong("chkformula.id")))
						.collect(Collectors.toList());
				afterReports.forEach(rp -> {
					Collection<DynamicObject> settings = enableSetting.get(rp.getLong("chkformula.id"));
					for (final DynamicObject setting : settings) {
						String key;
						// A report with an empty or "0" scheme is keyed under the requested
						// cslschemeId so it meets status keys built from that scheme.
						if (StringUtils.isEmpty(rp.getString("cslscheme.id")) || "0".equals(rp.getString("cslscheme.id"))) {
							key =
									cslschemeId
											+ rp.getString("org.id")
											+ setting.getString(
											"multitemplate.fbasedataid.id")
											+ rp.getString(
											"currency.id");

						} else {
							key =
									rp.getString("cslscheme.id")
											+ rp.getString("org.id")
											+ setting.getString(
											"multitemplate.fbasedataid.id")
											+ rp.getString(
											"currency.id");
						}
						// Reports of Rpt processes get the "0" prefix so they meet the prefixed
						// keys of status rows.
						if (rptPorcessIds.contains(rp.getLong("process.id"))) {
							key = "0" + key;
						}

						// Only keys that already have a status entry are downgraded; a failed
						// report with no matching status row adds nothing, and entries already
						// UNPASS are left alone.
						if (stsMap.containsKey(key)
								&& ChkStatusEnum.UNPASS.getStatus() != stsMap.get(key).p1.intValue()) {


							stsMap.put(key, Pair.onePair(ChkStatusEnum.UNPASS.getStatus(), ChkStatusEnum.UNPASS
									.getStatus()));//老版本p1与p2一致

						}
					}
				});
			}
		}
		// 除无公式外，如果p2与p1不同，则令p2=p1
		stsMap.entrySet().forEach(e -> {
			// Entries whose p2 is NOFORMULA keep it; every other entry is forced to p2 = p1, e.g.
			// (PASS, other result) becomes (PASS, PASS) and a downgraded entry stays (UNPASS,
			// UNPASS).
			if (e.getValue().p2 != ChkStatusEnum.NOFORMULA.getStatus()) {
				if (!e.getValue().p1.equals(e.getValue().p2)) {
					e.setValue(Pair.onePair(e.getValue().p1, e.getValue().p1));
				}
			}
		});

		return stsMap;
	}

	/**
	 * 获取勾稽状态，key为cslscheme.id + org.id + tmp.id + currency.id，若活动不属于记账本位币报表活动，则key前加0
	 * Pair.p1 表示勾稽状态， Pair.p2 表示勾稽结果，勾稽状态有可能根据勾稽结果而重新设置
	 */
	@SDKMark
	public static Map<String, Pair<Integer, Integer>> getChkStatusMap(long model, Set<Long> orgs, long year, long scen,
			long period, Map<Long, Long> org_cur, long cslscheme) {
		// Same dimension filters as the old path, but the process filter is applied up front, so
		// only ERpt and Rpt rows are read.
		QFBuilder qBuilder = new QFBuilder();
		qBuilder.add("org", "in", orgs);
		qBuilder.add("period", "=", period);
		qBuilder.add("year", "=", year);
		qBuilder.add("model", "=", model);
		qBuilder.add("scenario", "=", scen);
		qBuilder.add("cslscheme", "in", Arrays.asList(cslscheme, 0L));
		List<Long> bpIds = new ArrayList<>(6);
		// erptPorcessIds keeps only the ERpt ids; rows of any other process get the "0" prefix
		// below.
		List<Long> erptPorcessIds = new ArrayList<Long>(3);
		String modelNum = MemberReader.findModelNumberById(model);
		ParamConstant.ERptProcess.forEach(p -> {
			Long id = MemberReader.findProcessMemberByNum(modelNum, p).getId();
			bpIds.add(id);
			erptPorcessIds.add(id);
		});
		ParamConstant.RptProcess.forEach(p -> {
			Long id = MemberReader.findProcessMemberByNum(modelNum, p).getId();
			bpIds.add(id);
		});
		qBuilder.add("process", "in", bpIds);
		// status表
		DynamicObjectCollection status = QueryServiceHelper.query("bcm_status",
				"tmp.id," + "tmp.number,"
						+ "tmp.group,"
						+ "org.id,"
						+ "currency.id,"
						+ "process.id,"
						+ "process.number,"
						+ "checkedstatus,"
						+ "chkresult,isnewgenerate,cslscheme.id,modifytime",
				qBuilder.toArray(), "modifytime desc, checkedstatus desc");

		// 老数据校验，判断status表数据中是否有isnewgenerate字段不为New
		boolean isOld = false;
		// A single row not marked NEW sends the whole request to initStatusMap, which queries
		// again. With no rows at all isOld stays false and an empty map is returned.
		for (DynamicObject s : status) {
			if (!ChkStatusGenEnum.NEW.getGenerateType().equals(s.getString("isnewgenerate"))) {
				isOld = true;
				break;
			}
		}

		if (isOld) {
			// 老版本数据,根据映射关系获取
			return initStatusMap(model, orgs, year, scen, period, org_cur, cslscheme);
		}

		final Map<String, Pair<Integer, Integer>> stsMap = new HashMap<String, Pair<Integer, Integer>>(16);
		status.forEach(s -> {
			// Same concatenated key as in initStatusMap, but here the "0" prefix marks rows
			// outside the ERpt processes instead of a currency mismatch.
			String key = s.getString("cslscheme.id") + s.getString("org.id") + s.getString("tmp.id") + s.getString(
					"currency.id");
			if (!erptPorcessIds.contains(s.getLong("process.id"))) {
				key = "0" + key;
			}
			// Rows arrive newest first and each later row overwrites the entry unless its p1 is
			// already UNPASS. Trace: newest PASS, then older UNPASS, then oldest PASS gives
			// UNPASS, because the UNPASS entry freezes the key.
			if (!stsMap.containsKey(key)
					|| stsMap.get(key).p1 != ChkStatusEnum.UNPASS.getStatus()) {
				// p2 falls back to checkedstatus when chkresult is 0, so p1 and p2 differ only
				// when a non-zero result was stored.
				stsMap.put(key, Pair.onePair(s.getInt("checkedstatus"),
						s.getInt("chkresult") == 0
								? s.getInt("checkedstatus")
								: s.getInt("chkresult")));
			}
		});

		return stsMap;
	}

	/**
	 * 根据勾稽状态map，获取某个key的勾稽状态
	 */
	public static Pair<Integer, Integer> getStatus(String cslScheme, String org, Long tmp, String ccy,
			Map<String, Pair<Integer, Integer>> stsMap, boolean isEcCurrency) {
		// oldkey swaps the scheme id for "0" so rows stored without a scheme are found. Example:
		// scheme "5", org "12", tmp 7, ccy "3", not EC gives key "051273" and oldkey "001273".
		String key = cslScheme + org + tmp + ccy;
		String oldkey = "0" + org + tmp + ccy;

		if (!isEcCurrency) {
			key = "0" + key;
			oldkey = "0" + oldkey;
		}

		Pair<Integer, Integer> sts = stsMap.get(key);
		if (sts == null) {
			sts = stsMap.get(oldkey);
			if (sts == null) {
				// When neither key is in the map the template counts as unchecked in both pair
				// positions.
				return Pair.onePair(ChkStatusEnum.UNCHECK.getStatus(), ChkStatusEnum.UNCHECK.getStatus());
			}
		}
		return sts;
	}

	public static void resetCheckStatus(ICalContext ctx) {
		// Maps org number to the template numbers whose status is reset; a null or empty map
		// returns before any query.
		Map<String, List<String>> org2TempNums = (Map<String, List<String>>) ctx.getProperty("org2TempNums");
		if (MapUtils.isEmpty(org2TempNums)) {
			return;
		}
		Map<String, String> orgCurrMap = new HashMap<>(16);
		// Only for the EC and DC currency codes is each org's own currency read for the context
		// year and period; other codes use the context currency id for every org.
		if ("EC".equals(ctx.getCurrency()) || "DC".equals(ctx.getCurrency())) {
			QFilter qFilter = new QFilter("model", "=", ctx.getModelId())
					.and(new QFilter("number", "in", org2TempNums.keySet()));
			DynamicObjectCollection orgCurrencys = OrgCurrencyServiceHelper.getOrgsCurrency(qFilter.toArray(),
					ctx.getYearId(), ctx.getPeriodId());
			orgCurrencys.forEach(c -> {
				orgCurrMap.put(c.getString("number"), c.getString("currency.number"));
			});
		}
		// Loads every check formula of the cube once, grouped as formula id to template numbers;
		// settings without a template number are dropped, so such formulas never have reports
		// deleted here.
		final QFilter chkFilter = new QFilter("model.number", "=", ctx.getCubeNumber());
		final DynamicObjectCollection chkFormulaSettings = QueryServiceHelper.query("bcm_chkformulasetting",
				"id,multitemplate.fbasedataid.number", chkFilter.toArray());

		final Map<Long, List<String>> chkFormulaId2TemplateNums = chkFormulaSettings.stream()
				.filter(dy -> StringUtils.isNotEmpty(dy.getString("multitemplate.fbasedataid.number")))
				.collect(Collectors.groupingBy(dy -> dy.getLong("id"),
						Collectors.mapping(dy -> dy.getString("multitemplate.fbasedataid.number"), Collectors.toList())));

		// Missing model, year, period, scenario or currency stops the reset with a business
		// exception before any row is deleted.
		if (ctx.getModelId() == null || ctx.getYearId() == null || ctx.getPeriodId() == null
				|| ctx.getScenarioId() == null || ctx.getCurrency() == null) {
			throw new KDBizException(ResManager.loadKDString("体系，情景，财年，期间，币种不允许为空。",
					"ChkCheckServiceHelper_11", "fi-bcm-business", new Object[0]));
		}

		org2TempNums.forEach((org, tempNums) -> {

			List<QFilter> fl = new ArrayList<>();
			fl.add(new QFilter("model", "=", ctx.getModelId()));
			fl.add(new QFilter("year", "=", ctx.getYearId()));
			fl.add(new QFilter("period", "=", ctx.getPeriodId()));
			fl.add(new QFilter("scenario", "=", ctx.getScenarioId()));

			// Org numbers are resolved to member ids through the cube cache; each org is handled
			// with its own filters and deletes.
			Long orgId = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), org).getId();
			fl.add(new QFilter("org", "=", orgId));

			if (orgCurrMap.containsKey(org)) {
				String currencyNum = orgCurrMap.get(org);
				// Currency id 0 is always included so rows stored without a currency are reset
				// along with the org's currency.
				fl.add(new QFilter("currency", "in",
						Arrays.asList(MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), currencyNum).getId(),
								0L)));
			} else {
				fl.add(new QFilter("currency", "in", Arrays.asList(ctx.getCurrencyId(), 0L)));
			}

			// A copy is taken so fl stays free of the template filter and can serve the
			// remaining-status query and the report delete.
			List<QFilter> bcmStatusFilters = new ArrayList<>(fl);

			bcmStatusFilters.add(new QFilter("tmp.number", "in", tempNums));
			// The delete must run before the query so existTempNums lists only templates that
			// still have status rows for this org.
			DeleteServiceHelper.delete("bcm_status", bcmStatusFilters.toArray(new QFilter[0]));
			DynamicObjectCollection tmp = QueryServiceHelper.query("bcm_status", "tmp.number",
					fl.toArray(new QFilter[0]));
			List<String> existTempNums = tmp.stream().map(dy -> dy.getString("tmp.number")).collect(Collectors.toList());
			List<Long> delChkFormulaId = new ArrayList();
			chkFormulaId2TemplateNums.forEach((id, templates) -> {
				// A formula's reports are removed when it has templates and none of them still has
				// a status row. Example: templates [A, B] with remaining [C] deletes; remaining
				// [B] keeps them.
				if (CollectionUtils.isNotEmpty(templates) && CollectionUtils.isEmpty(ListUtils.intersection(existTempNums, templates))) {
					delChkFormulaId.add(id);
				}
			});

			if (CollectionUtils.isNotEmpty(delChkFormulaId)) {
				List<QFilter> chkReportFilters = new ArrayList<>(fl);
				chkReportFilters.add(new QFilter("chkformula", "in", delChkFormulaId));
				// Reports are deleted with the same org, dimension and currency filters plus the
				// chosen formula ids.
				DeleteServiceHelper.delete("bcm_chkreport", chkReportFilters.toArray(new QFilter[0]));
			}
		});
	}


	/**
	 * 改变勾稽报告结果后，处理勾稽状态
	 */
	public static void dealChkStsAfterChangeReport(long modelId, long senceId, long yearId, long periodId,
			long cslschemeId, DynamicObject[] reports) {
		// Org ids come from the changed reports; duplicates only repeat values in the in-filter.
		List<Long> orgs = Arrays.stream(reports).map(r -> r.getLong("org.id")).collect(Collectors.toList());
		// 勾稽结果表
		// 公式未通过
		DynamicObjectCollection queryReports = QueryServiceHelper.query("bcm_chkreport",
				"id," + "chkresulttype," + "process.id," + "org.id," + "chkformula.id",
				new QFilter[] {
						new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex())),// 核对类型-失败
						new QFilter("model", "=", modelId), new QFilter("period", "=", periodId),
						new QFilter("year", "=", yearId), // 年度
						new QFilter("scenario", "=", senceId),
						new QFilter("cslscheme", "in", Arrays.asList(cslschemeId, 0L)),
						new QFilter("org", "in", orgs) });

		Set<String> reportSet = new HashSet<>();
		if (!queryReports.isEmpty()) {
			// As in initStatusMap, only enabled formula settings count, one entry per template.
			List<Long> chkSettingIds = queryReports.stream().map(report -> report.getLong("chkformula.id"))
					.collect(Collectors.toList());
			DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting",
					"id,status,multitemplate.fbasedataid.id", new QFBuilder("id", "in", chkSettingIds).toArray());
			ArrayListMultimap<Long, DynamicObject> enableSetting = ArrayListMultimap.create();

			chkSetting.stream()
					.filter(setting -> CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status")))
					.forEach(set -> enableSetting.put(set.getLong("id"), set));
			if (enableSetting.size() > 0) {
				List<DynamicObject> afterReports = queryReports.stream()
						.filter(chk -> enableSetting.containsKey(chk.getLong("chkformula.id")))
						.collect(Collectors.toList());

				for (DynamicObject rep : afterReports) {
					List<DynamicObject> multi = enableSetting.get(rep.getLong("chkformula.id"));
					for (DynamicObject set : multi) {
						// reportSet keys are org|template|process with a separator, unlike the
						// status-map keys; they mark combinations that still have a failed report.
						String key = rep.get("org.id") + "|" +
								set.get("multitemplate.fbasedataid.id") + "|" +
								rep.get("process.id");
						reportSet.add(key);
					}
				}
			}
		}

		// Loaded as full entities, not queried, so the rows can be changed and saved; the same
		// array later feeds the org-level roll-up, which therefore sees the new values.
		DynamicObject[] queryStatus = BusinessDataServiceHelper.load("bcm_status",
				"id," + "checkedstatus," + "chkresult," + "org.id," + "tmp.id," + "process.id," + "process.number,"
						+ "currency.id," + "currency.number," + "modifytime",
				new QFilter[] {
						new QFilter("model", "=", modelId), new QFilter("period", "=", periodId),
						new QFilter("year", "=", yearId), new QFilter("scenario", "=", senceId),
						new QFilter("cslscheme", "in", Arrays.asList(cslschemeId, 0L)),
						new QFilter("org", "in", orgs) }, null);

		// ERpt活动下组织级(无模板)的状态数据
		List<DynamicObject> orgStatusList_EC = Arrays.stream(queryStatus)
				.filter(s -> s.getLong("tmp.id") == 0 && "ERpt".equals(s.getString("process.number")))
				.collect(Collectors.toList());
		// Rpt活动下组织级(无模板)的状态数据
		List<DynamicObject> orgStatusList_PC = Arrays.stream(queryStatus)
				.filter(s -> s.getLong("tmp.id") == 0 && "Rpt".equals(s.getString("process.number")))
				.collect(Collectors.toList());
		// 定义要更新的status数据
		List<DynamicObject> needUpdateSts = new ArrayList<>(10);
		// 根据本次勾稽报告结果更新各模板的勾稽状态
		for (final DynamicObject rep : reports) {
			final String orgid = rep.getString("org.id");
			final String bpid = rep.getString("process.id");
			// For each template of the changed report's formula: with no failed report left, an
			// UNPASS row becomes PASS; with one left, a PASS row becomes UNPASS. Rows in other
			// states are left as they are.
			rep.getDynamicObjectCollection("chkformula.multitemplate").forEach(tmp -> {
				final String key = orgid + "|" +
						tmp.get("fbasedataid.id") + "|" +
						bpid;
				if (!reportSet.contains(key)) {
					// Match is by org, template and process only; currency and scheme are not
					// compared, and findAny takes one matching row.
					final DynamicObject status = Arrays.stream(queryStatus)
							.filter(sts -> orgid.equals(sts.getString("org.id"))
									&& tmp.getString("fbasedataid.id").equals(sts.getString("tmp.id"))
									&& bpid.equals(sts.getString("process.id")))
							.findAny().orElse(null);
					if (status != null && status.getInt("checkedstatus") == ChkStatusEnum.UNPASS.getStatus()) {
						status.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
						status.set("chkresult", ChkStatusEnum.PASS.getStatus());
						status.set("modifytime", TimeServiceHelper.now());
						needUpdateSts.add(status);
					}
				} else {
					final DynamicObject status = Arrays.stream(queryStatus)
							.filter(sts -> orgid.equals(sts.getString("org.id"))
									&& tmp.getString("fbasedataid.id").equals(sts.getString("tmp.id"))
									&& bpid.equals(sts.getString("process.id")))
							.findAny().orElse(null);
					if (status != null && status.getInt("checkedstatus") == ChkStatusEnum.PASS.getStatus()) {
						status.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
						status.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
						status.set("modifytime", TimeServiceHelper.now());
						needUpdateSts.add(status);
					}
				}
			});
		}
		// Template rows are saved before the roll-up; needUpdateSts tells the roll-up which rows
		// changed in this call.
		SaveServiceHelper.save(needUpdateSts.toArray(new DynamicObject[0]));

		// Run once for ERpt org rows in the EC sense and once for Rpt org rows in the non-EC
		// sense; each returns at once when its list is empty.
		updateOrgAndMergeChkSts(modelId, senceId, yearId, periodId, queryStatus, needUpdateSts, orgStatusList_EC, true);
		updateOrgAndMergeChkSts(modelId, senceId, yearId, periodId, queryStatus, needUpdateSts, orgStatusList_PC,
				false);
	}

	/**
	 * 更新组织的勾稽状态 
	 * 1.更新组织的勾稽状态 
	 * 2.更新合并组织的勾稽状态
	 */
	private static void updateOrgAndMergeChkSts(long modelId, long senceId, long yearId, long periodId,
			DynamicObject[] allStatus, List<DynamicObject> needUpdateStatus, List<DynamicObject> orgStatusList,
			boolean isEC) {
		if (orgStatusList == null || orgStatusList.isEmpty()) {
			return;
		}
		String process = isEC ? "ERpt" : "Rpt";
		// Groups the changed rows and all loaded rows by org id so each org-level row can inspect
		// its own org's rows.
		Map<Long, List<DynamicObject>> org2NeedUpdateStatus = needUpdateStatus.stream()
				.collect(Collectors.groupingBy(s -> s.getLong("org.id")));
		Map<Long, List<DynamicObject>> org2Status = Arrays.stream(allStatus)
				.collect(Collectors.groupingBy(s -> s.getLong("org.id")));

		orgLoop:
		for (DynamicObject orgStatus : orgStatusList) {
			// 组织是否需要计算勾稽
			McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(modelId, senceId, yearId, periodId,
					orgStatus.getLong("org.id"), orgStatus.getString("currency.number"));
			// When the merge control says a check is needed, this org is skipped and the loop
			// moves on to the remaining orgs.
			if (mcStatus.getChkStatus().isNeeded()) {
				continue;
			}
			// 组织勾稽原有状态
			int originalSts = orgStatus.getInt("checkedstatus");
			// 该组织的记账本位币币种编码
			String ecNumber = MemberReader.findEntityMemberById(modelId, orgStatus.getLong("org.id")).getCurrency();

			List<DynamicObject> orgNeedUpSts = org2NeedUpdateStatus.get(orgStatus.getLong("org.id"));
			// 记录本次更新数据的id
			Set<Long> needUpdateIds = new HashSet<>();
			// 只需要优先判断本次核对结果存在不通过即可
			if (orgNeedUpSts != null) {
				// Ids of rows changed in this call, so the full scan below does not examine them
				// twice.
				needUpdateIds = orgNeedUpSts.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
				for (DynamicObject status : orgNeedUpSts) {
					// 判断币种与process所对应的报表币种是否匹配
					if (process.equals(status.getString("process.number"))) {
						if (isCcyMatchBp(isEC, ecNumber, status)) {
							// 如果结果是不通过
							if (ChkStatusEnum.UNPASS.getStatus() == status.getInt("checkedstatus")) {
								orgStatus.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
								orgStatus.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
								orgStatus.set("modifytime", TimeServiceHelper.now());
								SaveServiceHelper.save(new DynamicObject[] { orgStatus });
								updateMergeChkStatus(modelId, senceId, yearId, periodId, orgStatus.getLong("org.id"),
										orgStatus.getString("currency.number"), false);
								// This moves on to the next org, so later orgs in
								// orgStatusList are still processed in this call.
								continue orgLoop;
							}
						} else {
							continue;
						}

					} else {
						continue;
					}
				}
			}
			// 该组织的所有状态数据
			List<DynamicObject> orgAllSts = org2Status.get(orgStatus.getLong("org.id"));
			// 查找是否存在勾稽状态为不通过的数据
			for (DynamicObject status : orgAllSts) {
				if (!process.equals(status.getString("process.number"))) {
					continue;
				}

				// 此次核对结果已经存在
				if (needUpdateIds.contains(status.getLong("id"))) {
					// Rows that belong to this call's updates are skipped and the scan goes on.
					continue;
				}

				// 币种不匹配则跳过
				if (!isCcyMatchBp(isEC, ecNumber, status)) {
					continue;
				}
				// 如果存在不通过，各组织勾稽状态不通过,合并组织不通过
				if (ChkStatusEnum.UNPASS.getStatus() == status.getInt("checkedstatus")) {
					orgStatus.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
					orgStatus.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
					orgStatus.set("modifytime", TimeServiceHelper.now());
					SaveServiceHelper.save(new DynamicObject[] { orgStatus });
					updateMergeChkStatus(modelId, senceId, yearId, periodId, orgStatus.getLong("org.id"),
							orgStatus.getString("currency.number"), false);
					continue orgLoop;
				}
			}

			// 如果原有的组织勾稽状态为不通过或合并勾稽状态为U，更新勾稽状态为通过
			if (isCcyMatchBp(isEC, ecNumber, orgStatus)
					&& (ChkStatusEnum.UNPASS.getStatus() == originalSts
							|| "U".equals(mcStatus.getChkStatus().getStatus()))) {
				orgStatus.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
				orgStatus.set("chkresult", ChkStatusEnum.PASS.getStatus());
				orgStatus.set("modifytime", TimeServiceHelper.now());
				SaveServiceHelper.save(new DynamicObject[] { orgStatus });
				// 如果之前有过不通过的才需要修改合并组织状态
				updateMergeChkStatus(modelId, senceId, yearId, periodId, orgStatus.getLong("org.id"),
						orgStatus.getString("currency.number"), true);
			}
		}
	}

	/**
	 * 判定币种是不是与单据所对应的报表币种一致
	 */
	private static boolean isCcyMatchBp(boolean isEC, String ecNumber, DynamicObject status) {
		// True when the row's currency agrees with the EC sense: with org currency "CNY", a "USD"
		// row gives false for EC and true for non-EC.
		return isEC == status.getString("currency.number").equals(ecNumber);
	}

	/**
	 * 更新下合并组织的勾稽状况,传递币种编码
	 */
	private static void updateMergeChkStatus(long modelId, long sceneId, long yearId, long periodId, long orgId,
			String currency, boolean isPass) {
		// The currency number is passed through so the merge status of that org and currency is
		// updated.
		if (isPass) {
			// 更新勾稽状态成功
			MergeStatusHelper.updateChkStatusSuccess(modelId, sceneId, yearId, periodId, orgId, currency);
		} else {
			// 更新勾稽状态不通过
			MergeStatusHelper.updateChkStatusFail(modelId, sceneId, yearId, periodId, orgId, currency);

		}
	}

	/**
	 * 根据勾稽报告Id获取模板的勾稽状态
	 * 
	 * @param reportIds
	 *            勾稽报告Id
	 * @return key=模板编码,value=Pair<记账本位币活动的勾稽状态,结果外币活动的勾稽状态>
	 */
	@SDKMark
	public static Map<String, Pair<ChkStatusEnum, ChkStatusEnum>> getTemplateChkStatus(List<Long> reportIds) {

		// One row comes back per template entry of each report's formula; model, org, year, period
		// and scenario are then taken from the first row only, while templates are taken from all
		// rows.
		DynamicObjectCollection reports = QueryServiceHelper.query("bcm_chkreport",
				"model,scenario,year,period,org,process,chkformula.multitemplate.fbasedataid.number",
				new QFilter[] { new QFilter("id", "in", reportIds) });
		if (CollectionUtils.isEmpty(reports)) {
			throw new KDBizException("cannot find any reports!");
		}
		Set<String> templateNumbers = new HashSet<>();
		reports.forEach(report -> {
			templateNumbers.add(report.getString("chkformula.multitemplate.fbasedataid.number"));
		});
		DynamicObject dynamicObject = reports.get(0);
		long modelId = dynamicObject.getLong("model");
		long orgId = dynamicObject.getLong("org");
		// 包含合并组织本身以及所有共享组织的orgId
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(orgId);
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, orgId);
		// For a shared org the base node's share nodes are added, otherwise the org's own share
		// nodes, so status rows of every copy of the org are read.
		if (entityNode.isShare()) {
			entityNode.getBaseTreeNode().getShareNodes().forEach(node -> orgIds.add(node.getId()));
		} else {
			entityNode.getShareNodes().forEach(node -> orgIds.add(node.getId()));
		}

		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("org", "in", orgIds);
		qFilter.and("period", "=", dynamicObject.getLong("period"));
		qFilter.and("year", "=", dynamicObject.getLong("year"));
		qFilter.and("scenario", "=", dynamicObject.getLong("scenario"));
		String modelNumber = MemberReader.findModelNumberById(modelId);
		List<Long> erptProcessIds = new ArrayList<>();
		List<Long> rptProcessIds = new ArrayList<>();
		ParamConstant.ERptProcess.forEach(bp -> {
			erptProcessIds.add(MemberReader.findProcessMemberByNum(modelNumber, bp).getId());
		});
		ParamConstant.RptProcess.forEach(bp -> {
			rptProcessIds.add(MemberReader.findProcessMemberByNum(modelNumber, bp).getId());
		});
		qFilter.and("process", "in", CollectionUtils.union(erptProcessIds, rptProcessIds));
		qFilter.and("tmp.number", "in", templateNumbers);
		// Status rows of all ERpt and Rpt processes for the templates; with none, an empty map is
		// returned.
		DynamicObjectCollection status = QueryServiceHelper.query("bcm_status",
				"tmp.number,process,chkresult,isnewgenerate,currency.number",
				new QFilter[] { qFilter });

		Map<String, Pair<ChkStatusEnum, ChkStatusEnum>> result = new HashMap<>();//Pair<P1,P2>, P1代表记账本位币，P2代表结果外币
		if (CollectionUtils.isEmpty(status)) {
			return result;
		}
		Map<String, ChkStatusEnum> erptResult = new HashMap<>();
		Map<String, ChkStatusEnum> rptResult = new HashMap<>();

		for (DynamicObject s : status) {
			// Any row not marked NEW aborts with a localized message asking to rerun the check in
			// the report.
			if (!ChkStatusGenEnum.NEW.getGenerateType().equals(s.getString("isnewgenerate"))) {
				throw new KDBizException(
						ResManager.loadKDString("存在旧版本数据，请先在报表重新进行勾稽检查！", "ChkCheckStatusHelper_1", "fi-bcm-business",
								new Object[0]));
			}
			// Each row feeds the ERpt map or the Rpt map depending on its process.
			collectResult(erptProcessIds, erptResult, s);
			collectResult(rptProcessIds, rptResult, s);
		}
		// Templates with an ERpt result get (ERpt, Rpt or UNCHECK); templates seen only under Rpt
		// get (UNCHECK, Rpt).
		erptResult.forEach((k, v) -> {
			result.putIfAbsent(k, Pair.onePair(v, rptResult.containsKey(k) ? rptResult.get(k) : ChkStatusEnum.UNCHECK));
		});
		rptResult.forEach((k, v) -> {
			result.putIfAbsent(k, Pair.onePair(ChkStatusEnum.UNCHECK, v));
		});
		return result;
	}

	/**
	 * 收集勾稽结果
	 * @param processIds 活动ID集合
	 * @param result 模板勾稽结果
	 * @param s 勾稽状态行
	 */
	private static void collectResult(List<Long> processIds, Map<String, ChkStatusEnum> result, DynamicObject s) {
		// Precedence per template: UNPASS is final; a stored PASS is replaced only by UNPASS;
		// otherwise any known status overwrites. Rows arriving as PASS, then another known result,
		// then UNPASS end as UNPASS. Unknown codes are ignored.
		if (processIds.contains(s.getLong("process"))) {
			String templateNumber = s.getString("tmp.number");
			if (result.get(templateNumber) == ChkStatusEnum.UNPASS) {
				return;
			}
			int chkresult = s.getInt("chkresult");
			if (result.get(templateNumber) == ChkStatusEnum.PASS && chkresult != ChkStatusEnum.UNPASS.getStatus()) {
				return;
			}
			ChkStatusEnum statusEnum = ChkStatusEnum.getStatusEnum(chkresult);
			if (statusEnum != null) {
				result.put(templateNumber, statusEnum);
			}
		}
	}

	/**
	 * 查询组织的勾稽状态，共享组织按其基础组织的状态数据查询
	 */
	public static Map<SingleDimComposition, ChkStatusEnum> queryOrgChkCheckStatus(
			MergeOrgChkCheckStatus mergeOrgChkCheckStatus) {
		// Orgs holding a valid check key are reported as CHECKING for every requested process and
		// are not queried; other orgs contribute their own id, base member id and both currencies
		// to the filters.
		LOG.info("queryOrgChkCheckStatus param:" + mergeOrgChkCheckStatus);
		Map<SingleDimComposition, ChkStatusEnum> statusMap = new HashMap<>();

		List<EntityDimensionVO> org = mergeOrgChkCheckStatus.getOrg();
		Set<Long> validOrgIds = new HashSet<>();
		Set<Long> validCurrencyIds = new HashSet<>();
		Map<Long, EntityDimensionVO> orgId2DimensionVO = new HashMap<>();
		Map<Long, Long> orgBaseId2orgId = new HashMap<>();
		Map<Long, String> processId2Number = new HashMap<>();
		org.forEach(entityDimensionVO -> {
			String key = ChkCheckServiceHelper.generateKey(mergeOrgChkCheckStatus.getModelNumber(),
					entityDimensionVO.getNumber(),
					mergeOrgChkCheckStatus.getScenarioNumber(),
					mergeOrgChkCheckStatus.getYearNumber(),
					mergeOrgChkCheckStatus.getPeriodNumber());
			if (ChkCheckServiceHelper.isKeyValid(key)) {
				// 该组织正在勾稽，默认是勾稽中
				mergeOrgChkCheckStatus.getProcessIds().forEach(processId -> {
					ChkStatusEnum cse = statusMap.putIfAbsent(new SingleDimComposition(entityDimensionVO.getId(), processId),
							ChkStatusEnum.CHECKING);
				});
			} else {
				orgId2DimensionVO.put(entityDimensionVO.getId(), entityDimensionVO);
				// Lets rows stored under the base org be reported under the requested org id; if
				// two requested orgs share a base, the later one wins.
				orgBaseId2orgId.put(entityDimensionVO.getBaseMemberId(), entityDimensionVO.getId());
				validOrgIds.add(entityDimensionVO.getId());
				validOrgIds.add(entityDimensionVO.getBaseMemberId());
				validCurrencyIds.add(entityDimensionVO.getEcCurrencyId());
				validCurrencyIds.add(entityDimensionVO.getPcCurrencyId());
			}
		});
		mergeOrgChkCheckStatus.getProcess().forEach(vo -> processId2Number.put(vo.getId(), vo.getNumber()));
		// Only org-level rows (template 0) of the new generation are read, newest first.
		QFilter qFilter = QFilter.of("scenario=? and year=? and period=?",
				mergeOrgChkCheckStatus.getScenarioId(),
				mergeOrgChkCheckStatus.getYearId(),
				mergeOrgChkCheckStatus.getPeriodId()
		);
		qFilter.and(new QFilter("currency", "in", validCurrencyIds));
		qFilter.and(new QFilter("org", "in", validOrgIds));
		qFilter.and(new QFilter("process", "in", mergeOrgChkCheckStatus.getProcessIds()));
		qFilter.and(new QFilter("tmp", "=", 0L));
		qFilter.and(new QFilter("isnewgenerate", "=", ChkStatusGenEnum.NEW.getGenerateType()));

		DynamicObjectCollection status = QueryServiceHelper.query("bcm_status",
				"org,process,currency,checkedstatus",
				qFilter.toArray(),
				"modifytime desc");

		Set<SingleDimComposition> unfitKeys = new HashSet<>();
		status.forEach(dy -> {
			SingleDimComposition key;
			if (orgBaseId2orgId.containsKey(dy.getLong("org"))) {
				key =
						new SingleDimComposition(orgBaseId2orgId.get(dy.getLong("org")), dy.getLong("process"));
			} else {
				key =
						new SingleDimComposition(dy.getLong("org"), dy.getLong("process"));
			}

			// computeIfAbsent keeps the first fitting row per key, which is the newest. A fitting
			// row is an ERpt process with the org's EC currency or another process with its PC
			// currency; a non-fitting row returns null, so no entry is made and the key is
			// remembered.
			statusMap.computeIfAbsent(key, k -> {
				if (orgId2DimensionVO.containsKey(k.getOrgId())) {
					if (ParamConstant.ERptProcess.contains(processId2Number.get(dy.getLong("process"))) &&
							dy.getLong("currency") == orgId2DimensionVO.get(k.getOrgId()).getEcCurrencyId()) {
						return ChkStatusEnum.getStatusEnum(dy.getInt("checkedstatus"));
					}
					if (!ParamConstant.ERptProcess.contains(processId2Number.get(dy.getLong("process"))) &&
							dy.getLong("currency") == orgId2DimensionVO.get(k.getOrgId()).getPcCurrencyId()) {
						return ChkStatusEnum.getStatusEnum(dy.getInt("checkedstatus"));
					}
					unfitKeys.add(k);
					return null;
				}
				// A row whose org was not requested fixes the entry to PASS; a row whose currency
				// does not fit its process gives PASS only when no fitting row exists for that key.
				return ChkStatusEnum.PASS;
			});
		});
		// Runs after all rows, so only keys without any fitting row fall back to PASS; CHECKING
		// and fitted entries are kept.
		unfitKeys.forEach(k -> statusMap.putIfAbsent(k, ChkStatusEnum.PASS));
		LOG.info("queryOrgChkCheckStatus return:" + statusMap);
		return statusMap;
	}

	/**
	 * 检查是否存在产生于新版本的新的勾稽状态
	 */
	public static boolean checkHasNewStatus(MergeOrgChkCheckStatus mergeOrgChkCheckStatus) {
		// Existence check for new-generation org-level rows of the given orgs and processes in the
		// scenario, year and period; model and currency are not filtered.
		QFilter qFilter = QFilter.of("scenario=? and year=? and period=?",
				mergeOrgChkCheckStatus.getScenarioId(),
				mergeOrgChkCheckStatus.getYearId(),
				mergeOrgChkCheckStatus.getPeriodId()
		);
		qFilter.and(new QFilter("org", "in", mergeOrgChkCheckStatus.getOrgIds()));
		qFilter.and(new QFilter("process", "in", mergeOrgChkCheckStatus.getProcessIds()));
		qFilter.and(new QFilter("tmp", "=", 0L));
		qFilter.and(new QFilter("isnewgenerate", "=", ChkStatusGenEnum.NEW.getGenerateType()));
		return QueryServiceHelper.exists("bcm_status", qFilter.toArray());
	}

}

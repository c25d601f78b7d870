/*
 * Saves, copies, checks and deletes inner-trade reports, each made of a header record in
 * bcm_intrreportentity and one bcm_extenddata_bus row per table row. Callers' currency ids are
 * first resolved by getRealCurrencyId, so EC or DC turns into the entity's own currency, and
 * entity ids are mapped to base members before any query, save or delete. saveReport and
 * copyRptData replace a report's rows inside one transaction: the stored rows for the same org,
 * period, currency and data model are deleted and the new rows are saved. setIntrRowOldId lets
 * resubmitted rows keep their stored ids by matching unique-field keys. copyRptData filters source
 * rows through checkData and checkIntrData, shifts their row numbers by the template area offset
 * and runs the smart merge calculation before saving. The rest are status updates, resets, lookups
 * and display-name helpers built on the same keys.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.enums.innertrade.IntrRptGenTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 内部交易报表公共方法
 */
public class IntrReportHelper {

	/**
	 * Shared logger for this class: the transactional methods log errors here before rethrowing,
	 * and checkData logs rejected rows at info level.
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrReportHelper.class);

	/**
	 * Header columns common to every header load; getReportInfo and saveReport add the snapshot
	 * columns spreadjson and data, and updateStatus adds the dimension ids.
	 */
	public static final String BASE_FIELD = "id,reportstatus,gentype,currency.id,completer,completetime,commitor,committime,firstcommittime,committimes,sendbacker,sendbacktime,sendbacktimes,creator,createtime,modifier,modifytime";
	
	/**
	 * Joins the "AIT" prefix and the row number in the sid column, for example row 12 gives
	 * "AIT_12", which copyRptData parses back. getUniqueKey also uses it to join key parts.
	 */
	private static final String SPLIT_SYMBOL = "_";

	/**
	 * Joins number and name in getDisplayName, so number "1001" and name "Head" give "1001|Head".
	 */
	public static final String DIM_SEPARATOR = "|";

	/**
	 * 获取交易报表，不含填报内容、快照
	 *
	 * @param modelId
	 * @param templateId
	 * @param entityId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param currencyId 数字币种
	 * @return
	 */
	public static DynamicObject getReportBaseInfo(Long modelId, Long templateId, Long entityId, Long scenarioId,
			Long yearId, Long periodId, Long currencyId) {
		// The currency is resolved before the lookup because headers are saved with the real
		// currency id (see saveReport), so a query with the EC or DC id itself would match
		// nothing.
		currencyId = getRealCurrencyId(modelId, entityId, currencyId).p1;
		return getReport(modelId, templateId, entityId, scenarioId, yearId, periodId, currencyId, BASE_FIELD);
	}

	/**
	 * 获取交易报表，含快照、填报内容
	 * 
	 * @param modelId
	 * @param templateId
	 * @param entityId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param currencyId 数字币种
	 * @return
	 */
	public static DynamicObject getReportInfo(Long modelId, Long templateId, Long entityId, Long scenarioId,
			Long yearId, Long periodId, Long currencyId) {
		currencyId = getRealCurrencyId(modelId, entityId, currencyId).p1;
		// Same lookup as getReportBaseInfo, plus the spreadsheet snapshot and its data columns.
		String selectFileds = BASE_FIELD + ",spreadjson,data";
		return getReport(modelId, templateId, entityId, scenarioId, yearId, periodId, currencyId, selectFileds);
	}

	/**
	 * 返回币种ID 、编码
	 * 
	 * @param modelId
	 * @param entityId
	 * @param currencyId 数字币种
	 * @return
	 */
	public static Pair<Long, String> getRealCurrencyId(Long modelId, Long entityId, Long currencyId) {
		// Only the EC and DC members are replaced. For them the entity member's currency number is
		// looked up as a currency member; any other currency passes through unchanged. p1 is the
		// id and p2 the number, and the number is what the ext-data rows store.
		String modelNum = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberById(modelNum, currencyId);
		if (CurrencyEnum.EC.getNumber().equals(currencyNode.getNumber())
				|| CurrencyEnum.DC.getNumber().equals(currencyNode.getNumber())) {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, entityId);
			currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, orgNode.getCurrency());
		}
		return Pair.onePair(currencyNode.getId(), currencyNode.getNumber());
	}

	/**
	 * Every header lookup, save and delete goes through this, so all of them use the base member
	 * returned by change2BaseMember as the entity key.
	 */
	private static Long getEntityBaseId(Long modelId, Long entityId) {
		return MemberReader.change2BaseMember(MemberReader.findModelNumberById(modelId), entityId);
	}

	/**
	 * 查询币种id -> 已经确定了为真实币种
	 * 
	 * @param modelId
	 * @param currencyId
	 * @return
	 */
	public static DynamicObject getCurrencyDyn(Long modelId, Long currencyId) {
		// Both the id and the model must match, and the row comes from the cache-backed load, so
		// repeated calls with the same ids do not hit the database each time.
		QFilter idFilter = new QFilter("id", "=", currencyId);
		QFilter modelFilter = new QFilter("model.id", "=", modelId);
		return BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number",
				new QFilter[] { idFilter, modelFilter });
	}

	/**
	 * 保存交易报表，EC、DC币种按组织本位币保存
	 *
	 * @param rptData
	 * @return
	 */
	public static Long saveReport(IntrReportData rptData) {
		// The header is loaded with its snapshot columns so an existing report is updated in place
		// rather than duplicated.
		String selectFileds = BASE_FIELD + ",spreadjson,data";
		Pair<Long, String> realCurrency = getRealCurrencyId(rptData.getModel().p1, rptData.getEntity().p1,
				rptData.getCurrency().p1);
		DynamicObject rpt = getReport(rptData.getModel().p1, rptData.getTemplateId(), rptData.getEntity().p1,
				rptData.getScenario().p1, rptData.getYear().p1, rptData.getPeriod().p1, realCurrency.p1, selectFileds);
		// A single timestamp is used for creation and modification, so a new report has equal
		// createtime and modifytime.
		Date now = new Date();
		if (rpt == null) {
			rpt = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
			rpt.set("model", rptData.getModel().p1);
			rpt.set("papertemplate", rptData.getTemplateId());
			// The base entity id is stored, which is the same value getReport filters on, so the
			// next save finds this record again.
			rpt.set("entity", getEntityBaseId(rptData.getModel().p1, rptData.getEntity().p1));
			rpt.set("scenario", rptData.getScenario().p1);
			rpt.set("year", rptData.getYear().p1);
			rpt.set("period", rptData.getPeriod().p1);
			rpt.set("currency", realCurrency.p1);
			rpt.set("creator", rptData.getActionUserId());
			rpt.set("createtime", now);
			rpt.set("modifier", rptData.getActionUserId());
			rpt.set("modifytime", now);
		} else {
			rpt.set("modifier", rptData.getActionUserId());
			rpt.set("modifytime", now);
		}
		// Every save puts the report back to EDITING, whatever status it had before.
		rpt.set("reportstatus", IntrReportStatusEnum.EDITING.value);
		rpt.set("gentype", rptData.getType().value);
		rpt.set("spreadjson", rptData.getSpreadJson());
		rpt.set("data", rptData.getSpreadManager());
		// Order inside the transaction: setIntrRowOldId reads the stored rows before deleteExtData
		// removes them, and only after that are the new rows and then the header saved. If the
		// lookup ran after the delete, no ids could be reused. Any Throwable rolls back all four
		// steps and is rethrown as a KDBizException that carries its message.
		try (TXHandle tx = TX.required()) {
			try {
				DynamicObject template = BusinessDataServiceHelper.loadSingle(rptData.getTemplateId(),
						"bcm_papertemplate", "id,mergenode.number,usage");
				setIntrRowOldId(rptData, template);
				deleteExtData(rptData.getModel().p2, rptData.getEntity().p2, rptData.getScenario().p2,
						rptData.getYear().p2, rptData.getPeriod().p2, realCurrency.p2,
						template.getString("mergenode.number"));
				saveExtModelData(rptData, realCurrency.p2, template.getString("mergenode.number"));
				SaveServiceHelper.save(new DynamicObject[] { rpt });
			} catch (Throwable t) {
				tx.markRollback();
				log.error("--保存内部交易报表数据出错--", t);
				throw new KDBizException(
						String.format(
								ResManager.loadKDString("操作失败:%s", "IntrReportHelper_13", "fi-bcm-business", new Object[0]),
								t.getMessage()));
			}
		}
		// The header id is read from rpt after the transaction, for new and existing reports
		// alike.
		return rpt.getLong("id");
	}

	/**
	 * For each stored row, the values of the unique fields are joined with "#" into a key that
	 * maps to the row's id. Each submitted row then gets the id of the stored row with the same
	 * key, or null when there is none, and a null id makes getExtDataDyn build a row without an
	 * id. Example: unique values "A" and null give the key "A#", because null becomes "". When two
	 * stored rows share a key, the later one in the list wins.
	 */
	private static void setIntrRowOldId(IntrReportData rptData, DynamicObject template) {
		// With no submitted rows nothing is matched. saveReport still deletes the stored rows and
		// saves an empty list.
		if (rptData.getTable().getRows() == null || rptData.getTable().getRows().isEmpty()) {
			return;
		}
		Map<String, Long> oldIdMap = new HashMap<>(16);
		List<IntrField> uniqueFields = IntrReportHelper.getUniqueFields(rptData.getTable().getHead(),
				template.getString("usage"));
		Pair<Long, String> realCurrency = IntrReportHelper.getRealCurrencyId(rptData.getModel().p1,
				rptData.getEntity().p1, rptData.getCurrency().p1);
		// The query uses the real currency, the same one the delete in saveReport will use, so the
		// ids found here belong to exactly the rows about to be replaced.
		IntrMergeParam param = new IntrMergeParam(rptData.getModel(), template.getLong("id"), rptData.getEntity(),
				rptData.getScenario(), rptData.getYear(), rptData.getPeriod(), realCurrency);
		IntrTable intrTable = QueryIntrDataHelper.queryIntrDataByParam(param);
		if (intrTable != null && intrTable.getRows() != null && !intrTable.getRows().isEmpty()) {
			intrTable.getRows().forEach(r -> {
				List<String> key = new ArrayList<>(16);
				uniqueFields.forEach(f -> {
					Object v = r.getData().get(f.getNumber());
					String valueStr = null;
					if (v instanceof BigDecimal) {
						// BigDecimals are normalised without trailing zeros on both sides, so a
						// stored 12.50 and a submitted 12.5 give the same key part "12.5".
						valueStr = ((BigDecimal) v).stripTrailingZeros().toString();
					} else {
						valueStr = (v == null ? "" : v.toString());
					}
					key.add(valueStr);
				});
				oldIdMap.put(String.join("#", key), r.getId());
			});
		}
		// When nothing is stored, submitted rows keep whatever ids they already carry.
		if (!oldIdMap.isEmpty()) {
			rptData.getTable().getRows().forEach(r -> {
				List<String> key = new ArrayList<>(16);
				uniqueFields.forEach(f -> {
					Object v = r.getData().get(f.getNumber());
					// This must build the key exactly as the loop above does, including BigDecimal
					// normalisation and "" for null, or no key would ever match.
					key.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toString() : (v == null ? "" : v.toString()));
				});
				r.setId(oldIdMap.get(String.join("#", key)));
			});
		}
	}

	/**
	 * 保存拓展模型数据
	 * 
	 * @param rptData
	 * @param currencyNum 真实币种编码
	 * @param mergeExtNum
	 */
	private static void saveExtModelData(IntrReportData rptData, String currencyNum, String mergeExtNum)
			throws ParseException {
		// Throws ParseException when a date field holds text DateTimeUtils cannot parse. Inside
		// saveReport this rolls back the whole save.
		List<IntrField> head = rptData.getTable().getHead();
		List<IntrRow> rows = rptData.getTable().getRows();
		List<DynamicObject> dynDatas = getExtDataDyn(rptData.getModel().p2, rptData.getEntity().p2,
				rptData.getScenario().p2, rptData.getYear().p2, rptData.getPeriod().p2, currencyNum, mergeExtNum, head,
				rows);
		SaveServiceHelper.save(dynDatas.toArray(new DynamicObject[0]));
	}

	/**
	 * Builds one unsaved bcm_extenddata_bus object per row. The fixed process "ADJ" and audittrail
	 * "EntityInput", together with datamodel and extendsgroup, are the same values deleteExtData
	 * filters on, so rows written here are the ones a later replace removes.
	 */
	private static List<DynamicObject> getExtDataDyn(String modelNum, String entityNum, String sceneNum,
			String yearNum, String periodNum, String currencyNum, String mergeExtNum, List<IntrField> head,
			List<IntrRow> rows) throws ParseException {
		List<DynamicObject> dynDatas = new ArrayList<>(rows.size());
		// The group number is resolved once per call, from the model id found by its show number.
		// The lookup is cached per thread and throws when the data model has no group.
		String groupNum = getGroupNumByModelNum(MemberReader.findModelIdByShowNum(modelNum), mergeExtNum);
		for (IntrRow row : rows) {
			Map<String, Object> data = row.getData();
			DynamicObject extData = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
			// A row with an id overwrites that stored record. Without an id a new object is saved.
			if (row.getId() != null) {// 更新
				extData.set("id", row.getId());
			}
			extData.set("modelnumber", modelNum);
			extData.set("scenario", sceneNum);
			extData.set("year", yearNum);
			extData.set("period", periodNum);
			extData.set("currency", currencyNum);
			extData.set("datamodel", mergeExtNum);
			extData.set("extendsgroup", groupNum);
			extData.set("process", "ADJ");
			extData.set("audittrail", "EntityInput");
			extData.set("org", entityNum);
			if (row.getRowNumber() != null) {
				// Rows without a row number get no sid. copyRptData then numbers such rows from
				// the template's start row.
				extData.set("sid", "AIT" + SPLIT_SYMBOL + row.getRowNumber());
			}
			for (IntrField field : head) {
				Object value = data.get(field.getNumber());
				// Both plain date fields and enum fields of date type are stored as parsed dates.
				// Every other value is written unchanged under the field's bound column.
				if (value != null && ((DataTypeEnum.DATETP.getOIndex().equals(field.getDataType())
						|| DataTypeEnum.DATETP.getOIndex().equals(field.getEunmDataType())))) {
					value = DateTimeUtils.parseStrDate(value.toString());
				}
				extData.set(field.getBoundField(), value);
			}
			dynDatas.add(extData);
		}
		return dynDatas;
	}

	/**
	 * The model id is only used to find the base entity; the filter itself has no model condition.
	 * saveReport handles a null result by building a new header.
	 */
	public static DynamicObject getReport(Long modelId, Long templateId, Long entityId, Long scenarioId, Long yearId,
			Long periodId, Long currencyId, String selectFileds) {
		QFBuilder qf = new QFBuilder();
		qf.add("papertemplate", "=", templateId);
		qf.add("entity", "=", getEntityBaseId(modelId, entityId));
		qf.add("scenario", "=", scenarioId);
		qf.add("year", "=", yearId);
		qf.add("period", "=", periodId);
		qf.add("currency", "=", currencyId);
		return BusinessDataServiceHelper.loadSingle("bcm_intrreportentity", selectFileds, qf.toArray());
	}

	/**
	 * Status-specific audit fields are set before the status itself. COMPLETE records the
	 * completer. REPORTED stamps firstcommittime only when it is still empty and raises
	 * committimes, for example from 2 to 3. REJECTED records the sender and raises sendbacktimes.
	 * Any other status changes only reportstatus and is saved the same way.
	 */
	public static void updateStatus(Long actionUserId, Long reportId, String status, String executeSourceType) {
		String selectFields = BASE_FIELD
				+ ",model.id,papertemplate.id,entity.id,scenario.id,year.id,period.id,currency.id";
		Date now = new Date();
		// The report is loaded before the transaction opens, and only the save runs inside it.
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "bcm_intrreportentity", selectFields);
		try (TXHandle tx = TX.required()) {
			try {
				if (IntrReportStatusEnum.COMPLETE.value.equals(status)) {
					report.set("completer", actionUserId);
					report.set("completetime", now);
				}
				if (IntrReportStatusEnum.REPORTED.value.equals(status)) {
					if (report.getDate("firstcommittime") == null) {
						report.set("firstcommittime", now);
					}
					report.set("commitor", actionUserId);
					report.set("committime", now);
					report.set("committimes", report.getInt("committimes") + 1);
				}
				if (IntrReportStatusEnum.REJECTED.value.equals(status)) {
					report.set("sendbacker", actionUserId);
					report.set("sendbacktime", now);
					report.set("sendbacktimes", report.getInt("sendbacktimes") + 1);
				}
				report.set("reportstatus", status);
				SaveServiceHelper.save(new DynamicObject[] { report });
			} catch (Throwable t) {
				tx.markRollback();
				log.error("更新内部交易报表状态出错。", t);
				// Failures roll back and are rethrown with the original Throwable as cause and its
				// message as the error description.
				throw new KDBizException(t, new ErrorCode("", t.getMessage()), new Object[0]);
			}
		}
	}

	/**
	 * 整表重置
	 *
	 * @param param must: modelId templateId entityId scenario year period
	 */
	public static void resetTable(IntrMergeParam param) {
		// No currency is required because the reset deletes every currency version of the report.
		if (param.getModel() == null || param.getTemplateId() == null || param.getEntity() == null
				|| param.getScenario() == null || param.getYear() == null || param.getPeriod() == null) {
			throw new KDBizException(ResManager.loadKDString("整表重置参数不全，重置失败。", "IntrReportHelper_2", "fi-bcm-business", new Object[0]));
		}

		DynamicObject template = BusinessDataServiceHelper.loadSingle(param.getTemplateId(), "bcm_papertemplate",
				"id,mergenode.number");
		try (TXHandle tx = TX.required()) {
			try {
				// The header and the ext rows of all currencies are deleted in one transaction, so
				// either both are removed or neither is.
				deleteReport(param.getModel().p1, param.getTemplateId(), param.getEntityStorageId(),
						param.getScenario().p1, param.getYear().p1, param.getPeriod().p1);
				deleteAllCurrencyExtData(param.getModel().p2, param.getEntity().p2, param.getScenario().p2,
						param.getYear().p2, param.getPeriod().p2, template.getString("mergenode.number"));
			} catch (Throwable t) {
				tx.markRollback();
				log.error("整表重置出错。", t);
				throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)), new Object[0]);
			}
		}
	}

	/**
	 * Unlike getReport, this filter includes the model and has no currency condition, so every
	 * currency variant of the header matches.
	 */
	public static void deleteReport(Long modelId, Long templateId, Long entityId, Long sceneId, Long yearId,
			Long periodId) {
		QFBuilder rqf = new QFBuilder();
		rqf.add("model", "=", modelId);
		rqf.add("papertemplate", "=", templateId);
		rqf.add("entity", "=", getEntityBaseId(modelId, entityId));
		rqf.add("scenario", "=", sceneId);
		rqf.add("year", "=", yearId);
		rqf.add("period", "=", periodId);
		DeleteServiceHelper.delete("bcm_intrreportentity", rqf.toArray());
	}

	public static void deleteAllCurrencyExtData(String modelNum, String entityNum, String sceneNum, String yearNum,
			String periodNum, String dataModel) {
		// Passing null makes deleteExtData leave out the currency condition.
		deleteExtData(modelNum, entityNum, sceneNum, yearNum, periodNum, null, dataModel);
	}

	public static void deleteExtData(String modelNum, String entityNum, String sceneNum, String yearNum,
			String periodNum, String currencyNum, String dataModel) {
		QFBuilder qf = new QFBuilder();
		qf.add("modelnumber", "=", modelNum);
		qf.add("org", "=", entityNum);
		qf.add("scenario", "=", sceneNum);
		qf.add("year", "=", yearNum);
		qf.add("period", "=", periodNum);
		// A blank currency removes the condition, which widens the delete to all currencies.
		if (StringUtils.isNotBlank(currencyNum)) {
			qf.add("currency", "=", currencyNum);
		}
		qf.add("datamodel", "=", dataModel);
		// The extendsgroup, process and audittrail conditions restrict the delete to rows with the
		// values getExtDataDyn writes. Ext rows with other process or audittrail values for the
		// same org and period are kept.
		qf.add("extendsgroup", "=", getGroupNumByModelNum(MemberReader.findModelIdByShowNum(modelNum), dataModel));
		qf.add("process", "=", "ADJ");
		qf.add("audittrail", "=", "EntityInput");
		DeleteServiceHelper.delete("bcm_extenddata_bus", qf.toArray());
	}

	/**
	 * 查询财务报表
	 * 
	 * @param modelId ModelID
	 * @param tmplId  模板ID
	 * @param entityId 组织ID
	 * @param sceneId  情景ID
	 * @param yearId   财年ID
	 * @param periodId 期间ID
	 * @return Entity
	 */
	public static DynamicObject getExtReport(Long modelId, Long tmplId, Long entityId, Long sceneId, Long yearId,
			Long periodId) {
		// The financial report is looked up in the entity's currency for that year and period, not
		// in a currency passed by the caller.
		DynamicObject dyn = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearId, periodId);
		QFilter qf = new QFilter("model", "=", modelId).and("fyear", "=", yearId).and("period", "=", periodId)
				.and("scene", "=", sceneId).and("currency", "=", dyn.getLong("id"))
				.and("entity", "=", entityId).and("template", "=", tmplId);
		DynamicObject rpt = BusinessDataServiceHelper.loadSingleFromCache("bcm_reportentity", "id,modifier.id",
				qf.toArray());
		// A report whose modifier id is 0 counts as not found. Both that case and a missing report
		// are logged and give null.
		if (rpt != null && rpt.getLong("modifier.id") != 0) {
			return rpt;
		}
		log.error(String.format("体系ID：%s，模板ID：%s，组织ID：%s，情景ID：%s，财年ID：%s，期间ID：%s，币种ID：%s，找不到对应报表修改人。", modelId,
				tmplId, entityId, sceneId, yearId, periodId, dyn.getLong("id")));
		return null;
	}

	public static Map<String, IDNumberTreeNode> getSellerBuyerEntity(Long modelId, Tuple<Long, String, String> entity,
			SimpleItem scene, SimpleItem year, SimpleItem period, String search) {
		Map<String, IDNumberTreeNode> reulst = new HashMap<>(16);
		String modelCubeNumber = MemberReader.findModelNumberById(modelId);
		// Each value list from getSortEntity is represented only by its first id. Non-leaf members
		// are skipped, and results are keyed by member number, so equal numbers overwrite each
		// other.
		Map<String, List<Long>> orgByChangeType = IntrEntityHelper.getSortEntity(modelId, scene.getId(),
				year.getId(), period.getId(), Pair.onePair(entity.p2, entity.p3));
		for (Map.Entry<String, List<Long>> kv : orgByChangeType.entrySet()) {
			IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelCubeNumber, "Entity",
					kv.getValue().get(0));
			if (!orgNode.isLeaf()) {
				continue;
			}
			// The search is a case-sensitive substring test on number or name. A null or blank
			// search keeps every leaf.
			if (StringUtils.isNotBlank(search)) {
				if (orgNode.getNumber().contains(search) || orgNode.getName().contains(search)) {
					reulst.put(orgNode.getNumber(), orgNode);
				}
			} else {
				reulst.put(orgNode.getNumber(), orgNode);
			}
		}
		return reulst;
	}

	/**
	 * 内部交易-从其他期间复制报表数据，保存报表后重新删除并保存经智能合并计算的数据。
	 * 
	 * @param modelId        体系ID
	 * @param userId         执行操作用户ID
	 * @param sceneId        当前情景ID
	 * @param targetYearId   目标财年-当前财年
	 * @param targetPeriodId 目标期间-当前期间
	 * @param sourceYearId   复制财年
	 * @param sourcePeriodId 复制期间
	 * @param tmplOrgs       Multimap<Pair<源表ID,目标表ID>,Entity>
	 */
	public static void copyRptData(long modelId, long userId, Long sceneId, Long targetYearId, Long targetPeriodId,
			Long sourceYearId, Long sourcePeriodId, Multimap<Pair<Long, Long>, IDNumberTreeNode> tmplOrgs) {
		// Flow per template pair and org: validate and renumber the source rows, then in one
		// transaction save the target header, delete the target rows, run the smart merge
		// calculation and save the new rows.
		String modelShowNumber = MemberReader.findModelSNumberById(modelId);
		String modelNumber = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
		IDNumberTreeNode targetYearNode = MemberReader.findFyMemberById(modelNumber, targetYearId);
		IDNumberTreeNode targetPeriodNode = MemberReader.findPeriodMemberById(modelNumber, targetPeriodId);
		IDNumberTreeNode sourceYearNode = MemberReader.findFyMemberById(modelNumber, sourceYearId);
		IDNumberTreeNode sourcePeriodNode = MemberReader.findPeriodMemberById(modelNumber, sourcePeriodId);
		for (Pair<Long, Long> tmplPair : tmplOrgs.keySet()) {
			Long sourceTmplId = tmplPair.p1;
			Long targetTmplId = tmplPair.p2;
			DynamicObject sourceTmplInfo = IntrTemplateHelper.getTemplateInfo(modelId, sourceTmplId);
			DynamicObject targetTmplInfo = IntrTemplateHelper.getTemplateInfo(modelId, targetTmplId);
			Map<String, IntrTplDimScope> dimScopeMap = IntrTemplateHelper.getDimScope(targetTmplId);
			List<IntrField> targetFields = QueryIntrDataHelper.queryMergeFieldsForCsl(targetTmplId);
			// Collectors.toMap throws IllegalStateException if two target fields share a number.
			Map<String, IntrField> targetFieldMap = targetFields.stream()
					.collect(Collectors.toMap(IntrField::getNumber, e -> e));
			List<IntrField> targetRequiedFields = targetFields.stream().filter(IntrField::isRequired)
					.collect(Collectors.toList());
			List<String> targetUniqueFields = targetFields.stream().filter(IntrField::isUnique)
					.map(IntrField::getBoundField).collect(Collectors.toList());
			Set<String> targetBoundFields = targetFields.stream().map(IntrField::getBoundField)
					.collect(Collectors.toSet());
			List<IntrField> sourceFields = QueryIntrDataHelper.queryMergeFieldsForCsl(sourceTmplId);
			// Bound columns the source template uses but the target does not. They are cleared on
			// each cloned row so that source-only values do not survive in the target data.
			Set<String> needSetNullField = sourceFields.stream().map(IntrField::getBoundField)
					.filter(item -> !targetBoundFields.contains(item)).collect(Collectors.toSet());
			// Offset added to copied row numbers so rows keep their position relative to the
			// target template's data area.
			int distance = getDistanceDiffence(sourceTmplInfo, targetTmplInfo);
			for (IDNumberTreeNode orgNode : tmplOrgs.get(tmplPair)) {
				// Seller and buyer members are resolved for the target year and period, so rows
				// whose parties are not valid in the target period fail checkIntrData.
				Map<String, IDNumberTreeNode> effectNodes = IntrReportHelper.getSellerBuyerEntity(modelId,
						Tuple.create(orgNode.getId(), orgNode.getNumber(), orgNode.getLongNumber()),
						SimpleItem.newOne(sceneNode.getId(), sceneNode.getNumber()),
						SimpleItem.newOne(targetYearNode.getId(), targetYearNode.getNumber()),
						SimpleItem.newOne(targetPeriodNode.getId(), targetPeriodNode.getNumber()), null);
				// The org's own currency is used for the header, the delete and the new rows, so
				// it matches what getRealCurrencyId produces for EC or DC.
				IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNumber, orgNode.getCurrency());
				DynamicObject targetRpt = IntrReportHelper.getReportInfo(modelId, targetTmplId,
						orgNode.getBaseTreeNode().getId(), sceneId, targetYearId, targetPeriodId, currencyNode.getId());
				Date now = new Date();
				if (targetRpt == null) {
					targetRpt = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
					targetRpt.set("model", modelId);
					targetRpt.set("papertemplate", targetTmplId);
					targetRpt.set("entity", orgNode.getBaseTreeNode().getId());
					targetRpt.set("scenario", sceneId);
					targetRpt.set("year", targetYearId);
					targetRpt.set("period", targetPeriodId);
					targetRpt.set("currency", currencyNode.getId());
					targetRpt.set("creator", userId);
					targetRpt.set("createtime", now);
				}
				targetRpt.set("modifier", userId);
				targetRpt.set("modifytime", now);
				// An existing target header is reused, but it is reset to EDITING and MANUAL and
				// its snapshot is emptied, so it shows none of its former spreadsheet content.
				targetRpt.set("reportstatus", IntrReportStatusEnum.EDITING.value);
				targetRpt.set("gentype", IntrRptGenTypeEnum.MANUAL.value);
				targetRpt.set("spreadjson", null);
				targetRpt.set("data", null);
				// Source rows are read from the source template's data model, for the source year
				// and period, in the org's currency.
				DynamicObjectCollection sourceExtDatas = QueryIntrDataHelper.queryMergeData(modelShowNumber,
						sourceTmplInfo.getString("mergenode.number"), orgNode.getNumber(), sceneNode.getNumber(),
						sourceYearNode.getNumber(), sourcePeriodNode.getNumber(), orgNode.getCurrency());
				List<IntrRow> targetRows = new ArrayList<>(16);
				Set<String> distinctKey = new HashSet<>(16);
				// i counts every source row, rejected ones included, so rows without a sid keep
				// their source position. With start row 5, the third source row becomes row 8 even
				// when the second row was rejected.
				int i = 1;
				int targetYstart = SpreadAreaUtil.getRangModel(targetTmplInfo.getString("areapoint")).getY_start();
				for (DynamicObject sourceData : sourceExtDatas) {
					if (checkData(modelNumber, effectNodes, orgNode.getLongNumber(), targetFieldMap, targetRequiedFields,
							targetUniqueFields, distinctKey, sourceData, dimScopeMap)) {
						// Each accepted row is cloned with a new global id, so saving it never
						// overwrites the source record. Scenario, org and currency are kept from
						// the source row.
						DynamicObject targetData = (DynamicObject) OrmUtils.clone(sourceData, false, true);
						targetData.set("id", GlobalIdUtil.genGlobalLongId());
						int rowNum = 0;
						if (StringUtils.isNotBlank(sourceData.getString("sid"))) {
							// Example: sid "AIT_12" with a distance of 3 gives target row 15.
							rowNum = NumberUtils.createInteger(
									org.apache.commons.lang3.StringUtils.substringAfter(sourceData.getString("sid"),
											"AIT" + SPLIT_SYMBOL))
									+ distance;
						} else {
							rowNum = targetYstart + i;
						}
						targetData.set("sid", "AIT" + SPLIT_SYMBOL + rowNum);
						targetData.set("year", targetYearNode.getNumber());
						targetData.set("period", targetPeriodNode.getNumber());
						targetData.set("datamodel", targetTmplInfo.getString("mergenode.number"));
						// Runs after the year, period and data model are set, clearing only
						// columns the target template does not bind.
						for (String nullField : needSetNullField) {
							targetData.set(nullField, null);
						}
						targetRows.add(new IntrRow(targetFields, targetData));
					}
					i++;
				}
				// Each org has its own transaction. A failure rolls that org back and throws, so
				// the loop stops and later orgs are not copied.
				try (TXHandle tx = TX.required()) {
					try {
						SaveServiceHelper.save(new DynamicObject[] { targetRpt });
						// The delete runs after the header save and before the calculation, so the
						// target period only has the rows built below once the transaction
						// commits.
						IntrReportHelper.deleteExtData(modelShowNumber, orgNode.getNumber(), sceneNode.getNumber(),
								targetYearNode.getNumber(), targetPeriodNode.getNumber(), orgNode.getCurrency(),
								targetTmplInfo.getString("mergenode.number"));
						IntrMergeParam param = new IntrMergeParam(Pair.onePair(modelId, modelShowNumber), targetTmplId,
								Tuple.create(orgNode.getId(), orgNode.getNumber(), orgNode.getLongNumber()),
								Pair.onePair(sceneNode.getId(), sceneNode.getNumber()),
								Pair.onePair(targetYearNode.getId(), targetYearNode.getNumber()),
								Pair.onePair(targetPeriodNode.getId(), targetPeriodNode.getNumber()),
								Pair.onePair(currencyNode.getId(), currencyNode.getNumber()));
						param.setModelNumber(modelNumber);
						param.setSmartMerge(true);
						// The calculation runs on targetRows before they are turned into objects,
						// so whatever it does to the rows is what gets saved.
						IntrMergeHelper.caculateData(param, targetRows);
						List<DynamicObject> dynDatas = getExtDataDyn(modelShowNumber, orgNode.getNumber(),
								sceneNode.getNumber(), targetYearNode.getNumber(), targetPeriodNode.getNumber(),
								currencyNode.getNumber(), targetTmplInfo.getString("mergenode.number"), targetFields,
								targetRows);
						SaveServiceHelper.save(dynDatas.toArray(new DynamicObject[0]));
					} catch (Throwable t) {
						tx.markRollback();
						log.error("--从其他期间复制出错--", t);
						throw new KDBizException(String.format(
								ResManager.loadKDString("操作失败:%s", "IntrReportHelper_13", "fi-bcm-business", new Object[0]),
								t.getMessage()));
					}
				}
			}
		}
	}

	/**
	 * Example: target data area starting at row 6 and source at row 4 give +2. The same template
	 * always gives 0, even when its area is read twice.
	 */
	private static int getDistanceDiffence(DynamicObject sourceTmplInfo, DynamicObject targetTmplInfo) {
		if (sourceTmplInfo.getLong("id") == targetTmplInfo.getLong("id")) {
			return 0;
		}
		return SpreadAreaUtil.getRangModel(targetTmplInfo.getString("areapoint")).getY_start()
				- SpreadAreaUtil.getRangModel(sourceTmplInfo.getString("areapoint")).getY_start();
	}

	/**
	 * Field checks come first, so an invalid row never takes a unique key. distinctKey is shared
	 * by all source rows of one org, so among rows with equal unique values the first valid one is
	 * kept and the others are logged and dropped.
	 */
	private static boolean checkData(String modelNumber, Map<String, IDNumberTreeNode> effectNodes, String longNumber,
			Map<String, IntrField> targetFieldMap, List<IntrField> requiedFields, List<String> uniqueFields,
			Set<String> distinctKey, DynamicObject sourceData, Map<String, IntrTplDimScope> dimScopeMap) {
		String errorMsg = checkIntrData(modelNumber, effectNodes, longNumber, targetFieldMap, requiedFields, sourceData,
				dimScopeMap);
		if (StringUtils.isNotBlank(errorMsg)) {
			log.info(String.format("当前行数据检查不通过，不通过的原因=%s，当前数据=%s", errorMsg, sourceData));
			return false;
		}
		String uniqueKey = getUniqueKey(sourceData, uniqueFields);
		if (!distinctKey.add(uniqueKey)) {
			log.info(String.format("当前行数据唯一键检查不通过，当前数据=%s", sourceData));
			return false;
		}
		return true;
	}

	/**
	 * Returns null when the row passes, otherwise the message of the first failing check. The
	 * checks run in this order: dates, required fields, F7 dimension scope, seller and buyer,
	 * required ext enums. An empty or null field map returns null at once, skipping even the
	 * seller and buyer check.
	 */
	public static String checkIntrData(String modelNumber, Map<String, IDNumberTreeNode> entityMap, String longNumber,
			Map<String, IntrField> targetFieldMap, List<IntrField> requiedFields, DynamicObject sourceData,
			Map<String, IntrTplDimScope> dimScopeMap) {
		if (targetFieldMap == null || targetFieldMap.isEmpty()) {
			return null;
		}
		Collection<IntrField> fields = targetFieldMap.values();
		List<IntrField> dateFields = fields.stream()
				.filter(e -> DataTypeEnum.DATETP.getOIndex().equals(e.getDataType())).collect(Collectors.toList());
		for (IntrField field : dateFields) {
			String value = sourceData.getString(field.getBoundField());
			// A non-blank value that getOADateStr turns into null counts as an invalid date. Blank
			// dates pass here and are left to the required-field check.
			if (StringUtils.isNotBlank(value) && DateTimeUtils.getOADateStr(value, null) == null) {
				return String
						.format(ResManager.loadKDString("字段%1$s-%2$s-%3$s是日期字段，当前值是%4$s，检验不通过。",
								"IntrReportHelper_12", "fi-bcm-business", new Object[0]), field.getName(),
								field.getNumber(), field.getBoundField(), value);
			}
		}
		for (IntrField reqField : requiedFields) {
			if (StringUtils.isBlank(sourceData.getString(reqField.getBoundField()))) {
				return String
						.format(ResManager.loadKDString("字段%1$s-%2$s-%3$s是必填，请检查数据。",
								"IntrReportHelper_4", "fi-bcm-business", new Object[0]), reqField.getName(),
								reqField.getNumber(), reqField.getBoundField());
			}
		}
		List<IntrField> f7Fields = fields.stream().filter(e -> "F7".equals(e.getShowType()))
				.collect(Collectors.toList());
		for (IntrField field : f7Fields) {
			String value = sourceData.getString(field.getBoundField());
			if (StringUtils.isNotBlank(value)) {
				// The value is looked up as a member number in the dimension named by the field's
				// dimInfo. An unknown number gives NotFoundTreeNode, which validataDimScope
				// rejects.
				IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, field.getDimInfo().p2, value);
				if (!IntrReportHelper.validataDimScope(field.getDimInfo().p1, dimScopeMap, field.getNumber(), node)) {
					return String
							.format(ResManager.loadKDString("字段%1$s-%2$s-%3$s是%4$s维度，当前值是%5$s，检验不通过。",
									"IntrReportHelper_5", "fi-bcm-business", new Object[0]), field.getName(),
									field.getNumber(), field.getBoundField(), field.getDimInfo().p2, value);
				}
			}
		}
		// Both the seller (org field) and the buyer (IC field) must be members of entityMap and
		// must pass checkCommonParentEntity against the merge node's long number.
		String sellNum = sourceData.getString(IntrConstant.FIELD_ORG_NUMBER);
		String buyNum = sourceData.getString(IntrConstant.FIELD_IC_NUMBER);
		// 有效性校验
		IDNumberTreeNode sellNode = entityMap.get(sellNum);
		IDNumberTreeNode buyNode = entityMap.get(buyNum);
		if (sellNode == null || buyNode == null || !IntrEntityHelper.checkCommonParentEntity(longNumber,
				sellNode.getLongNumber(), buyNode.getLongNumber())) {
			return String.format(
					ResManager.loadKDString("销售方和采购方有效性校验不通过，销售方：%1$s，采购方：%2$s，合并节点：%3$s。",
							"IntrReportHelper_10", "fi-bcm-business", new Object[0]),
					sellNum, buyNum, longNumber);
		}
		// Always true at this point, since an empty map already returned null above.
		if (!targetFieldMap.isEmpty()) {
			// 枚举校验，只校验必填的引用拓展枚举字段
			Set<IntrField> enumFields = targetFieldMap.values().stream()
					.filter(e -> "eunm".equals(e.getShowType()) && "ext".equals(e.getExtFieldRefType()))
					.collect(Collectors.toSet());
			for (IntrField enumField : enumFields) {
				// Only required ext enum fields that have a value and a non-empty allowed list are
				// checked. Optional fields, null values and fields without a scope all pass.
				if (!enumField.isRequired()) {
					continue;
				}
				Object sourceValue = sourceData.get(enumField.getBoundField());
				if (sourceValue == null) {
					continue;
				}
				// A missing scope becomes an empty IntrTplDimScope, whose empty enum list skips
				// the check.
				IntrTplDimScope dimScope = dimScopeMap.getOrDefault(enumField.getNumber(), new IntrTplDimScope());
				if (dimScope.getEnumList() == null || dimScope.getEnumList().isEmpty()) {
					continue;
				}
				if (!containValues(enumField, dimScope.getEnumList(), sourceValue)) {
					return String.format(
							ResManager.loadKDString("枚举有效性校验不通过，当前枚举值：%1$s，有效枚举值：%2$s。", "IntrReportHelper_11", "fi-bcm-business",
									new Object[0]),
							sourceValue, dimScope.getEnumList());
				}
			}
		}
		return null;
	}

	/**
	 * 判断枚举值列表是否包含源值：日期类型按解析后的日期比较，数值类型按数值大小比较，其他类型直接比较
	 * @param enumField
	 * @param enumList
	 * @param sourceValue
	 * @return
	 */
	private static boolean containValues(IntrField enumField, List<Object> enumList, Object sourceValue) {
		if (DataTypeEnum.DATETP.getOIndex().equals(enumField.getEunmDataType())) {
			for (Object item : enumList) {
				try {
					// Both sides are parsed before comparing. An unparseable enum item or source
					// value throws a KDBizException instead of returning false.
					if (DateTimeUtils.parseStrDate(item.toString())
							.equals(DateTimeUtils.parseStrDate(sourceValue.toString()))) {
						return true;
					}
				} catch (ParseException e) {
					throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
				}
			}
			return false;
		}
		if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(enumField.getEunmDataType())) {
			// Values are compared with compareTo, so "10" matches "10.00". A value that is not a
			// number throws NumberFormatException from the BigDecimal constructor.
			BigDecimal source = new BigDecimal(sourceValue.toString());
			for (Object item : enumList) {
				if (source.compareTo(new BigDecimal(item.toString())) == 0) {
					return true;
				}
			}
			return false;
		}
		// Plain equals here, so the value must have the same type as the list item, for example a
		// Long does not equal an Integer with the same number.
		return enumList.contains(sourceValue);
	}

	/**
	 * An unknown member always fails. Without a template scope, or with a scope that has no member
	 * id list, the member must be a leaf that the permission service allows for reading or writing
	 * in that dimension. Otherwise it only has to be in the scope's member id list.
	 */
	public static boolean validataDimScope(Long dimId, Map<String, IntrTplDimScope> dimScopeMap, String fieldNum,
			IDNumberTreeNode node) {
		if (IDNumberTreeNode.NotFoundTreeNode == node) {
			return false;
		}
		if (dimScopeMap.get(fieldNum) == null || dimScopeMap.get(fieldNum).getAllMemberIds() == null) {
			PermissionService permService = PermissionServiceImpl.getInstance(node.getModelId());
			return node.isLeaf() && permService.hasWriteOrReadPerm(dimId, node.getId());
		}
		return dimScopeMap.get(fieldNum).getAllMemberIds().contains(node.getId());
	}

	/**
	 * Values are normalised as in setIntrRowOldId but joined with "_". Example: "A", 12.50 and
	 * null give "A_12.5_".
	 */
	private static String getUniqueKey(DynamicObject sourceData, List<String> uniqueKeys) {
		List<String> uks = new ArrayList<>(16);
		uniqueKeys.forEach(field -> {
			Object value = sourceData.get(field);
			String valueStr = null;
			if (value instanceof BigDecimal) {
				valueStr = ((BigDecimal) value).stripTrailingZeros().toString();
			} else {
				valueStr = (value == null ? "" : value.toString());
			}
			uks.add(valueStr);
		});
		return String.join(SPLIT_SYMBOL, uks);
	}

	/**
	 * The dim info is cached on the field after the first call. The org and IC fields, matched
	 * case-insensitively, both get the dimension looked up by the org field number. Any other
	 * field without dim info gives null.
	 */
	public static Tuple<Long, String, String> getAndInitDimInfo(long modelId, IntrField field) {
		if (field.getDimInfo() != null) {
			return field.getDimInfo();
		}
		if (IntrConstant.FIELD_ORG_NUMBER.equalsIgnoreCase(field.getNumber())
				|| IntrConstant.FIELD_IC_NUMBER.equalsIgnoreCase(field.getNumber())) {
			DynamicObject dimDyn = MemberReader.getDimensionDynById(
					MemberReader.getDimensionIdByNum(modelId, IntrConstant.FIELD_ORG_NUMBER));
			field.setDimInfo(
					Tuple.create(dimDyn.getLong("id"), dimDyn.getString("number"), dimDyn.getString("membermodel")));
		}
		return field.getDimInfo();
	}

	/**
	 * A null or unlisted mode falls back to number and name, the same as NUMBERANDNAME.
	 */
	public static String getDisplayName(String number, String name, IntrDimDisplayModeEnum mode) {
		if (IntrDimDisplayModeEnum.NUMBERANDNAME == mode) {
			return (number + DIM_SEPARATOR + name);
		}
		if (IntrDimDisplayModeEnum.NAME == mode) {
			return name;
		}
		if (IntrDimDisplayModeEnum.NUMBER == mode) {
			return number;
		}
		return number + DIM_SEPARATOR + name;
	}
	
	/**
	 * String form of the method above: mode is compared with the enum values, and null or unknown
	 * strings also give "number|name".
	 */
	public static String getDisplayName(String number, String name, String mode) {
		if (IntrDimDisplayModeEnum.NUMBERANDNAME.value.equals(mode)) {
			return (number + DIM_SEPARATOR + name);
		}
		if (IntrDimDisplayModeEnum.NAME.value.equals(mode)) {
			return name;
		}
		if (IntrDimDisplayModeEnum.NUMBER.value.equals(mode)) {
			return number;
		}
		return number + DIM_SEPARATOR + name;
	}

    /**
     * 查询填报记录
     * @param modelId
     * @param sceneId
     * @param yearIds
     * @param periodIds
     * @param orgIds
     * @param tmplIds
     * @return
     */
    public static DynamicObjectCollection getFillReocrd(Long modelId, long sceneId, Set<Long> yearIds, Set<Long> periodIds,
			Set<Long> orgIds, Set<Long> tmplIds) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("scenario", "=", sceneId);
        qf.add("year", "in", yearIds);
        qf.add("period", "in", periodIds);
        // Org ids are turned into base members because headers are stored against base entities.
        // Only the year, period, entity and template columns come back.
        qf.add("entity", "in", QueryMemberDetailsHelper.change2BaseMember(orgIds));
        qf.add("papertemplate", "in", tmplIds);
        return QueryServiceHelper.query("bcm_intrreportentity", "year, period, entity, papertemplate",
                qf.toArray());
    }

	/**
	 * Returns the first element the result set iterates. When several groups match, the chosen one
	 * is not fixed by this code.
	 */
	public static String getGroupNumByModelNum(long modelId, String modelNum) {
		Set<String> modelNumSet = getGroupNumByModelNum(modelId, Sets.newHashSet(modelNum));
		return modelNumSet.iterator().next();
	}

	@SuppressWarnings("unchecked")
	public static Set<String> getGroupNumByModelNum(long modelId, Set<String> modelNumSet) {
		// Results are cached per thread under the model id and the numbers joined with "-". When
		// no extends model is found a KDBizException is thrown and nothing is returned.
		return (Set<String>) ThreadCache.get("findExtGroupNumBuyModelNum-" + modelId + "-" + String.join("-", modelNumSet), () -> {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", modelId);
			qf.add("number", "in", modelNumSet);
			DynamicObjectCollection groupDoc = QueryServiceHelper.query("bcm_extendsmodel", "id,extendsgroup.number",
					qf.toArray());
			if (groupDoc == null || groupDoc.size() <= 0) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("编码为【%s】的拓展数据模型找不到所属的分组编码，请检查数据。",
								"IntrReportHelper_3", "fi-bcm-business", new Object[0]), modelNumSet));
			}
			return groupDoc.stream().map(e -> e.getString("extendsgroup.number")).collect(Collectors.toSet());
		});
	}

	/**
	 * 清空报表spread快照
	 */
    public static void clearSpread(Long modelId, Long templateId, Long orgId, Long sceneId, Long yearId, Long periodId,
			Long currencyId) {
		// getReportInfo resolves EC or DC first. A missing report is a no-op, and only the
		// snapshot columns are cleared: the status and the ext rows stay as they are.
		DynamicObject report = getReportInfo(modelId, templateId, orgId, sceneId, yearId, periodId, currencyId);
		if (report == null) {
			return;
		}
		report.set("spreadjson", null);
		report.set("data", null);
		SaveServiceHelper.save(new DynamicObject[]{report});
	}

    /**
     * 获取模板中用来作为唯一性判断的字段集合
	 * @param templateUsage 模板用途，"0"时取关联键及INTR_000、INTR_001字段，否则取唯一字段
     * @param fields
     * @return
     */
	public static List<IntrField> getUniqueFields(List<IntrField> fields, String templateUsage) {
		// The order of the head is kept, which matters because setIntrRowOldId joins the values by
		// position. A usage other than "0", including null, selects the fields flagged unique.
		return fields.stream().filter(e -> {
			if ("0".equals(templateUsage)) {
				return e.isJoinKey() || "INTR_001".equals(e.getNumber()) || "INTR_000".equals(e.getNumber());
			}
			return e.isUnique();
		}).collect(Collectors.toList());
	}

}

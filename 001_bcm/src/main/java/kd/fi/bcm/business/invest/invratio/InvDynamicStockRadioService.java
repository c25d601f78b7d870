/*
 * Reads investment shareholding relations for a period, builds validation chains for imported
 * rows, and parses template-number strings into template rows. collectRelation loads the relation
 * rows keyed by generateKey and records their highest sequence number. It then calls
 * effectTempCanUse, which fills three lookups kept on the instance: limTempNumber2Dy,
 * tempNumberToGroup and sheetEntryTable. importTemplate and importNewTemplate read those lookups,
 * so collectRelation must run on the same instance first. Both import methods return the codes
 * they could not resolve as a pair of sets rather than throwing.
 */
package kd.fi.bcm.business.invest.invratio;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.service.InvShareholdingValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

public class InvDynamicStockRadioService {
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvDynamicStockRadioService.class);

	private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-business";

	// 一致性范本分录表 联合 主表 取表数据
	private final Table<String, String, Long> sheetEntryTable =HashBasedTable.create();
	// 受控，非受控模板 提前查询出
	private Map< String, Long> limTempNumber2Dy;
	// 找 模板的 所在组
	private Map<String, Long> tempNumberToGroup;

	/**
	 * Highest "seqnum" among the rows loaded by the last collectRelation call, or 0 when none were
	 * loaded; callers can read or overwrite it through the accessors.
	 */
	private int seq;

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	/**
	 * Chains checks for an imported JSON row: the three confirmed ratios must be present and
	 * within 0 to 100, shareholder and investee are checked as organizations and must differ, and
	 * the change type must be unique per merge node, shareholder and investee.
	 */
	public static InvValidateHelper<JSONObject> jsonObjectValidateHelper(Long modelId) {
		InvShareholdingValidator<JSONObject> validator = new InvShareholdingValidator<>(modelId);
		String confirmOpen = ResManager.loadKDString("确认期初持股比例", "InvDynamicStockRadioService_1", FI_BCM_FORM_PLUGIN);
		String confirmShare = ResManager.loadKDString("确认期末持股比例", "InvDynamicStockRadioService_2", FI_BCM_FORM_PLUGIN);
		String confirmchange = ResManager.loadKDString("确认变动持股比例", "InvDynamicStockRadioService_3", FI_BCM_FORM_PLUGIN);

		String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvDynamicStockRadioService_4",
				FI_BCM_FORM_PLUGIN);
		String shareholderPropName = ResManager.loadKDString("投资单位", "InvDynamicStockRadioService_5",
				FI_BCM_FORM_PLUGIN);

		return new InvValidateHelper<>(validator)
				.add(() -> validator.notNull("confirmopenscale", confirmOpen))
				.add(() -> validator.notNull("confirmsharescale", confirmShare))
				.add(() -> validator.notNull("confirmchangescale", confirmchange))
				.add(() -> validator.ratioBetween0To100("confirmopenscale", confirmOpen))
				.add(() -> validator.ratioBetween0To100("confirmsharescale", confirmShare))
				.add(() -> validator.ratioBetween0To100("confirmchangescale", confirmchange))
				.add(() -> validator.independentOrg("shareholder", shareholderPropName))
				.add(() -> validator.independentOrg("investeecompany", investedCompanyPropName))
				.add(() -> validator.notEquals("shareholder", "investeecompany"))
				.add(() -> validator.uniqueComboByKey("invchangetype", "merge","shareholder", "investeecompany"));
			}

	/**
	 * Checks that shareholder, investee and change type refer to base data, then checks the
	 * investee against the user's permission on the model's "Entity" dimension, which is looked up
	 * once here rather than in each check.
	 */
	public static InvValidateHelper<DynamicObject> dynObjectValidateHelper(Long modelId) {
		InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);
		String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvDynamicStockRadioService_4",FI_BCM_FORM_PLUGIN);
		String mergePropName = ResManager.loadKDString("合并节点", "InvDynamicStockRadioService_6",FI_BCM_FORM_PLUGIN);
		PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "Entity");
		return new InvValidateHelper<>(validator)
				.add(() -> validator.baseDataNotNull("shareholder", ResManager.loadKDString("投资单位",
						"InvDynamicStockRadioService_5", FI_BCM_FORM_PLUGIN)))
				.add(() -> validator.baseDataNotNull("investeecompany", investedCompanyPropName))
				.add(() -> validator.baseDataNotNull("invchangetype", ResManager.loadKDString("变动类型",
						"InvDynamicStockRadioService_7", FI_BCM_FORM_PLUGIN)))
				.add(() -> validator.entHavePerm("investeecompany", permissionService,
						dimensionId, investedCompanyPropName));
			}


	public static String generateKey(DynamicObject dynamicObject) {
		return generateKey(dynamicObject.getString("merge"), dynamicObject.getString("shareholder"), dynamicObject.getString("investeecompany"),
				dynamicObject.getString("invchangetype"));
			}


	public static String generateKey(JSONObject dynamicObject) {
		return generateKey(dynamicObject.getString("merge"), dynamicObject.getString("shareholder"), dynamicObject.getString("investeecompany"),
				dynamicObject.getString("invchangetype"));
			}

	/**
	 * Both row overloads delegate here, so DynamicObject and JSON rows produce comparable keys,
	 * e.g. merge "M1", shareholder "S1", investee "C1", type "T1" gives "M1&S1&C1&T1".
	 */
	public static String generateKey(String merge, String shareholder, String investedCompany, String changeType) {
		return String.join("&", merge, shareholder, investedCompany, changeType);
			}


	/**
	 * Each comma-separated entry is "number" or "number@code"; a resolved number with a known code
	 * appends a "bcm_invelimtemplatebase" row to limTemplate. Unknown numbers go into the first
	 * returned set and unknown codes into the second; a null field yields no rows and two empty
	 * sets.
	 */
	public  Pair<Set<String>,Set<String>>  importTemplate(JSONObject data, DynamicObjectCollection limTemplate) {
		Set<String> noThisTempNumbers = new HashSet<>(16);
		Set<String> isExceptOutOfEnum = new HashSet<>(16);
		String[] numbers = Optional.ofNullable(data.getString("invelimtemplatenumbers"))
				.map(templates -> templates.split(","))
				.orElseGet(() -> new String[0]);
		for (String number : numbers) {
			// 模板编码（没书写例外，默认可用）
			String isExcept = InvDynamicStockRatioConstant.ExceptEnum.APPLICABLE.getCode();
			// Without "@" the entry keeps the default APPLICABLE code.
			if (number.contains("@")) {
				//  模板编码，是否例外
				String[] split = number.split("@", -1);
				number = split[0];
				isExcept = split[1];
			}
			// limTempNumber2Dy is null until collectRelation has run.
			Long id = limTempNumber2Dy.get(number);
			if (id == null) {
				noThisTempNumbers.add(number);
			} else {
				// 判断code 是否enum的
				if (InvDynamicStockRatioConstant.ExceptEnum.getExceptByCode(isExcept) == null) {
					isExceptOutOfEnum.add(isExcept);
				} else {
					// 添加到 受控非受控模板分录
					DynamicObject configRow = limTemplate.addNew();
					configRow.set("temtype", "bcm_invelimtemplatebase");
					configRow.set("temp", id);
					configRow.set("isexcept", isExcept);
				}

			}
		}
		return Pair.onePair(noThisTempNumbers, isExceptOutOfEnum);
	}

	/**
	 * Entries look like "chapter|entry@code"; the chapter and entry numbers are resolved through
	 * sheetEntryTable, and each row also stores the template's group and the entry number.
	 */
	public  Pair<Set<String>,Set<String>>  importNewTemplate(JSONObject data, DynamicObjectCollection effectTemps) {
		Set<String> noThisTempNumbers = new HashSet<>(16);
		Set<String> isExceptOutOfEnum = new HashSet<>(16);
		// 一致性模板分录 只拿分录，表头可以根据联合字段取 章节
		// chapter|sheetentryyyyyy@0,chapter|sheetentryyyyy@0
		// 1、已经是 编码+是否例外 的数据串
		String[] numbers = Optional.ofNullable(data.getString("effectnewtempnumbers"))
				.map(templates -> templates.split(","))
				.orElseGet(() -> new String[0]);
		for (String number : numbers) {
			// 2.1 判断是否有@号
			String[] numberAndIsExceptConfig = number.split("@");
			String[] tempNumbers;
			// The whole raw entry, code included, goes into the unknown set when it lacks "@" or
			// "|", or when the chapter and entry pair is not in sheetEntryTable.
			if (numberAndIsExceptConfig.length < 2
					||( tempNumbers = numberAndIsExceptConfig[0].split("\\|")).length < 2
					// 2.2 判断 chapter|sheetentryyyyy 是否存在
					|| sheetEntryTable.get(tempNumbers[0], tempNumbers[1]) == null) {
				noThisTempNumbers.add(number);
				continue;
			}
			String tempNumber = tempNumbers[0];
			String sheetEntryNumber = tempNumbers[1];
			// 2.3 根据chapter + number 在 sheetEntryTable中取到对应的Sheetentry 的 id
			Long id = sheetEntryTable.get(tempNumber, sheetEntryNumber);
			// 2.4 是否例外取值
			String isExcept = numberAndIsExceptConfig[1];
			// 3. 判断 是否例外 是否是例外类型
			if (InvDynamicStockRatioConstant.ExceptEnum.getExceptByCode(isExcept) == null) {
				isExceptOutOfEnum.add(isExcept);
				continue;
			}
			// 4. 添加到 一致性模板分录
			DynamicObject configRow = effectTemps.addNew();
			// 拿到Group
			Long group = tempNumberToGroup.getOrDefault(tempNumber, 0L);
			configRow.set("temtype", "bcm_invsheetttplentrys");
			configRow.set("temp", id);
			configRow.set("isexcept", isExcept);
			configRow.set("group", group);
			configRow.set("number", sheetEntryNumber);
		}
		return Pair.onePair(noThisTempNumbers, isExceptOutOfEnum);
	}

	/*
	 * 一致性模板，受控非受控模板 缓存下
	 * 【bcm_invelimtemplatebase 受控非受控】找到受控编码-id的映射
	 * 【bcm_invsheetttplentrys 模板的 sheetnumber + chapter 】 联合 主表 取每一条数据
	 */
	private void effectTempCanUse(long modelId, long yearId, long periodId) {
		// When two templates of the model share a number, the merge function keeps the first one
		// returned.
		QFilter[] filters = {new QFilter("model", "=", modelId)};
		// id,number
		DynamicObjectCollection limTempDys = QueryServiceHelper.query("bcm_invelimtemplatebase", "id,number", filters);
		limTempNumber2Dy = limTempDys.stream().collect(Collectors.toMap(dy -> dy.getString("number"),
				dy -> dy.getLong("id"), (v1, v2) -> v1));
		DynamicObjectCollection sheetTemp = InvSheetTemplateService.querySheetTemp(modelId, yearId, periodId);
		// Duplicate sheet-template numbers also keep the first group seen.
		tempNumberToGroup =sheetTemp.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("group"),(v1, v2) -> v1));
		List<Long> sheetTempIds = sheetTemp.stream().map(dy -> dy.getLong("id"))
				.collect(Collectors.toList());
		QFBuilder qfSheetEntryBuilder = new QFBuilder("sheettemplate","in",sheetTempIds);
		String selectFields = "id,number,sheettemplate.number";
		DynamicObjectCollection sheetEntries = QueryServiceHelper.query("bcm_invsheetttplentrys", selectFields,qfSheetEntryBuilder.toArray());
		// Cleared first so a repeated call on the same instance drops entries from an earlier
		// model or period.
		sheetEntryTable.clear();
		// The table is keyed by (template number, entry number); a repeated pair overwrites, so
		// the last row wins, unlike the two maps above.
		for (DynamicObject dy : sheetEntries) {
			long sheetEntryId = dy.getLong("id");
			String sheetEntryNumber = dy.getString("number");
			String tempNumber = dy.getString("sheettemplate.number");
			//  记录tempNumber 的 id以及 对应编码 方便后续查找id
			sheetEntryTable.put(tempNumber, sheetEntryNumber, sheetEntryId);
		}

	}

	/**
	 * Loads the scenario, year and period relations limited to baseIds and keys them by
	 * generateKey, keeping the first row on duplicate keys. It also refreshes the template lookups
	 * used by the import methods.
	 */
	public Map<String, DynamicObject> collectRelation(long modelId, long yearId, long scenarioId, long periodId,
	                                                  Collection<Long> baseIds) {
		AtomicInteger seq = new AtomicInteger();
		DynamicObjectCollection dynamicObjects = InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId, yearId, periodId,Collections.emptyList(),baseIds,
				InvDynamicStockRatioConstant.getSelectFields(new String[]{"shareholder.number","investeecompany.number", "invchangetype.number","invchangetype.name"}));
		Map<String, DynamicObject> collect = dynamicObjects.stream()
				.peek(dy -> {
					// Tracks the maximum seqnum; collect consumes every element, so peek sees each
					// row, e.g. seqnums 3, 7 and 5 leave 7.
					seq.set(Math.max(seq.get(), dy.getInt("seqnum")));
				})
				.collect(Collectors.toMap(InvDynamicStockRadioService::generateKey, e -> e, (v1, v2) -> v1));
		// Runs after the relations are collected; the import methods depend on the lookups it
		// fills.
		effectTempCanUse(modelId, yearId, periodId);
		this.seq= seq.get();
		return collect;
	}

	/**
	 * Expects data[key] to be a nested object and returns its "number" field.
	 */
	public static String getNumberFromJson(JSONObject data, String key) {
		return data.getJSONObject(key).getString("number");
	}
}

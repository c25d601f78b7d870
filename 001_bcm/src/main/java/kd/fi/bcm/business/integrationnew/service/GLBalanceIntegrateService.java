/*
 * Loads general-ledger balance rows and turns each one into target value items by matching it
 * against the scheme's configured mapped rows, then hands the collected results to an OLAP output.
 * execute first runs beforeExecute to load single-dimension mappings, allowed default source
 * values, default "None" target members and all source keys, and to normalise each row's
 * ChangeType. It then loads the data and splits the mapped rows into an account-high-priority
 * group and the rest. For each row it tries the high-priority rows first and tries the others only
 * when none of them matched. match talks to execute through the context custom params "matched",
 * "priority" and "break". Index maps built from mapping scopes narrow the candidates unless the
 * global IntegrationIsNotUseIndex param is set.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.EqualsFilter;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.OlapOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.eas2my.GLBalanceDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class GLBalanceIntegrateService extends AbstractIntegrateService {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(GLBalanceIntegrateService.class);
	/**
	 * Source base-entity number to display name, filled by initSrcInfo and used only to label
	 * data-trace details.
	 */
	private final Map<String, String> srcNumNameMap = new HashMap<>(16);
	/**
	 * Target dimension number to its default "None" member, used when an assist-type source has no
	 * value; filled by initTargetDimMemberMap.
	 */
	private final Map<String, String> targetDimMemberMap = new HashMap<>(16);
	/**
	 * Source dimension number to every single-dimension mapping record of the scheme whose first
	 * entry uses that source dimension.
	 */
	private Map<String, DynamicObjectCollection> singleMap;
	/**
	 * Source dimension, then scope code "1" to "4", then key, then single-mapping record ids; the
	 * key is a member string for "1" and "3", a "from,to" string for "2" and a Set of member
	 * numbers for "4".
	 */
	private Map<String, Map<String, Map<Object, Set<Long>>>> indexMap = new HashMap<>(16);
	/**
	 * Scope code, then key, then mapped-row ids, built from each mapped row's AccountView source
	 * and looked up by the balance row's account in execute.
	 */
	private Map<String, Map<Object, Set<Long>>> combineIndexMap = new HashMap<>(16);
	/**
	 * Mapped keys of every source dimension in the multi-dimension relation; match compares these
	 * with a mapped row's own keys to find the sources it must resolve through single-dimension
	 * mappings.
	 */
	private final List<String> allSourceKey = new ArrayList<>();
	/**
	 * Source dimension number to target dimension number for dimension maps of mappedtype 1; if
	 * one source maps to several targets, the last one loaded wins.
	 */
	private Map<String, String> singleDimMap;
	/**
	 * 源维度序号
	 */
	private Map<String, Integer> srcDimIndex;
	/**
	 * 目标维度对应的最后一个映射源维度
	 */
	private Map<String, String> lastSrc;
	/**
	 * Source dimension number to the member numbers allowed as its default values; a row whose
	 * assist value is outside this list is rejected in match.
	 */
	private Map<String, List<String>> srcDefaultMap;
	/**
	 * Pair of dimension-number sets; keys in p1 get an "asst/" prefix and keys in p2 a
	 * "comassist/" prefix in trace details.
	 */
	private Pair<Set<String>, Set<String>> asstAndComassist;
	/**
	 * Entity, Period and Currency labels copied into every match call's trace info.
	 */
	private Map<String, String> commonSrcInfo;

	/**
	 * Mapped rows whose AccountView source is an EQUALS scope with priority 999, keyed by that
	 * account number; execute tries all of these before any other row.
	 */
	private final Multimap<String, MappedRow> accountHighPriority = ArrayListMultimap.create();
	/**
	 * Mapped rows that are not account-high-priority, kept in group order; execute scans them only
	 * when no high-priority row matched.
	 */
	private final List<MappedRow> notHighPriorityMappedRows = new ArrayList<>();

	private final static String MATCHED = "matched";
	private final static String ALL = "*";

	private final static String IGNORE = "IGNORE";

	private final static String NONE = "None";

	private final static int srcAccountNotExist_priority = -2;

	private final static String ALL_SUFFIX = "all";
	private final static String LOCAL_SUFFIX = "local";
	private final static String FOR_SUFFIX = "for";
	/**
	 * True when a currency map is defined for the context; a currencyMapId of 0 means there is
	 * none.
	 */
	private boolean multiCurrency = false;
	private Long currencyMapId = 0L;
	/**
	 * When true, candidates are not narrowed by the index maps and every mapped row and single
	 * mapping is tried.
	 */
	private boolean isNotUseIndex = false;

	public GLBalanceIntegrateService(IIntegrateContext ctx) {
		super(ctx);
		this.isNotUseIndex = ConfigServiceHelper.getGlobalBoolParam("IntegrationIsNotUseIndex");
	}

	/**
	 * 对取数分录值类型做特殊处理，如果类型为  “开始取数字段|均衡取数” 则截取“开始取数字段”（转小写）作为最终结果。
	 */
	private void dealFetchType() {
		// The number is used in match as a row field name and is tested for the suffixes "all" and
		// "for", so only the part before the first "|" is kept and lower-cased. Every combined
		// mapped row must carry a ChangeType source item, because it is dereferenced without a
		// null check.
		List<MappedGroup> groups = _ctx.getCombineMappedGroup();
		groups.forEach(g -> g.forEach(row -> {
			MappedSourceItem fetchType = row.getSrcMapped().get("ChangeType");
			String number = fetchType.getNumber().split("\\|")[0].toLowerCase(Locale.ENGLISH);
			fetchType.setNumber(number);
		}));
	}

	@Override
	public List<MappedGroup> getServiceMappedGroup() {
		return this._ctx.getCombineMappedGroup();
	}

	@Override
	protected void beforeExecute() {
		// multiCurrency must be known before initSrcInfo, which drops Currency-to-Currency
		// dimension maps and filters Currency single mappings by this id. initSrcInfo must also
		// run before initTargetDimMemberMap, which reads singleDimMap.
		this.currencyMapId = IntegrationUtil.getDefinedToCurrencyMap(_ctx);
		this.multiCurrency = this.currencyMapId != 0L;
		super.beforeExecute();
		this.initSrcInfo();
		this.initSrcDefaultMap();
		this.initTargetDimMemberMap();
		this.initAllSourceKey();
		this.dealFetchType();
	}

	@Override
	protected void check() {
		super.check();
		// Multi-currency integration writes foreign-currency values, so it is refused when the
		// model has not switched on parameter CM031.
		if (this.multiCurrency && !ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "CM031")) {
			throw new KDBizException(ResManager.loadKDString("体系未开启系统参数“CM031|是否启用原币”，无法集成原币数据。", "GLBalanceIntegrateService_1", "fi-bcm-business", new Object[0]));
		}
	}

	@Override
	public void execute() {
		// Nothing is loaded or output when there are no combined mapped groups.
		if (_ctx.getCombineMappedGroup() != null && _ctx.getCombineMappedGroup().size() != 0) {
			log.startWatch();
			this.beforeExecute();
			String schemeAndOrg = this._ctx.getSchema().p2 + "|" + this._ctx.getOrg().p2;
			log.info(String.format("集成方案[%s]预处理耗时", schemeAndOrg));
			IDataSet<IRow> ds = _provider.loadData();
			// initPriorityList walks the whole dataset to collect its accounts before the matching
			// pass walks it again, so the dataset must be iterable twice.
			this.initCommonSrcInfo();
			this.initPriorityList(ds);
			log.info(String.format("集成方案[%s]查询总账数据耗时", schemeAndOrg));
			ds.forEach((row) -> {
				// Clears the per-row match state that match reads and writes.
				_ctx.putCustomParam(MATCHED, false);
				_ctx.putCustomParam("priority", null);
				// Ids of the mapped rows whose AccountView scope can cover this row's account; an
				// empty set means no candidate passes the filters below.
				Set<Long> idSet = this.isNotUseIndex ? null : this.getIdSet((String) row.get("account"), this.combineIndexMap);
				Collection<MappedRow> accountHigh = this.accountHighPriority.values();
				// Every high-priority candidate is tried and each one that matches adds its own
				// values, because this loop does not stop after a match.
				if (accountHigh.size() > 0) {
					for (MappedRow maprow : accountHigh) {
						if (!this.isNotUseIndex && (idSet == null || !idSet.contains(maprow.getId()))) {
							continue;
						}
						this.match(row, maprow);
					}
				}

				if (!(Boolean) this._ctx.getCustomParam(MATCHED)) {
					for (MappedRow mrow : this.notHighPriorityMappedRows) {
						if (!this.isNotUseIndex && (idSet == null || !idSet.contains(mrow.getId()))) {
							continue;
						}

						this.match(row, mrow);
						// match sets "break" when a second matching row has a different account
						// priority from the first. For example, if the first match stores priority
						// 5 and a later one has priority 3, the later row adds nothing and the
						// scan for this balance row ends.
						if (this._ctx.getCustomParam("break") != null) {
							this._ctx.putCustomParam("break", null);
							return;
						}
					}

				} else {
					// Returning from the lambda only ends work on the current balance row.
					return;
				}
			});
			log.info(String.format("集成方案[%s]匹配过程耗时", schemeAndOrg));
			this._output.output();
			log.info(String.format("集成方案[%s]输出耗时", schemeAndOrg));
			this.afterExecute();
		}else{
			return;
		}
	}

	private void initCommonSrcInfo() {
		this.commonSrcInfo = new HashMap<>();
		this.commonSrcInfo.put("Entity", _ctx.getMapOrg().p2);
		this.commonSrcInfo.put("Period", _ctx.getMapPeriod().p2);
		// When the mapped currency has no number, a localised comprehensive-base-currency label is
		// shown in trace details instead.
		this.commonSrcInfo.put("Currency", StringUtils.isEmpty(_ctx.getMapCurrency().p2) ? ResManager.loadKDString("综合本位币", "GLBalanceIntegrateService_0", "fi-bcm-business", new Object[0]) : _ctx.getMapCurrency().p2);
	}

	@Override
	protected IDataProvider<IDataSet<IRow>> getDataProvider() {
		return new GLBalanceDataProvider(_ctx);
	}

	@Override
	protected IOutput getOutput() {
		return new OlapOutput(_ctx);
	}

	@Override
	public void match(IRow realRow, MappedRow mappedRow) {
		// fetchType comes from the ChangeType source and decides which amount field is read.
		// flagMap holds two flags, isIgnore and targetMemberExist, which decide whether the value
		// is stored. priority stays -2 unless the mapped row has an AccountView source.
		String fetchType = null;
		Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>) realRow.get("assgrp");
		Map<String, Map<String, String>> comassist = (Map<String, Map<String, String>>) realRow.get("comassist");
		Map<String, Boolean> flagMap = new HashMap(3);
		flagMap.put("isIgnore", false);
		flagMap.put("targetMemberExist", true);
		ValueItem valueItem = new ValueItem();
		int priority = -2;
		Map<String, String> srcInfo = new HashMap<>(this.commonSrcInfo);

		// Each source item of the mapped row is resolved from the balance row. Any early return
		// means this mapped row does not apply, and "matched" is then left unchanged.
		for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
			String mappedKey = src.getMappedDim().getMappedKey();
			String srcNumber = src.getNumber();
			String value = null;
			String linkValue = null;
			if ("AccountBookType".equalsIgnoreCase(mappedKey)) {
				value = (String) realRow.get("booktype");
				linkValue = value;
			} else if ("Currency".equalsIgnoreCase(mappedKey)) {
				value = (String) realRow.get("currency");
				linkValue = value;
			} else {
				if ("ChangeType".equalsIgnoreCase(mappedKey)) {
					fetchType = srcNumber;
					// A type ending in "all" is not a field itself; its "local" and "for" fields
					// are read later. Any other type must exist as a non-null field on the row.
					if (!fetchType.endsWith("all") && realRow.get(fetchType) == null) {
						return;
					}

					value = fetchType;
					linkValue = value;
				} else if ("AccountView".equals(mappedKey)) {
					value = (String) realRow.get("account");
					linkValue = value;
					priority = src.getPriority();
				} else {
					// comassist1 and comassist2 are read from the row's comassist map and every
					// other key from assgrp. If the key is present with a null value, only a "*"
					// source accepts it and the trace shows "None". If the key is absent, value
					// stays null and the source passes without filtering.
					boolean isComassist = (mappedKey.equals("comassist1") || mappedKey.equals("comassist2"));
					if (isComassist) {
						if (comassist != null && comassist.containsKey(mappedKey)) {
							if (comassist.get(mappedKey) == null) {
								if (!"*".equals(srcNumber)) {
									return;
								}

								linkValue = "None";
							} else {
								value = comassist.get(mappedKey).get("number");
								linkValue = value;
							}
						}
					} else if (assgrp != null && assgrp.containsKey(mappedKey)) {
						if (assgrp.get(mappedKey) == null) {
							if (!"*".equals(srcNumber)) {
								return;
							}

							linkValue = "None";
						} else {
							value = assgrp.get(mappedKey).get("number");
							linkValue = value;
						}
					}
				}
			}

			// The filter runs only on a resolved value and a non-wildcard source, so a missing
			// value or a "*" source always passes.
			if (value != null && !"*".equals(srcNumber) && !FilterFactory.getFilter(src, this._ctx).isMatched(src, value, this._ctx)) {
				return;
			}

			srcInfo.put(mappedKey, linkValue);
			// When this source dimension has a single-dimension relation, the target member comes
			// from the mapped row. IGNORE marks the value as ignored. "*" looks the source value
			// up case-insensitively in the model and flags a missing target when it is not found.
			// Any other text is used as is.
			DimMappedRelation.SingleDimRelationPair singlePair = this._ctx.getMappedRelation().getSingeDimRelationByDimId(src.getMappedDim().getId());
			if (singlePair != null) {
				String targetDimension = singlePair.getTargetDimItem().getDimItem().getNumber();
				// The mapped row must carry a target item for the related target dimension.
				String targetMember = mappedRow.getTargMapped().get(targetDimension).getNumber();
				if ("IGNORE".equalsIgnoreCase(targetMember)) {
					flagMap.put("isIgnore", true);
				} else if ("*".equals(targetMember)) {
					if (value == null) {
						flagMap.put("targetMemberExist", false);
					} else {
						IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(this._ctx.getModel().p2, targetDimension, value);
						if (m == null) {
							flagMap.put("targetMemberExist", false);
						}

						valueItem.setProperty(targetDimension, m == null ? value : m.getNumber());
					}
				} else {
					valueItem.setProperty(targetDimension, targetMember);
				}
			}
		}

		int allSourceSize = allSourceKey.size();
		// Sources that appear in the relation but not in this mapped row are resolved through
		// single-dimension mappings instead.
		if (allSourceSize > mappedRow.getSrcMapped().size()) {
			List<String> mappedRowKey = new ArrayList(10);
			for (MappedSourceItem src : mappedRow.getSrcMapped().values()) {
				mappedRowKey.add(src.getMappedDim().getMappedKey());
			}

			// CollectionUtils.disjunction returns keys found in one list but not both. For
			// example, all keys [AccountView, Currency, asst1] and row keys [AccountView] give
			// [Currency, asst1]. These are then ordered by dimension-map sequence, and keys
			// without a sequence go last (9999).
			if (this.isDataTransUseDimMapOrder) {
				Map<String, Boolean> targetFlagMap = new HashMap<>(16);
				ArrayList<String> emptySrc = new ArrayList<>(CollectionUtils.disjunction(allSourceKey, mappedRowKey));
				emptySrc.sort(Comparator.comparingInt(dim -> this.srcDimIndex.getOrDefault(dim, 9999)));

				for (String srcDim : emptySrc) {
					String srcMember = null;
					String linkValue = null;
					String targetDimension = this.singleDimMap.get(srcDim);
					boolean existTarget = this.singleDimMap.containsKey(srcDim);
					// 目标维度已由排序靠前的源维度映射成功
					if (targetFlagMap.getOrDefault(targetDimension, false)) {
						continue;
					}

					if ("Currency".equals(srcDim)) {
						srcMember = (String) realRow.get("currency");
						linkValue = srcMember;
					} else {
						boolean isComassist = srcDim.equals("comassist1") || srcDim.equals("comassist2");
						if (isComassist) {
							if (comassist != null && comassist.containsKey(srcDim)) {
								if (comassist.get(srcDim) != null) {
									srcMember = (comassist.get(srcDim)).get("number");
									linkValue = srcMember;
								} else {
									// The default "None" member is written only when no earlier
									// source has already set this target dimension.
									if (existTarget && valueItem.getProperty(targetDimension) == null) {
										valueItem.setProperty(targetDimension, this.targetDimMemberMap.get(targetDimension));
									}

									linkValue = "None";
								}
							} else if (existTarget && valueItem.getProperty(targetDimension) == null) {
								valueItem.setProperty(targetDimension, this.targetDimMemberMap.get(targetDimension));
							}
						} else if (assgrp != null && assgrp.containsKey(srcDim)) {
							if (assgrp.get(srcDim) != null) {
								srcMember = (assgrp.get(srcDim)).get("number");
								linkValue = srcMember;
							} else {
								if (existTarget && valueItem.getProperty(targetDimension) == null) {
									valueItem.setProperty(targetDimension, this.targetDimMemberMap.get(targetDimension));
								}

								linkValue = "None";
							}
						} else if (existTarget && valueItem.getProperty(targetDimension) == null) {
							valueItem.setProperty(targetDimension, this.targetDimMemberMap.get(targetDimension));
						}
					}

					// A source with no member needs no mapping check; only its "None" trace label
					// is recorded.
					if (srcMember == null) {
						if (!StringUtils.isEmpty(linkValue)) {
							srcInfo.put(srcDim, linkValue);
						}
						continue;
					}

					if (existTarget) {
						DynamicObjectCollection col = this.singleMap.get(srcDim);
						// A failed mapping rejects the row only when this source is the last one
						// mapped to the target (lastSrc), so earlier sources can fall through to
						// later ones. If there are no mapping records for the source,
						// matchSingleMemMap returns false and the same rule applies.
						if (this.matchSingleMemMap(srcMember, srcDim, col, valueItem, targetDimension, flagMap)) {
							targetFlagMap.put(targetDimension, true);
						} else if (srcDim.equals(this.lastSrc.get(targetDimension))) {
							return;
						}
					}

					srcInfo.put(srcDim, linkValue);
				}
			} else {
				// Without map ordering, any source whose mapping records are missing or fail to
				// match rejects the mapped row, even when an earlier source already set the same
				// target.
				Collection<String> emptySrc = CollectionUtils.disjunction(allSourceKey, mappedRowKey);

				for (String srcDim : emptySrc) {
					String srcMember = null;
					String linkValue = null;
					String targetDimension = this.singleDimMap.get(srcDim);
					boolean existTarget = this.singleDimMap.containsKey(srcDim);
					if ("Currency".equals(srcDim)) {
						srcMember = (String) realRow.get("currency");
						linkValue = srcMember;
					} else {
						boolean isComassist = srcDim.equals("comassist1") || srcDim.equals("comassist2");
						if (isComassist) {
							if (comassist != null && comassist.containsKey(srcDim)) {
								if (comassist.get(srcDim) != null) {
									srcMember = (comassist.get(srcDim)).get("number");
									linkValue = srcMember;
								} else {
									if (existTarget && valueItem.getProperty(targetDimension) == null) {
										valueItem.setProperty(targetDimension, this.targetDimMemberMap.get(targetDimension));
									}

									linkValue = "None";
								}
							} else if (existTarget && valueItem.getProperty(targetDimension) == null) {
								valueItem.setProperty(targetDimension, this.targetDimMemberMap.get(targetDimension));
							}
						} else if (assgrp != null && assgrp.containsKey(srcDim)) {
							if (assgrp.get(srcDim) != null) {
								srcMember = (assgrp.get(srcDim)).get("number");
								linkValue = srcMember;
							} else {
								if (existTarget && valueItem.getProperty(targetDimension) == null) {
									valueItem.setProperty(targetDimension, this.targetDimMemberMap.get(targetDimension));
								}

								linkValue = "None";
							}
						} else if (existTarget && valueItem.getProperty(targetDimension) == null) {
							valueItem.setProperty(targetDimension, this.targetDimMemberMap.get(targetDimension));
						}
					}

					if (srcMember == null) {
						if (!StringUtils.isEmpty(linkValue)) {
							srcInfo.put(srcDim, linkValue);
						}
						continue;
					}

					DynamicObjectCollection col = this.singleMap.get(srcDim);
					if (col == null) {
						return;
					}

					if (existTarget && !this.matchSingleMemMap(srcMember, srcDim, col, valueItem, targetDimension, flagMap)) {
						return;
					}

					srcInfo.put(srcDim, linkValue);
				}
			}
		}

		String srcMember;
		// Dimensions with default values that no earlier step recorded must hold one of those
		// defaults on the row. A present key with a null value rejects the row, and a key absent
		// from the row is skipped.
		for (Map.Entry<String, List<String>> entry : this.srcDefaultMap.entrySet()) {
			String key = entry.getKey();
			if (!srcInfo.containsKey(key)) {
				boolean ifAsstIn = key.equals("comassist1") || key.equals("comassist2");
				if (ifAsstIn) {
					if (comassist == null || !comassist.containsKey(key)) {
						continue;
					}

					if (comassist.get(key) == null) {
						return;
					}

					srcMember = comassist.get(key).get("number");
				} else {
					if (assgrp == null || !assgrp.containsKey(key)) {
						continue;
					}

					if (assgrp.get(key) == null) {
						return;
					}

					srcMember = assgrp.get(key).get("number");
				}

				if (!entry.getValue().contains(srcMember)) {
					return;
				}

				if (StringUtils.isNotEmpty(srcMember)) {
					srcInfo.put(key, srcMember);
				}
			}
		}

		// "matched" is set before the priority check, so a row stopped by "break" still counts as
		// matched in execute.
		this._ctx.putCustomParam(MATCHED, true);
		// The first matching row fixes the priority for this balance row; later matches with the
		// same priority also add values.
		if (this._ctx.getCustomParam("priority") != null && priority != (Integer) this._ctx.getCustomParam("priority")) {
			this._ctx.putCustomParam("break", true);
		} else {
			this._ctx.putCustomParam("priority", priority);
			ValueItem newItem = null;
			boolean isNegate = mappedRow.isNegate();
			// A matched row with no ChangeType source writes no value.
			if (fetchType == null) {
				return;
			}

			BigDecimal amount;
			String fetchLocal;
			// An "all" type yields two items. For example, "endall" reads "endlocal" into the item
			// in the context currency and "endfor" into a copy in currency "OC". The row must hold
			// non-null values in both fields, and each item gets its own trace entry.
			if (fetchType.endsWith("all")) {
				fetchLocal = fetchType.replace("all", "local");
				amount = new BigDecimal(realRow.get(fetchLocal).toString());
				valueItem.setValue(isNegate ? amount.negate() : amount);
				valueItem.setProperty("Currency", this._ctx.getCurrency().p2);
				srcInfo.put("ChangeType", fetchLocal);
				this.buildDataTrace(valueItem, isNegate, amount, srcInfo);
				String fetchFor = fetchType.replace("all", "for");
				// The copy is taken after the local value and currency are set, and both are then
				// overwritten, so only the dimension properties are really shared.
				newItem = new ValueItem(valueItem);
				amount = new BigDecimal(realRow.get(fetchFor).toString());
				newItem.setValue(isNegate ? amount.negate() : amount);
				newItem.setProperty("Currency", "OC");
				srcInfo.put("ChangeType", fetchFor);
				this.buildDataTrace(newItem, isNegate, amount, srcInfo);
			} else {
				amount = new BigDecimal(realRow.get(fetchType).toString());
				valueItem.setValue(isNegate ? amount.negate() : amount);
				if (fetchType.endsWith("for")) {
					valueItem.setProperty("Currency", "OC");
				} else {
					valueItem.setProperty("Currency", this._ctx.getCurrency().p2);
				}

				this.buildDataTrace(valueItem, isNegate, amount, srcInfo);
			}

			// Traces are built even for ignored rows or rows with a missing target member, but
			// only valid items are added to the result list keyed by the mapped row.
			if (!flagMap.get("isIgnore") && flagMap.get("targetMemberExist")) {
				ValueList vl = this._ctx.getResult().computeIfAbsent(mappedRow, (k) -> {
					return new ValueList();
				});
				vl.addValue(valueItem);
				if (newItem != null) {
					vl.addValue(newItem);
				}
			}

		}
	}

	private void buildDataTrace(ValueItem item, boolean isNegate, BigDecimal amount, Map<String, String> srcInfo) {
		// A trace is built only when tracing is switched on and the amount is not zero. m holds
		// the signed stored value and v the raw amount. For example, 100 on a negated row gives m
		// "-100", v "100" and the subtract symbol.
		if (this.isOpenTrace && BigDecimal.ZERO.compareTo(amount) != 0) {
			String detail = this.getDataTraceDetail(srcInfo);
			DataTraceFrom dataTraceFrom = new DataTraceFrom();
			String m = item.getValue() instanceof BigDecimal ? ((BigDecimal) item.getValue()).toPlainString() : item.getValue().toString();
			dataTraceFrom.setM(m);
			String symbol = isNegate ? ComputeOprtEnum.SUBTRACT.getSymbol() : ComputeOprtEnum.PLUS.getSymbol();
			dataTraceFrom.setSymbol(symbol);
			List<DataTraceFromItem> ld = new ArrayList();
			dataTraceFrom.setDf(ld);
			DataTraceFromItem dci = new DataTraceFromItem();
			dci.setS(1);
			dci.setD(detail);
			dci.setV(amount.toPlainString());
			dci.setOprt(symbol);
			ld.add(dci);
			item.setDataTraceFrom(dataTraceFrom);
		}
	}

	private String getDataTraceDetail(Map<String, String> srcInfo) {
		// Each non-null entry becomes "key|name：value", prefixed with "asst/" or "comassist/" when
		// the key is in the matching set. Entries are joined by a full-width comma and the
		// trailing one is cut off. Entry order follows HashMap iteration.
		StringBuilder sb = new StringBuilder();
		srcInfo.forEach((k, v) -> {
			if (v == null) {
				return;
			}
			if (((Set) this.asstAndComassist.p1).contains(k)) {
				sb.append("asst/");
			} else if (((Set) this.asstAndComassist.p2).contains(k)) {
				sb.append("comassist/");
			}
			sb.append(k).append("|").append(this.srcNumNameMap.get(k)).append("：").append(v);
			sb.append("，");
		});
		return sb.length() != 0 ? sb.substring(0, sb.length() - 1) : sb.toString();
	}

	private boolean matchSingleMemMap(String srcMember, String srcDim, List<DynamicObject> issinglemap, ValueItem valueItem, String targetDim, Map<String, Boolean> flagMap) {
		// Keeps, for each priority level, the target of the first mapping record that accepts
		// srcMember, then uses the level with the largest ValueItemPriorityEnum value. An empty
		// target string means the member was not found in the model.
		boolean matchSingle = false;
		if (issinglemap == null) {
			return false;
		} else {
			Map<Integer, String> tempTargetMap = new HashMap<>(16);
			// In index mode only records whose ids the index returns for this member are tried;
			// getIdSet returns an empty set, not null, when the dimension has no index.
			Set<Long> idSet = this.isNotUseIndex ? null : this.getIdSet(srcMember, srcDim);

			for (DynamicObject isObject : issinglemap) {
				if (!this.isNotUseIndex && (idSet == null || !idSet.contains(isObject.getLong("id")))) {
					continue;
				}

				int scope = isObject.getInt("scope");
				MappedSourceItem sourceItem = null;

				// A record with several entries, such as the two ends of a range, is merged into
				// one source item carrying the record's scope.
				for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
					if (sourceItem == null) {
						sourceItem = this.buildSourceMapped(srcDyn, scope);
					} else {
						sourceItem.mergeSourceItem(this.buildSourceMapped(srcDyn, scope));
					}
				}

				int isPriority = 0;
				if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
					// An EQUALS record on "*" gets the LOW level so that any specific equals match
					// outranks it.
					isPriority = sourceItem != null && "*".equals(sourceItem.getNumber()) ? ValueItemPriorityEnum.LOW.getValue() : ValueItemPriorityEnum.HIGH.getValue();
				} else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
					isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
				} else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
					isPriority = ValueItemPriorityEnum.IN.getValue();
				} else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
					isPriority = ValueItemPriorityEnum.LIKE.getValue();
				}

				// Once a level is filled, later records of that level are ignored, so the record
				// order inside the collection decides ties.
				if (tempTargetMap.get(isPriority) == null) {
					if (StringUtils.isEmpty(srcMember)) {
						return false;
					}

					if (sourceItem != null && !"*".equals(sourceItem.getNumber())) {
						IFilter<String> filter = FilterFactory.getFilter(sourceItem, this._ctx);
						if (!filter.isMatched(sourceItem, srcMember, this._ctx)) {
							continue;
						}
					}

					String targetMemNum = isObject.getString("targmembnumber");
					if ("IGNORE".equalsIgnoreCase(targetMemNum)) {
						tempTargetMap.put(isPriority, "IGNORE");
					} else if ("*".equals(targetMemNum)) {
						// A "*" target reuses the source member's number when a matching member
						// exists in the target dimension, compared case-insensitively.
						IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(this._ctx.getModel().p2, targetDim, srcMember);
						if (m != null) {
							tempTargetMap.put(isPriority, m.getNumber());
						} else {
							tempTargetMap.put(isPriority, "");
						}
					} else {
						tempTargetMap.put(isPriority, targetMemNum);
					}
				}
			}

			// 取优先级最高的映射结果
			if (tempTargetMap.size() > 0) {
				String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
				if ("".equals(targetNumber)) {
					flagMap.put("targetMemberExist", false);
				} else if ("IGNORE".equals(targetNumber)) {
					flagMap.put("isIgnore", true);
				}

				// The chosen number is written even when it is "" or IGNORE; the flags make match
				// skip storing such values.
				valueItem.setProperty(targetDim, targetNumber);
				matchSingle = true;
			}

			return matchSingle;
		}
	}

	private Set<Long> getIdSet(String srcMember, String srcDim) {
		Set<Long> idSet = new HashSet<>();
		Map<String, Map<Object, Set<Long>>> scopeMap = this.indexMap.get(srcDim);
		if (scopeMap == null) {
			return idSet;
		} else {
			return this.getIdSet(srcMember, scopeMap);
		}
	}

	/**
	 * Each scope code is read by the shape of its keys. "1" takes the exact member and "*". "2"
	 * takes "from,to" ranges that cover the member. "3" takes like patterns. "4" takes member sets
	 * that contain it. The ids of all codes are unioned.
	 */
	private Set<Long> getIdSet(String srcMember, Map<String, Map<Object, Set<Long>>> scopeMap) {
		Set<Long> idSet = new HashSet<>();

		for (Map.Entry<String, Map<Object, Set<Long>>> mapEntry : scopeMap.entrySet()) {
			String key = mapEntry.getKey();
			Map<Object, Set<Long>> value = mapEntry.getValue();

			if ("1".equals(key)) {
				Set<Long> ids1 = value.get(srcMember);
				if (ids1 != null) {
					idSet.addAll(ids1);
				}

				Set<Long> ids2 = value.get("*");
				if (ids2 != null) {
					idSet.addAll(ids2);
				}
			} else if ("2".equals(key)) {
				for (Map.Entry<Object, Set<Long>> valueEntry : value.entrySet()) {
					boolean isInIndexBetween = this.checkIsInIndexBetween((String) valueEntry.getKey(), srcMember);
					if (isInIndexBetween) {
						idSet.addAll(valueEntry.getValue());
					}
				}
			} else if ("3".equals(key)) {
				for (Map.Entry<Object, Set<Long>> valueEntry : value.entrySet()) {
					boolean isInIndexLike = this.checkIsInIndexLike((String) valueEntry.getKey(), srcMember);
					if (isInIndexLike) {
						idSet.addAll(valueEntry.getValue());
					}
				}
			} else if ("4".equals(key)) {
				for (Map.Entry<Object, Set<Long>> valueEntry : value.entrySet()) {
					Set<String> indexSet = (Set) valueEntry.getKey();
					if (indexSet.contains(srcMember)) {
						idSet.addAll(valueEntry.getValue());
					}
				}
			}
		}

		return idSet;
	}

	private boolean checkIsInIndexLike(String key, String compare) {
		// Every "%" is removed and the rest must be a prefix or a suffix of compare. For example,
		// "1001%" accepts "100101". A key made only of "%" becomes empty and accepts everything.
		key = key.replace("%", "");
		return compare.startsWith(key) || compare.endsWith(key);
	}

	private boolean checkIsInIndexBetween(String key, String compare) {
		// The bounds are compared as strings and swapped when given in reverse, so "1002,1001" and
		// "1001,1002" act the same. For example, "10015" lies between them because "1001" <=
		// "10015" <= "1002" in string order.
		String[] split = key.split(",");
		String big = split[0];
		String small = split[1];
		if (big.compareTo(small) < 0) {
			String temp = small;
			small = big;
			big = temp;
		}

		return big.compareTo(compare) >= 0 && small.compareTo(compare) <= 0;
	}

	private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
		// The entry is wrapped with the parent record's scope so that FilterFactory picks the
		// filter for that scope.
		String membNum = srcEntry.getString("srcmemnumber");
		long membId = srcEntry.getLong("srcmembid");
		long dimId = srcEntry.getLong("srcdim");
		int seq = srcEntry.getInt("seq");
		return new MappedSourceItem(membId, membNum, this._ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);
	}

	private void initSrcInfo() {
		QFilter filter = new QFilter("scheme", "=", this._ctx.getSchema().p1);
		// Maps base-entity ids to numbers for this scheme, since dimension maps and single
		// mappings store only ids.
		DynamicObjectCollection baseents = QueryServiceHelper.query("bcm_isbaseentlist", "id,number,name", new QFilter[]{filter});
		Map<Long, String> baseentMap = new HashMap<>(16);

		for (DynamicObject ent : baseents) {
			baseentMap.put(ent.getLong("id"), ent.getString("number"));
			this.srcNumNameMap.put(ent.getString("number"), ent.getString("name"));
		}

		this.asstAndComassist = IntegrationUtil.getBaseEntity(this._ctx);
		// Ordered by sequence, so for each target lastSrc ends up holding the source with the
		// highest sequence.
		DynamicObjectCollection dimMap = QueryServiceHelper.query("bcm_isdimmap", "sequence,mappedtype,isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension", new QFilter[]{filter}, "sequence");
		this.singleDimMap = new HashMap<>();
		this.srcDimIndex = new HashMap<>(16);
		this.lastSrc = new HashMap<>(16);
		for (DynamicObject dot : dimMap) {
			if (dot.getInt("mappedtype") == 1) {
				long targetId = dot.getLong("isdimmaptargentry.tagdimension");
				long srcId = dot.getLong("isdimmapsrcentry.srcdimension");
				String src = baseentMap.get(srcId);
				String target = MemberReader.getDimensionNumById(targetId);
				// In multi-currency mode Currency is mapped through the defined currency map, so
				// the Currency-to-Currency dimension map is left out.
				if (this.multiCurrency && "Currency".equals(src) && "Currency".equals(target)) {
					continue;
				}
				singleDimMap.put(src, target);
				srcDimIndex.put(src, dot.getInt("sequence"));
				lastSrc.put(target, src);
			}
		}

		filter = new QFilter("schemeid", "=", this._ctx.getSchema().p1);
		DynamicObject[] allSingleMap = BusinessDataServiceHelper.load("bcm_issinglemap", "scope,dimmapid,targmembnumber,srcmembnumber,issinglemapentry.srcdim,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid,issinglemapentry.seq", new QFilter[]{filter});
		this.singleMap = new HashMap<>();

		for (DynamicObject e : allSingleMap) {
			// Records are grouped by the source dimension of their first entry, so every
			// single-mapping record needs at least one entry.
			Long srcDimId = e.getDynamicObjectCollection("issinglemapentry").get(0).getLong("srcdim");
			String srcDimNum = baseentMap.get(srcDimId);
			// When multi-currency is on, Currency single mappings are kept only if they belong to
			// the defined currency map.
			if (!this.multiCurrency || !"Currency".equals(srcDimNum) || this.currencyMapId.equals(e.getLong("dimmapid"))) {
				this.singleMap.computeIfAbsent(srcDimNum, (k) -> {
					return new DynamicObjectCollection();
				});
				DynamicObjectCollection col = this.singleMap.get(srcDimNum);
				col.add(e);
				if (!this.isNotUseIndex) {
					this.addIndexMap(srcDimNum, e);
				}
			}
		}

	}

	private void addIndexMap(String srcDimNum, DynamicObject obj) {
		Map<String, Map<Object, Set<Long>>> scopeMap = this.indexMap.computeIfAbsent(srcDimNum, (e) -> {
			return new HashMap<>();
		});
		// Scope "1" is keyed by the record's srcmembnumber. "2" is keyed by its first two entry
		// members as "a,b", so it needs two entries. "3" is keyed by the first entry's member. "4"
		// is keyed by the set of all entry members.
		String scope = obj.getString("scope");
		DynamicObjectCollection issinglemapentry;
		Map<Object, Set<Long>> srcMap;
		Set<Long> ids;
		String srcmembnumber;
		Set<Long> isSet;
		if ("1".equals(scope)) {
			srcMap = scopeMap.computeIfAbsent(scope, (e) -> {
				return new HashMap<>();
			});
			srcmembnumber = obj.getString("srcmembnumber");
			ids = srcMap.computeIfAbsent(srcmembnumber, (e) -> {
				return new HashSet<>();
			});
			ids.add(obj.getLong("id"));
		} else if ("2".equals(scope)) {
			srcMap = scopeMap.computeIfAbsent(scope, (e) -> {
				return new HashMap<>();
			});

			issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
			String key = issinglemapentry.get(0).getString("srcmemnumber") + "," + issinglemapentry.get(1).getString("srcmemnumber");
			isSet = srcMap.computeIfAbsent(key, (e) -> {
				return new HashSet<>();
			});
			isSet.add(obj.getLong("id"));
		} else if ("3".equals(scope)) {
			srcMap = scopeMap.computeIfAbsent(scope, (e) -> {
				return new HashMap<>();
			});
			issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
			String key = issinglemapentry.get(0).getString("srcmemnumber");
			isSet = srcMap.computeIfAbsent(key, (e) -> {
				return new HashSet<>();
			});
			isSet.add(obj.getLong("id"));
		} else if ("4".equals(scope)) {
			srcMap = scopeMap.computeIfAbsent(scope, (e) -> {
				return new HashMap<>();
			});
			issinglemapentry = obj.getDynamicObjectCollection("issinglemapentry");
			Set<String> keySet = new HashSet<>(16);

			for (DynamicObject object : issinglemapentry) {
				keySet.add(object.getString("srcmemnumber"));
			}
			isSet = srcMap.computeIfAbsent(keySet, (e) -> {
				return new HashSet<>();
			});
			isSet.add(obj.getLong("id"));
		}

	}

	private void initTargetDimMemberMap() {
		// Short numbers are needed to form default members. For example, a short number "CT" gives
		// "CTNone", while InternalCompany always uses "ICNone".
		QFilter filter = new QFilter("model", "=", this._ctx.getModel().p1);
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber", new QFilter[]{filter});
		Map<String, String> number2Short = new HashMap<>();
		dims.forEach((e) -> {
			number2Short.put(e.getString("number"), e.getString("shortnumber"));
		});
		Pair<Set<String>, Set<String>> asstNums = IntegrationUtil.getAsstInSingle(this._ctx);
		// Only single-dimension sources that are assist or common-assist types, compared
		// case-insensitively, get a default target member.
		this.singleDimMap.forEach((src, target) -> {
			if (asstNums.p1.stream().anyMatch((p) -> {
				return p.equalsIgnoreCase(src);
			}) || asstNums.p2.stream().anyMatch((p) -> {
				return p.equalsIgnoreCase(src);
			})) {
				if (target.equals("InternalCompany")) {
					this.targetDimMemberMap.put(target, "ICNone");
				} else {
					this.targetDimMemberMap.put(target, number2Short.get(target) + "None");
				}
			}

		});
	}

	private void initSrcDefaultMap() {
		this.srcDefaultMap = new HashMap();
		// Groups the default members by source dimension number; several default entries for the
		// same dimension add to one list.
		this._ctx.getSourceDefaultValsMap().values().forEach((e) -> {
			String key = e.getDimItem().getNumber();
			this.srcDefaultMap.computeIfAbsent(key, (k) -> {
				return new ArrayList<>();
			});
			List<String> members = this.srcDefaultMap.get(key);
			e.getDefVals().forEach((p) -> {
				members.add(p.getNumber());
			});
		});
	}

	private void initAllSourceKey() {
		// The list is only appended to, and it is filled once per beforeExecute call.
		for (Map.Entry<Long, MappedDimItem> aSource : this._ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap().entrySet()) {
			this.allSourceKey.add(aSource.getValue().getMappedKey());
		}

	}

	private void initPriorityList(IDataSet<IRow> dataSet) {
		List<MappedGroup> serviceMappedGroup = this.getServiceMappedGroup();
		if (null != serviceMappedGroup && serviceMappedGroup.size() != 0) {
			Set<String> accounts = new HashSet<>(16);
			// Each row's account is read with toString, so rows must carry a non-null account.
			dataSet.forEach((row) -> {
				accounts.add(row.get("account").toString());
			});
			serviceMappedGroup.forEach((g) -> {
				g.forEach((row) -> {
					// Mapped rows that cannot match any account in the data are dropped and never
					// tried in execute.
					if (this.accountInDataSet(accounts, row)) {
						boolean accountHigh = false;

						for (MappedSourceItem src : row.getSrcMapped().values()) {
							// Only the first qualifying AccountView source is checked; a row whose
							// AccountView source is not EQUALS with priority 999 goes to the
							// ordinary list.
							if ("AccountView".equals(src.getMappedDim().getNumber()) && MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(src.getScope()) && src.getPriority() == 999) {
								this.accountHighPriority.put(src.getNumber(), row);
								accountHigh = true;
								break;
							}
						}

						if (!accountHigh) {
							this.notHighPriorityMappedRows.add(row);
						}


						if (!this.isNotUseIndex) {
							this.addCombineIndexMap(row);
						}

					}
				});
			});
		}
	}

	private void addCombineIndexMap(MappedRow row) {
		// Only the first AccountView source of the row is indexed, because the loop breaks right
		// after it.
		for (MappedSourceItem src : row.getSrcMapped().values()) {
			if (!"AccountView".equals(src.getMappedDim().getNumber())) {
				continue;
			}

			Integer scope = src.getScope();
			Long id = row.getId();
			Map<Object, Set<Long>> srcMap = this.combineIndexMap.computeIfAbsent(scope + "", (e) -> {
				return new HashMap<>();
			});
			Set<Long> isSet;
			if (MapScopeEnum.EQUALS == MapScopeEnum.getEnumByindex(scope)) {
				isSet = srcMap.computeIfAbsent(src.getNumber(), (e) -> {
					return new HashSet<>();
				});
				isSet.add(id);
			} else if (MapScopeEnum.RANGE == MapScopeEnum.getEnumByindex(scope)) {
				// Range bounds are joined as "a,b"; checkIsInIndexBetween reads only the first two
				// parts.
				StringBuilder keySb = new StringBuilder(16);
				for (MappedSourceItem object : src.getScopeSourceItems()) {
					keySb.append(object.getNumber()).append(",");
				}

				String key = keySb.substring(0, keySb.length() - 1);
				isSet = srcMap.computeIfAbsent(key, (e) -> {
					return new HashSet<>();
				});
				isSet.add(id);
			} else if (MapScopeEnum.LIKE == MapScopeEnum.getEnumByindex(scope)) {
				isSet = srcMap.computeIfAbsent(src.getNumber(), (e) -> {
					return new HashSet<>();
				});
				isSet.add(id);
			} else if (MapScopeEnum.INCLUDE == MapScopeEnum.getEnumByindex(scope)) {
				Set<String> keySet = new HashSet<>(16);
				for (MappedSourceItem object : src.getScopeSourceItems()) {
					keySet.add(object.getNumber());
				}

				isSet = srcMap.computeIfAbsent(keySet, (e) -> {
					return new HashSet<>();
				});
				isSet.add(id);
			}
			break;
		}

	}

	private boolean accountInDataSet(Set<String> accounts, MappedRow row) {
		boolean isMatch = false;
		MappedSourceItem srcAccount = row.getSrcMapped().get("AccountView");
		// Every mapped row must have an AccountView source. A "*" source accepts any dataset.
		String srcNumber = srcAccount.getNumber();
		if ("*".equals(srcNumber)) {
			return true;
		} else {
			IFilter<String> filter = FilterFactory.getFilter(srcAccount, this._ctx);
			// An equals filter is checked with a direct set lookup; any other filter is run
			// against each distinct account until one matches.
			if (!(filter instanceof EqualsFilter)) {
				Iterator<String> iterator = accounts.iterator();

				while (iterator.hasNext()) {
					String account = iterator.next();
					if (FilterFactory.getFilter(srcAccount, this._ctx).isMatched(srcAccount, account, this._ctx)) {
						isMatch = true;
						break;
					}
				}

				return isMatch;
			} else {
				isMatch = accounts.contains(srcNumber);
				return isMatch;
			}
		}
	}
}

/*
 * Holds the shared state for one round of adjustment checks: the model as an id/number pair,
 * scenario, year and period ids, the processed adjustment ids, the dimension combinations seen, a
 * record log, a trace log and a recompute locker. The scheme context, trace log, dimension keys
 * and id list are built lazily on first request and then kept, so they reflect the values set at
 * that moment. The model must be set, by the four-argument constructor or by setModel, before any
 * lazy getter or addPreparedLockKey runs, because they all read its id or number.
 */
package kd.fi.bcm.business.adjust.check;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.trace.impl.AdjustDimOperationTraceLogImpl;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

/**
 * @description: 调整数据校验 上下文
 * <p>
 * 作用? 
 * 共享引用存放 
 * 每次调整的校验的信息 
 * 是一组调整生成的所有结果
 */
public class AdjustCheckContext {

	private Pair<Long, String> model;
	private long cslSchemeId = 0L;
	private long scene;
	private long year;
	private long period;
	private boolean isAudit;
	private SchemeContext sctx;
	private List<Long> pks;/**记录处理的调整单*/
	/**
	 * Starts sized for 300 entries; addDimCombine(null) swaps it for a fresh set.
	 */
	private Set<String> dimCombineSet = new HashSet<>(300);/**记录<i>处理单据的维度组合</i>信息*/
	private String[] dimKeys;
	/**
	 * Replaced only through setAdjRecordLog, which ignores null, so getAdjRecordLog never returns
	 * null.
	 */
	private transient AdjRecordLog log = new AdjRecordLog();
	private AdjustDimOperationTraceLogImpl traceLog;
	private boolean isNoCheckDimCombineSet = false;/** 默认需要检查维度组合重复*/
	private final AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.RecomputeLocker);/**数据重算加锁*/

	public AdjustCheckContext() {
	}

	public AdjustCheckContext(long model, long scene, long year, long period) {
		// Resolves the model number from the id once, so lock-key prefixes can use it later
		// without another lookup.
		this.model = Pair.onePair(model, MemberReader.findModelNumberById(model));
		this.scene = scene;
		this.year = year;
		this.period = period;
	}

	public SchemeContext getSctx() {
		if (sctx == null) {
			sctx = SchemeContext.getInstance(this.getModel().p1);
		}
		return sctx;
	}

	public void setAudit(boolean audit) {
		isAudit = audit;
	}

	public boolean isAudit() {
		return isAudit;
	}

	public AdjRecordLog getAdjRecordLog() {
		return log;
	}

	public void setAdjRecordLog(AdjRecordLog log) {
		if (log != null) {
			this.log = log;
		}
	}

	public AdjustDimOperationTraceLogImpl getTraceLog() {
		// Built once from the model, scene, year and period current at the first call; changing
		// them afterwards does not update an existing trace log.
		if (this.traceLog == null) {
			this.traceLog = new AdjustDimOperationTraceLogImpl();
			this.traceLog.setModelId(this.getModel().p1);
			this.traceLog.setSceneId(this.getScene());
			this.traceLog.setYearId(this.getYear());
			this.traceLog.setPeriodId(this.getPeriod());
		}
		return this.traceLog;
	}

	public void addPreparedLockKey(String groupId, String lockKey) {
		// The model/scene/year/period prefix is cached per thread under a key made of those ids,
		// so a context of another version gets its own prefix.
		String newGroupId = ThreadCache
				.<String>get("cachekey_" + this.getModel().p1 + "_" + this.getScene() + "_" + this.getYear() + "_" + this.getPeriod(),
						() -> new StringJoiner("_").add(this.getModel().p2)
								.add(BcmThreadCache.findNodeById(this.getModel().p2, "Scenario", this.getScene()).getNumber())
								.add(BcmThreadCache.findNodeById(this.getModel().p2, "Year", this.getYear()).getNumber())
								.add(BcmThreadCache.findNodeById(this.getModel().p2, "Period", this.getPeriod()).getNumber()).toString())
				.concat("_").concat(groupId);

		// The key is registered under a group id such as
		// modelNumber_scenarioNumber_yearNumber_periodNumber_groupId, together with a localized
		// message saying the combination is being recomputed.
		this.locker.addPreparedLockKey(newGroupId, lockKey,
				ResManager.loadKDString("当前维度组合正在数据重算中，请勿操作。", "AdjustCheckContext_1", "fi-bcm-business", new Object[0]));
	}

	public AdjustApplicationLocker getLocker() {
		return this.locker;
	}

	// 空实现
	public void addonlyUpStatusPk(long pk) {

	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public long getScene() {
		return scene;
	}

	public void setScene(long scene) {
		this.scene = scene;
	}

	public long getYear() {
		return year;
	}

	public void setYear(long year) {
		this.year = year;
	}

	public long getPeriod() {
		return period;
	}

	public long getCslSchemeId() {
		return cslSchemeId;
	}

	public void setCslSchemeId(long cslSchemeId) {
		this.cslSchemeId = cslSchemeId;
	}

	public Pair<Long, String> getModel() {
		return model;
	}

	public void setModel(Pair<Long, String> model) {
		this.model = model;
	}

	public List<Long> getPks() {
		// Created on demand, so callers can add to the returned list even after setPks(null).
		if (pks == null) {
			pks = new ArrayList<>();
		}
		return pks;
	}

	public void setPks(List<Long> pks) {
		this.pks = pks;
	}

	public Set<String> getDimCombineSet() {
		return dimCombineSet;
	}

	/**
	 * @description 添加维度组合，传入null时重置集合
	 */
	public void addDimCombine(String dimcombine) {
		if (dimcombine == null) {
			dimCombineSet = new HashSet<>(16);
		}
		dimCombineSet.add(dimcombine);
	}

	public void setNoCheckDimCombineSet(boolean noCheckDimCombineSet) {
		isNoCheckDimCombineSet = noCheckDimCombineSet;
	}

	public boolean isNoCheckDimCombineSet() {
		return isNoCheckDimCombineSet;
	}

	public String[] getDimKeys() {
		if (dimKeys == null) {
			// When GetJLEntryCalculate reports it is the caller, the keys are the distinct numbers
			// of the scheme's dimensions, otherwise the keys of the scheme's number map; the
			// branch is chosen only on the first call, and later calls return the cached array
			// whoever is calling.
			if (GetJLEntryCalculate.isFromGetJLEntryCalculate()) {
				dimKeys = this.getSctx().getDimensions().stream().map(Dimension::getNumber).distinct().toArray(String[]::new);
			} else {
				dimKeys = this.getSctx().getNumberMap().keySet().toArray(new String[0]);
			}
		}
		return dimKeys;
	}
}

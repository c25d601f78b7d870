/*
 * Runs the formulas of a summary report in two modes over one shared CalculateService.
 * calculateCollect batch-computes the pooled formulas whose keys are in the batch-capable set,
 * then keeps their results by UUID and by formula text. evalExpress instead runs the whole pool
 * once per pack key and then evaluates one parsed expression. The constructor registers callbacks
 * on the context so the engine can send results to the handler from the latest evalExpress call.
 * Those callbacks also store stable formula values and reuse them for later formulas with the same
 * text.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.model.value.ICollectStableResultHandle;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;

public class CollectCalculateService {

    private final ICalContext _ctx;

    private final CalculateService _cs;

    /**
     * Pack keys whose pool has already been batch-calculated. evalExpress adds to this set, so
     * each distinct key, by its equals and hashCode, runs calculateSingleCollect only once.
     */
    private Set<IPackKey> haveCalcKey = new HashSet<>();

    // 汇总的计算结果集
    private Map<String, Object> collectResultSet = new HashMap<>(16);
    /**
     * Batch results keyed by formula text (toString). The context callback reads this map to send
     * a formula's result together with the current pack key.
     */
    private Map<String, Object> formula2result = new HashMap<>(16);
    // 稳定公式的计算结果
    private Map<String, Object> stableFormula2result = new HashMap<>(16);

    /**
     * Maps a formula UUID to that formula's float parameter index; calculateCollect fills it
     * alongside collectResultSet.
     */
    private Map<String, Integer> formulaKey2ParamIndex = new HashMap<>(16);

    /**
     * Both fields are overwritten on each evalExpress call, so the context callbacks always see
     * the most recent call. Until the first call they are null, and the callbacks then do nothing.
     */
    private ICollectResultHandle collectResultHandle = null;
    private IPackKey currPackKey;

    // 汇总表中可以进行合并公式 计算的公式
    protected static Set<String> batchSupportFormulas = new HashSet<>(16);

    /**
     * Keyed by formula key, so a later formula with the same key replaces the earlier entry.
     */
    private final Map<String/* formula key */, Pair<String/* formula number */, String/* log msg */>> tipLogMsg;

    public CollectCalculateService(ICalContext ctx) {
        _ctx = ctx;
        _cs = new CalculateService(ctx);

        // 更新汇总表性能配置，控制是否进行公式合并
        batchSupportFormulas = DataCollectUtil.getCanBatchFormulaNums();

        this.tipLogMsg = new HashMap<>(16);

        _ctx.setCollectResultHandle(new ICollectResultHandle() {
            @Override
            public void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx) {
                if (CollectCalculateService.this.collectResultHandle != null)
                    CollectCalculateService.this.collectResultHandle.handle(collects, dynaKey, formula, ctx);
            }

            @Override
            public void handle(IFormula formula, ICalContext ctx) {
                // Takes the cached batch result by formula text. A formula that was not
                // batch-computed yields null, and that null is still passed on.
                if (CollectCalculateService.this.currPackKey != null)
                    handle(formula2result.get(formula.toString()), currPackKey, formula, ctx);
            }
        });
        _ctx.setCollectStableResultHandle(new ICollectStableResultHandle() {
            @Override
            public void handle(List<IFormula> formulaList) {
                for (IFormula formula : formulaList) {
                    stableFormula2result.put(formula.toString(), formula.getValue());
                }
            }
        });
        _ctx.setCheckFormulaHandle(new Predicate<IFormula>() {
            @Override
            public boolean test(IFormula formula) {
                // Formulas are matched by text, so two formulas with identical text share one
                // stored value. The method returns true only after copying that value onto the
                // formula.
                if (stableFormula2result.containsKey(formula.toString())) {
                    formula.setValue(stableFormula2result.get(formula.toString()));
                    return true;
                }
                return false;
            }
        });

    }

    public CalculateService get_cs() {
        return _cs;
    }

    /**
     * 添加计算公式到最终公式池中
     *
     * @param express 可计的公式表达式
     */
    public ExpressStatus addCollectCalculateExpress(String express) {
        return _cs.addCalculateExpress(express);
    }

    /**
     * 执行计算
     */
    public void calculateCollect() {
        // 标记正在计算汇总报表
        _ctx.setProperty("is_calc_collect", Boolean.TRUE);

        FormulaPoolManager allFpm = _cs.getPoolMng();
        FormulaPoolManager calcFpm = new FormulaPoolManager();
        allFpm.forEach(f -> {
            // Keys are lower-cased with a fixed English locale, so matching does not depend on the
            // default locale. Formulas whose key is not in the set are left out of this run.
            if (batchSupportFormulas.contains(f.getKey().toLowerCase(Locale.ENGLISH))) {
                calcFpm.pushBatchFormula(f.getValue());
            }
        });
        _cs.builtinBatchCalculate(calcFpm);
        // Each result is read from the service's result map by formula UUID. A UUID with no entry
        // stores null in both caches.
        calcFpm.forEach(entry -> {
            Map<String, Object> resultMap = _cs.getResultMap();
            for (IFormula f : entry.getValue()) {
                Object v = resultMap.get(f.getUUID());
                this.collectResultSet.put(f.getUUID(), v);
                this.formula2result.put(f.toString(), v);
                this.formulaKey2ParamIndex.put(f.getUUID(), f.getFloatParamIndex());
                String tip = f.getTipLogMsg();
                if (tip != null)
                    this.tipLogMsg.put(f.getKey(), new Pair<>(f.toString(), tip));
            }
        });
        // _cs.clear() runs only after the loop above, because that loop reads the service's result
        // map.
        _cs.clear();
        // 标记计算汇总报表结束
        _ctx.setProperty("is_calc_collect", Boolean.FALSE);
    }

    private void calculateSingleCollect() {
        // 标记正在计算汇总报表
        _ctx.setProperty("is_calc_collect_single", Boolean.TRUE);

        _cs.batchCalculate();
        // 标记计算汇总报表结束
        _ctx.setProperty("is_calc_collect_single", Boolean.FALSE);
    }

    public <T> T evalExpress(ExpressStatus expr, IPackKey dynaKey, ICollectResultHandle collectResultHandle) {
        this.currPackKey = dynaKey;
        this.collectResultHandle = collectResultHandle;
        // HashSet.add returns false for a key already seen. Repeat calls with the same key
        // therefore skip recalculation and only evaluate the expression.
        if (this.haveCalcKey.add(dynaKey))
            this.calculateSingleCollect();
        // When the expression status holds an exception, that exception object is returned in
        // place of a value, cast unchecked to T.
        return expr.hasException() ?
                (T) expr.getException() :
                (T) _cs.getCalculateEngine().calculate(expr.getParseExpr());
    }

    /**
     * 重置计算服务
     */
    public void reset() {
        _cs.clear();
    }

    public Map<String, Object> getCollectResultSet() {
        return this.collectResultSet;
    }

    public void setCollectResultSet(Map<String, Object> collectResultSet) {
        this.collectResultSet = collectResultSet;
    }

    public Map<String, Integer> getFormulaKey2ParamIndex() {
        return formulaKey2ParamIndex;
    }

    public void setFormulaKey2ParamIndex(Map<String, Integer> formulaKey2ParamIndex) {
        this.formulaKey2ParamIndex = formulaKey2ParamIndex;
    }

    public Map<String, Pair<String/* formula number */, String/* log msg */>> getTipLogMsg() {
        return this.tipLogMsg;
    }
}

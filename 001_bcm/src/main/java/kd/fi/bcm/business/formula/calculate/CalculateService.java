package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * Calculates formulas in a context. A formula is arithmetic over numbers, names and function
 * calls: + - * /, unary minus, parentheses (parsed by the engine's AntlrParser); a name (letters,
 * digits, '_' and '.', not starting with a digit) takes its value from the context's external data
 * provider. Expressions with function calls (V_DM, REF, ROUND, GETJLENTRY, ACCT, ACCTCF) are
 * added first; batchCalculate calculates all their calls at once, kind by kind, and evalExpress
 * then gives each expression its value. An expression added for a cell of a
 * sheet (addCalculateExpress4Book) is the value of the cell's position ("B3") in every expression.
 */
public class CalculateService {

    /**
     * The context gives the model, the external data provider and the handles that
     * builtinBatchCalculate and leafValue consult.
     */
    private final ICalContext _ctx;

    private final ExpressParser parser = new ExpressParser();

    /**
     * The function calls of the added expressions that are not calculated yet.
     */
    private final FormulaPoolManager poolMng = new FormulaPoolManager();

    /**
     * The value (or exception) of every calculated call by its uuid.
     */
    private final Map<String, Object> resultMap = new HashMap<>(16);

    private final CalculateEngine engine = new CalculateEngine();

    /**
     * The expressions of sheet cells by the cell position, and the values of those already
     * evaluated.
     */
    private final Map<String, ExpressStatus> book = new HashMap<>(16);
    private final Map<String, Object> bookValues = new HashMap<>(16);
    /**
     * The cells whose expression is being evaluated right now; a cell met again while it is in
     * this set is a circular reference.
     */
    private final Set<String> evaluating = new HashSet<>(16);

    /**
     * The error of every expression that failed, by its text.
     */
    private final Map<String, String> logMsg = new LinkedHashMap<>(16);

    /**
     * The tip messages of the calls of evaluated expressions, by the parsed expression.
     */
    private final Map<String, String> tipLogMsg = new LinkedHashMap<>(16);

    private boolean openTrace;

    /**
     * A failed call counts as 0 instead of failing the expression.
     */
    private boolean ignoreError;

    public CalculateService(ICalContext ctx) {
        this._ctx = ctx;
    }

    /**
     * Parses the expression and puts its function calls into the pool; a parse failure is kept in
     * the status.
     */
    public ExpressStatus addCalculateExpress(String express) {
        ExpressStatus status = new ExpressStatus(express);
        try {
            // The parsed text stands for each call as '@uuid@'; the calls go into the pool so that
            // batchCalculate gives them values before evalExpress reads them.
            Pair<String, List<IFormula>> parsed = parser.parse(express, new EncoderService());
            status.setParseExpr(parsed.p1);
            status.setFormulas(parsed.p2);
            poolMng.pushBatchFormula(parsed.p2);
        } catch (Exception e) {
            // On a parse failure nothing enters the pool; evalExpress then returns this exception
            // and logs it.
            status.setException(e);
        }
        return status;
    }

    /**
     * As addCalculateExpress, for the expression of the sheet cell at the axis.
     */
    public ExpressStatus addCalculateExpress4Book(String express, String axis) {
        ExpressStatus status = addCalculateExpress(express);
        // A second expression for the same axis replaces the first one.
        book.put(axis, status);
        return status;
    }

    public void setOpenTrace(boolean openTrace) {
        this.openTrace = openTrace;
    }

    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
    }

    public Map<String, String> getLogMsg() {
        return logMsg;
    }

    public Map<String, String> getTipLogMsg() {
        return tipLogMsg;
    }

    public String trans2FormulaEexprss(ExpressStatus status) {
        return status.getFormula();
    }

    public String trans2EvalExpress(ExpressStatus status) {
        return status.getParseExpr();
    }

    /**
     * The expression with each call written out as its formula is now, after the default parameter
     * handle changed it.
     */
    public String trans2FormulaEexprssByHandler(ExpressStatus status) {
        if (status.hasException()) {
            return status.getFormula();
        }
        String express = status.getParseExpr();
        for (IFormula f : status.getFormulas()) {
            // The formulas are written as they are after the default parameter handle ran in
            // builtinBatchCalculate, so filled-in defaults show in the text.
            express = express.replace("@" + f.getUUID() + "@", f.toString());
        }
        return express;
    }

    /**
     * Where the value of an expression came from; this engine keeps no trace of it.
     */
    public DataTraceFrom getFormulaForTrace(ExpressStatus status) {
        return null;
    }

    /**
     * Where the value of a collect expression for one float row (the target dimensions rowcols
     * with their members) came from; this engine keeps no trace of it, as for getFormulaForTrace.
     */
    public DataTraceFrom getCollectFormulaForTrace(ExpressStatus status, List<String> rowcols, List<String> dimMems,
            Pair<Map<String, List<String>>, List<String>> formulaGlDim, Map<String, String> glDimToBcmDim,
            com.google.common.collect.Multimap<String, String> glDimBcmMem2GlMems, boolean isFloat, Object extra) {
        return null;
    }

    public FormulaPoolManager getPoolMng() {
        return poolMng;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public CalculateEngine getCalculateEngine() {
        return engine;
    }

    /**
     * Calculates every call in the pool, then empties it.
     */
    public void batchCalculate() {
        builtinBatchCalculate(poolMng);
        // The pool is emptied so a later batchCalculate does not calculate these calls again;
        // their values stay in the result map until clear().
        poolMng.clear();
    }

    /**
     * Calculates the calls of the given pool kind by kind. A call the context's check handle
     * already gives a value is not calculated again; while a collect report evaluates one pack key
     * (property "is_calc_collect_single"), a call of a batch kind (DataCollectUtil) takes its value
     * from the context's collect result handle, which picks it out of the batch result. ROUND comes
     * last, as its argument may use the other calls. The value of each call goes into the result
     * map by its uuid.
     */
    public void builtinBatchCalculate(FormulaPoolManager fpm) {
        // Both the property (exactly Boolean.TRUE) and a collect result handle are needed;
        // otherwise every call is calculated here.
        boolean collectSingle = Boolean.TRUE.equals(_ctx.getProperty("is_calc_collect_single")) && _ctx.getCollectResultHandle() != null;
        // Two passes: all kinds except ROUND first, then ROUND, so that ROUND's arguments find
        // their calls' values in the result map, since callValue fails on a missing uuid.
        for (boolean round : new boolean[]{false, true}) {
            fpm.forEach(entry -> {
                if ("ROUND".equals(entry.getKey()) == round) {
                    builtinBatchCalculate(entry, collectSingle);
                }
            });
        }
    }

    private void builtinBatchCalculate(Map.Entry<String, List<IFormula>> entry, boolean collectSingle) {
        // The kind is lower-cased with Locale.ENGLISH so that the match does not depend on the
        // default locale.
        boolean fromCollect = collectSingle
                && DataCollectUtil.getCanBatchFormulaNums().contains(entry.getKey().toLowerCase(Locale.ENGLISH));
        List<IFormula> todo = new ArrayList<>(entry.getValue().size());
        for (IFormula f : entry.getValue()) {
            // A call the check handle accepts is not calculated, yet its current value still goes
            // into the result map below.
            if (_ctx.getCheckFormulaHandle() != null && _ctx.getCheckFormulaHandle().test(f)) {
                continue;
            }
            if (fromCollect) {
                _ctx.getCollectResultHandle().handle(f, _ctx);
            } else {
                todo.add(f);
            }
        }
        if (!todo.isEmpty()) {
            // The default parameter handle runs only on calls calculated here, and before the
            // calculation.
            if (_ctx.getDefaultParamHandle() != null) {
                todo.forEach(f -> _ctx.getDefaultParamHandle().handle(f));
            }
            calculate(entry.getKey(), todo);
        }
        // Every call of the kind is stored, skipped ones included; a null value counts as 0 in
        // callValue.
        entry.getValue().forEach(f -> resultMap.put(f.getUUID(), f.getValue()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void calculate(String key, List<IFormula> formulas) {
        AbstractCalculate calculate;
        if ("V_DM".equals(key)) {
            calculate = new VDmCalculate();
        } else if ("REF".equals(key)) {
            calculate = new RefCalculate();
        } else if ("GETJLENTRY".equals(key)) {
            calculate = new GetJLEntryCalculate();
        } else if ("ACCT".equals(key) || "ACCTCF".equals(key)) {
            calculate = new AcctCalculate();
        } else if ("ROUND".equals(key)) {
            formulas.forEach(this::round);
            return;
        } else {
            // An unknown kind is not dropped: each of its calls fails, so expressions using it
            // fail, or count it as 0 under ignoreError.
            formulas.forEach(f -> f.setException(new IllegalArgumentException("Formula " + key + " cannot be calculated here.")));
            return;
        }
        calculate.calculate(_ctx, formulas);
    }

    /**
     * The value of an added expression: its exception when parsing failed, else the calculated
     * expression as a BigDecimal (or the exception it gave).
     */
    public Object evalExpress(ExpressStatus status) {
        if (!status.hasException()) {
            // All calls of one expression share its key, so only the last tip message of the
            // expression is kept.
            status.getFormulas().stream().filter(f -> f.getTipLogMsg() != null).forEach(f -> tipLogMsg.put(status.getParseExpr(), f.getTipLogMsg()));
        }
        // engine.calculate does not throw; a failed calculation comes back as the exception value.
        Object value = status.hasException() ? status.getException() : engine.calculate(status.getParseExpr());
        if (value instanceof Exception) {
            // Keyed by formula text: the same text failing twice keeps one entry with the last
            // message.
            logMsg.put(status.getFormula(), ((Exception) value).getMessage());
        }
        return value;
    }

    /**
     * Forgets the pool, the results and the sheet cells.
     */
    public void clear() {
        // The error and tip logs are kept.
        poolMng.clear();
        resultMap.clear();
        book.clear();
        bookValues.clear();
    }

    /**
     * The value of the sheet cell's expression, evaluated once; a cell that refers back to itself
     * or fails gives its exception.
     */
    private BigDecimal bookValue(String axis) {
        if (!bookValues.containsKey(axis)) {
            // add is false when the axis is already being evaluated, as in B3 -> C4 -> B3.
            if (!evaluating.add(axis)) {
                throw new IllegalArgumentException("circular reference at " + axis);
            }
            try {
                // An exception is stored as the value too, so every reference to a failing cell
                // fails without evaluating it again.
                bookValues.put(axis, evalExpress(book.get(axis)));
            } finally {
                // Removed in finally so that a failure does not leave the cell marked, which would
                // report a false cycle later.
                evaluating.remove(axis);
            }
        }
        Object value = bookValues.get(axis);
        // Runtime exceptions are rethrown as they are; checked ones are wrapped so they can pass
        // through the evaluation.
        if (value instanceof RuntimeException) {
            throw (RuntimeException) value;
        }
        if (value instanceof Exception) {
            throw new IllegalArgumentException(((Exception) value).getMessage(), (Exception) value);
        }
        return new BigDecimal(value.toString());
    }

    /**
     * Calculates parsed expressions, in which '@uuid@' stands for the value of a calculated call.
     */
    public class CalculateEngine {

        private final FelEngine bigfel = new FelEngine();

        public Object calculate(String parseExpr) {
            try {
                // Callers check the result with instanceof Exception.
                return evalNumber(parseExpr);
            } catch (Exception e) {
                return e;
            }
        }

        public FelEngine getBigfel() {
            return bigfel;
        }
    }

    public ICalContext get_ctx() {
        return _ctx;
    }

    /**
     * The value of one formula as a Double (the account-check models take it so), where the engine
     * and evalExpress give a BigDecimal. A formula that cannot be calculated (a syntax error, a
     * name the provider does not know, a division by zero) gives back the exception instead of
     * throwing it.
     */
    public Object singleCalculate(String express) {
        Object value = engine.calculate(express);
        // doubleValue keeps only about 15 to 17 significant digits.
        return value instanceof BigDecimal ? (Object) ((BigDecimal) value).doubleValue() : value;
    }

    private BigDecimal evalNumber(String express) {
        // Names and calls in the tree get their values from leafValue.
        return new AntlrParser(engine.getBigfel()).parse(express).eval(this::leafValue);
    }

    /**
     * ROUND(value, digits): the value (a number, a call, or an expression over cells, names and
     * calls, which is why ROUND is calculated after the other kinds) rounded half up to the digits.
     */
    private void round(IFormula f) {
        try {
            // Example: ROUND(B3, 2) with B3 = 1.235 gives 1.24 (half up); ROUND(1250, -2) gives
            // 1.3E+3; digits "2.7" become 2 by intValue.
            BigDecimal value = paramValue(f.getParamList().get(0).getParam());
            f.setValue(value.setScale(paramValue(f.getParamList().get(1).getParam()).intValue(), RoundingMode.HALF_UP));
        } catch (Exception e) {
            // A missing parameter or a failed argument call becomes this call's exception.
            f.setException(e);
        }
    }

    private BigDecimal paramValue(Object param) {
        // A parameter that is not a call is evaluated as text, so it may use cells, provider names
        // and '@uuid@' calls.
        return param instanceof IFormula ? callValue(((IFormula) param).getUUID()) : evalNumber(String.valueOf(param));
    }

    /**
     * The value of a name (a sheet cell's position or a value of the external data provider) or
     * of a calculated call.
     */
    private BigDecimal leafValue(FelNode node) {
        // The text of a CALL node is the uuid of the calculated call.
        if (node.getKind() == FelNode.Kind.CALL) {
            return callValue(node.getText());
        }
        String name = node.getText();
        // A sheet cell wins over a provider value of the same name.
        if (book.containsKey(name)) {
            return bookValue(name);
        }
        IExternalDataProvider provider = _ctx.getExternalDataProvider();
        // Without a provider every name other than a cell is unknown.
        if (provider == null || !provider.containsKey(name)) {
            throw new IllegalArgumentException("unknown name " + name);
        }
        Object value = provider.get(name);
        if (value == null) {
            throw new IllegalArgumentException(name + " has no value");
        }
        // Converted through toString, so Integer, Double or numeric String values all work; a
        // non-numeric text throws NumberFormatException.
        return new BigDecimal(value.toString());
    }

    /**
     * The value of the call of that uuid; a call that failed fails the expression, a cell without
     * a value counts as 0.
     */
    private BigDecimal callValue(String uuid) {
        if (!resultMap.containsKey(uuid)) {
            // An expression evaluated before batchCalculate ran for its calls ends up here.
            throw new IllegalArgumentException("formula " + uuid + " was not calculated");
        }
        Object value = resultMap.get(uuid);
        // ignoreError only zeroes failed calls; unknown names, uncalculated calls and cell cycles
        // still fail.
        if (value instanceof Exception && ignoreError) {
            return BigDecimal.ZERO;
        }
        if (value instanceof RuntimeException) {
            throw (RuntimeException) value;
        }
        if (value instanceof Exception) {
            throw new IllegalArgumentException(((Exception) value).getMessage(), (Exception) value);
        }
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}

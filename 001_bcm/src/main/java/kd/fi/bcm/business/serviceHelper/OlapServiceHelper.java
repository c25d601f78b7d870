package kd.fi.bcm.business.serviceHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Ref;
import org.mozilla.javascript.RefCallable;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.lc.type.TypeInfo;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggShieldRuleMetadataItem;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptDimension;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;

/**
 * The model's cube (named by the model number): cells saved and read, dimension members, aggregation factors
 * and shield rules kept in step with the model.
 */
public class OlapServiceHelper {

    /**
     * The shield rule that leaves months out of a year.
     */
    private static final String EXCLUDE_MONTHS = "ExcludeMonths";

    /**
     * A new connection is made on every call. Callers close it with try-with-resources.
     */
    public static OlapConnection getOlapConnection(String cubeNumber) {
        return new OlapConnection(cubeNumber);
    }

    public static void saveData(SaveCommandInfo info, CellSet cellSets, String cubeNumber) {
        saveData(info, cellSets, cubeNumber, true);
    }

    /**
     * Rounds the money cells by the scale of their account or currency (CurrencyScaleHandler), then writes the
     * cells; a cell set to null is cleared. The stand-in host keeps no data status, so isNeedUpdateDataStatus
     * changes nothing here.
     */
    public static void saveData(SaveCommandInfo info, CellSet cellSets, String cubeNumber, boolean isNeedUpdateDataStatus) {
        // Rounding comes before the save, so the values written are already scaled.
        CurrencyScaleHandler.handle(info, cellSets, cubeNumber);
        try (OlapConnection olapConn = getOlapConnection(cubeNumber)) {
            olapConn.save(info, cellSets);
        }
    }

    /**
     * True when the cube holds a value for one of the members of that dimension.
     */
    public static boolean hasOlapData(String cubeNumber, List<String> numbers, String dimNumber) {
        DimensionFilterItem filter = new DimensionFilterItem();
        filter.setName(dimNumber);
        filter.getValues().addAll(numbers);
        try (OlapConnection olapConn = getOlapConnection(cubeNumber)) {
            // Only the money measure is queried, so a member that has values only in other
            // measures counts as having no data.
            CellSet cells = olapConn.query(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()}, Arrays.asList(filter));
            return !cells.getMembers().isEmpty();
        }
    }

    /**
     * The cells of the query's cube that pass its filters, by the members of its select fields:
     * cells that differ only on other dimensions are summed into one row.
     */
    public static MDResultSet queryData(SQLBuilder sql) {
        List<DimensionFilterItem> filters = new ArrayList<>();
        // p1 is the dimension number and p2 its allowed members.
        sql.getFilters().forEach(pair -> {
            DimensionFilterItem filter = new DimensionFilterItem();
            filter.setName(pair.p1);
            filter.getValues().addAll(Arrays.asList(pair.p2));
            filters.add(filter);
        });
        // A query without measures reads the amount.
        List<String> measureList = sql.getMeasures().isEmpty()
                ? Collections.singletonList(FacTabFieldDefEnum.FIELD_MONEY.getField()) : sql.getMeasures();
        String[] measures = measureList.toArray(new String[0]);
        CellSet cells;
        try (OlapConnection olapConn = getOlapConnection(sql.getCubecatalog())) {
            cells = olapConn.query(measures, filters);
        }
        // These are the positions of the cube's dimensions within each member row.
        List<String> dims = Arrays.asList(cells.getDimensions());
        Map<List<String>, Object[]> rows = new LinkedHashMap<>();
        for (String[] members : cells.getMembers()) {
            List<String> key = new ArrayList<>();
            for (String field : sql.getSelectField()) {
                int index = dims.indexOf(field);
                // A select field that is not a cube dimension keys as null, so it never splits
                // rows.
                key.add(index < 0 ? null : members[index]);
            }
            // A row holds the key's members first, then one slot per measure in order. For
            // example, select Entity, Account with measure Money gives [E, A, sum].
            Object[] row = rows.computeIfAbsent(key, k -> {
                Object[] r = new Object[k.size() + measures.length];
                for (int i = 0; i < k.size(); i++) {
                    r[i] = k.get(i);
                }
                return r;
            });
            for (int i = 0; i < measures.length; i++) {
                Object value = cells.get(members, measures[i]);
                Object sum = row[key.size() + i];
                // Numbers are added as BigDecimal through their text, so 1.1 plus 2.2 gives
                // exactly 3.3. The first value of a slot is stored as it comes, and a later
                // non-number leaves the slot unchanged.
                row[key.size() + i] = value instanceof Number && sum != null
                        ? new BigDecimal(sum.toString()).add(new BigDecimal(value.toString())) : (sum == null ? value : sum);
            }
        }
        MDResultSet result = new MDResultSet(Arrays.asList(sql.getSelectField()), measureList);
        // Rows come out in the order their key first appeared.
        rows.values().forEach(result::addRow);
        return result;
    }

    public static MDResultSetReader queryDataReader(SQLBuilder sql) {
        return new MDResultSetReader(queryData(sql));
    }

    /**
     * Whether the model's cube can take the IC version: the cube exists and its server answers
     * getFactorsV2, the function through which the IC version's piecewise formulas are read.
     */
    public static boolean canOpenIcVersion(long modelId) {
        // The model number is the cube name.
        String cubeNumber = MemberReader.findModelNumberById(modelId);
        if (cubeNumber == null || !isExistCube(cubeNumber)) {
            return false;
        }
        PropertyBag params = new PropertyBag();
        // ICTotal of the internal company dimension is only a probe; only whether the call throws
        // matters, not its result.
        params.set("path", PresetConstant.INTERNALCOMPANY_DIM + "@ICTotal");
        try {
            OlapScopeHelper.callFunction(cubeNumber, "getFactorsV2", params);
            return true;
        } catch (RuntimeException notSupported) {
            return false;
        }
    }

    /** True when the cube has the measure (see OlapCommandUtil.checkMeasure). */
    public static boolean checkMeasure(String cubeNumber, String measure) {
        return OlapCommandUtil.checkMeasure(cubeNumber, measure);
    }

    public static boolean isExistCube(String cubeNumber) {
        try (OlapConnection olapConn = getOlapConnection(cubeNumber)) {
            return olapConn.exists();
        }
    }

    /**
     * Drops the cube with its data and metadata.
     */
    public static void dropCubeSchemes(String cubeNumber) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber, MetadataTypes.Cube, CommandTypes.drop);
    }

    /**
     * A registered OLAP data source (epbs_datasource) for a new cube: the enabled one with the
     * smallest id when onlyEnabled, else any; null when there is none.
     */
    public static Long selectDatasource(boolean onlyEnabled) {
        // Null filters query every data source. Sorting by id makes the first row the smallest id.
        QFilter[] filters = onlyEnabled ? new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)} : null;
        kd.bos.dataentity.entity.DynamicObjectCollection rows = QueryServiceHelper.query("epbs_datasource", "id", filters, "id");
        return rows.isEmpty() ? null : rows.get(0).getLong("id");
    }

    /**
     * Whether the OLAP server at that address has its dynamic service on: the flag "enabledynamic"
     * of the data source registered for that server and port (epbs_datasource).
     */
    public static boolean checkDSIsEnableDynamic(String serverAddress, String port, String userName, String password) {
        DynamicObject ds = QueryServiceHelper.queryOne("epbs_datasource",
                "enabledynamic", new QFilter[]{new QFilter("serveraddress", "=", serverAddress),
                        new QFilter("port", "=", port)});
        // No data source row for that address and port gives false.
        return ds != null && ds.getBoolean("enabledynamic");
    }

    /**
     * Adds a member to the dimension, outside any parent.
     */
    public static void createMember(String cubeNumber, String dimNumber, String number) {
        // The owner is the dimension itself, so the member is placed at the dimension's root.
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber, MetadataTypes.Member,
                CommandTypes.create, new MetadataItem(number));
    }

    /**
     * Adds a member under its parent, into which it aggregates with the operator of aggOprt (OlapUtils codes).
     */
    public static void createMember(String cubeNumber, String dimNumber, String number, int aggOprt, String parentNumber) {
        // The owner path ends at the parent, which must already exist in the dimension.
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber + "." + parentNumber,
                MetadataTypes.Member, CommandTypes.create, OlapUtils.createAggFactorMetadataItem(number, aggOprt));
    }

    /**
     * Adds members under parents, each given as "parent_child".
     */
    public static void batchCreateDimensionMembers(String cubeNumber, String dimNumber, String[] parentChildNumbers) {
        for (String parentChild : parentChildNumbers) {
            // The text is split at the first underscore, so a parent number cannot contain one
            // while a child number can: "P1_C_1" gives parent P1 and child C_1. Each text must
            // contain an underscore, or substring throws StringIndexOutOfBoundsException.
            int split = parentChild.indexOf('_');
            // Each pair is its own command on its own connection, so a failure leaves the earlier
            // members created.
            OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber + "." + parentChild.substring(0, split),
                    MetadataTypes.Member, CommandTypes.create, new MetadataItem(parentChild.substring(split + 1)));
        }
    }

    /**
     * Removes the member, its factors and the factors that refer to it.
     */
    public static void dropDimensionMember(String cubeNumber, String dimNumber, String number) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber, MetadataTypes.Member,
                CommandTypes.drop, new MetadataItem(number));
    }

    public static void createAggFactor(String cubeNumber, String dimNumber, String number, List<AggFactorMetadataItem> factors) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber + "." + number, MetadataTypes.AggFactor,
                CommandTypes.create, factors.toArray(new MetadataItem[0]));
    }

    public static void dropAggFactor(String cubeNumber, String dimNumber, String number, List<AggFactorMetadataItem> factors) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber + "." + number, MetadataTypes.AggFactor,
                CommandTypes.drop, factors.toArray(new MetadataItem[0]));
    }

    /**
     * Replaces every aggregation factor of the member by the given ones (none leaves it without factors).
     */
    public static void repairAggFactor(String cubeNumber, String dimNumber, String number, List<AggFactorMetadataItem> factors) {
        PropertyBag params = new PropertyBag();
        params.set("path", dimNumber + "@" + number);
        List<MetadataItem> old = new ArrayList<>();
        // The old factors are read before anything is dropped. getFactorsV2 gives one entry per
        // member on the path.
        for (Object member : OlapScopeHelper.callFunction(cubeNumber, "getFactorsV2", params)) {
            JSONArray oldFactors = ((JSONObject) member).getJSONArray("factors");
            // Each entry must carry a factors array; only the factor names are needed to drop
            // them.
            for (int i = 0; i < oldFactors.size(); i++) {
                old.add(new MetadataItem(oldFactors.getJSONObject(i).getString("name")));
            }
        }
        String ownerName = cubeNumber + "." + dimNumber + "." + number;
        // Drop comes before create, so a failing create leaves the member with no factors. A
        // member that had none gets a drop with an empty list.
        OlapScopeHelper.execCubeMetadata(cubeNumber, ownerName, MetadataTypes.AggFactor, CommandTypes.drop,
                old.toArray(new MetadataItem[0]));
        OlapScopeHelper.execCubeMetadata(cubeNumber, ownerName, MetadataTypes.AggFactor, CommandTypes.create,
                factors.toArray(new MetadataItem[0]));
    }

    public static boolean existAggShieldRule(String cubeNumber, String ruleNumber) {
        return findAggShieldRule(cubeNumber, ruleNumber) != null;
    }

    /**
     * Creates a shield rule: a member bound to it does not aggregate along those dimensions.
     */
    public static void createAggShieldRule(String cubeNumber, String ruleNumber, List<String> dimNumbers) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber, MetadataTypes.AggShieldRule, CommandTypes.create,
                new AggShieldRuleMetadataItem(ruleNumber, dimNumbers));
    }

    /**
     * Binds the member to the rule.
     */
    public static void setMemberAggShieldRule(String cubeNumber, String dimNumber, String number, String ruleNumber) {
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber + "." + dimNumber + "." + number,
                MetadataTypes.AggShieldRule, CommandTypes.create, new MetadataItem(ruleNumber));
    }

    /**
     * Leaves the months (comma-separated) of the year out through the ExcludeMonths rule on the dimension,
     * created first unless hasShieldRule says the cube has it.
     */
    public static void excludeMonth(String cubeNumber, String months, String year, String dimNumber, Boolean hasShieldRule) {
        // hasShieldRule is unboxed, so null throws NullPointerException. Pass false to have the
        // rule created.
        if (!hasShieldRule) {
            createAggShieldRule(cubeNumber, EXCLUDE_MONTHS, Arrays.asList(dimNumber));
        }
        changeExcludeMonth(cubeNumber, months, year);
    }

    /**
     * Sets the months (comma-separated) and the year the ExcludeMonths rule leaves out.
     */
    public static void changeExcludeMonth(String cubeNumber, String months, String year) {
        // The rule must already exist. Otherwise findAggShieldRule gives null and the next line
        // throws.
        JSONObject rule = findAggShieldRule(cubeNumber, EXCLUDE_MONTHS);
        AggShieldRuleMetadataItem item = new AggShieldRuleMetadataItem(EXCLUDE_MONTHS,
                rule.getJSONArray("dimensions").toJavaList(String.class));
        item.setYear(year);
        // months is split on commas without trimming: "1, 2" gives "1" and " 2".
        item.getMonths().addAll(Arrays.asList(months.split(",")));
        OlapScopeHelper.execCubeMetadata(cubeNumber, cubeNumber, MetadataTypes.AggShieldRule, CommandTypes.create, item);
    }

    private static JSONObject findAggShieldRule(String cubeNumber, String ruleNumber) {
        for (Object rule : OlapScopeHelper.callFunction(cubeNumber, "getAggShieldRules", new PropertyBag())) {
            if (ruleNumber.equals(((JSONObject) rule).getString("name"))) {
                return (JSONObject) rule;
            }
        }
        return null;
    }

    /**
     * The OLAP server answers at a data connection that is an http address with host and port, to a user
     * whose password (after the "OlapPwd_" prefix) decrypts with the host's key.
     */
    public static boolean checkIsOnline(String dataConnect, String username, String password) {
        try {
            URL url = new URL(dataConnect);
            if (!"http".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getPort() < 0
                    || username == null || username.isEmpty()) {
                return false;
            }
            // The first eight characters are dropped without being compared. A null password, a
            // shorter one, or one that fails to decrypt throws, which is caught below as false.
            EncrypterFactory.getAesEncrypter().decrypt(password.substring("OlapPwd_".length()));
            return true;
        } catch (MalformedURLException | RuntimeException e) {
            return false;
        }
    }

    public static Map<Long, String> excuteScript4ReportParams(String modelNum, List<BizRuleExecParam> params, ApplicationTypeEnum appType) {
        return excuteScript4ReportParams(modelNum, params, appType, false);
    }

    /**
     * Runs the scripts of the rules of each parameter on the model's cube. The script sees every model
     * dimension by its number and its short number (Account.A1, Account["!A1"], Account("A1")), "ctx" with the
     * members fixed for the run by dimension number and short number (ctx.E.number), "v" for a cell
     * (v('A@1001,E@A') reads it, v('A@1001') = x writes it; the dimensions it does not name take the member
     * fixed for the run), "log" and "XDM" with the model's extension data models by number
     * (XDM.XM1.insertRow('AuditTrail,Amount', ['EntityInput', 5]); XDM.XM1.save()), and the extension data
     * functions when, xCopy, xSyn, xRuns and getXDMSet of ScriptBuiltinExtHelper on the rule's outline
     * (xCopy('Adj1', 'XM1', 'Amount', 'XM1', 'Amount', when("s.Remark.in('loan a')"))). What a rule writes is saved to the cube when its script ends without
     * error. The lines a rule logs are kept in the thread cache under the rule id. The cube is the model's
     * whatever the application, and debug runs write like the others.
     *
     * @return rule id -> error, for the rules that failed
     */
    public static Map<Long, String> excuteScript4ReportParams(String modelNum, List<BizRuleExecParam> params, ApplicationTypeEnum appType, boolean isDebug) {
        Map<Long, String> errors = new HashMap<>(4);
        // This map is read once for all rules: short number -> dimension number.
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        for (BizRuleExecParam param : params) {
            for (Pair<Long, String> rule : param.getBizRuleList()) {
                // Each rule gets its own connection and outline, so builtin args and pending
                // writes never carry into the next rule, and a failing rule does not stop the
                // rest.
                try (OlapConnection olapConnection = getOlapConnection(modelNum)) {
                    Outline outline = new Outline(olapConnection);
                    // The builtin args are set before the computing context is made and before the
                    // script runs, which is when the helpers read them.
                    outline.getBuiltin().getArgs().put("executeType", param.getExecuteType());
                    outline.getBuiltin().getArgs().put("paperTemplateNumber", param.getPaperTemplateNumber());
                    outline.getBuiltin().getArgs().put("ruleid", rule.p1);
                    outline.setComputingContext(new ComputingContext(olapConnection, outline, param.getCommonParam()));
                    runScript(modelNum, shortNums, param, rule, olapConnection, outline);
                } catch (Exception e) {
                    // Errors are keyed by rule id, so a rule id that appears twice keeps only its
                    // last error.
                    errors.put(rule.p1, scriptError(e));
                }
            }
        }
        return errors;
    }

    private static void runScript(String modelNum, Map<String, String> shortNums, BizRuleExecParam param, Pair<Long, String> rule,
                                  OlapConnection olapConnection, Outline outline) {
        // Context.enter binds a context to this thread. The exit in finally balances it even when
        // the script throws.
        Context cx = Context.enter();
        try {
            // The wrap factory must be set before any Java object is wrapped below.
            cx.setWrapFactory(new ScriptWrapFactory());
            ScriptableObject scope = cx.initStandardObjects();
            NativeObject ctx = new NativeObject();
            for (Map.Entry<String, String> dim : shortNums.entrySet()) {
                ScriptDimension dimension = ScriptDimension.create(dim.getValue(), olapConnection, outline);
                Object wrapped = Context.javaToJS(dimension, scope);
                // The same wrapped object is put under the number and the short number, so both
                // names refer to one dimension.
                ScriptableObject.putProperty(scope, dim.getValue(), wrapped);
                ScriptableObject.putProperty(scope, dim.getKey(), wrapped);
                Pair<Long, String> fixed = param.getCommonParam().get(dim.getValue());
                // Only dimensions with a member fixed for the run appear in ctx.
                if (fixed != null) {
                    Object member = Context.javaToJS(ScriptMember.create(fixed.p2, dimension, fixed.p1), scope);
                    ctx.put(dim.getValue(), ctx, member);
                    ctx.put(dim.getKey(), ctx, member);
                }
            }
            ScriptableObject.putProperty(scope, "ctx", ctx);
            ScriptableObject.putProperty(scope, "XDM", Context.javaToJS(ScriptDimension.create("XDM", olapConnection, outline, true, true), scope));
            CellFunction cells = new CellFunction(modelNum, param.getCommonParam(), olapConnection);
            ScriptableObject.putProperty(scope, "v", cells);
            ScriptableObject.putProperty(scope, "log", new LogFunction(rule.p1));
            ScriptableObject.putProperty(scope, "when", new OutlineFunction(args -> ScriptBuiltinExtHelper.when(outline, args)));
            ScriptableObject.putProperty(scope, "xCopy", new OutlineFunction(args -> {
                ScriptBuiltinExtHelper.xCopy(outline, args);
                return null;
            }));
            ScriptableObject.putProperty(scope, "xSyn", new OutlineFunction(args -> ScriptBuiltinExtHelper.xSyn(outline, outline.getBuiltin().getArgs(), args)));
            ScriptableObject.putProperty(scope, "xRuns", new OutlineFunction(args -> {
                ScriptBuiltinExtHelper.xRuns(outline, (ScriptAllMemberExtDimensionNode) args[0], (XDMScopeInfo) args[1],
                        Arrays.stream(args, 2, args.length).map(String::valueOf).toArray(String[]::new));
                return null;
            }));
            ScriptableObject.putProperty(scope, "getXDMSet", new OutlineFunction(args -> ScriptBuiltinExtHelper.getXDMSet(args, args.length, outline)));
            // A null script runs as empty and writes nothing. The source name "rule" plus the id
            // appears in script error positions.
            cx.evaluateString(scope, rule.p2 == null ? "" : rule.p2, "rule" + rule.p1, 1, null);
            // Writes are saved only after evaluation ends, so a script that throws saves none of
            // them.
            cells.save();
        } finally {
            Context.exit();
        }
    }

    private static String scriptError(Throwable e) {
        if (e instanceof WrappedException) {
            // This unwraps to the Java exception that a script call threw, so that exception's own
            // message is reported.
            return scriptError(((WrappedException) e).getWrappedException());
        }
        if (e instanceof RhinoException) {
            // details() is Rhino's message without the source position appended.
            return ((RhinoException) e).details();
        }
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /**
     * The v function of a rule script: reads a cell (the money measure; the sum of the cells it covers) or,
     * on the left of an assignment, writes it. Writes are kept until the script ends and read back by
     * the same script.
     */
    private static class CellFunction extends BaseFunction implements RefCallable {

        private static final long serialVersionUID = 1L;
        private static final String MONEY = FacTabFieldDefEnum.FIELD_MONEY.getField();

        private final transient String modelNum;
        private final transient Map<String, Pair<Long, String>> fixedMembers;
        private final transient OlapConnection olapConnection;
        /**
         * Map keys compare by content, so "A@1,E@X" and "E@X,A@1" are the same cell.
         */
        private final transient Map<Map<String, String>, BigDecimal> written = new LinkedHashMap<>(8);

        CellFunction(String modelNum, Map<String, Pair<Long, String>> fixedMembers, OlapConnection olapConnection) {
            this.modelNum = modelNum;
            this.fixedMembers = fixedMembers;
            this.olapConnection = olapConnection;
        }

        /**
         * Used when v(...) is read in an expression.
         */
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            BigDecimal value = read(cell(args));
            // A cell with no value reads as 0. The result is a double, so digits beyond double
            // precision are lost.
            return value == null ? 0 : value.doubleValue();
        }

        @Override
        public Ref refCall(Context cx, Scriptable thisObj, Object[] args) {
            Map<String, String> cell = cell(args);
            return new Ref() {

                private static final long serialVersionUID = 1L;

                @Override
                public Object get(Context cx) {
                    BigDecimal value = read(cell);
                    return value == null ? 0 : value.doubleValue();
                }

                @Override
                public Object set(Context cx, Object value) {
                    // Assigning null or undefined records a null write, which saves as a cleared
                    // cell. Any other value goes through toNumber and then its text: 12.5 gives
                    // 12.5, while a non-numeric text becomes NaN and BigDecimal throws
                    // NumberFormatException.
                    written.put(cell, value == null || value instanceof Undefined ? null
                            : new BigDecimal(Context.toString(Context.toNumber(value))));
                    return value;
                }
            };
        }

        /**
         * The members of the cell: the fixed members of the run, then those the text names, as
         * "dimension@member" (short number or number) separated by commas, read as rule texts are.
         */
        private Map<String, String> cell(Object[] args) {
            Map<String, String> cell = new LinkedHashMap<>(16);
            // Fixed members go first so that a member the text names for the same dimension key
            // overrides them while keeping the key's first position.
            fixedMembers.forEach((dim, member) -> cell.put(dim, member.p2));
            // With no argument, the cell is that of the fixed members only.
            cell.putAll(BizRuleUtil.parseDimStr(modelNum, args.length == 0 ? "" : Context.toString(args[0])));
            return cell;
        }

        private BigDecimal read(Map<String, String> cell) {
            // A cell written earlier reads back its pending value, null included, but only on an
            // exact key match. A broader cell that covers a written one still sums the cube alone.
            if (written.containsKey(cell)) {
                return written.get(cell);
            }
            List<DimensionFilterItem> filters = new ArrayList<>(cell.size());
            cell.forEach((dim, member) -> {
                DimensionFilterItem filter = new DimensionFilterItem();
                filter.setName(dim);
                filter.getValues().add(member);
                filters.add(filter);
            });
            CellSet cells = olapConnection.query(new String[]{MONEY}, filters);
            BigDecimal sum = null;
            for (String[] members : cells.getMembers()) {
                Object value = cells.get(members, MONEY);
                if (value != null) {
                    // Cells without a value are skipped. When none has a value the result is null,
                    // which call and get turn into 0.
                    sum = (sum == null ? BigDecimal.ZERO : sum).add(new BigDecimal(value.toString()));
                }
            }
            return sum;
        }

        void save() {
            for (Map.Entry<Map<String, String>, BigDecimal> cell : written.entrySet()) {
                // Each written cell is saved on its own; the dimensions are in key order, matching
                // the member values taken from the same map.
                String[] dims = cell.getKey().keySet().toArray(new String[0]);
                SaveCommandInfo info = new SaveCommandInfo();
                info.setDimensions(dims);
                info.setMeasures(new String[]{MONEY});
                CellSet cells = new CellSet(dims, new String[]{MONEY});
                cells.set(cell.getKey().values().toArray(new String[0]), MONEY, cell.getValue());
                // This goes through saveData, so the written values are rounded like any other
                // save.
                saveData(info, cells, modelNum);
            }
        }
    }

    /**
     * The log function of a rule script: keeps its arguments, joined by spaces, as a LOG line of the rule.
     */
    private static class LogFunction extends BaseFunction {

        private static final long serialVersionUID = 1L;
        private final Long ruleId;

        LogFunction(Long ruleId) {
            this.ruleId = ruleId;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Log lines pile up per rule id in the thread cache across calls. The list is created
            // on the first log and then added to.
            List<BizRuleDebugLogInfo> lines = (List<BizRuleDebugLogInfo>) ThreadCache.get(ruleId.toString());
            if (lines == null) {
                lines = new ArrayList<>(4);
                ThreadCache.put(ruleId.toString(), lines);
            }
            StringBuilder info = new StringBuilder();
            for (Object arg : args) {
                // For example, log('a', 1) gives "a 1".
                info.append(info.length() == 0 ? "" : " ").append(Context.toString(arg));
            }
            lines.add(new BizRuleDebugLogInfo(BizRuleDebugLogInfoEnum.LOG, info.toString()));
            return Undefined.instance;
        }
    }

    /**
     * A rule function of the extension data (when, xCopy, xSyn, xRuns, getXDMSet of ScriptBuiltinExtHelper): it
     * gets the script's arguments made Java as a script object's method does, and calls the helper with the
     * rule's outline.
     */
    private static class OutlineFunction extends BaseFunction {

        private static final long serialVersionUID = 1L;
        private final transient Function<Object[], Object> function;

        OutlineFunction(Function<Object[], Object> function) {
            this.function = function;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Arguments are converted as PackedArgsFunction converts them. A null result becomes
            // undefined in the script.
            Object result = function.apply(PackedArgsFunction.toJava(args));
            return result == null ? Undefined.instance : Context.javaToJS(result, scope);
        }
    }

    /**
     * How a rule script sees Java objects: a ScriptObject answers the names it has no member for with
     * __getUndefinedElement, and a Java Callable (a dimension: Entity("A")) can be called.
     */
    private static class ScriptWrapFactory extends WrapFactory {

        @Override
        public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, TypeInfo staticType) {
            // All other objects keep Rhino's default wrapping.
            if (javaObject instanceof ScriptObject || javaObject instanceof Callable) {
                return new ScriptJavaObject(scope, javaObject, staticType);
            }
            return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
        }
    }

    /**
     * Wraps ScriptObject and Callable targets so that scripts can call them and reach names the
     * Java class lacks.
     */
    private static class ScriptJavaObject extends NativeJavaObject implements Callable {

        private static final long serialVersionUID = 1L;

        ScriptJavaObject(Scriptable scope, Object javaObject, TypeInfo staticType) {
            super(scope, javaObject, staticType);
        }

        @Override
        public Object get(String name, Scriptable start) {
            // A method taking Object[] takes precedence over any field or other member of the same
            // name.
            Method packing = packingMethod(name);
            if (packing != null) {
                return new PackedArgsFunction(javaObject, packing);
            }
            // Known members and targets that are not a ScriptObject go the default way. Only
            // unknown names on a ScriptObject reach __getUndefinedElement, e.g. Account.A1.
            if (super.has(name, start) || !(javaObject instanceof ScriptObject)) {
                return super.get(name, start);
            }
            return Context.javaToJS(((ScriptObject) javaObject).__getUndefinedElement(name), getParentScope());
        }

        /**
         * The public method of that name whose only parameter is an Object[] (the script objects'
         * argument lists); null when there is none.
         */
        private Method packingMethod(String name) {
            // Only public methods are searched, inherited ones included. Which one is returned
            // when several match is left to the order of getMethods.
            for (Method method : javaObject.getClass().getMethods()) {
                if (method.getName().equals(name) && Arrays.equals(method.getParameterTypes(), new Class<?>[]{Object[].class})) {
                    return method;
                }
            }
            return null;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object[] javaArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Wrapped Java arguments are unwrapped; script values pass unchanged.
                javaArgs[i] = args[i] instanceof NativeJavaObject ? ((NativeJavaObject) args[i]).unwrap() : args[i];
            }
            return Context.javaToJS(((Callable) javaObject).call(cx, scope, thisObj, javaArgs), scope);
        }
    }

    /**
     * A script object's method that takes its arguments as one Object[]: the script's arguments are
     * packed into it (script arrays become Object[], script texts String, whole numbers Integer),
     * or, with no arguments, the method's overload without parameters is called when there is one.
     */
    private static class PackedArgsFunction extends BaseFunction {

        private static final long serialVersionUID = 1L;

        private final transient Object target;
        private final transient Method method;

        PackedArgsFunction(Object target, Method method) {
            this.target = target;
            this.method = method;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            try {
                Object result;
                // With no arguments, a parameterless overload wins when one exists. Otherwise the
                // Object[] method gets an empty array.
                Method noArgs = args.length == 0 ? noArgsOverload() : null;
                if (noArgs != null) {
                    result = noArgs.invoke(target);
                } else {
                    // The cast passes the array as the single argument instead of spreading it as
                    // varargs.
                    result = method.invoke(target, (Object) toJava(args));
                }
                // Whether the result is undefined follows the Object[] method's return type, even
                // when the no-argument overload ran.
                return method.getReturnType() == void.class ? Undefined.instance : Context.javaToJS(result, scope);
            } catch (InvocationTargetException e) {
                // The target's own exception is rethrown into the script, so scriptError reports
                // it rather than the reflection wrapper.
                throw Context.throwAsScriptRuntimeEx(e.getCause());
            } catch (IllegalAccessException e) {
                throw Context.throwAsScriptRuntimeEx(e);
            }
        }

        private Method noArgsOverload() {
            try {
                return target.getClass().getMethod(method.getName());
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        private static Object[] toJava(Object[] args) {
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = toJava(args[i]);
            }
            return values;
        }

        private static Object toJava(Object arg) {
            if (arg instanceof NativeJavaObject) {
                return ((NativeJavaObject) arg).unwrap();
            }
            if (arg instanceof NativeArray) {
                // Nested arrays are converted recursively.
                return toJava(((NativeArray) arg).toArray());
            }
            // CharSequence also covers Rhino's concatenated strings.
            if (arg instanceof CharSequence) {
                return arg.toString();
            }
            // Whole doubles within int range become Integer: 3.0 gives 3, while 3.5 and 3e10 stay
            // Double.
            if (arg instanceof Double && ((Double) arg) % 1 == 0 && Math.abs((Double) arg) <= Integer.MAX_VALUE) {
                return ((Double) arg).intValue();
            }
            // undefined becomes null; any other value passes unchanged.
            return arg instanceof Undefined ? null : arg;
        }
    }
}

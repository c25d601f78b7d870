/*
 * Pulls general-ledger figures for one integration run by evaluating the scheme's mapped formula
 * rows, and returns them as a FormulaDataSet whose row keys join a formula row uuid with target
 * dimension|member pairs. Construction loads the scheme's source dimension numbers, the
 * source-to-target dimension map, the single-member mapping rows grouped by "source|target" key,
 * and the source members covered for each assistant dimension. doLoadData then sorts each formula:
 * formulas without "@" go straight into a CalculateService that is flushed every 2000 formulas,
 * while floating acct, ict and acctcf formulas are either expanded over mapped members or batched
 * through a CollectCalculateService per group of assistant dimensions. Every source member is
 * turned into a target member by getTargetMember, which picks the highest-priority matching
 * mapping rule and caches the answer in table. afterLoadData clears the shared maps once loading
 * ends.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.CashflowCommonParam;
import kd.fi.bcm.business.model.CashflowQueryParamApi;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.business.model.formula.AcctFormulaModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

/**
 * 集成总账数据提取的公式部分
 */
public class GLFormulaDataProvider extends AbstractDataProvider {
    /**
     * Shared watch logger; the two batch query methods call startWatch at their start and infoEnd
     * at their end to log total time.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(GLFormulaDataProvider.class);
    /**
     * Source base entity id to number for the current scheme. initSrcTargetMap reads it to turn
     * source dimension ids into numbers, so it must be filled first.
     */
    private final Map<Long, String> baseEntMap = new HashMap<>(16);
    /**
     * Source dimension number to target dimension number, taken from dimension mappings of mapped
     * type "1". Every "source|target" key in this class is built from it.
     */
    private final Map<String, String> glDimToBcmDim = new HashMap<>(16);
    /**
     * Dimension mapping id to its (source dimension, target dimension) pair. preData uses it to
     * place each single-member mapping row, found by its dimmapid, under the right key.
     */
    private final Map<Long, Pair<String, String>> singleDimMap = new HashMap<>(16);
    /**
     * Single-member mapping rows grouped under their "source|target" key, in load order.
     * getTargetMember scans one list to resolve a member, and getAllSrcMember expands one list
     * into member numbers.
     */
    private final Map<String, List<DynamicObject>> singleMemberMap = new HashMap<>(16);
    /**
     * Filled only for dimensions in either set of asstAndComassist that also have member mapping
     * rows. A missing key here is what raises the "member mapping not configured" errors in the
     * expansion and batch code.
     */
    private final Map<String, Set<String>> allAsstMember = new HashMap<>(16);// 辅助维度的所有源成员，key为源维度|目标维度
    /**
     * Counterparty organisation numbers put in place of "@" in floating ict formulas. It is filled
     * only when such a formula exists. Being a hash set, its order fixes the order in which the
     * expanded formulas are produced.
     */
    private final Set<String> allSrcEntity = new HashSet<>(16);
    /**
     * Cache for getTargetMember: the row key is the source member, the column is a list of the
     * target dimension and the mapping list, and the value is the resolved target member. Only
     * non-empty, non-IGNORE answers are stored, so members that fail to map are looked up again on
     * each call.
     */
    private Table<String, Object, String> table = HashBasedTable.create();
    /**
     * One result set written by both packedResultMap overloads; doLoadData returns this same
     * instance.
     */
    private final FormulaDataSet ds = new FormulaDataSet();
    /**
     * Two sets of source dimension numbers from IntegrationUtil.getBaseEntity. p1 decides which
     * floating dimensions group the batch acct and ict queries, and p2 decides which fields
     * generateFloatComassist expands.
     */
    private Pair<Set<String>, Set<String>> asstAndComassist;
    /**
     * Single-dimension mapping model. doLoadData calls buildTar for entity, currency, year and
     * period before any getSrc or getAllSrc lookup is made.
     */
    private SingleMapModel singleMapModel;
    /**
     * Dimension cache of the model's p1 value; doLoadData uses it only to get dimension ids for
     * buildTar.
     */
    private DimensionMsgCache dim;
    /**
     * Wildcard member number; in a mapping rule it stands for any member.
     */
    private static final String ALL = "*";
    /**
     * Target member number meaning "drop this member"; getTargetMember compares it without regard
     * to case and never returns it.
     */
    private static final String IGNORE = "IGNORE";
    /**
     * Member number used when a cash-flow query row carries a null assistant value.
     */
    private static final String NONE = "None";
    /**
     * Separator for keys and member pairs. It is a regex metacharacter, so every split on it uses
     * "\\|".
     */
    private static final String SPLIT = "|";
    /**
     * Global trace flag. When set, the services record DataTraceFrom data that is attached to
     * numeric result rows.
     */
    private final boolean isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
    /**
     * When true, floating acct formulas that are not acctcf are grouped and sent through
     * queryFloatAcctFormula instead of being expanded one by one.
     */
    private final boolean openBatchCal;
    /**
     * Field initializers run after super(ctx) returns, so this can already read the context model.
     * The value is copied into every CalContext built by buildCalContext.
     */
    private final boolean errorLogLevel = ConfigServiceHelper.getBoolParam(_ctx.getModel().p2, "calErrorLogLevel");
    /**
     * When false, BigDecimal results equal to zero are dropped from the data set by both
     * packedResultMap overloads. The flag is also passed to each CalContext.
     */
    private final boolean isDistinguish0AndNull;
    /**
     * Number of the scheme's source system. When it equals NGACC_CProduct, the account-book close
     * check is skipped and acctcf formulas are not pre-queried.
     */
    private String srcProduct;
    /**
     * Keys of the map returned by IntegrationUtil.getSrcOrgProfitCenter: org id, org number, and
     * an optional assistant scope map.
     */
    private static final String ORGID = "orgid";
    private static final String ORGNUMBER = "orgnumber";
    private static final String COMASSIST = "comassist";

    /**
     * true代表不使用公式返回值过滤
     */
    private final boolean isNotUseFormulaResFilter;

    /**
     * Reads the configuration flags first and then runs preData, so every mapping query is made
     * when the provider is built rather than during doLoadData.
     */
    public GLFormulaDataProvider(IIntegrateContext ctx) {
        super(ctx);
        this.openBatchCal = ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, ConfigEnum.IS_OPEN_BATCH_CAL.getNumber());
        this.isDistinguish0AndNull = ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "isDistinguish0AndNull");
        this.isNotUseFormulaResFilter = ConfigServiceHelper.getGlobalBoolParam("IsNotUseFormulaResFilter");
        preData();
    }

    /**
     * Order matters here: baseEntMap must be filled before initSrcTargetMap resolves source
     * dimension ids, singleDimMap before mapping rows are grouped, and singleMemberMap together
     * with asstAndComassist before initAllSrcMember.
     */
    private void preData() {
        dim = new DimensionMsgCache(_ctx.getModel().p1);
        singleMapModel = new SingleMapModel(_ctx);
        // 获取源系统
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number",
                new QFilter[]{new QFilter("id", "=", _ctx.getSchema().p1)});
        // The scheme row is looked up by id. Its source system number is later compared with
        // NGACC_CProduct to skip steps for that product.
        srcProduct = scheme.getString("issrc.number");

        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        DynamicObjectCollection baseents = QueryServiceHelper.query("bcm_isbaseentlist", "id,number",
                new QFilter[]{filter});
        // 所有源系统单维度
        for (DynamicObject ent : baseents) {
            // Every base entity of the scheme is recorded. initSrcTargetMap skips dimension
            // mappings whose source id is not among them.
            baseEntMap.put(ent.getLong("id"),
                    ent.getString("number"));
        }
        // 附表辅助维度和主表辅助维度
        asstAndComassist = IntegrationUtil.getBaseEntity(_ctx);
        // 源和目标的单维度映射关系取值
        initSrcTargetMap();
        // 获取单成员映射
        filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        // Loads full objects rather than a flat query, because each mapping row carries an
        // issinglemapentry collection of source sub-entries that getTargetMember and
        // getAllSrcMember walk.
        DynamicObject[] singles = BusinessDataServiceHelper.load("bcm_issinglemap",
                "scope,dimmapid,srcmembnumber,targmembnumber,targmembid,issinglemapentry,issinglemapentry.srcdim,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid,issinglemapentry.seq",
                new QFilter[]{filter});
        for (DynamicObject dot : singles) {
            Long dimmapId = dot.getLong("dimmapid");
            // Each row is filed under the key of its own dimension mapping. For example, a row
            // whose dimmapid maps source A to target B goes into the list under "A|B".
            String key = getSrcAndTargetKey(singleDimMap.get(dimmapId).p1, singleDimMap.get(dimmapId).p2);
            singleMemberMap.computeIfAbsent(key, k -> new ArrayList<>(10));
            List<DynamicObject> list = singleMemberMap.get(key);
            list.add(dot);
        }
        // 计算辅助维度所有源系统成员
        initAllSrcMember();

    }

    /**
     * 生成源维度和目标维度组合的key
     *
     * @param srcDim    源维度
     * @param targetDim 目标维度
     * @return 源维度|目标维度
     */
    private String getSrcAndTargetKey(String srcDim, String targetDim) {
        // Example: "A" and "B" give "A|B". A source dimension missing from glDimToBcmDim gives
        // "A|null" through string concatenation, and no map holds that key.
        return srcDim + SPLIT + targetDim;
    }

    /**
     * Resolves the source org, year and period, and checks that the book is closed. It then routes
     * every formula row to one of four paths: direct calculation, per-member expansion, grouped
     * batch query, or acctcf pre-query. Pending direct formulas are flushed at the end, and the
     * shared data set is returned.
     */
    @Override
    protected IDataSet<IRow> doLoadData() {
        // The target lookups for these four dimensions must be built before getSrcOrgProfitCenter
        // and getGLPeriodNum query the single mapping model.
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));

        // Must run before the routing loop, because generateFloatIctFormula reads allSrcEntity to
        // expand counterparty fields.
        initAllSrcEntity();

        // 获取源系统利润中心数据
        Map<String, Object> srcOrgMap = IntegrationUtil.getSrcOrgProfitCenter(_ctx, singleMapModel);
        // The org id and number come from the profit-center lookup. Only the number (p2) is used
        // for the close check and the calculation context.
        Pair<Long, String> srcOrg = Pair.onePair((Long) srcOrgMap.get(ORGID), (String) srcOrgMap.get(ORGNUMBER));

        // Year and period without their prefixes, e.g. "2023" and "03". They fill omitted
        // parameters in every formula.
        String[] glPeriod = getGLPeriodNum();
        String srcFy = glPeriod[0];
        String srcPeriod = glPeriod[1];
        // Throws KDBizException and stops the whole load when the book for this org, year and
        // period is not closed.
        checkAccountBookClose(srcOrg.p2, srcFy, srcPeriod);
        // The context carries the org, the year as "FY"+year, a "M_M" period, the scenario and the
        // currency. Every CalculateService built here shares these values.
        ICalContext ctx = buildCalContext(srcOrg);
        // Present only when the profit-center lookup returned an assistant scope map; that map
        // becomes the context's common dimension string.
        if (srcOrgMap.get(COMASSIST) != null) {
            setComassist2Ctx(ctx, (Map<String, List<String>>) srcOrgMap.get(COMASSIST));
        }
        // Collects directly calculable formulas. addFormula2Service flushes it in batches, and
        // whatever is left is flushed at the end.
        CalculateService service = new CalculateService(ctx);
        service.setOpenTrace(isOpenTrace);

        // Pending (key, status) pairs for the CalculateService. count tracks how many are pending
        // so a batch can run at 2000.
        PairList<String, ExpressStatus> resultKey = new PairList<>();
        Recorder<Integer> count = new Recorder<>(0);
        // Key is the uuid followed by "|dim|member" pairs for assistant fields that were already
        // fixed; the value is an acctcf formula still containing "@".
        Map<String, String> floatAcctcf = new HashMap<>(16);
        // The row key is the list of p1 assistant dimensions in the formula, so formulas floating
        // on the same dimensions share one collect query. The column is the result key and the
        // value is the formula.
        Table<List<String>, String, AbstractFormula> floatIct = HashBasedTable.create();
        Table<List<String>, String, AbstractFormula> floatAcct = HashBasedTable.create();
        // Used as a mutable flag from inside the lambda. Once any ict formula has neither kind of
        // dimension, the batch ict query is skipped for the whole run.
        Map<String, String> isBatIctMap = new HashMap<>(16);
        _ctx.getFormulaMappedGroup().forEach(e -> e.forEach(row -> {
            String formula = row.getExpression();
            // "@" marks a floating field whose member is supplied by expansion or by a grouped
            // query.
            if (formula.contains("@")) {
                String lowerFormula = formula.toLowerCase(Locale.ENGLISH);
                // The test is made on the lower-cased text, so "ACCT(" and "-acct(" also take this
                // branch.
                if (lowerFormula.startsWith("acct") || lowerFormula.startsWith("-acct")) {
                    // Filled by generateFloatAcctDy: p1 holds the floating field texts and p2 the
                    // source dimension of each field, index by index.
                    Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
                    // 未使用缓存
                    AnalysisFormulaUtil.generateFloatAcctDy(formula, pair);
                    // Keeps only the floating dimensions found in asstAndComassist.p1. This list
                    // decides whether the formula needs a second expansion step and becomes the
                    // batch group key.
                    List<String> asstInFormula = new ArrayList<>(10);
                    for (String s : pair.p2) {
                        // 只收集主表辅助维度
                        if (asstAndComassist.p1.contains(s)) {
                            asstInFormula.add(s);
                        }
                    }
                    // Expands fields of p2 dimensions over their mapped source members and removes
                    // every other field from pair. It always returns at least one formula; with
                    // nothing to expand, that is the unchanged formula with an empty member list.
                    List<Pair<String, List<String>>> detailComassistFormula = generateFloatComassist(formula, pair, new ArrayList<>(10));
                    // With no p1 floating dimension left, each expanded formula is keyed only by
                    // its replaced members and goes straight to the service.
                    if (asstInFormula.isEmpty()) {
                        detailComassistFormula.forEach(p -> {
                            // 参数填充
                            String f = FormulaAnalyze.fillAcctTypeParam(p.p1, ctx.getOrg(), srcFy, srcPeriod);
                            String key = getFormulaKey(row.getUuid(), new ArrayList<>(), p.p2);
                            // A null key means one of the replaced source members has no target
                            // member, so that combination is dropped and not calculated.
                            if (key == null) {
                                return;
                            }
                            addFormula2Service(service, f, key, resultKey, count);
                        });
                        return;
                    }
                    for (Pair<String, List<String>> floatAsstFormula : detailComassistFormula) {
                        formula = floatAsstFormula.p1;
                        // acctcf formulas are gathered for one cash-flow pre-query instead of
                        // being expanded over every member, except for NGACC_CProduct, which falls
                        // through to the normal path.
                        if (lowerFormula.contains("acctcf") && !IntegrateProductEnum.NGACC_CProduct.getNumber().equals(srcProduct)) {
                            // acctcf函数收集后统一预查询
                            StringBuilder key = new StringBuilder(row.getUuid());
                            // 将公式的辅助维度和成员以“|”拼装后拼装到整体的key上
                            for (String s : floatAsstFormula.p2) {
                                key.append(SPLIT).append(s);
                            }
                            floatAcctcf.put(key.toString(), formula);
                            continue;
                        }
                        // Fills omitted org, year and period parameters only after the acctcf case
                        // has been taken out, because queryFloatAcctcfFormula fills those
                        // parameters itself.
                        formula = FormulaAnalyze.fillAcctTypeParam(formula, ctx.getOrg(), srcFy, srcPeriod);
                        // In batch mode the formula keeps its "@" fields and is filed under its p1
                        // dimension list. queryFloatAcctFormula later resolves the members from
                        // the collected results.
                        if (openBatchCal && !lowerFormula.contains("acctcf")) {
                            StringBuilder key = new StringBuilder(row.getUuid());
                            for (String s : floatAsstFormula.p2) {
                                key.append(SPLIT).append(s);
                            }
                            // 按主表辅助维度分组，后续批量查询
                            floatAcct.put(asstInFormula, key.toString(), new AcctFormulaModel(formula));
                            continue;
                        }
                        // 收集所有浮动辅助维度并展开公式
                        List<List<String>> dimValue = new ArrayList<>(10);
                        // Without batch mode, every remaining floating field is expanded over all
                        // mapped source members. A null or empty result means nothing could be
                        // expanded, and the formula is skipped.
                        List<Pair<String, List<String>>> formulas = generateFloatAcctDy(glDimToBcmDim, formula, allAsstMember, dimValue);
                        if (formulas == null || formulas.isEmpty()) {
                            continue;
                        }
                        formulas.forEach(p -> {
                            // The key combines the members replaced here with those replaced by
                            // generateFloatComassist, and every one of them must map to a target
                            // member.
                            String key = getFormulaKey(row.getUuid(), p.p2, floatAsstFormula.p2);
                            if (key == null) {
                                return;
                            }
                            // 加入到计算引擎里面
                            addFormula2Service(service, p.p1, key, resultKey, count);
                        });
                    }
                } else if (lowerFormula.startsWith("ict") || lowerFormula.startsWith("-ict")) {
                    // 填充年期参数
                    formula = FormulaAnalyze.fillAcctTypeParam(formula, ctx.getOrg(), srcFy, srcPeriod);
                    // p1 maps dimension groups to their fields and p2 lists source dimensions.
                    // Which of them are non-empty chooses between counterparty expansion, grouped
                    // query, and direct calculation.
                    Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formula);
                    // A non-empty p1 means the counterparty field floats. Each counterparty number
                    // is substituted, and the result key uses its mapped intercompany member.
                    if ((pair.p1 != null && pair.p1.size() > 0)) {
                        // 替换浮动的对方组织
                        PairList<String, String> formulas = generateFloatIctFormula(formula);
                        if (formulas.size() == 0) {
                            return;
                        }
                        // 获取公式中含有的对方主表辅助维度
                        List<String> asstInFormula = getAsstFormula(pair.p2);
                        formulas.forEach(p -> {
                            String key = getFormulaKey(row.getUuid(), p.p2);
                            if (key == null) {
                                return;
                            }
                            // When the formula also has source dimensions, each counterparty
                            // variant is still grouped for a collect query; otherwise it is
                            // calculated directly.
                            if (pair.p2 != null && pair.p2.size() != 0) {
                                floatIct.put(asstInFormula, key, new AcctFormulaModel(p.p1));
                            } else {
                                addFormula2Service(service, p.p1, key, resultKey, count);
                            }
                        });
                    } else if ((pair.p1 != null && pair.p1.size() != 0) ||
                            (pair.p2 != null && pair.p2.size() > 0)) {
                        List<String> asstInFormula = getAsstFormula(pair.p2);
                        String key = row.getUuid();
                        floatIct.put(asstInFormula, key, new AcctFormulaModel(formula));
                    } else if ((pair.p1 == null || pair.p1.size() == 0) &&
                            (pair.p2 == null || pair.p2.size() == 0)) {
                        isBatIctMap.put("isBatIct", "false");
                        PairList<String, String> formulas = generateFloatIctFormula(formula);
                        if (formulas.size() == 0) {
                            return;
                        }
                        formulas.forEach(p -> {
                            String key = getFormulaKey(row.getUuid(), p.p2);
                            if (key == null) {
                                return;
                            }
                            addFormula2Service(service, p.p1, key, resultKey, count);
                        });
                    }
                }
            } else {
                // Formulas without "@" need no expansion. They are keyed by the bare uuid after
                // parameter filling.
                formula = FormulaAnalyze.fillAcctTypeParam(formula, ctx.getOrg(), srcFy, srcPeriod);
                // 非浮动公式，加入到引擎里进行统一计算
                addFormula2Service(service, formula, row.getUuid(), resultKey, count);
            }
        }));
        // 批量查询浮动的acct函数
        if (openBatchCal) {
            // Grouped acct formulas are resolved only in batch mode, because floatAcct is filled
            // only when openBatchCal is set.
            queryFloatAcctFormula(srcOrg, floatAcct);
        }
        // 批量查询浮动的ict函数
        if (!"false".equals(isBatIctMap.get("isBatIct"))) {
            // Skipped once any ict formula had neither p1 nor p2 entries, even if other ict
            // formulas were grouped into floatIct.
            queryFloatIctFormula(srcOrg, floatIct);
        }
        // 预查询浮动的acctcf函数，并将展开后的公式放到引擎中计算
        Table<String, String, List<String>> acctcfFromula = queryFloatAcctcfFormula(floatAcctcf, ctx.getOrg(), srcFy, srcPeriod);
        acctcfFromula.cellSet().forEach(row -> {
            String uuid = row.getRowKey();
            List<String> comassistMember = new ArrayList<>(10);
            // uuid后拼接了主表辅助维度和成员
            if (uuid.contains(SPLIT)) {
                int index = uuid.indexOf(SPLIT);
                // 切分出comassist
                String comassist = uuid.substring(index + 1);
                // SPLIT为正则特殊字符，需转义
                String[] temp = comassist.split("\\|");
                for (int j = 0; j < temp.length; j += 2) {
                    comassistMember.add(temp[j] + "|" + temp[j + 1]);
                }
                uuid = uuid.substring(0, index);
            }
            // getFormulaKey appends the assistant pairs to the list passed in, then maps every
            // source pair to its target. Any unmapped member drops this formula.
            String formulaKey = getFormulaKey(uuid, row.getValue(), comassistMember);
            if (formulaKey == null) {
                return;
            }
            addFormula2Service(service, row.getColumnKey(), formulaKey, resultKey, count);
        });

        // Calculates whatever remains below the 2000 threshold; when nothing is pending, the batch
        // call is avoided.
        if (count.getRecord() > 0) {
            packedResultMap(service, ds, resultKey);
        }
        return ds;
    }

    /**
     * 获取公式辅助维度中属于主表辅助维度的部分
     *
     * @param list 公式中的辅助维度
     * @return 出现在主表辅助中的维度编码
     */
    private List<String> getAsstFormula(List<String> list) {
        // Order follows the input list. Only dimensions in asstAndComassist.p1 are kept, so an
        // empty result groups formulas under an empty key.
        List<String> asstInFormula = new ArrayList<>(list.size());
        for (String s : list) {
            if (asstAndComassist.p1.contains(s)) {
                asstInFormula.add(s);
            }
        }
        return asstInFormula;
    }

    /**
     * 查询ict函数中利润中心或者主表辅助为浮动的逻辑
     *
     * @param srcOrg
     * @param floatIctTable rowkey为主表辅助，columnKey为uuid
     */
    private void queryFloatIctFormula(Pair<Long, String> srcOrg, Table<List<String>, String, AbstractFormula> floatIctTable) {
        // Each group of formulas sharing the same p1 dimensions gets one collect query. Its
        // results are evaluated once per pack key, the dimension combination found in the data,
        // and each value is written under the uuid plus the pack key's target pairs. Errors are
        // appended to the context's errMsg parameter.
        log.startWatch();
        int num = 1;
        // One group per distinct list of floating p1 dimensions. floatAcct is a live row view of
        // the table, keyed by result key.
        for (List<String> asst : floatIctTable.rowKeySet()) {
            Map<String, AbstractFormula> floatAcct = floatIctTable.row(asst);
            List<ExpressStatus> statusList = new ArrayList<>();
            List<AbstractFormula> failFormula = Lists.newArrayList();
            List<AbstractFormula> batchCalFormula = new ArrayList<>();
            List<AbstractFormula> batchCalList = Lists.newArrayList(floatAcct.values());

            // Builds the member scope of the collect query and the source/target member maps, and
            // stamps target dimensions and "@" placeholders onto each formula.
            RefParamResult refParamResult = packRefParamIct(batchCalList, glDimToBcmDim);
            // A fresh context is built per group so the reference parameters of one group do not
            // leak into the next.
            CollectCalculateService service = getCollectCalculateService(srcOrg, refParamResult);
            addFormula2Service(batchCalList, service, statusList, batchCalFormula, failFormula);
            Long startTime = System.currentTimeMillis();
            // Runs one collect query for every formula added to this group; the raw results are
            // then read from getCollectResultSet.
            service.calculateCollect();
            IntegrationUtil.addTimeUse(_ctx, startTime, "FloatAcctFormula");
            Map<String, Object> collectResultSet = service.getCollectResultSet();
            // The handle turns a pack key into source result keys and adds up the values when one
            // target member maps to several source members.
            ICollectResultHandle handle = getiCollectResultHandle(glDimToBcmDim, refParamResult);
            // 打包公式
            List<IPackKey> packKeys = CollectCalculateHelp.batchPackKeys(statusList, batchCalFormula, collectResultSet,
                            _ctx.getModel().p1, refParamResult.getGlMem2BcmMems(), failFormula,
                    null, null);
            // batchPackKeys derives one key per target member combination from the statuses, the
            // collected results and the source-to-target member map.
            log.info("get packKeys size is:" + (packKeys == null ? "null" : packKeys.size()));
            // 收集公式中需要写入追溯数据的维度
            Map<Integer, Pair<Map<String, List<String>>, List<String>>> index2formulaGlDim = new HashMap<>(10);
            // Parses each successful formula once up front so the trace step can look up its
            // dimension split by index.
            for (int i = 0; i < batchCalFormula.size(); i++) {
                // 使用公式缓存的分割方法
                Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(batchCalFormula.get(i).getFormulaStr());
                index2formulaGlDim.put(i, pair);
            }
            PairList<String, ExpressStatus> resultKey = new PairList<>();
            if (packKeys == null) {
                continue;
            }
            // Each pack key is evaluated against every successful formula of the group, so the
            // number of result rows is pack keys times formulas.
            for (IPackKey key : packKeys) {
                statusList.clear();
                resultKey.clear();
                // The service is reset and the expressions of the formulas that succeeded are added
                // again for each pack key, so resultKey lines up by index with batchCalFormula.
                service.reset();
                // Only formulas in batchCalFormula are re-added; those sent to failFormula are
                // left out so that indices keep matching.
                floatAcct.forEach((k, v) -> {
                    if (!batchCalFormula.contains(v)) {
                        return;
                    }
                    ExpressStatus status = service.addCollectCalculateExpress(v.getFormulaStr());
                    resultKey.addPair(k, status);
                });
                for (int i = 0; i < resultKey.size(); i++) {
                    String uuid = resultKey.getPair(i).p1;
                    ExpressStatus status = resultKey.getPair(i).p2;
                    // Evaluates the formula for this pack key through the handle. The value may be
                    // a BigDecimal, null or an Exception.
                    Object value = service.evalExpress(status, key, handle);
                    String formulaKey = uuid;
                    if (formulaKey == null) {
                        continue;
                    }
                    StringBuilder sb = new StringBuilder(formulaKey);
                    // Example: uuid "u1" with pack key dimensions [T1] and members [t1] gives
                    // "u1|T1|t1".
                    List<String> bcmDims = ((PackKey) key).getBcmDims();
                    List<String> bcmMembers = ((PackKey) key).getBcmMems();
                    for (int j = 0; j < ((PackKey) key).getBcmDims().size(); j++) {
                        sb.append('|').append(bcmDims.get(j)).append('|').append(bcmMembers.get(j));
                    }
                    // 公式结果的追溯数据写入datatracefrom
                    DataTraceFrom dc = null;
                    // Trace data is built only for successful values, using the formula's target
                    // dimensions with the "@" placeholders replaced by the pack key's members.
                    if (!(value instanceof Exception)) {
                        String[] rowcols = batchCalFormula.get(i).getRowcols();
                        String[] rowcolMemNum = batchCalFormula.get(i).getRowcolMemNum();
                        // 补全成员
                        String[] dimMems = fillDimMems(rowcolMemNum, ((PackKey) key));
                        dc = service.get_cs().getCollectFormulaForTrace(status, Arrays.asList(rowcols), Arrays.asList(dimMems),
                                index2formulaGlDim.get(i), glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems(), true, null);
                    }
                    // Exceptions become "-1" column error rows, and zero values are dropped unless
                    // zero and null are distinguished.
                    packedResultMap(sb.toString(), value, dc);
                }
            }
            // The member maps can be large, so they are emptied once the group is done.
            if (refParamResult.getRefParam() != null) {
                refParamResult.getRefParam().clear();
                refParamResult.getGlDimBcmMem2GlMems().clear();
                refParamResult.getGlMem2BcmMems().clear();
            }
            // Example: failures f1 and f2 give "f1:msg1;f2:msg2;", which is placed before any
            // message already stored in errMsg.
            StringBuilder errMsg = new StringBuilder();
            for (AbstractFormula f : failFormula) {
                errMsg.append(f.getFormulaStr()).append(":").append(f.getMsg()).append(";");
            }
            if (errMsg.length() > 0) {
                // 追加已有的错误信息
                String msg = _ctx.getCustomParam("errMsg") == null ? "" : (String) _ctx.getCustomParam("errMsg");
                errMsg.append(msg);
                _ctx.putCustomParam("errMsg", errMsg.toString());
            }
            // Logs the running group number and how many formulas the group held.
            log.info(String.format("集成总账第[%1$d]次acct浮动公式查询耗时，查询公式个数：%2$d", num++, batchCalList.size()));
        }
        log.infoEnd("集成总账acct浮动公式查询总耗时");
    }

    /**
     * For each formula, uses the source dimensions of the cached ict parse (p2). It collects all
     * mapped source members per dimension as the query scope, and records source-to-target member
     * maps in both directions. A formula without source dimensions gets a message, so
     * addFormula2Service later routes it to failFormula.
     */
    private RefParamResult packRefParamIct(List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim) {
        RefParamResult refParamResult = new RefParamResult();
        for (AbstractFormula formula : batchCalList) {
            Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formula.getFormulaStr());
            List<String> srcDims = pair.p2;
            if (srcDims.isEmpty()) {
                formula.setMsg("not support formula format.");
                continue;
            }
            String[] rowcols = new String[srcDims.size()];
            String[] rowcolMemNum = new String[srcDims.size()];
            Map<String, Set<String>> refParam = Maps.newHashMap();
            HashMultimap<String, String> glMem2BcmMems = HashMultimap.create();
            HashMultimap<String, String> glDimBcmMem2GlMems = HashMultimap.create();
            for (int i = 0; i < srcDims.size(); i++) {
                String srcDim = srcDims.get(i);
                String targetDim = glDimToBcmDim.get(srcDim);
                String gl2BcmDim = getSrcAndTargetKey(srcDim, targetDim);
                // Raised when a source dimension has no member mapping rows, because the query
                // scope would otherwise be unknown.
                if (allAsstMember.get(gl2BcmDim) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。",
                            "GLFormulaDataProvider_8", "fi-bcm-business", new Object[0]), formula, srcDim));
                }
                refParam.computeIfAbsent(srcDim, s -> new HashSet<>(16));
                Set<String> members = refParam.get(srcDim);
                // 该维度的所有源成员
                members.addAll(allAsstMember.get(gl2BcmDim));
                // 映射表中所有的明细数据
                List<DynamicObject> memberMapping = singleMemberMap.get(gl2BcmDim);
                for (String srcMember : members) {
                    // Source members with no target member, including IGNORE targets, are left out
                    // of both maps.
                    String targetMember = getTargetMember(srcMember, memberMapping, targetDim);
                    if (StringUtils.isEmpty(targetMember)) {
                        continue;
                    }
                    // Example: source dimension D, member m and target T, member t give "D-m" to
                    // "T-t" and "D_-t" to "m". Several source members may share one target member.
                    glMem2BcmMems.put(srcDim + '-' + srcMember, targetDim + '-' + targetMember);
                    glDimBcmMem2GlMems.put(srcDim + "_-" + targetMember, srcMember);
                }
                // Each floating position records its target dimension and an "@" that fillDimMems
                // later replaces with a pack key member.
                rowcols[i] = targetDim;
                rowcolMemNum[i] = "@";
            }
            refParamResult.setRefParam(refParam);
            refParamResult.setGlMem2BcmMems(glMem2BcmMems);
            refParamResult.setGlDimBcmMem2GlMems(glDimBcmMem2GlMems);
            formula.setRowcols(rowcols);
            formula.setRowcolMemNum(rowcolMemNum);
        }
        return refParamResult;
    }

    /**
     * 检验账簿是否结账
     *
     * @param orgNumber 组织number
     * @param yearNum   年number
     * @param periodNum 期间number
     */
    private void checkAccountBookClose(String orgNumber, String yearNum, String periodNum) {
        // No close check is made for NGACC_CProduct sources. For others, the book type passed is
        // null and the formatted message also shows null for it.
        if (IntegrateProductEnum.NGACC_CProduct.getNumber().equals(srcProduct)) {
            return;
        }
        boolean bookClose = GlServiceHelper.isAccountBookClose(_ctx, orgNumber, null, yearNum, periodNum);
        if (!bookClose) {
            String errorInfo = String.format(ResManager.loadKDString("请先结账，再进行取数。或者调整后台参数，允许在总账结账前取数。组织：%1$s，账簿类型：%2$s，年份：%3$s，期间：%4$s。",
                    "GLBalanceDataProvider_7", "fi-bcm-business", new Object[0]), orgNumber, null, yearNum, periodNum);
            throw new KDBizException(errorInfo);
        }
    }

    /**
     * Releases the mapping data and member cache after loading. ds and allSrcEntity are left as
     * they are.
     */
    @Override
    protected void afterLoadData() {
        super.afterLoadData();
        baseEntMap.clear();
        glDimToBcmDim.clear();
        singleDimMap.clear();
        singleMemberMap.clear();
        allAsstMember.clear();
        table.clear();
    }

    private void addFormula2Service(CalculateService service, String formula, String uuid,
                                    PairList<String, ExpressStatus> resultKey, Recorder<Integer> count) {
        // Each added formula is paired with its key so results can be matched after the batch run.
        ExpressStatus status = service.addCalculateExpress(formula);
        resultKey.add(Pair.onePair(uuid, status));
        count.setRecord(count.getRecord() + 1);
        // 每满2000个公式批量计算一次
        if (count.getRecord() >= 2000) {
            packedResultMap(service, ds, resultKey);
            count.setRecord(0);
        }
    }

    /**
     * 构建单成员映射的源映射项
     *
     * @param srcEntry  单成员映射子分录数据(源部分）
     * @param mainscope 主单据成员维度范围值
     * @return 映射项
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        // Turns one source sub-entry into a MappedSourceItem carrying the parent row's scope, with
        // the dimension taken from the context's mapped dimension items by id.
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);
    }

    /**
     * 构建公式算法上下文参数
     *
     * @param org 组织
     * @return 算法上下文
     */
    private ICalContext buildCalContext(Pair<Long, String> org) {
        // Builds the calculation context from the org number, the source year prefixed with "FY",
        // and the period in "M_M" form. Examples: year "2023" gives "FY2023"; period "03" gives
        // "M_M03"; "T03" becomes "03", then 3, then "3T", giving "M_M3T"; "T13" becomes 13, which
        // is above 12, giving "M_M13".
        String srcOrg = org.p2;
        String[] glPeriod = getGLPeriodNum();
        String srcFy = "FY" + glPeriod[0];
        String srcPeriod = glPeriod[1];
        if (srcPeriod.contains("T")) {
            srcPeriod = srcPeriod.replace("T", "");
            if (NumberUtils.isNumber(srcPeriod)) {
                int period = Integer.parseInt(srcPeriod);
                if (period > 12) {
                    srcPeriod = period + "";
                } else {
                    srcPeriod = period + "T";
                }
            }
        }
        srcPeriod = "M_M" + srcPeriod;
        CalContext ctx = new CalContext(_ctx.getModel().p2, srcOrg, srcFy,
                srcPeriod, getScenario(), _ctx.getCurrency().p2);
        // Both flags are copied into the context so the calculation engine reads the same settings
        // as this provider.
        ctx.setProperty("calErrorLogLevel", errorLogLevel);
        ctx.setProperty("isDistinguish0AndNull", this.isDistinguish0AndNull);
        return ctx;
    }

    /**
     * 设置公式模型的辅助核算范围
     *
     * @param ctx      公式算法上下文
     * @param comassit 范围值
     */
    private void setComassist2Ctx(ICalContext ctx, Map<String, List<String>> comassit) {
        // Example: {A=[x,y], B=[]} gives "A|x,y|", which is trimmed to "A|x,y". Empty or null
        // lists are skipped, and if all are empty no common dimension is set.
        StringBuilder sb = new StringBuilder();
        comassit.forEach((k, v) -> {
            if (v != null && !v.isEmpty()) {
                sb.append(k).append(SPLIT).append(org.apache.commons.lang3.StringUtils.join(v, ",")).append(SPLIT);
            }
        });
        String comAssistString = sb.toString();
        if (sb.length() > 0) {
            comAssistString = sb.substring(0, sb.length() - 1);
        }
        if (StringUtils.isNotEmpty(comAssistString)) {
            ctx.setCommonDimension(comAssistString);
        }
    }

    /**
     * 批量计算，在添加了多个公式到service中之后统一调用
     *
     * @param service   算法模型
     * @param ds        结果集合
     * @param resultKey 结果key和公式计算状态
     */
    private void packedResultMap(CalculateService service, FormulaDataSet ds, PairList<String, ExpressStatus> resultKey) {
        // Runs every pending formula in one batch and turns each value into a row: non-zero
        // BigDecimals (or any BigDecimal when zero and null are distinguished) get trace data when
        // available, other non-null values go under column "-1", and nulls are dropped. The
        // service and resultKey are cleared afterwards so addFormula2Service can start a new
        // batch.
        Long startTime = System.currentTimeMillis();
        service.batchCalculate();
        IntegrationUtil.addTimeUse(_ctx, startTime, "GLFormulaDataProvider:packedResultMap");
        for (Pair<String, ExpressStatus> key : resultKey) {
            Object value = service.evalExpress(key.p2);
            if (value instanceof BigDecimal) {
                // 不区分0和null时，值为0的行要过滤掉
                if (this.isDistinguish0AndNull || BigDecimal.ZERO.compareTo((BigDecimal) value) != 0) {
                    FormulaRow row = new FormulaRow(key.p1, value);
                    ds.addRow(row);
                    DataTraceFrom dc = service.getFormulaForTrace(key.p2);
                    if (dc != null) {
                        row.setDataTraceFrom(dc);
                    }
                }
            } else if (value != null) {// 非数值结果
                Map<String, Object> map = new HashMap<>();
                map.put("-1", value);// 直接放到-1列
                FormulaRow row = new FormulaRow(key.p1, map);
                ds.addRow(row);
            }
        }
        service.clear();
        resultKey.clear();
    }

    /**
     * 替换浮动主表辅助维度后的公式列表
     * 非主表辅助维度的字段会被忽略；主表辅助维度必须配置成员映射，否则报错
     *
     * @param formula  公式
     * @param pair     公式中的浮动字段和对应的源维度
     * @param dimValue 浮动字段的所有成员
     * @return 替换浮动辅助字段后的公式列表
     */
    private List<Pair<String, List<String>>> generateFloatComassist(String formula, Pair<List<String>, List<String>> pair, List<List<String>> dimValue) {
        // Expands the formula's floating fields that belong to asstAndComassist.p2 over every
        // mapped source member, and removes all other fields from pair. The caller therefore sees
        // only p1-related fields left. Every field's source dimension must appear in
        // glDimToBcmDim, or an error is thrown.
        List<String> bcmDimSeq = new ArrayList<>();
        // 存放映射到同一目标维度的源维度在bcmDimSeq里面的index
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        List<Integer> removeIndex = new ArrayList<>(10);
        for (int i = 0; i < pair.p2.size(); i++) {
            String key = pair.p2.get(i);
            if (!glDimToBcmDim.containsKey(key)) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式“%1$s”，源维度“%2$s”未出现在单维度映射中。",
                        "GLFormulaDataProvider_7", "fi-bcm-business", new Object[0]), formula, key));
            }
            // 只处理主表辅助维度
            if (asstAndComassist.p2.contains(key)) {
                String targetDim = glDimToBcmDim.get(key);
                String gl2BcmDim = getSrcAndTargetKey(key, targetDim);
                if (allAsstMember.get(gl2BcmDim) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。",
                            "GLFormulaDataProvider_8", "fi-bcm-business", new Object[0]), formula, key));
                }
                List<String> floatMembs = new ArrayList<>(allAsstMember.get(gl2BcmDim));
                if (!bcmDimSeq.contains(targetDim)) {
                    bcmDimSeq.add(targetDim);
                    dimValue.add(floatMembs);
                } else {
                    gldim2DimIndex.put(key, bcmDimSeq.indexOf(targetDim));
                }
            } else {
                removeIndex.add(i);
            }
        }
        // 清除不是主表辅助维度的字段
        Collections.reverse(removeIndex);
        for (int index : removeIndex) {
            pair.p1.remove(index);
            pair.p2.remove(index);
        }
        // 用来装载需批量计算的公式字符串和公式中需批量计算的主表辅助维度成员
        List<Pair<String, List<String>>> formulas = new ArrayList<>(10);
        // Nothing to expand: the formula is returned unchanged with an empty member list, so
        // callers always receive at least one entry.
        if (dimValue.isEmpty()) {
            formulas.add(Pair.onePair(formula, new ArrayList<>()));
            return formulas;
        }
        // 计算公式中所有主表辅助维度的所有成员的组合
        List<List<String>> result = new ArrayList<>();
        // Builds the cartesian product of the member columns. Example: columns [a,b] and [x] give
        // [a,x] and [b,x].
        AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());
        // key为公式中的浮动字段，value为源维度|成员|成员
        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
        for (List<String> list : result) {
            HashMultimap<String, String> group = HashMultimap.create();
            for (int i = 0; i < list.size(); i++) {
                // Each field gets the value "dim|member|member". Example: fields f1 (D1 to T) and
                // f2 (D2 to T) with D1 members {a,b} give [a] and [b]; for [a], f1 is set to
                // "D1|a|a" and, through gldim2DimIndex, f2 to "D2|a|a".
                group.put(pair.p1.get(i), String.join(SPLIT, pair.p2.get(i), list.get(i), list.get(i)));
            }
            // 多个源维度映射到同一目标维度时，复用同一成员
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        String s = list.get(entry.getValue());
                        group.put(pair.p1.get(i), String.join(SPLIT, pair.p2.get(i), s, s));
                    }
                }
            }

            replaces.add(group);
        }
        // 替换浮动字段，生成公式列表
        for (HashMultimap<String, String> replace : replaces) {
            String realFormula = formula;
            // 用来存放这个公式需要进行批量计算的主表辅助维度成员
            List<String> replaceMember = new ArrayList<>(10);
            for (Map.Entry<String, String> entry : replace.entries()) {
                // Only the first two parts are kept, so continuing the example, f1 is replaced by
                // "D1|a" and f2 by "D2|a", and the member list becomes ["D1|a","D2|a"].
                // String.replace changes every occurrence of the field text.
                String[] params = entry.getValue().split("\\|");
                String member = String.join("|", params[0], params[1]);
                realFormula = realFormula.replace(entry.getKey(), member);
                replaceMember.add(member);
            }
            formulas.add(Pair.onePair(realFormula, replaceMember));
        }
        return formulas;
    }

    /**
     * 收集所有浮动辅助维度以及维度对应的所有值，生成替换后的公式列表
     *
     * @param glDimToBcmDim 源系统和目标系统单维度的映射关系
     * @param acct          公式
     * @param dimToMembs    维度对应的所有源成员
     * @param dimValue      浮动字段的所有成员
     * @return 替换浮动辅助字段后的公式列表
     */
    private List<Pair<String, List<String>>> generateFloatAcctDy(Map<String, String> glDimToBcmDim, String acct, Map<String, Set<String>> dimToMembs, List<List<String>> dimValue) {
        // Parses the formula's floating fields afresh and expands every one of them over its
        // mapped source members, the same way generateFloatComassist does, but with no dimension
        // filter. It returns null when nothing floats or when not every field received a value.
        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
        AnalysisFormulaUtil.generateFloatAcctDy(acct, pair);
        List<String> bcmDimSeq = new ArrayList<>();
        // 存放映射到同一目标维度的源维度在bcmDimSeq里面的index
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        for (String key : pair.p2) {
            String targetDim = glDimToBcmDim.get(key);
            String gl2BcmDim = getSrcAndTargetKey(key, targetDim);
            // Every floating dimension needs member mapping rows; otherwise the members to expand
            // over are unknown and the load stops.
            if (dimToMembs.get(gl2BcmDim) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。",
                        "GLFormulaDataProvider_8", "fi-bcm-business", new Object[0]), acct, key));
            }
            List<String> floatMembs = new ArrayList<>(dimToMembs.get(gl2BcmDim));
            if (!bcmDimSeq.contains(targetDim)) {
                bcmDimSeq.add(targetDim);
                dimValue.add(floatMembs);
            } else {
                gldim2DimIndex.put(key, bcmDimSeq.indexOf(targetDim));
            }
        }

        // No floating dimension was found, so null is returned, and the caller treats that like an
        // empty list and skips the formula.
        if (dimValue.isEmpty()) {
            return null;
        }
        // 计算公式中所有辅助维度的所有成员的组合
        List<List<String>> result = new ArrayList<>();
        AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());
        // key为公式中的浮动字段，value为源维度|成员|成员
        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
        // key为源维度，value为该维度出现的成员
        Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>();
        for (List<String> list : result) {
            for (int i = 0; i < list.size(); i++) {
                assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(i));
            }
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(entry.getValue()));
                    }
                }
            }
        }

        // Collects every field that received a value. The check below compares it against all
        // parsed fields before any formula is produced.
        Set<String> glDims = new HashSet<>(10);

        List<Pair<String, List<String>>> formulas = new ArrayList<>(10);
        for (List<String> list : result) {
            HashMultimap<String, String> group = HashMultimap.create();
            for (int i = 0; i < list.size(); i++) {
                group.put(pair.p1.get(i), String.join(SPLIT, pair.p2.get(i), list.get(i), list.get(i)));
                glDims.add(pair.p1.get(i));
            }
            // 多个源维度映射到同一目标维度时，复用同一成员
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        String s = list.get(entry.getValue());
                        group.put(pair.p1.get(i), String.join(SPLIT, pair.p2.get(i), s, s));
                        glDims.add(pair.p1.get(i));
                    }
                }
            }

            replaces.add(group);
        }

        // 所有浮动字段都能被替换时才生成公式列表
        if (pair.p1.size() == glDims.size()) {
            for (String s : pair.p1) {
                if (!glDims.contains(s)) {
                    return null;
                }
            }
            // 替换浮动字段，生成公式列表
            for (HashMultimap<String, String> replace : replaces) {
                String realFormula = acct;
                // 用来存放这个公式需要进行批量计算的辅助维度成员
                List<String> replaceMember = new ArrayList<>(10);
                for (Map.Entry<String, String> entry : replace.entries()) {
                    String[] params = entry.getValue().split("\\|");
                    // Example: "D1|a|a" becomes "D1|a", which replaces each occurrence of the
                    // field text and is also recorded as a replaced member.
                    String member = String.join("|", params[0], params[1]);
                    realFormula = realFormula.replace(entry.getKey(), member);
                    replaceMember.add(member);
                }
                formulas.add(Pair.onePair(realFormula, replaceMember));
            }
            return formulas;
        }
        return null;
    }

    /**
     * 将公式中第一个“@”依次替换为所有源对方组织
     *
     * @param ictFormula 原公式
     * @return p1为替换后的公式，p2为对方组织
     */
    private PairList<String, String> generateFloatIctFormula(String ictFormula) {
        // Example: "ict(@,…)" with counterparties {c1,c2} gives one formula with c1 and one with
        // c2, each paired with its counterparty number. Only the first "@" is replaced, and an
        // empty allSrcEntity gives an empty list.
        PairList<String, String> result = new PairList<>();
        for (String s : allSrcEntity) {
            String realFormula = ictFormula;
            realFormula = realFormula.replaceFirst("@", s);
            result.addPair(realFormula, s);
        }
        return result;
    }

    /**
     * @param uuid            uuid
     * @param asstMember      元素格式为srcDim|srcMember
     * @param comassistMember 元素格式为srcDim|srcMember的主表辅助维度成员
     * @return 替换成目标成员后的key
     */
    private String getFormulaKey(String uuid, List<String> asstMember, List<String> comassistMember) {
        // The comassist pairs are appended to the caller's asstMember list before the loop.
        // Example: uuid "u1" with "D|m", where D maps to T and m to t, gives "u1|T|t". A single
        // unmapped member makes the whole key null.
        asstMember.addAll(comassistMember);
        StringBuilder sb = new StringBuilder(uuid);
        for (String s : asstMember) {
            String[] srcInfo = s.split("\\|");
            String srcDim = srcInfo[0];
            String srcMember = srcInfo[1];
            String targetDim = glDimToBcmDim.get(srcDim);
            String key = getSrcAndTargetKey(srcDim, targetDim);
            List<DynamicObject> memberMapping = singleMemberMap.get(key);
            String targetMember = getTargetMember(srcMember, memberMapping, targetDim);
            // 未映射到目标成员时忽略
            if (targetMember == null) {
                return null;
            }
            sb.append('|').append(targetDim).append('|').append(targetMember);
        }
        return sb.toString();
    }

    /**
     * ict函数结果key生成
     *
     * @param uuid      公式行uuid
     * @param srcMember 源成员
     * @return 拼接好的满足条件的key
     */
    private String getFormulaKey(String uuid, String srcMember) {
        // The counterparty is always mapped through the source dimension "Entity". When that maps
        // to the entity dimension, the key is written under the intercompany dimension, and the
        // member must exist there in the model, or null is returned.
        StringBuilder sb = new StringBuilder(uuid);
        String srcDim = "Entity";
        String targetDim = glDimToBcmDim.get(srcDim);
        String key = getSrcAndTargetKey(srcDim, targetDim);
        List<DynamicObject> memberMapping = singleMemberMap.get(key);
        String targetMember = getTargetMember(srcMember, memberMapping, targetDim);
        if (targetMember == null) {
            return null;
        }
        // ict函数结果写入往来组织维度
        if (DimTypesEnum.ENTITY.getNumber().equals(targetDim)) {
            targetDim = DimTypesEnum.INTERCOMPANY.getNumber();
        }
        if (MemberReader.findMemberByNumber(_ctx.getModel().p2,
                DimTypesEnum.INTERCOMPANY.getNumber(), targetMember) == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        sb.append('|').append(targetDim).append('|').append(targetMember);
        return sb.toString();
    }

    /**
     * 获取源系统基础维度和目标系统基础维度的数据映射关系
     */
    private void initSrcTargetMap() {
        // Only dimension mappings of mapped type "1" for this scheme are read. A source dimension
        // outside baseEntMap is skipped, so its mapping rows are not keyed either.
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        filter.and("mappedtype", "=", "1");
        DynamicObjectCollection dimMap = QueryServiceHelper.query("bcm_isdimmap",
                "id,sequence,isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension", new QFilter[]{filter});
        for (DynamicObject dot : dimMap) {
            long dimmapId = dot.getLong("id");
            long srcDimId = dot.getLong("isdimmapsrcentry.srcdimension");
            String srcDimNum = baseEntMap.get(srcDimId);
            // 源维度不在方案的基础维度中时跳过
            if (srcDimNum == null) {
                continue;
            }
            long targetDimId = dot.getLong("isdimmaptargentry.tagdimension");
            // The target dimension id is turned into its number so that keys are built from
            // numbers only.
            String targetDimNum = MemberReader.getDimensionNumById(targetDimId);
            glDimToBcmDim.put(srcDimNum, targetDimNum);
            singleDimMap.put(dimmapId, Pair.onePair(srcDimNum, targetDimNum));
        }
    }

    /**
     * 初始化辅助维度所有源成员
     */
    private void initAllSrcMember() {
        // Members are gathered per dimension, and only for dimensions in either assistant set that
        // have member mapping rows.
        glDimToBcmDim.forEach((k, v) -> {
            String key = getSrcAndTargetKey(k, v);
            // 只记录辅助维度
            if ((asstAndComassist.p1.contains(k) || asstAndComassist.p2.contains(k))
                    && singleMemberMap.get(key) != null) {
                Set<String> allMember = getAllSrcMember(singleMemberMap.get(key), v);
                allAsstMember.put(key, allMember);
            }
        });
    }

    /**
     * 存在浮动ict函数时，初始化所有源对方组织
     */
    private void initAllSrcEntity() {
        // The entity source list is built only when at least one ict formula has "@"; otherwise
        // allSrcEntity stays empty.
        Recorder<Boolean> existFloatIct = new Recorder<>(false);
        _ctx.getFormulaMappedGroup().forEach(e -> e.forEach(row -> {
            String formula = row.getExpression().toLowerCase(Locale.ENGLISH);
            if (formula.contains("@") && (formula.startsWith("ict") || formula.startsWith("-ict"))) {
                existFloatIct.setRecord(true);
            }
        }));
        if (existFloatIct.getRecord()) {
            Map<String, Pair<Long, String>> map = singleMapModel.getAllSrc(DimTypesEnum.ENTITY.getNumber());
            Recorder<Boolean> existStar = new Recorder<>(false);
            map.values().forEach(p -> {
                // A "*" source means every entity member of the model is a counterparty, so the
                // model's entity member numbers are added below.
                if (ALL.equals(p.p2)) {
                    existStar.setRecord(true);
                } else if (!allSrcEntity.add(p.p2)) {
                    throw new KDBizException(ResManager.loadKDString("浮动字段的对方组织在组织映射中存在重复成员映射，请检查修正之后再次集成。",
                            "GLFormulaDataProvider_9", "fi-bcm-business", new Object[0]));
                }
            });
            if (existStar.getRecord()) {
                QFilter qFilter = new QFilter("model", "=", _ctx.getModel().p1);
                QFilter[] filters = new QFilter[]{qFilter};
                DynamicObjectCollection col = QueryServiceHelper.query("bcm_entitymembertree", "number", filters);
                col.forEach(obj -> allSrcEntity.add(obj.getString("number")));
            }
        }
    }

    /**
     * 获取源系统的年份、期间编码
     *
     * @return [0]为年，[1]为期间
     */
    private String[] getGLPeriodNum() {
        // Returns the source year and period without prefixes. With a year mapping, "2023…" gives
        // "2023"; with only a "*" rule, the target year "FY2023" gives "2023". A period mapping
        // "202303" gives "03", while a "*" rule maps "M_M03" to "03". With neither mapping, the
        // load stops.
        String srcYear;
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        if (fyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), ALL) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("集成选择的财年“%s”没有维护在维度成员映射中。",
                        "GLFormulaDataProvider_0", "fi-bcm-business", new Object[0]), _ctx.getFy().p2));
            }
            srcYear = _ctx.getFy().p2.substring(2);
        } else {
            srcYear = fyPair.p2.substring(0, 4);
        }

        String srcPeriod;
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
        // A period number too short for the substring, or any other failure in this block,
        // including the KDBizException thrown above, is logged and replaced by the period-format
        // error.
        try {
            if (periodPair == null) {
                if (singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), ALL) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("集成选择的期间“%s”没有维护在维度成员映射中。",
                            "GLFormulaDataProvider_1", "fi-bcm-business", new Object[0]), _ctx.getPeriod().p2));
                }
                srcPeriod = _ctx.getPeriod().p2.substring(3);
            } else {
                srcPeriod = periodPair.p2.substring(4);
            }
        } catch (Exception e) {
            log.error("periodPair is error:", e);
            throw new KDBizException(ResManager.loadKDString("期间格式填写不正确。", "GLFormulaDataProvider_11", "fi-bcm-business", new Object[0]));
        }
        return new String[]{srcYear, srcPeriod};
    }

    /**
     * 获取情景值
     */
    private String getScenario() {
        // Starts from the p2 of the "scene" custom parameter; the first default value of a target
        // "Scenario" dimension, if one is configured, overrides it.
        Recorder<String> scenario = new Recorder<>((String) ((Pair<?, ?>) _ctx.getCustomParam("scene")).p2);
        _ctx.getTargetDefaultValsMap().forEach((key, value) -> {
            String dimNum = value.getDimItem().getNumber();
            if ("Scenario".equals(dimNum)) {
                scenario.setRecord(value.getDefVals().get(0).getNumber());
            }
        });
        return scenario.getRecord();
    }

    /**
     * 批量预查询浮动的acctcf函数
     *
     * @param floatAcctcf key为uuid（可拼接主表辅助维度和成员），value为公式
     * @return 行为uuid，列为替换后的公式，值为替换的辅助维度成员
     */
    private Table<String, String, List<String>> queryFloatAcctcfFormula(Map<String, String> floatAcctcf, String orgNum, String yearNum, String periodNum) {
        // Groups floating acctcf formulas by org, book type, period, currency and assistant
        // dimensions, and runs one cash-flow query per group. Each formula is then expanded only
        // over the assistant member combinations the query returned and that have member mappings.
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        Table<String, String, List<String>> result = HashBasedTable.create();
        Map<CashflowCommonParam, Pair<Set<String>, PairList<String, String>>> queryParam = new HashMap<>();
        // 默认账簿类型
        String defaultBookType = FormulaAnalyze.setBookTypeDefaultValue().getValue();
        for (Map.Entry<String, String> entry : floatAcctcf.entrySet()) {
            String formula = entry.getValue();
            // Each acctcf call in the formula is read by position: 0 org, 1 book type, 2 account
            // text, 4 year, 5 period, 6 currency. Quotes are stripped from each.
            List<FunctionExpr> exprs = FormulaAnalyze.analyticFun(formula);
            if (exprs.isEmpty()) {
                continue;
            }
            for (FunctionExpr expr : exprs) {
                List<Object> parameters = expr.getParameters();
                String account = parameters.get(2).toString().replaceAll("\"", "");
                // Calls whose account text has no "@" are not floating and need no pre-query.
                if (!account.contains("@")) {
                    continue;
                }
                String org = parameters.get(0).toString().replaceAll("\"", "");
                if (StringUtils.isEmpty(org)) {
                    org = orgNum;
                }
                String bookType = parameters.get(1).toString().replaceAll("\"", "");
                if (StringUtils.isEmpty(bookType)) {
                    bookType = defaultBookType;
                }
                String currency = parameters.get(6).toString().replaceAll("\"", "");
                String year = parameters.get(4).toString().replaceAll("\"", "");
                // An empty or "0" year means the integration year. For the period, an empty or "0"
                // value appends the integration period, and a one-digit value is zero-padded.
                // Example: year "2023", period "3" gives "202303".
                if (StringUtils.isEmpty(year) || "0".equals(year)) {
                    year = yearNum;
                }
                String period = parameters.get(5).toString().replaceAll("\"", "");
                String glPeriod = year;
                if (StringUtils.isEmpty(period) || "0".equals(period)) {
                    glPeriod = glPeriod + periodNum;
                } else {
                    if (period.length() == 1) {
                        glPeriod = glPeriod + '0';
                    }
                    glPeriod = glPeriod + period;
                }
                Set<String> asstSet = new HashSet<>(16);
                // Example: "c|D1|@|D2|@" gives the cash-flow item "c" and the assistant set
                // {D1,D2}; dimensions sit at the odd positions.
                String[] subjectValues = account.split("\\|");
                for (int i = 1; i < subjectValues.length; i += 2) {
                    asstSet.add(subjectValues[i]);
                }
                CashflowCommonParam param = new CashflowCommonParam(org, bookType, glPeriod, currency, asstSet);
                // Calls whose parameters form equal CashflowCommonParam values share one query,
                // which collects their cash-flow items and their (key, formula) pairs.
                queryParam.computeIfAbsent(param, p -> Pair.onePair(new HashSet<>(), new PairList<>()));
                Pair<Set<String>, PairList<String, String>> accountAndFormula = queryParam.get(param);
                // 将公式中的现金流量项目填入p1中，uuid和formula填入p2中
                accountAndFormula.p1.add(subjectValues[0]);
                accountAndFormula.p2.addPair(entry.getKey(), entry.getValue());
            }
        }

        // One query per parameter group. It selects yearamount and amount and groups by every
        // assistant dimension and by cash-flow item number.
        queryParam.forEach((k, v) -> {
            CashflowQueryParamApi param = new CashflowQueryParamApi();
            param.setOrgNumber(k.getOrgNumber());
            param.setPeriodNumber(k.getPeriodNumber());
            param.addSelector("yearamount");
            param.addSelector("amount");
            param.setBookTypeNumber(k.getBookTypeNumber());
            param.setCurrencyNumber(k.getCurrencyNumber());
            k.getAsstSet().forEach(asst -> {
                // null表示不限定辅助维度成员
                param.setAssgrp(asst, null);
                param.addGroupBy(asst);
            });
            param.setCfitemNumbers(v.p1.toArray(new String[0]));
            param.addGroupBy("cfitem.number");
            log.info(String.format("集成总账[%1$s]公式预查询参数：[%2$s]", schemeAndOrg, param));
            Map<String, Object> amounts = GlServiceHelper.getCashFlowAmount(param, _ctx);
            log.info(String.format("集成总账[%1$s]公式预查询结果：[%2$s]", schemeAndOrg, amounts));
            // A failed query adds nothing for its group, so its formulas produce no rows.
            if ((Boolean) amounts.get("getSuccess")) {
                String getData = amounts.get("getData").toString();
                try {
                    List<Map<String, Object>> queryData = JSONUtils.cast(getData, List.class);
                    // 只保留所有辅助维度成员都已映射的组合
                    Set<Map<String, String>> existDataMembers = new HashSet<>(16);
                    for (Map<String, Object> data : queryData) {
                        // Rows without assistant data cannot fill any "@" and are skipped.
                        Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>) data.get("assgrp");
                        if (assgrp == null) {
                            continue;
                        }
                        Map<String, String> asstValue = new HashMap<>(16);
                        assgrp.forEach((dim, value) -> {
                            String key = getSrcAndTargetKey(dim, glDimToBcmDim.get(dim));
                            // A returned assistant dimension with no member mapping rows stops the
                            // load, because its members cannot be checked.
                            if (allAsstMember.get(key) == null) {
                                throw new KDBizException(String.format(ResManager.loadKDString(
                                        "源维度[%s]未配置单维度成员映射。", "GLFormulaDataProvider_10", "fi-bcm-business", new Object[0]), dim));
                            }
                            // 值为空时取None
                            String number;
                            if (value == null) {
                                number = NONE;
                            } else {
                                number = value.get("number");
                            }
                            // Only members that the mapping rules cover are kept for the
                            // combination.
                            if (allAsstMember.get(key).contains(number)) {
                                asstValue.put(dim, number);
                            }
                        });
                        // A combination is used only when every queried dimension has a covered
                        // member. Being a set, it removes duplicate combinations coming from
                        // several rows.
                        if (asstValue.size() == param.getAssgrp().size()) {
                            existDataMembers.add(asstValue);
                        }
                    }
                    for (Pair<String, String> pair : v.p2) {
                        String uuid = pair.p1;
                        // 填充没有填入的参数
                        String formula = FormulaAnalyze.fillAcctTypeParam(pair.p2, orgNum, yearNum, periodNum);
                        // 按查询到的辅助成员组合替换公式中的“@”
                        existDataMembers.forEach(map -> {
                            String realFormula = formula;
                            // 用来存放这个公式需要进行批量计算的主表辅助维度成员
                            List<String> replaceMember = new ArrayList<>(10);
                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                String member = String.join("|", entry.getKey(), entry.getValue());
                                // A literal replace, not a regex. Example: {D1=m1} turns "c|D1|@"
                                // into "c|D1|m1" and records "D1|m1".
                                String regex = String.join("|", entry.getKey(), "@");
                                realFormula = realFormula.replace(regex, member);
                                replaceMember.add(member);
                            }
                            result.put(uuid, realFormula, replaceMember);
                        });
                    }
                } catch (IOException exception) {
                    // Invalid JSON in getData stops the load with a message that includes the raw
                    // text.
                    throw new KDBizException(String.format("cast [%s] to Map error", getData));
                }
            }
        });
        return result;
    }

    /**
     * 查询acct函数中只有辅助维度字段为浮动的逻辑
     *
     * @param floatAcctTable rowkey为主表辅助，columnKey为uuid
     */
    private void queryFloatAcctFormula(Pair<Long, String> org, Table<List<String>, String, AbstractFormula> floatAcctTable) {
        // Handles grouped floating acct formulas just as queryFloatIctFormula does, with two
        // differences: the dimensions come from CollectCalculateHelp.getFormulaDimPair, and each
        // result key first maps the assistant pairs fixed in the uuid to their targets before the
        // pack key's target pairs are added.
        log.startWatch();
        int num = 1;
        for (List<String> asst : floatAcctTable.rowKeySet()) {
            Map<String, AbstractFormula> floatAcct = floatAcctTable.row(asst);
            List<ExpressStatus> statusList = new ArrayList<>();
            List<AbstractFormula> failFormula = Lists.newArrayList();
            List<AbstractFormula> batchCalFormula = new ArrayList<>();
            List<AbstractFormula> batchCalList = Lists.newArrayList(floatAcct.values());
            // Stamps each formula with target dimensions and "@" placeholders, and collects the
            // query scope and member maps for the group.
            RefParamResult refParamResult = packRefParam(batchCalList, glDimToBcmDim);
            CollectCalculateService service = getCollectCalculateService(org, refParamResult);
            addFormula2Service(batchCalList, service, statusList, batchCalFormula, failFormula);
            Long startTime = System.currentTimeMillis();
            service.calculateCollect();
            IntegrationUtil.addTimeUse(_ctx, startTime, "FloatAcctFormula");
            Map<String, Object> collectResultSet = service.getCollectResultSet();
            ICollectResultHandle handle = getiCollectResultHandle(glDimToBcmDim, refParamResult);
            // 打包公式
            List<IPackKey> packKeys = CollectCalculateHelp.batchPackKeys(statusList, batchCalFormula, collectResultSet,
                            _ctx.getModel().p1, refParamResult.getGlMem2BcmMems(), failFormula,
                    null, null);
            log.info("get packKeys size is:" + (packKeys == null ? "null" : packKeys.size()));
            // 收集公式中需要写入追溯数据的维度
            Map<Integer, Pair<Map<String, List<String>>, List<String>>> index2formulaGlDim = new HashMap<>(10);
            for (int i = 0; i < batchCalFormula.size(); i++) {
                // 使用公式缓存的分割方法
                Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(batchCalFormula.get(i).getFormulaStr());
                index2formulaGlDim.put(i, pair);
            }
            PairList<String, ExpressStatus> resultKey = new PairList<>();
            if (packKeys == null) {
                continue;
            }
            // The service is reset and the successful formulas are added again for each pack key,
            // keeping resultKey aligned by index with batchCalFormula.
            for (IPackKey key : packKeys) {
                statusList.clear();
                resultKey.clear();
                service.reset();
                floatAcct.forEach((k, v) -> {
                    if (!batchCalFormula.contains(v)) {
                        return;
                    }
                    ExpressStatus status = service.addCollectCalculateExpress(v.getFormulaStr());
                    resultKey.addPair(k, status);
                });
                for (int i = 0; i < resultKey.size(); i++) {
                    String uuid = resultKey.getPair(i).p1;
                    ExpressStatus status = resultKey.getPair(i).p2;
                    Object value = service.evalExpress(status, key, handle);
                    List<String> comassistMember = new ArrayList<>(10);
                    // uuid后拼接了主表辅助维度和成员
                    if (uuid.contains(SPLIT)) {
                        int index = uuid.indexOf(SPLIT);
                        // 切分出comassist
                        String comassist = uuid.substring(index + 1);
                        // SPLIT为正则特殊字符，需转义
                        String[] temp = comassist.split("\\|");
                        for (int j = 0; j < temp.length; j += 2) {
                            comassistMember.add(temp[j] + "|" + temp[j + 1]);
                        }
                        uuid = uuid.substring(0, index);
                    }
                    String formulaKey = getFormulaKey(uuid, new ArrayList<>(), comassistMember);
                    if (formulaKey == null) {
                        continue;
                    }
                    StringBuilder sb = new StringBuilder(formulaKey);
                    List<String> bcmDims = ((PackKey) key).getBcmDims();
                    List<String> bcmMembers = ((PackKey) key).getBcmMems();
                    // Example: the key "u1|T1|t1" with pack key dimensions [T2] and members [t2]
                    // becomes "u1|T1|t1|T2|t2".
                    for (int j = 0; j < ((PackKey) key).getBcmDims().size(); j++) {
                        sb.append('|').append(bcmDims.get(j)).append('|').append(bcmMembers.get(j));
                    }
                    // 公式结果的追溯数据写入datatracefrom
                    DataTraceFrom dc = null;
                    if (!(value instanceof Exception)) {
                        String[] rowcols = batchCalFormula.get(i).getRowcols();
                        String[] rowcolMemNum = batchCalFormula.get(i).getRowcolMemNum();
                        // 补全成员
                        String[] dimMems = fillDimMems(rowcolMemNum, ((PackKey) key));
                        dc = service.get_cs().getCollectFormulaForTrace(status, Arrays.asList(rowcols), Arrays.asList(dimMems),
                                index2formulaGlDim.get(i), glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems(), true, null);
                    }
                    packedResultMap(sb.toString(), value, dc);
                }
            }
            // The group's member maps are emptied before the next group builds new ones.
            if (refParamResult.getRefParam() != null) {
                refParamResult.getRefParam().clear();
                refParamResult.getGlDimBcmMem2GlMems().clear();
                refParamResult.getGlMem2BcmMems().clear();
            }
            StringBuilder errMsg = new StringBuilder();
            for (AbstractFormula f : failFormula) {
                errMsg.append(f.getFormulaStr()).append(":").append(f.getMsg()).append(";");
            }
            if (errMsg.length() > 0) {
                // 追加已有的错误信息
                String msg = _ctx.getCustomParam("errMsg") == null ? "" : (String) _ctx.getCustomParam("errMsg");
                errMsg.append(msg);
                _ctx.putCustomParam("errMsg", errMsg.toString());
            }
            log.info(String.format("集成总账第[%1$d]次acct浮动公式查询耗时，查询公式个数：%2$d", num++, batchCalList.size()));
        }
        log.infoEnd("集成总账acct浮动公式查询总耗时");
    }

    /**
     * 为批量计算的公式组装引用参数和源目标成员映射
     *
     * @param batchCalList 批量计算的公式
     * @return 引用参数结果
     */
    private RefParamResult packRefParam(List<AbstractFormula> batchCalList,
                                        Map<String, String> glDimToBcmDim) {
        // Same work as packRefParamIct, except that the source dimensions come from
        // CollectCalculateHelp.getFormulaDimPair instead of the cached ict parse. A formula
        // without floating dimensions gets a message and ends up in failFormula.
        RefParamResult refParamResult = new RefParamResult();
        for (AbstractFormula formula : batchCalList) {
            Pair<List<String>, List<String>> pair = CollectCalculateHelp.getFormulaDimPair(formula.getFormulaStr());
            List<String> srcDims = pair.p2;
            if (srcDims.isEmpty()) {
                formula.setMsg("not support formula format.");
                continue;
            }
            String[] rowcols = new String[srcDims.size()];
            String[] rowcolMemNum = new String[srcDims.size()];
            Map<String, Set<String>> refParam = Maps.newHashMap();
            HashMultimap<String, String> glMem2BcmMems = HashMultimap.create();
            HashMultimap<String, String> glDimBcmMem2GlMems = HashMultimap.create();
            for (int i = 0; i < srcDims.size(); i++) {
                String srcDim = srcDims.get(i);
                String targetDim = glDimToBcmDim.get(srcDim);
                String gl2BcmDim = getSrcAndTargetKey(srcDim, targetDim);
                if (allAsstMember.get(gl2BcmDim) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。",
                            "GLFormulaDataProvider_8", "fi-bcm-business", new Object[0]), formula, srcDim));
                }
                refParam.computeIfAbsent(srcDim, s -> new HashSet<>(16));
                Set<String> members = refParam.get(srcDim);
                // 该维度的所有源成员
                members.addAll(allAsstMember.get(gl2BcmDim));
                // 映射表中所有的明细数据
                List<DynamicObject> memberMapping = singleMemberMap.get(gl2BcmDim);
                for (String srcMember : members) {
                    String targetMember = getTargetMember(srcMember, memberMapping, targetDim);
                    if (StringUtils.isEmpty(targetMember)) {
                        continue;
                    }
                    glMem2BcmMems.put(srcDim + '-' + srcMember, targetDim + '-' + targetMember);
                    glDimBcmMem2GlMems.put(srcDim + "_-" + targetMember, srcMember);
                }
                rowcols[i] = targetDim;
                rowcolMemNum[i] = "@";
            }
            refParamResult.setRefParam(refParam);
            refParamResult.setGlMem2BcmMems(glMem2BcmMems);
            refParamResult.setGlDimBcmMem2GlMems(glDimBcmMem2GlMems);
            formula.setRowcols(rowcols);
            formula.setRowcolMemNum(rowcolMemNum);
        }
        return refParamResult;
    }

    /**
     * 构建批量计算服务
     *
     * @param org            组织
     * @param refParamResult 引用参数
     * @return 批量计算服务
     */
    private CollectCalculateService getCollectCalculateService(Pair<Long, String> org, RefParamResult refParamResult) {
        // A new context is built for each call, and buildCalContext reads the year and period
        // mappings again. The group's member scope is passed under "is_calc_collect_ref_param" so
        // the collect query covers those members.
        ICalContext ctx = buildCalContext(org);
        ctx.setProperty("is_calc_collect_ref_param", refParamResult.getRefParam());
        CollectCalculateService collectCalculateService = new CollectCalculateService(ctx);
        collectCalculateService.get_cs().setOpenTrace(isOpenTrace);
        return collectCalculateService;
    }

    /**
     * 将公式加入批量计算服务
     *
     * @param batchCalList
     * @param collectCalculateService
     * @param statusList              用来存放公式计算对应的status，用来生成packkeys
     * @param batchCalFromula         用来存放生成status的公式
     * @param failFormula             存放有错误信息或无法加入service的公式
     */
    private void addFormula2Service(List<AbstractFormula> batchCalList, CollectCalculateService collectCalculateService,
                                    List<ExpressStatus> statusList, List<AbstractFormula> batchCalFromula, List<AbstractFormula> failFormula) {
        // Splits the formulas into three outcomes: those that already carry a message are
        // failures, those whose expression raises an exception when added get its message and
        // fail, and the rest are successful. The statusList and batchCalFromula lists keep the
        // same order so they can be matched by index later.
        for (AbstractFormula formula : batchCalList) {
            if (kd.bos.util.StringUtils.isNotEmpty(formula.getMsg())) {
                failFormula.add(formula);
                continue;
            }
            ExpressStatus expressStatus = collectCalculateService.addCollectCalculateExpress(formula.getFormulaStr());
            if (expressStatus.hasException()) {
                formula.setMsg(expressStatus.getException().getMessage());
                failFormula.add(formula);
                continue;
            }
            statusList.add(expressStatus);
            batchCalFromula.add(formula);
        }
    }


    /**
     * 从批量查询结果中取值，映射到多个源成员时求和
     */
    private ICollectResultHandle getiCollectResultHandle(Map<String, String> glDimToBcmDim,
                                                         RefParamResult refParamResult) {
        // Turns a pack key into source result keys, either without filtering or filtered by the
        // collected results, depending on isNotUseFormulaResFilter. With several keys, the values
        // are added up and a tip message is recorded. Example: keys k1=5 and k2=7 give 12. A key
        // that fails to convert records its exception, and the remaining keys are still added.
        ICollectResultHandle handle = (collects, dynaKey, formula, ctx) -> {
            if (collects instanceof Map) {
                List<String> keys = new ArrayList<>(16);
                if (isNotUseFormulaResFilter) {
                    keys = dynaKey.getKey(formula, glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems(), null);
                } else {
                    keys = dynaKey.getKeyByRes(formula, glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems(), collects);
                }
                BigDecimal value = BigDecimal.ZERO;
                if (keys.size() > 1) {
                    String msg = String.format(ResManager.loadKDString("%1s 映射多个核算维度成员 %2s。", "OrgDataCollectService_12",
                            "fi-bcm-business", new Object[0]), ((PackKey) dynaKey).getBcmMems(), String.join(",", keys));
                    formula.setTipLogMsg(msg);

                    for (String key : keys) {
                        try {
                            Object v = ((Map) collects).get(key);
                            if (v != null) {
                                BigDecimal bigDecimal = NumberUtil.toBigDecimal(v);
                                value = value.add(bigDecimal);
                            }
                        } catch (Exception e) {
                            formula.setException(e);
                        }
                    }
                    formula.setValue(value);
                } else {
                    formula.setValue(((Map) collects).get(keys.get(0)));
                }
            }
        };
        return handle;
    }

    /**
     * 填充公式模板的空成员
     *
     * @param rowcolMemNum 公式模板的空成员
     * @param key          成员信息
     * @return 补齐的公式模板
     */
    private String[] fillDimMems(String[] rowcolMemNum, PackKey key) {
        // Works on a copy so the formula's template keeps its "@" markers for the next pack key.
        // Example: ["@","@"] with members [x,y] gives [x,y]; each member fills the first "@" still
        // left.
        String[] cloneMems = rowcolMemNum.clone();
        for (String bcmMem : key.getBcmMems()) {
            for (int j = 0; j < cloneMems.length; j++) {
                if (cloneMems[j].equals("@")) {
                    cloneMems[j] = bcmMem;
                    break;
                }
            }
        }
        return cloneMems;
    }

    /**
     * 将结果和key加入到结果集中
     *
     * @param key   结果key
     * @param value 计算结果
     * @param dc    追溯数据
     */
    private void packedResultMap(String key, Object value, DataTraceFrom dc) {
        // Exceptions become a "-1" column row holding the error message. BigDecimals become value
        // rows with optional trace data, and zero is dropped unless zero and null are
        // distinguished. Any other value, including null, adds no row.
        if (value instanceof Exception) {
            Map<String, Object> map = new HashMap<>();
            map.put("-1", DataCollectUtil.getErrorMsg((Exception) value));
            FormulaRow row = new FormulaRow(key, map);
            ds.addRow(row);
        } else if (value instanceof BigDecimal) {
            if (!this.isDistinguish0AndNull && BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
                return;
            }
            FormulaRow row = new FormulaRow(key, value);
            if (dc != null) {
                row.setDataTraceFrom(dc);
            }
            ds.addRow(row);
        }
    }

    /**
     * Finds the target member for one source member. From each mapping row it takes the scope's
     * priority, keeps only the first matching row per priority, and returns the candidate with the
     * largest priority value. A row without sub-entries or with a "*" source matches every member.
     * A "*" target means the target member whose number matches the source ignoring case. Empty
     * and IGNORE results give null.
     */
    private String getTargetMember(String srcMember, List<DynamicObject> isSingleMap, String targetDim) {
        if (StringUtils.isEmpty(srcMember)) {
            return null;
        }
        // The cache is keyed by source member and by target dimension with the mapping list of
        // the source dimension, so two source dimensions do not share results. afterLoadData clears it.
        Object mapKey = Arrays.asList(targetDim, isSingleMap);
        if (table.contains(srcMember, mapKey)) {
            return table.get(srcMember, mapKey);
        }
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        for (DynamicObject isObject : isSingleMap) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }
            int isPriority = 0;
            // An exact rule with a "*" source gets the LOW priority and any other exact rule gets
            // HIGH, so one specific rule and one wildcard rule can both match while the priority
            // values decide between them.
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                // “*”匹配优先级低于精确匹配
                isPriority = sourceItem != null && "*".equals(sourceItem.getNumber()) ? ValueItemPriorityEnum.LOW.getValue() : ValueItemPriorityEnum.HIGH.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }
            // An earlier row has already settled this priority level, so later rows of the same
            // level are not checked.
            if (tempTargetMap.get(isPriority) != null) {
                continue;
            }

            if (sourceItem == null || "*".equals(sourceItem.getNumber())
                    || FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, srcMember, _ctx)) {
                String targetMemNum = isObject.getString("targmembnumber");
                if (IGNORE.equalsIgnoreCase(targetMemNum)) {
                    tempTargetMap.put(isPriority, IGNORE);
                } else if (ALL.equals(targetMemNum)) {
                    // 忽略大小写
                    IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2,
                            targetDim, srcMember);
                    // When no target member matches the source number, an empty string is stored,
                    // which still takes the slot of this priority level and makes the result null
                    // if it wins.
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
        String result = null;
        if (tempTargetMap.size() > 0) {
            // The largest priority key wins, whatever order the rows came in.
            String targetNumber = tempTargetMap.entrySet().stream().max(Map.Entry.comparingByKey()).get().getValue();
            if (!"".equals(targetNumber) && !IGNORE.equals(targetNumber)) {
                result = targetNumber;
                table.put(srcMember, mapKey, result);
            }
        }
        return result;
    }

    /**
     * 获取单成员映射中源成员范围覆盖的所有成员
     *
     * @param members
     * @param targetDim
     */
    private Set<String> getAllSrcMember(List<DynamicObject> members, String targetDim) {
        // Candidates come from the target dimension's members in the model. An exact "*" rule adds
        // all of them, any other exact rule adds its source number as it stands, and range,
        // include and like rules add each candidate that their filter matches. Rows without
        // sub-entries add nothing.
        Set<String> allMembers = new HashSet<>(10);
        Collection<IDNumberTreeNode> allNode = MemberReader.getAllNodeByDimNum(targetDim, _ctx.getModel().p2);
        for (DynamicObject isObject : members) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }
            if (sourceItem == null) {
                continue;
            }
            String number = sourceItem.getNumber();
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                if (ALL.equals(sourceItem.getNumber())) {
                    allNode.forEach(node -> allMembers.add(node.getNumber()));
                } else {
                    allMembers.add(number);
                }
            } else {
                for (IDNumberTreeNode node : allNode) {
                    if (FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, node.getNumber(), _ctx)) {
                        allMembers.add(node.getNumber());
                    }
                }
            }
        }
        return allMembers;
    }
}

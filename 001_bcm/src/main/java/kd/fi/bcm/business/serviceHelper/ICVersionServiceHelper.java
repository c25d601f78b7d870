/*
 * Maintains the OLAP aggregation set-up of the internal-company dimension when the model option
 * read under key CM060 is on, and answers which internal-company members are banned for a given
 * year and period. openICVersion points ICTotal at every leaf, strips the direct aggregation of
 * ICEntity and ICOEntity, and gives each of them a base piecewise formula over an FY/period scope.
 * rebuildPiecewise then expands each member's forbidden-date records into "year,period" keys,
 * groups the months that share the same banned set, and adds one higher-priority formula per group
 * whose factors leave the banned members out. The query methods read the same forbidden records
 * from bcm_icmembertree, encode dates as year*100+month, and keep their results in the common
 * global cache. Formulas and data scopes are linked by names built from the three prefix
 * constants, and resetICPiecewise uses those names to find and drop the dated ones.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggOperators;
import kd.bos.olap.dataSources.BlackWhiteScopeItem;
import kd.bos.olap.dataSources.DiscretePointScopeItem;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.PiecewisePairMetadataItem;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang.math.NumberUtils;

public class ICVersionServiceHelper {

    /**
     * Shared watch logger: rebuildPiecewise and createPiecewise start a watch on it and close it
     * with errorEnd or infoEnd, and progress messages are written at error level.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, ICVersionServiceHelper.class);

    /**
     * Name prefixes for the data scope, the piecewise formula and the white-list point item. A
     * suffix of the parent number alone marks the base set-up, while parent_start_end marks a
     * dated one, which resetICPiecewise tells apart by the underscore after the parent.
     */
    private static final String IC_SCOPE = "IC_SCOPE_";
    private static final String IC_FUN = "IC_FUN_";
    private static final String IC_WHITE = "IC_WHITE_";

    /**
     * 开启互免版本后重置ic到ictotal的汇总公式
     *
     * @param modelId 模型id
     */
    public static synchronized void openICVersion(long modelId){
        // Runs under the class lock, which rebuildPiecewise also holds when it calls in; Java
        // monitors are reentrant, so that nested call does not block. The model number serves as
        // the cube name for every OLAP call below.
        String cube = MemberReader.findModelNumberById(modelId);

        Collection<IDNumberTreeNode> allNodes = MemberReader.getAllNodeByDimNum(PresetConstant.INTERNALCOMPANY_DIM, cube);
        List<AggFactorMetadataItem> allAgg = new ArrayList<>(allNodes.size());
        Set<String> allNumber = new HashSet<>(allNodes.size());
        // Only leaves other than ICNone feed ICTotal. Numbers are upper-cased with a fixed English
        // locale only to detect duplicates, so a number seen twice in the tree yields one factor.
        allNodes.stream().filter(a -> a.isLeaf() && !a.getNumber().equals("ICNone")).forEach(a -> {
            String number = a.getNumber().toUpperCase(Locale.ENGLISH);
            if (allNumber.add(number)) {
                allAgg.add(OlapUtils.createAggFactorMetadataItem(number, a.getAggOprt()));
            }
        });
        // ICTotal is reset to the full leaf list, so it sums every internal company directly
        // rather than through ICEntity and ICOEntity.
        OlapServiceHelper.repairAggFactor(cube, PresetConstant.INTERNALCOMPANY_DIM, "ICTotal", allAgg.stream().distinct().collect(Collectors.toList()));
        logger.error(String.format("ic version add all agg to ICTotal end. allAgg size:%s", allAgg.size()));

        // Empty factor lists clear the ordinary aggregation of the two subtrees; their values then
        // come from the piecewise formulas created next.
        OlapServiceHelper.repairAggFactor(cube, PresetConstant.INTERNALCOMPANY_DIM, "ICEntity", new ArrayList<>(0));
        OlapServiceHelper.repairAggFactor(cube, PresetConstant.INTERNALCOMPANY_DIM, "ICOEntity", new ArrayList<>(0));
        logger.error("ic version remove ic agg end.");

        // Base formulas use priority 0 and sum each subtree's own leaves; the dated formulas from
        // rebuildPiecewise use priority 100 and up.
        createBasePiecewise(cube, "ICEntity");
        createBasePiecewise(cube, "ICOEntity");
        logger.error("ic version create base piecewise end.");
    }

    /**
     * 重新初始化分段公式
     *
     * @param modelId 模型id
     */
    public static synchronized void rebuildPiecewise(long modelId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        logger.startWatch();
        logger.error(String.format("ic version rebuild piecewise begin. modelNum:%s", modelNum));

        // Starts from a fresh base set-up so that the dated formulas below are layered on current
        // leaf lists.
        openICVersion(modelId);
        // An empty map comes back only when no entity is flagged as both inner and outer, or when
        // none of those numbers has a shared-storage record in bcm_icmembertree; the base set-up
        // is then left alone.
        Map<String, Map<Set<String>, List<String>>> factorMap = groupDisableMembers(modelId);
        if (factorMap.size() == 0) {
            return;
        }
        Map<Set<String>, List<String>> inner = factorMap.get("ICEntity");
        Map<Set<String>, List<String>> outer = factorMap.get("ICOEntity");
        // Candidate members are the cached entity numbers flagged both inner and outer. Each dated
        // formula lists the candidates not banned in its months, and getBaseFactors leaves the
        // candidates out of the base list so that none appears twice.
        Set<String> numbers = getVersionRecord(modelId);

        PairList<String, AggOperators> innerBaseFactor = getBaseFactors(modelNum, "ICEntity", numbers);
        PairList<String, AggOperators> outerBaseFactor = getBaseFactors(modelNum, "ICOEntity", numbers);
        // Old dated formulas and scopes are dropped before new ones are made, so groups that no
        // longer apply do not linger; the base formulas keep their names and survive.
        resetICPiecewise(modelNum);
        // Priorities count up from 100 in the order the HashMap yields its groups, so they are
        // unique within one parent but not tied to date order.
        AtomicInteger innerSeq = new AtomicInteger(100);
        inner.forEach((factor, scope) -> {
            PairList<String, AggOperators> factors = new PairList<>();
            numbers.forEach(number -> {
                // A group's key is the set of numbers banned in its months, and every other
                // candidate stays in as a factor with its member's aggregation operator. Example:
                // candidates {A,B,C} and key {B} give factors A and C, plus the base leaves.
                if (!factor.contains(number)) {
                    factors.add(Pair.onePair(number, OlapUtils.getAggOperators(MemberReader.findMemberByNumber(modelNum, PresetConstant.INTERNALCOMPANY_DIM, number).getAggOprt())));
                }
            });
            factors.addAll(innerBaseFactor.toList());
            // scope holds the group's "year,period" keys in ascending string order, as collected
            // from the TreeMap; createPiecewise names the formula after the first and last
            // entries.
            createPiecewise(modelNum, "ICEntity", scope, innerSeq.getAndIncrement(), factors);
        });
        // Same steps for the outer subtree, with its own priority counter starting again at 100.
        AtomicInteger outerSeq = new AtomicInteger(100);
        outer.forEach((factor, scope) -> {
            PairList<String, AggOperators> factors = new PairList<>();
            numbers.forEach(number -> {
                if (!factor.contains(number)) {
                    factors.add(Pair.onePair(number, OlapUtils.getAggOperators(MemberReader.findMemberByNumber(modelNum, PresetConstant.INTERNALCOMPANY_DIM, number).getAggOprt())));
                }
            });
            factors.addAll(outerBaseFactor.toList());
            createPiecewise(modelNum, "ICOEntity", scope, outerSeq.getAndIncrement(), factors);
        });

        logger.errorEnd(String.format("ic version rebuild piecewise end. modelNum:%s", modelNum));
    }

    /**
     * Returns the numbers of entities whose record sets both isinnerorg and entitypart.isouterorg.
     * The set is loaded once per model key and is then served from the common cache.
     */
    public static Set<String> getVersionRecord(long modelId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, "bcm_entitymembertree") + "#getVersionRecord";
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("isinnerorg", "=", true));
            filter.and(new QFilter("entitypart.isouterorg", "=", true));
            return QueryServiceHelper.query("bcm_entitymembertree", "number", filter.toArray()).stream()
                .map(m -> m.getString("number"))
                .collect(Collectors.toSet());
        });
    }

    // 过滤出每个成员的禁用时间跨度
    // Map<parentNum, Map<factor, scope>>
    private static Map<String, Map<Set<String>, List<String>>> groupDisableMembers(long modelId) {
        // Builds, for each subtree, a map from each distinct set of banned numbers to the months
        // it applies to. getYearAndMonth expands every forbidden record into month keys; type "0"
        // bans count for ICEntity and any other type for ICOEntity. Example: A banned inner in
        // months 3 to 5 and B in months 4 to 5 map month 3 to {A} and months 4 and 5 to {A,B};
        // mergeFactor turns this into {A} -> [m3] and {A,B} -> [m4, m5].
        String modelNum = MemberReader.findModelNumberById(modelId);
        Set<String> numbers = getVersionRecord(modelId);
        Map<String, Map<Set<String>, List<String>>> result = new HashMap<>(2);
        // TreeMaps keep the month keys sorted as strings, which fixes the order of the scope lists
        // that mergeFactor builds.
        Map<String, Set<String>> innerDisableMember = new TreeMap<>();
        Map<String, Set<String>> outerDisableMember = new TreeMap<>();
        if (!numbers.isEmpty()) {
            QFilter filter = new QFilter("model", "=", modelId);
            // Only the shared-storage copies of the candidate numbers are read.
            filter.and(new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex()));
            filter.and(new QFilter("number", "in", numbers));
            DynamicObject[] records = BusinessDataServiceHelper.load("bcm_icmembertree", SELECT_FIELD, filter.toArray());
            // When nothing matches, the still-empty map is returned, which makes rebuildPiecewise
            // stop after the base set-up.
            if (records == null || records.length == 0) {
                return result;
            }
            for (DynamicObject record : records) {
                String number = record.getString("number");
                record.getDynamicObjectCollection("forbiddenrecords").forEach(d ->
                    getYearAndMonth(modelNum, d.getDate("forbiddeneffdate"), d.getDate("forbiddenexpdate")).forEach(m -> {
                        if (d.getString("forbiddentype").equals("0")) {
                            innerDisableMember.computeIfAbsent(m, k -> new HashSet<>(16)).add(number);
                        } else {
                            outerDisableMember.computeIfAbsent(m, k -> new HashSet<>(16)).add(number);
                        }
                    }));
            }
            result.put("ICEntity", mergeFactor(innerDisableMember));
            result.put("ICOEntity", mergeFactor(outerDisableMember));
        }
        return result;
    }

    /**
     * 查找parent的明细子级
     *
     * @param cube 模型编码
     * @param parentNum 父级编码
     * @param excludeNumbers 排除的成员编码
     * @return 子级集合
     */
    private static PairList<String, AggOperators> getBaseFactors(String cube, String parentNum, Set<String> excludeNumbers) {
        // Collects the direct leaf children of parentNum, minus excludeNumbers, each with its
        // aggregation operator. The exclusion test uses the number as stored, while the
        // upper-cased copy only stops the same number from being added twice.
        Collection<IDNumberTreeNode> allNodes = MemberReader.getAllNodeByDimNum(PresetConstant.INTERNALCOMPANY_DIM, cube);
        PairList<String, AggOperators> factors = new PairList<>();
        Set<String> numbers = new HashSet<>(allNodes.size());
        allNodes.stream().filter(a -> a.isLeaf()).forEach(a -> {
            String number = a.getNumber().toUpperCase(Locale.ENGLISH);
            if (!excludeNumbers.contains(a.getNumber()) && parentNum.equals(a.getParent().getNumber()) &&
                    numbers.add(number)) {
                factors.addPair(a.getNumber(), OlapUtils.getAggOperators(a.getAggOprt()));
            }
        });
        return factors;
    }

    private static List<String> getYearAndMonth(String modelNum, Date startDate, Date endDate) {
        List<String> yearAndMonth = new ArrayList<>(16);
        // Years are taken from the children of AllYear and periods from the leaves whose number
        // starts with M_M. Each list is sorted by dSeq so that its last entry is the highest.
        List<IDNumberTreeNode> allYear = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.YEAR.getNumber(), "AllYear").getChildren();
        allYear.sort((Comparator.comparing(c -> c.getdSeq())));
        List<IDNumberTreeNode> allPeriod = MemberReader.getAllNodeByDimNum(DimTypesEnum.PERIOD.getNumber(), modelNum).stream()
                .filter(f -> f.isLeaf() && f.getNumber().startsWith("M_M")).collect(Collectors.toList());
        allPeriod.sort(Comparator.comparing(c -> c.getdSeq()));
        // The bound for an open-ended ban comes from the last year and period: the year number
        // from its third character onward must parse as an int, and a non-numeric period suffix
        // after the third character falls back to 12. Example: a year parsing to 2030 and a period
        // suffix 12 give 203012.
        int maxYear = Integer.parseInt(allYear.get(allYear.size() - 1).getNumber().substring(2));
        String periodStr = allPeriod.get(allPeriod.size() - 1).getNumber().substring(3);
        int maxMonth = NumberUtils.isNumber(periodStr) ? Integer.parseInt(periodStr) : 12;
        int start = convertDate(startDate);
        // A missing end date means the ban runs up to that bound.
        int end = endDate == null ? maxYear * 100 + maxMonth : convertDate(endDate);
        // Years before the start year are skipped, and for the rest each period is kept when
        // year*100+period falls within [start, end]. Example: start 202411 and end 202502 keep
        // periods 11 and 12 of 2024 and periods 1 and 2 of 2025.
        for (IDNumberTreeNode year : allYear) {
            if (year.getYear() < start / 100) {
                continue;
            }
            for (IDNumberTreeNode period : allPeriod) {
                int yearPeriod = year.getYear() * 100 + period.getPeriod();
                if (yearPeriod >= start && yearPeriod <= end) {
                    // Each key joins the year and period numbers with a comma; createPiecewise and
                    // addPoint split or reuse it as a point on the FY and period dimensions.
                    yearAndMonth.add(year.getNumber() + "," + period.getNumber());
                }
            }
        }
        return yearAndMonth;
    }

    /**
     * Encodes a date as year*100+month in the JVM's default time zone; Calendar months start at 0,
     * hence the +1. Example: 15 March 2024 gives 202403.
     */
    private static int convertDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Uses the same year*100+period encoding as convertDate but reads it from the year and period
     * members, so the two values compare directly.
     */
    private static int convertYearMonth(long modelId, long yearId, long periodId) {
        int year = MemberReader.findFyMemberById(modelId, yearId).getYear();
        int period = MemberReader.findPeriodMemberById(modelId, periodId).getPeriod();
        return year * 100 + period;
    }

    /**
     * 因为多个成员可能同时满足 所以反转factor
     */
    private static Map<Set<String>, List<String>> mergeFactor(Map<String, Set<String>> map) {
        // Inverts month -> banned set into banned set -> months. HashSet keys compare by content,
        // so months with equal sets share one list, appended in the input map's iteration order.
        Map<Set<String>, List<String>> newMap = new HashMap<>(16);
        map.forEach((k, v) -> newMap.computeIfAbsent(v, m -> new LinkedList<>()).add(k));
        return newMap;
    }

    /**
     * Fields read from bcm_icmembertree by every loader here; forbiddenrecords is the entry
     * collection that holds the ban dates and ban type.
     */
    private static final String SELECT_FIELD = "id,number,parent.number,forbiddenrecords.forbiddeneffdate,forbiddenrecords.forbiddenexpdate,forbiddenrecords.forbiddentype";

    /**
     * 创建新的基础分段公式
     *
     * @param cube 模型编码
     * @param parentNum 维度成员
     */
    private static void createBasePiecewise(String cube, String parentNum){
        // Creates the priority-0 formula for one subtree. An existing formula with the same name
        // is dropped first so that the create does not collide. The data scope is created only
        // when it is absent, and no points are added to it here.
        String[] dimensions = new String[]{PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM};
        String scopeName = IC_SCOPE + parentNum;
        String piecewiseName = IC_FUN + parentNum;
        // 先清理旧的公式 & 范围
        if (OlapScopeHelper.findPiecewise(cube, PresetConstant.INTERNALCOMPANY_DIM, parentNum, piecewiseName)) {
            dropIcPiecewise(cube, parentNum, piecewiseName);
        }
        if(!OlapScopeHelper.findCubeDataScope(cube, scopeName)){
            BlackWhiteScopeItem blackScopeItem = new BlackWhiteScopeItem(scopeName);
            DiscretePointScopeItem blackItem = DiscretePointScopeItem.create(IC_WHITE + parentNum, dimensions);
            blackScopeItem.getWhiteList().add(blackItem);
            OlapScopeHelper.execCubeMetadata(cube, cube, MetadataTypes.CubeDataScope, CommandTypes.create,
                    blackScopeItem);
        }

        PiecewisePairMetadataItem item = PiecewisePairMetadataItem.create(piecewiseName, 0, scopeName);
        // Factors are every direct leaf child of parentNum with nothing excluded, so the base
        // formula sums the whole subtree.
        getBaseFactors(cube, parentNum, new HashSet<>(0)).forEach(agg -> item.addFactor(agg.p1, agg.p2));
        // The owner path cube.dimension.member attaches the formula to that internal-company
        // member.
        String ownerName = cube + "." + PresetConstant.INTERNALCOMPANY_DIM + "." + parentNum;
        OlapScopeHelper.execCubeMetadata(cube, ownerName, MetadataTypes.PiecewiseExpression, CommandTypes.create, item);
    }

    /**
     * 创建新的分段公式
     *
     * @param cube 模型编码
     * @param parentNum 维度成员
     */
    private static void createPiecewise(String cube, String parentNum, List<String> scopes, int priority,
            PairList<String, AggOperators> factors) {
        logger.startWatch();
        String[] dimensions = new String[]{PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM};
        // The name suffix comes from the first and last month keys with the commas removed. With
        // scopes running from year Y1 period P1 to year Y2 period P2, the name is
        // parent_Y1P1_Y2P2. addPoint still lists every month of the group as its own point.
        String[] start = scopes.get(0).split(",");
        String[] end = scopes.get(scopes.size() - 1).split(",");
        String pn = parentNum + "_" + start[0] + start[1] + "_" + end[0] + end[1];
        String scopeName = IC_SCOPE + pn;
        String piecewiseName = IC_FUN + pn;
        // 先清理旧的公式 & 范围
        if (OlapScopeHelper.findPiecewise(cube, PresetConstant.INTERNALCOMPANY_DIM, parentNum, piecewiseName)) {
            dropIcPiecewise(cube, parentNum, piecewiseName);
        }
        createOrReplaceScope(cube, scopeName, IC_WHITE + pn, dimensions);
        addPoint(cube, pn, scopes);

        // priority is the counter value from rebuildPiecewise, which sits above the base formula's
        // 0.
        PiecewisePairMetadataItem item = PiecewisePairMetadataItem.create(piecewiseName, priority, scopeName);
        factors.forEach(agg -> item.addFactor(agg.p1, agg.p2));
        String ownerName = cube + "." + PresetConstant.INTERNALCOMPANY_DIM + "." + parentNum;
        OlapScopeHelper.execCubeMetadata(cube, ownerName, MetadataTypes.PiecewiseExpression, CommandTypes.create, item);
        logger.infoEnd("ic version create piecewise name:" + piecewiseName);
    }

    /**
     * Adds each "year,period" key as one discrete point to the white-list item that
     * createOrReplaceScope has just created, addressed by the path cube.scope.whites.item. It must
     * run after that scope exists.
     */
    private static void addPoint(String cube, String pn, List<String> items) {
        String ownerName = new StringBuilder().append(cube).append(".").append(IC_SCOPE).append(pn).append(".whites.")
            .append(IC_WHITE).append(pn).toString();
        DiscretePointScopeItem blackItem = DiscretePointScopeItem.create(new String[]{PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM});
        items.forEach(item -> blackItem.add(item));
        OlapScopeHelper.execCubeMetadata(cube, ownerName, MetadataTypes.CubeDataScope, CommandTypes.create, blackItem);
    }

    /**
     * 清理原有分段公式
     *
     * @param cube 模型
     */
    private static void resetICPiecewise(String cube) {
        // Lists the current formulas on ICEntity and ICOEntity and all data scopes of the cube,
        // then drops only the names with the dated prefix plus underscore, leaving the base
        // entries in place. Formulas, which name their scope, are dropped before the scopes.
        List<String> scopes = findCubeDataScope(cube);
        List<String> innerPiecewise = findPiecewise(cube, PresetConstant.INTERNALCOMPANY_DIM, "ICEntity");
        List<String> outerPiecewise = findPiecewise(cube, PresetConstant.INTERNALCOMPANY_DIM, "ICOEntity");
        innerPiecewise.stream().filter(i -> i.startsWith(IC_FUN + "ICEntity_")).forEach(name ->
            dropIcPiecewise(cube, "ICEntity", name));
        outerPiecewise.stream().filter(i -> i.startsWith(IC_FUN + "ICOEntity_")).forEach(name ->
            dropIcPiecewise(cube, "ICOEntity", name));
        scopes.stream().filter(i -> i.startsWith(IC_SCOPE + "ICEntity_") || i.startsWith(IC_SCOPE + "ICOEntity_"))
            .forEach(name -> dropDataScope(cube, cube, new BlackWhiteScopeItem(name)));
    }

    /**
     * Drops the given scopes from the cube; every caller here passes the cube itself as owner.
     */
    private static void dropDataScope(String modelNum, String ownerName, MetadataItem... scopeItems){
        OlapScopeHelper.execCubeMetadata(modelNum, ownerName, MetadataTypes.CubeDataScope,
                CommandTypes.drop, scopeItems);
    }

    /**
     * Drops one formula by name from the internal-company member with the given number.
     */
    private static void dropIcPiecewise(String modelNum, String number, String piecewiseName){
        String ownerName = modelNum + "." + PresetConstant.INTERNALCOMPANY_DIM + "." + number;
        OlapScopeHelper.execCubeMetadata(modelNum, ownerName, MetadataTypes.PiecewiseExpression,
                CommandTypes.drop, new PiecewisePairMetadataItem(piecewiseName));
    }

    /**
     * Any scope with the same name is dropped first, so the rebuilt scope starts with an empty
     * white-list item of the given name over the given dimensions.
     */
    private static void createOrReplaceScope(String cubeNum, String scopeName, String whiteName, String[] dimensions) {
        if(OlapScopeHelper.findCubeDataScope(cubeNum, scopeName)){
            dropDataScope(cubeNum, cubeNum, new BlackWhiteScopeItem(scopeName));
        }

        BlackWhiteScopeItem blackScopeItem = new BlackWhiteScopeItem(scopeName);
        DiscretePointScopeItem blackItem = DiscretePointScopeItem.create(whiteName, dimensions);
        blackScopeItem.getWhiteList().add(blackItem);
        OlapScopeHelper.execCubeMetadata(cubeNum, cubeNum, MetadataTypes.CubeDataScope,
                CommandTypes.create, blackScopeItem);
    }

    private static List<String> findPiecewise(String cubeNum, String dimNumber, String number) {
        // Asks the OLAP engine for the factors of dimension@member through the getFactorsV2
        // function and returns the names of the expressions in its calcExpression. Only the first
        // element of the result array is read, and only when its name equals the requested member;
        // any other result gives an empty list.
        String path = dimNumber + "@" + number;
        List<String> expressionList = new ArrayList<>(16);
        // try-with-resources closes the connection on every return, and exceptions are logged and
        // rethrown unchanged.
        try (OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cubeNum)) {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("cubeName", cubeNum);
            propertyBag.set("path", path);
            FunctionCommandInfo commandInfo = new FunctionCommandInfo("getFactorsV2", propertyBag);
            OlapCommand command = new OlapCommand(olapConn, commandInfo);

            PropertyBag result = command.executeFunction();
            JSONArray resultArray = JSON.parseArray(result.get("result"));
            if (resultArray == null || resultArray.size() == 0) {
                return expressionList;
            }

            JSONObject jsonObject = resultArray.getJSONObject(0);
            if (jsonObject == null) {
                return expressionList;
            }

            String name = jsonObject.getString("name");
            if (number.equals(name)) {
                JSONObject calcExpression = jsonObject.getJSONObject("calcExpression");
                if (calcExpression == null) {
                    return expressionList;
                }
                JSONArray expressions = calcExpression.getJSONArray("expressions");
                if (expressions == null || expressions.size() == 0) {
                    return expressionList;
                }
                for (int i = 0; i < expressions.size(); i++) {
                    JSONObject expression = expressions.getJSONObject(i);
                    if (expression != null) {
                        expressionList.add(expression.getString("name"));
                    }
                }
            }

            return expressionList;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * Returns the name of every data scope of the cube through the getCubeDataScopes function; an
     * empty or missing result gives an empty list.
     */
    private static List<String> findCubeDataScope(String cubeNum) {
        List<String> scopeList = new ArrayList<>(16);
        try (OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cubeNum)) {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("cubeName", cubeNum);
            FunctionCommandInfo commandInfo = new FunctionCommandInfo("getCubeDataScopes", propertyBag);
            OlapCommand command = new OlapCommand(olapConn, commandInfo);

            PropertyBag result = command.executeFunction();
            JSONArray resultArray = JSON.parseArray(result.get("result"));
            if (resultArray == null || resultArray.size() == 0) {
                return scopeList;
            }

            for (int i = 0; i < resultArray.size(); i++) {
                scopeList.add(resultArray.getJSONObject(i).getString("name"));
            }
            return scopeList;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }


    /**
     * 根据指定的上级单位查询失效的单位(支持内部,内部根节点,对外,对外根节点).
     *
     * @param param 版本参数
     * @return 失效单位id集合
     */
    public static Set<Long> getInvalidIdByParent(VersionParam param) {
        Set<Long> result = new HashSet<>(16);
        // Returns the ids of members banned at the given year and period under the chosen parent.
        // A null param or any zero id gives an empty set.
        if (param == null || param.getModelId() == 0 || param.getYearId() == 0 || param.getPeriodId() == 0) {
            return result;
        }
        // 没有开启互免版本，都为有效.
        if (!ConfigServiceHelper.getBoolParam(param.getModelId(), "CM060")) {
            return new HashSet<>(16);
        }
        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        // The key covers model, year, period and parent and is hashed to MD5; the loaded set is
        // then served from the common cache.
        String longKey = Joiner.on("#").join(modelNum, "bcm_icmembertree", param.getYearId(), param.getPeriodId(),
                param.getParentId(), "getInvalidIC");
        String cacheKey = StringUtils.stringToMD5(longKey);

        return GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            QFilter filter = new QFilter("model", "=", param.getModelId());
            // Loads every member of the model that has forbidden records, not only those under the
            // parent; the parent is matched per record below.
            filter.and("forbiddenrecords", "is not null", null);
            DynamicObject[] records = BusinessDataServiceHelper.load("bcm_icmembertree", SELECT_FIELD, filter.toArray());
            if (records == null || records.length == 0) {
                return result;
            }
            // parentNum decides the side. Root members or parent id 0 collect both inner and outer
            // bans, ICEntity or ICOEntity collect only their own, and any other parent yields
            // nothing.
            String parentNum = MemberReader.findMemberById(param.getModelId(), "bcm_icmembertree", param.getParentId()).getNumber();
            int yearMonth = convertYearMonth(param.getModelId(), param.getYearId(), param.getPeriodId());
            for (DynamicObject record : records) {
                // 内部单位根节点或对外单位根节点.
                if ("InternalCompany".equals(parentNum) || "ICTotal".equals(parentNum) ||
                        param.getParentId() == 0) {
                    result.addAll(getInvalidIdByParent(record, true, yearMonth));
                    result.addAll(getInvalidIdByParent(record, false, yearMonth));
                } else if ("ICEntity".equals(parentNum) || "ICOEntity".equals(parentNum)) {
                    result.addAll(getInvalidIdByParent(record, "ICEntity".equals(parentNum), yearMonth));
                }
            }
            return result;
        });
    }

    /**
     * Returns the record's id when it sits directly under the side's parent and one of its bans of
     * the matching type ("0" inner, "1" outer) covers yearMonth; otherwise returns an empty set.
     */
    private static Set<Long> getInvalidIdByParent(DynamicObject record, boolean isInner, int yearMonth) {
        Set<Long> result = new HashSet<>(16);
        String parentNum = record.getString("parent.number");
        if ((isInner && !"ICEntity".equals(parentNum)) || (!isInner && !"ICOEntity".equals(parentNum))) {
            return result;
        }

        record.getDynamicObjectCollection("forbiddenrecords").stream().filter(r -> r.getString("forbiddentype").equals(isInner ? "0" : "1")).forEach(d -> {
            int effDate = convertDate(d.getDate("forbiddeneffdate"));
            // A missing expiry becomes 0, meaning open-ended. Example: effective 202403 with no
            // expiry and yearMonth 202406 passes both tests, so the id is added; with expiry
            // 202405 it is not.
            int expDate = d.getDate("forbiddenexpdate") == null ? 0 : convertDate(d.getDate("forbiddenexpdate"));
            if (yearMonth >= effDate && (expDate == 0 || yearMonth <= expDate)) {
                result.add(record.getLong("id"));
            }
        });

        return result;
    }


    /**
     * 获取指定编码在当前年度期间的有效内部单位. 同编码的成员当前失效时，取同编码下其他有效的成员.
     *
     * @param param 版本参数
     * @param number 成员编码
     * @return 有效成员，没有时返回NotFoundTreeNode
     */
    public static IDNumberTreeNode getValidIC(VersionParam param, String number) {
        if (param == null || param.getModelId() == 0 || param.getYearId() == 0 || param.getPeriodId() == 0) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        // 没有开启互免版本，无效数据也为有效.
        if (!ConfigServiceHelper.getBoolParam(param.getModelId(), "CM060")) {
            return MemberReader.findMemberByNumber(modelNum, PresetConstant.INTERNALCOMPANY_DIM, number);
        }
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, "bcm_icmembertree") + "#"
                + param.getYearId() + "#" + param.getPeriodId() + "#getValidIC#" + number;

        return GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            // Numbers outside the inner-and-outer candidate set are never banned by version, so
            // the plain member is returned.
            Set<String> versionNumbers = getVersionRecord(param.getModelId());
            if (!versionNumbers.contains(number)) {
                return MemberReader.findMemberByNumber(modelNum, PresetConstant.INTERNALCOMPANY_DIM, number);
            }
            QFilter filter = new QFilter("model", "=", param.getModelId());
            filter.and(new QFilter("number", "=", number));
            // One number may have several records, such as copies under ICEntity and ICOEntity.
            // They are checked in load order, and the first without an active ban is returned.
            DynamicObject[] records = BusinessDataServiceHelper.load("bcm_icmembertree", SELECT_FIELD, filter.toArray());
            if (records == null || records.length == 0) {
                return IDNumberTreeNode.NotFoundTreeNode;
            }
            int yearMonth = convertYearMonth(param.getModelId(), param.getYearId(), param.getPeriodId());
            for (DynamicObject record : records) {
                String parentNum = record.getString("parent.number");
                AtomicBoolean isValid = new AtomicBoolean(true);
                // The ban type follows the record's parent: "0" under ICEntity and "1" under any
                // other parent.
                record.getDynamicObjectCollection("forbiddenrecords").stream().filter(
                        r -> r.getString("forbiddentype").equals("ICEntity".equals(parentNum) ? "0" : "1")).forEach(d -> {
                    int effDate = convertDate(d.getDate("forbiddeneffdate"));
                    int expDate = d.getDate("forbiddenexpdate") == null ? 0 : convertDate(d.getDate("forbiddenexpdate"));
                    if (yearMonth >= effDate && (expDate == 0 || yearMonth <= expDate)) {
                        isValid.set(false);
                    }
                });
                if (isValid.get()) {
                    return MemberReader.findMemberById(param.getModelId(), "bcm_icmembertree", record.getLong("id"));
                }
            }
            return IDNumberTreeNode.NotFoundTreeNode;

        });
    }

    /**
     * Returns the numbers banned on both sides at the given year and period. Inner bans come from
     * records under ICEntity, outer bans from records under any other parent, and retainAll keeps
     * only their intersection. Example: A banned inner and outer and B banned only inner give {A}.
     */
    public static Set<String> getInvalidNumbers(VersionParam param) {
        if (param == null || param.getModelId() == 0 || param.getYearId() == 0 || param.getPeriodId() == 0) {
            return new HashSet<>(16);
        }
        // 没有开启互免版本，都为有效.
        if (!ConfigServiceHelper.getBoolParam(param.getModelId(), "CM060")) {
            return new HashSet<>(16);
        }
        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, "bcm_icmembertree") + "#"
                + param.getYearId() + "#" + param.getPeriodId() + "#getInvalidNumbers";

        return (Set<String>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            QFilter filter = new QFilter("model", "=", param.getModelId());
            filter.and("forbiddenrecords", "is not null", null);
            DynamicObject[] records = BusinessDataServiceHelper.load("bcm_icmembertree", SELECT_FIELD, filter.toArray());
            if (records == null || records.length == 0) {
                return new HashSet<>(16);
            }
            int yearMonth = convertYearMonth(param.getModelId(), param.getYearId(), param.getPeriodId());
            Set<String> innerRecord = new HashSet<>(16);
            Set<String> outerRecord = new HashSet<>(16);
            for (DynamicObject record : records) {
                String parentNum = record.getString("parent.number");
                record.getDynamicObjectCollection("forbiddenrecords").stream().filter(
                        r -> r.getString("forbiddentype").equals("ICEntity".equals(parentNum) ? "0" : "1")).forEach(d -> {
                    int effDate = convertDate(d.getDate("forbiddeneffdate"));
                    int expDate = d.getDate("forbiddenexpdate") == null ? 0 : convertDate(d.getDate("forbiddenexpdate"));
                    if (yearMonth >= effDate && (expDate == 0 || yearMonth <= expDate)) {
                        if ("ICEntity".equals(parentNum)) {
                            innerRecord.add(record.getString("number"));
                        } else {
                            outerRecord.add(record.getString("number"));
                        }
                    }
                });
            }
            innerRecord.retainAll(outerRecord);
            return innerRecord;
        });
    }


    /**
     * True only for the InternalCompany dimension of a model with CM060 on.
     */
    public static boolean isICVersion(long modelId, String dimNum) {
        return "InternalCompany".equals(dimNum)
                && ConfigServiceHelper.getBoolParam(modelId, "CM060");
    }

    /**
     * Resolves the model id from its number and delegates.
     */
    public static boolean isICVersion(String modelNum, String dimNum) {
        return isICVersion(MemberReader.findModelIdByNum(modelNum), dimNum);
    }

    /**
     * Maps ICEntity or ICOEntity to ICTotal when the version setting applies to the dimension.
     * Every other parent, and any parent when the setting is off, is returned unchanged.
     */
    public static String replaceICParent(String modelNum, String dimNum, String parentNum) {
        // 非开启互免版本的模型不执行
        if ((!"ICOEntity".equals(parentNum) && !"ICEntity".equals(parentNum))
            || !isICVersion(modelNum, dimNum)) {
            return parentNum;
        }
        return "ICTotal";
    }
}

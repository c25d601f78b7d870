/*
 * Query helpers for adjustment headers (bcm_rptadjust) and their entry rows (bcm_rptadjustdata).
 * Most lookups go through queryAdjustEntryByBelongOrg, which filters entries by model, scenario,
 * year, period and owner organizations and then reads them with queryAdjustEntryDataSet. The
 * public wrappers reduce those rows to adjustment ids, owner org numbers or an org-to-ids map.
 * queryDataForExport runs one thread-pool task per year/period pair and gathers headers, entry
 * data sets and error text into one shared QueryAdjustResult. loadDataFromDB picks a loading path
 * by AdjustLoadTypeEnum and wraps each record as an IDynamicObjectModel, and
 * batchHandlerAdjustDataList splits id lists by per-adjustment entry counts.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustParam;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustResult;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.DataSetDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadFromCacheDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.QueryDynamicModel;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Description 调整单查询helper
 */
public class AdjustQueryServiceHelper {

    //单次执行调整单批量操作的流水最大数
    private final static Integer DEFAULTADJUSTLIMIT = 500;
    //默认单次处理的所有流水的行数
    private final static Integer DEFAULTENTRYLIMIT = 10000;

    /**
     * SQL select expression aliased queryBelongOrg. When the process member's number is in the
     * OrgRelaProcessMembPool set, the owner org is the header's entity number; otherwise it is the
     * entry's entity number. Both branches are converted to VARCHAR(50) so the CASE yields one
     * type. The pool is read once, when the static field is initialised.
     */
    private final static String queryBelongOrgNumberFieldStr = new StringJoiner(" ")
            .add("case when process.number in (" + String.join(",", OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(p -> "'" + p + "'").collect(Collectors.toSet())) + ")")
            .add("then CONVERT(VARCHAR(50),adjust.entity.number) else CONVERT(VARCHAR(50),entity.number) end as queryBelongOrg").toString();


    /**
     * Same CASE rule as the number variant, but it yields entity ids.
     * queryAdjustIdsGroupByBelongOrg reads this column with getLong.
     */
    private final static String queryBelongOrgIdFieldStr = new StringJoiner(" ")
            .add("case when process.number in (" + String.join(",", OrgRelaProcessMembPool.getRelaProcessMembPool().stream().map(p -> "'" + p + "'").collect(Collectors.toSet())) + ")")
            .add("then adjust.entity else entity end as queryBelongOrg").toString();

    /**
     * 查询单成员，由成员树缓存节点构造成员对象
     * 使用线程缓存，防止视图反复查询一批数据，性能影响很大
     */
    public static DynamicObject loadSingle(String modelNum, String entityName, Long memeId) {
        // Cached in BcmThreadCache under ("loadSingle", entityName, memeId), so repeated lookups
        // in one view do not rebuild the member.
        return (DynamicObject) BcmThreadCache.get("loadSingle", entityName, memeId, () -> {
            // Builds an in-memory object rather than loading one from the database. Only id and
            // number are set, plus longnumber for entity members. For an entity name outside the
            // five handled below, only id is set.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
            dy.set("id", memeId);
            if ("bcm_entitymembertree".equals(entityName)) {
                IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity", memeId);
                dy.set("number", orgNode.getNumber());
                dy.set("longnumber", orgNode.getLongNumber());
            } else if ("bcm_scenemembertree".equals(entityName)) {
                dy.set("number", BcmThreadCache.findNodeById(modelNum, "Scenario", memeId).getNumber());
            } else if ("bcm_fymembertree".equals(entityName)) {
                dy.set("number", BcmThreadCache.findNodeById(modelNum, "Year", memeId).getNumber());
            } else if ("bcm_periodmembertree".equals(entityName)) {
                dy.set("number", BcmThreadCache.findNodeById(modelNum, "Period", memeId).getNumber());
            } else if ("bcm_audittrialmembertree".equals(entityName)) {
                dy.set("number", BcmThreadCache.findNodeById(modelNum, "AuditTrail", memeId).getNumber());
            }
            return dy;
        });
    }


    /**
     * 手工调整单导出专用
     */
    public static QueryAdjustResult queryDataForExport(QueryAdjustParam param) {
        // The string form of the model id is what the range helpers and permission-class calls
        // expect.
        String modelIdStr = param.getModelId() + "";
        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        // Computed once and read by every task. Admins skip both the org permission check and the
        // header and template-catalog permission filters.
        final boolean isAdmin = PermissionServiceImpl.getInstance(param.getModelId()).isAdmin();
        Long orgDimId = MemberReader.getDimensionIdByNum(param.getModelId(), "Entity");
        // ctx supplies the Entity dimension for range expansion and the full dimension list for
        // the entry field set.
        SchemeContext ctx = new SchemeContext(param.getModelId());
        Dimension entityDim = ctx.getDimensionByNumber("Entity");
        // One result object is shared by all period tasks, and each task writes only under its own
        // year_period key.
        QueryAdjustResult result = new QueryAdjustResult();
        QueryOrgRange orgRange = param.getOrgRange();
        //按财年期间拆分任务并行查询
        ThreadPoolService.runInWaiting4AdjustChildTaskThread(param.getFyPeriodPairs().stream()
                .map(fyPeriodPair -> (IRunner) () -> {
                    // Each task resolves its year and period members. A year numbered "Y1" with
                    // period "P3" gives the key "Y1_P3".
                    IDNumberTreeNode year = MemberReader.findFyMemberById(modelNum, fyPeriodPair.p1);
                    IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelNum, fyPeriodPair.p2);
                    String fy2PeriodKey = year.getNumber() + "_" + period.getNumber();
                    // Any Throwable is caught and recorded as that key's error log. A failing
                    // period therefore does not stop the others, and the result is still returned.
                    try {
                        Set<Long> orgScope = new HashSet<>(16);
                        FilterOrgStructParam filterParam = new FilterOrgStructParam(param.getModelId(),
                                param.getSceneId(), year.getNumber(), period.getId());
                        // For each range item, p1 is the org id and p3 the range code. Custom
                        // ranges expand through the defined-range helper. Otherwise VALUE_10 keeps
                        // only the org itself.
                        for (Tuple<Long, String, Integer> item : orgRange.getRangeItems()) {
                            if (orgRange.isCustom()) {//自定义
                                orgScope.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entityDim.getEntity(), item.p1, item.p3, modelIdStr, null));
                            } else {//本期，含下级，仅下级
                                if (item.p3 == RangeEnum.VALUE_10.getValue()) {
                                    orgScope.add(item.p1);
                                } else {
                                    // Descendant range: the item's own org is taken out and added
                                    // directly. Only the remaining orgs pass through the
                                    // merge-structure effectiveness filter for this scene, year
                                    // and period.
                                    Set<Long> childRange = QueryMemberDetailsHelper.queryMemberIdsByRange(entityDim.getEntity(), item.p1, item.p3, modelIdStr, DetailTypeEnum.MEMBERPERM);
                                    if (childRange.remove(item.p1)) {
                                        orgScope.add(item.p1);
                                    }
                                    orgScope.addAll(EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterParam, childRange).keySet());
                                }
                            }
                        }
                        // Non-admins keep only orgs on which they have read or write permission.
                        if (!isAdmin) {
                            //权限校验一次，防止没有权限的组织被查到
                            orgScope = PermissionServiceImpl.getInstance(param.getModelId()).matchReadOrWritePermMembers(orgDimId, "bcm_entitymembertree", orgScope);
                        }
                        // Maps adjustment id to owner org numbers. It is a multimap because one
                        // adjustment's entries can fall under several owners, and HashMultimap
                        // drops repeated id/org pairs.
                        HashMultimap<Long, String> pk2BelongOrg = HashMultimap.create();
                        //查询出所有组织的所有的序时簿调整单，用于表体查询
                        try (DataSet ds = queryAdjustEntryByBelongOrg(param.getModelId(), param.getSceneId(), year.getId(), period.getId(), orgScope, Collections.singleton(queryBelongOrgNumberFieldStr), null, null, false)) {
                            // Entries are read with hasQuoteScene false, so only the requested
                            // scene is searched.
                            ds.forEachRemaining(row -> pk2BelongOrg.put(row.getLong("adjust"), row.getString("queryBelongOrg")));
                        }
                        //查询所有的表头
                        QFBuilder adjustBuilder = new QFBuilder();
                        //非管理员过滤无权限的调整单及模板分类
                        if (!isAdmin) {
                            // For non-admins, adjustments whose permission class is NOPERM are
                            // removed with all their owner orgs. Template catalogs with NOPERM are
                            // then excluded through a "not in" filter.
                            PermClassEntityHelper.getPermissionMapBatch("bcm_rptadjust", param.getModelId() + "", RequestContext.getOrCreate().getUserId(), new ArrayList<>(pk2BelongOrg.keySet()))
                                    .get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()).forEach(pk2BelongOrg::removeAll);
                            adjustBuilder.add("templatecatalog", "not in", PermClassEntityHelper.getPermissionMapBatch("bcm_templatecatalog", modelIdStr, RequestContext.getOrCreate().getUserId(), new ArrayList<>(pk2BelongOrg.keySet())).get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
                        }
                        // Only adjustments that survived the permission step are fetched as
                        // headers.
                        adjustBuilder.add("id", "in", pk2BelongOrg.keySet());
                        //过滤状态
                        if (!CollectionUtil.isEmpty(param.getAdjStatus())) {
                            adjustBuilder.and("status", "in", param.getAdjStatus());
                        }
                        //是否导出联动
                        if (!param.isIncludeLink()) {
                            // Link-sourced adjustments are left out unless the caller asks to
                            // include them.
                            adjustBuilder.and("sourcetype", "!=", ElimRptAdjSourceTypeEnum.LINK.getValue() + "");
                        }
                        // id is always selected because populate uses it to look up the header's
                        // owner orgs in pk2BelongOrg.
                        Set<String> headFieldList = new HashSet<>(param.getHeadFields());
                        headFieldList.add("id");
                        // Headers are read as DataSet rows. Each header is handed to populate
                        // together with its key and owner org numbers, and the key's adjustment id
                        // set is then used for the entry filter.
                        loadDataFromDB(AdjustLoadTypeEnum.DataSetRow, "bcm_rptadjust", String.join(",", headFieldList),
                                adjustBuilder.toArray()).forEach(adjust -> result.populate(fy2PeriodKey,
                                pk2BelongOrg.get(adjust.getLong("id")), adjust));
                        //查询所有的表体
                        QFBuilder entryBuilder = new QFBuilder("adjust", "in", result.getAdjustPkSet(fy2PeriodKey));
                        // Link entries are also dropped at entry level when links are excluded.
                        if (!param.isIncludeLink()) {
                            entryBuilder.add("entrysource", "not in", EntrySourceEnum.getLinkListToString());
                        }
                        Set<String> entryFieldList = new HashSet<>(param.getEntryFields());
                        // The id, number and name of every dimension's mapped field are added, so
                        // exported entries carry all dimension members whatever entry fields were
                        // requested.
                        for (Dimension dim : ctx.getDimensions()) {
                            entryFieldList.add(dim.getFieldmapped() + ".id");
                            entryFieldList.add(dim.getFieldmapped() + ".number");
                            entryFieldList.add(dim.getFieldmapped() + ".name");
                        }
                        // The entry DataSet is stored in the result for later reading, ordered by
                        // showseq, then groupnum, then dseq.
                        result.cacheEntryDataSet(fy2PeriodKey, queryAdjustEntryDataSet(entryFieldList, entryBuilder, "showseq asc,groupnum asc,dseq asc", -1));
                    } catch (Throwable t) {
                        result.populateErrorLog(fy2PeriodKey, AdjustmentServiceHelper.toString_Adj(t));
                    }
                }).toArray(IRunner[]::new));
        // The result is returned once the thread-pool call returns; failed periods appear only in
        // its error logs.
        return result;
    }


    /**
     * 加载调整单和分录的必要字段数据
     *
     * @param param  封装了查询参数
     */
    public static Pair<List<IDynamicObjectModel>, Map<Long, List<IDynamicObjectModel>>> loadAdjustDataFromDB(List pkids, AdjustOperQueryParam param) {
        // Headers and entries are loaded for the same pkids, each with its own load type and field
        // string from param.
        List<IDynamicObjectModel> adjustDys = AdjustQueryServiceHelper.loadDataFromDB(param.getAdjustLoadType(),
                "bcm_rptadjust", param.getAdjustFieldStr(), new QFilter("id", "in", pkids).toArray());
        List<IDynamicObjectModel> adjustEntryDys = AdjustQueryServiceHelper.loadDataFromDB(param.getEntryLoadType(),
                "bcm_rptadjustdata", param.getEntryFieldStr(), new QFilter("adjust", "in", pkids).toArray());
        //分组
        Map<Long, List<IDynamicObjectModel>> adjustEntryMap = adjustEntryDys.parallelStream()
                .collect(Collectors.groupingBy(p -> p.getBaseDataId("adjust")));
        // Entries are grouped by their adjust id. An adjustment with no entries has no key in the
        // map, so get returns null for it.
        return Pair.onePair(adjustDys, adjustEntryMap);
    }

    /**
     * 加载必要字段数据
     */
    public static List<IDynamicObjectModel> loadDataFromDB(AdjustLoadTypeEnum loadType, String entityName, String selectProperties,
                                                           QFilter[] filters) {
        // One key is generated per call and shared by every model wrapped in that call. The
        // DataSetRow branch does not use it.
        String algoKey = GlobalIdUtil.genStringId();// 申请一唯一的标识
        switch (loadType) {
            // BusinessDataService#load（指定字段）
            case LoadWithFields:
                // Loads only the listed properties.
                return Arrays.stream(BusinessDataServiceHelper.load(entityName, selectProperties, filters))
                        .parallel().map(dy -> new LoadDynamicModel(algoKey, dy)).collect(Collectors.toList());
            // BusinessDataService#load
            case LoadNoFields:
                // First queries the matching primary keys, then loads full objects with the
                // entity's complete type, so selectProperties is ignored in this branch.
                Object[] pkIds = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1)
                        .stream().toArray();
                return Arrays.stream(BusinessDataServiceHelper.load(pkIds,
                        BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType()))
                        .parallel().map(dy -> new LoadDynamicModel(algoKey, dy)).collect(Collectors.toList());
            // QueryServiceHelper#query
            case Query:
                return QueryServiceHelper.query(entityName, selectProperties, filters)
                        .parallelStream().map(dy -> new QueryDynamicModel(algoKey, dy)).collect(Collectors.toList());
            // Rows are copied one by one from a DataSet that try-with-resources closes, so the
            // list follows the DataSet's row order.
            case DataSetRow:
                List<IDynamicObjectModel> resultList = new ArrayList<>(16);
                try (DataSet ds = QueryServiceHelper.queryDataSet("loadDataFromDB", entityName, selectProperties, filters, null)) {
                    ds.forEachRemaining(row -> {
                                resultList.add(new DataSetDynamicModel(row));
                            }
                    );
                }
                return resultList;
            // BusinessDataService#loadFromCache
            case LoadFromCache:
                // loadFromCache returns a map; only its values are wrapped.
                return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters).values()
                        .parallelStream().map(dy -> new LoadFromCacheDynamicModel(algoKey, dy)).collect(Collectors.toList());
            default:
                // A load type not handled above yields an empty list.
                return Collections.emptyList();
        }
    }


    /**
     * 拆分流水，按调整单数及分录行数上限分批
     */
    public static List<List<Long>> batchHandlerAdjustDataList(List<Long> pkids, boolean forceBatch) {
        // When forceBatch is false or pkids is empty, the result is a single batch holding the
        // caller's own list.
        List<List<Long>> result = new ArrayList<>();
        if (forceBatch && !pkids.isEmpty()) {
            // Both limits can be overridden through system properties.
            Integer defaultAdjustLimit = Integer.getInteger("bcm.AdjustQueryServiceHelper.groupDynamicList.defaultAdjustLimit", DEFAULTADJUSTLIMIT);
            Integer defaultEntryLimit = Integer.getInteger("bcm.AdjustQueryServiceHelper.groupDynamicList.defaultEntryLimit", DEFAULTENTRYLIMIT);
            // Ids are deduplicated and placed as text in an IN clause. The SQL counts entry rows
            // per adjustment.
            String[] succids = pkids.stream().map(Object::toString).distinct().toArray(String[]::new);
            // Adjustments with no entry rows return no GROUP BY row, so they appear in no batch.
            String sql = String.format("SELECT fadjustid,count(fadjustid) as count from t_bcm_rptadjustdata where fadjustid in (%s) group by fadjustid", String.join(",", succids));
            List<Long> tempGroupList = new ArrayList<>();
            // An AtomicInteger lets the lambda below update the running entry total.
            AtomicInteger tempGroupEntrySize = new AtomicInteger();
            try (DataSet ds = DB.queryDataSet("groupDynamicList", BCMConstant.DBROUTE, sql)) {
                int adjustIndex = ds.getRowMeta().getFieldIndex("fadjustid");
                int countIndex = ds.getRowMeta().getFieldIndex("count");
                ds.forEachRemaining(p -> {
                    int entrySize = p.getInteger(countIndex);
                    // A batch is closed when it already holds the adjustment limit, or when adding
                    // this adjustment would push its entries past the entry limit. The non-empty
                    // check lets one oversized adjustment form its own batch. With a 10000-entry
                    // limit and counts 6000, 5000 and 12000, the batches are [a], [b] and [c].
                    if (tempGroupList.size() == defaultAdjustLimit || (!tempGroupList.isEmpty() && tempGroupEntrySize.get() + entrySize > defaultEntryLimit)) {
                        // The batch is copied because tempGroupList is cleared and reused.
                        result.add(new ArrayList<>(tempGroupList));
                        tempGroupList.clear();
                        tempGroupEntrySize.set(0);
                    }
                    tempGroupList.add(p.getLong(adjustIndex));
                    tempGroupEntrySize.addAndGet(entrySize);
                });
                // Adds the final partial batch.
                if (!tempGroupList.isEmpty()) {
                    result.add(tempGroupList);
                }
            }
        } else {
            result.add(pkids);
        }
        return result;
    }

    /**
     * 要根据属主组织查询调整单id，属主组织在表体，取adjust，加上去重
     */
    public static Set<Long> queryAdjustIds(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList) {
        // Defaults to no ordering and no quote-scene handling.
        return queryAdjustIds(model, scene, year, period, belongOrgSet, otherList, null, false);
    }

    /**
     * 要根据属主组织查询调整单id，属主组织在表体，取adjust，加上去重
     */
    public static Set<Long> queryAdjustIds(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList, String order, boolean hasQuoteScene) {
        // With null selectFields only id and adjust are read. LinkedHashSet drops repeated
        // adjustments and keeps first-seen order, which matters when order is given.
        try (DataSet ds = queryAdjustEntryByBelongOrg(model, scene, year, period, belongOrgSet, null, otherList, order, hasQuoteScene)) {
            final int adjustIndex = ds.getRowMeta().getFieldIndex("adjust");
            final Set<Long> resultSet = new LinkedHashSet<>(16);
            ds.forEachRemaining(p -> resultSet.add(p.getLong(adjustIndex)));
            return resultSet;
        }
    }

    /**
     * 查询已经存在流水的属主组织编码
     */
    public static Set<String> queryAdjustExistOrgSet(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList) {
        // With hasQuoteScene true, owner orgs may be split between the quote scene and its source
        // scene. The result holds the owner numbers from the CASE expression.
        try (DataSet ds = queryAdjustEntryByBelongOrg(model, scene, year, period, belongOrgSet, Collections.singleton(queryBelongOrgNumberFieldStr), otherList, null, true)) {
            Set<String> existOrgSet = new HashSet<>(16);
            ds.forEachRemaining(row -> existOrgSet.add(row.getString("queryBelongOrg")));
            return existOrgSet;
        }
    }

    /**
     * 根据属主组织查询调整单id，属主组织在表体，取adjust，加上去重，分组
     *
     * @param belongOrgSet 属主组织范围
     * @param otherList    表体过滤列表
     */
    @SDKMark
    public static Map<Long, Set<Object>> queryAdjustIdsGroupByBelongOrg(long model, long scene, long year, long period, Set<Long> belongOrgSet, List<QFilter> otherList) {
        // An adjustment is listed under every owner org that has entries for it.
        try (DataSet ds = queryAdjustEntryByBelongOrg(model, scene, year, period, belongOrgSet, Collections.singleton(queryBelongOrgIdFieldStr), otherList, null, false)) {
            Map<Long, Set<Object>> resultMap = new HashMap<>(16);
            ds.forEachRemaining(row ->
                    resultMap.computeIfAbsent(row.getLong("queryBelongOrg"), key -> Sets.newHashSet()).add(row.getLong("adjust")));
            return resultMap;
        }
    }

    /**
     * 查询序时簿调整单
     */
    public static DataSet queryAdjustEntryByBelongOrg(long modelId, long scenarioId, long yearId, long periodId, Set<Long> belongOrgSet,
                                                      Set<String> selectFields, List<QFilter> otherList, String orderBy, boolean hasQuoteScene) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        String modelNum = MemberReader.findModelNumberById(modelId);
        // A null belongOrgSet adds no org filter, only scenario, year and period.
        if (belongOrgSet != null) {
            // Org ids are resolved to tree nodes, which carry the numbers and child lists the
            // olaporg filter needs.
            Set<IDNumberTreeNode> belongOrgNumSet = belongOrgSet.stream().map(p -> BcmThreadCache.findNodeById(modelNum, "Entity", p)).collect(Collectors.toSet());
            // In a quote scene, orgs are split by whether their number is versioned for this
            // scene, year and period. Versioned orgs are searched in the quote scene and the
            // others in the source scene.
            if (hasQuoteScene && MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
                long srcScene = MergeControlHelper.getSrcScene(modelId, scenarioId);
                Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
                Map<Boolean, List<IDNumberTreeNode>> ver2OrgNums = belongOrgNumSet.stream().collect(Collectors.groupingBy(p -> allVersionedOrgs.contains(p.getNumber())));
                List<IDNumberTreeNode> noVersionedOrgs = ver2OrgNums.get(Boolean.FALSE);
                List<IDNumberTreeNode> versionedOrgs = ver2OrgNums.get(Boolean.TRUE);
                // No unversioned orgs: only the current scene is searched. An empty belongOrgSet
                // reaches this case with both groups null and so filters olaporg against an empty
                // set.
                if (CollectionUtil.isEmpty(noVersionedOrgs)) {
                    qf.add("scenario", "=", scenarioId);
                    qf.add("year", "=", yearId);
                    qf.add("period", "=", periodId);
                    qf.add(buildBelongOrgQFilter(versionedOrgs == null ? Collections.<IDNumberTreeNode>emptyList() : versionedOrgs));
                } else if (CollectionUtil.isEmpty(versionedOrgs)) {
                    qf.add("scenario", "=", srcScene);
                    qf.add("year", "=", yearId);
                    qf.add("period", "=", periodId);
                    qf.add(buildBelongOrgQFilter(noVersionedOrgs));
                } else {
                    // Mixed: year and period are shared, while each scene is paired with its own
                    // org filter and the two pairs are joined with OR.
                    qf.add("year", "=", yearId);
                    qf.add("period", "=", periodId);
                    QFilter noVersionedQf = new QFilter("scenario", "=", srcScene).and(buildBelongOrgQFilter(noVersionedOrgs));
                    QFilter versionedQf = new QFilter("scenario", "=", scenarioId).and(buildBelongOrgQFilter(versionedOrgs));
                    qf.add(noVersionedQf.or(versionedQf));
                }
            } else {
                qf.add("scenario", "=", scenarioId);
                qf.add("year", "=", yearId);
                qf.add("period", "=", periodId);
                //使用olaporg过滤
                qf.add(buildBelongOrgQFilter(belongOrgNumSet));
            }
        } else {
            qf.add("scenario", "=", scenarioId);
            qf.add("year", "=", yearId);
            qf.add("period", "=", periodId);
        }
        qf.add("isdefaultcurrency", "=", "1");//默认币才能查询调整单，且调整单只能是默认币
        //表体查询条件，表体条件在外层处理。
        if (otherList != null && !otherList.isEmpty()) {
            // Caller filters are appended after the fixed ones and apply to entry fields.
            qf.add(otherList);
        }
        //只查询表体
        return queryAdjustEntryDataSet(selectFields, qf, orderBy, -1);
    }

    private static QFilter buildBelongOrgQFilter(Collection<IDNumberTreeNode> belongOrgNumSet) {
        // Null means no org restriction, expressed as the always-true filter 1 = 1.
        if (belongOrgNumSet == null) {
            return new QFilter("1", "=", 1);
        }
        // Each org contributes its own number plus the parent-son number of each direct child.
        // Entries stored under those composite olaporg values therefore match the parent.
        Set<String> olapOrgSet = new HashSet<>(belongOrgNumSet.size());
        for (IDNumberTreeNode orgNode : belongOrgNumSet) {
            olapOrgSet.add(orgNode.getNumber());
            //添加其所有的直属下级
            orgNode.getChildren().forEach(childNode -> olapOrgSet.add(childNode.getParent_SonNumber()));
        }
        return new QFilter("olaporg", "in", olapOrgSet);
    }

    /**
     * 查询调整单表头
     *
     * @param selectFields 查询表头指定的字段
     * @param qf           表头过滤
     * @param orderBys     排序字段
     */
    public static DataSet queryAdjustElimDataSet(Set<String> selectFields, QFBuilder qf, String orderBys, int top) {
        // id is always selected, and null selectFields reads id only.
        Set<String> fields = new HashSet<>(3);
        fields.add("id");
        if (selectFields != null) {
            fields.addAll(selectFields);
        }
        return QueryServiceHelper.queryDataSet("queryAdjustElimDataSet", "bcm_rptadjust", String.join(",", fields), qf.toArray(), orderBys, top);
    }

    /**
     * 查询序时簿调整单
     *
     * @param selectFields 查询分录流水指定的字段
     * @param qf           表体过滤
     * @param orderBys     排序字段
     */
    public static DataSet queryAdjustEntryDataSet(Set<String> selectFields, QFBuilder qf, String orderBys, int top) {
        // id and adjust are always selected, so callers such as queryAdjustIds can read the adjust
        // column even when selectFields is null.
        Set<String> fields = new HashSet<>(3);
        fields.add("id");
        fields.add("adjust");
        if (selectFields != null) {
            fields.addAll(selectFields);
        }
        return QueryServiceHelper.queryDataSet("queryAdjustEntryFastDataSet", "bcm_rptadjustdata", String.join(",", fields), qf.toArray(), orderBys, top);
    }
}

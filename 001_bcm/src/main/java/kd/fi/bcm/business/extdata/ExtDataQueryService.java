/*
 * Reads extended-data rows for a consolidation model and turns them into EDRow objects. populate
 * stores the column layout, queryDataset builds a QFilter from the request's dimension filter and
 * queries the extended-data entity. It then optionally joins sort columns and orders, groups and
 * sums numeric fields, keeps the top N rows, records column totals, drops all-zero rows, and
 * fillRows maps each row onto metaData's columns. For entity, process and audit trail, each
 * combination is expanded into an organization → process → audit-trail-set map; these maps are
 * merged and regrouped into OR'd clauses. Decisions are cached per thread, and the two org-order
 * sets persist on the instance across calls.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses can override the protected steps, such as building the mapping filter, org collection
 * and row building, while reusing the query pipeline in queryDataset.
 */
public class ExtDataQueryService implements IExtQueryService {
    /**
     * Column layout that getEdRow walks to build each row. populate or setMetaData must assign it
     * before fillRows runs, otherwise getEdRow dereferences null.
     */
    protected EDResultSetMetaData metaData;


    /**
     * The three dimensions (entity, process, audit trail) that getQueryFilter crosses into
     * combinations. setDimfilter uses membership here to split one dimension filter into two
     * passes.
     */
    public final static Set<String> changeDim = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
    /**
     * All seven context dimensions. The second loop of addOtherFilter skips these because the
     * combination mapping or the INDEX_DIM loop already covers them.
     */
    public final static Set<String> ctxDim = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());

    /**
     * Scenario, year, period and currency are filtered directly with "in" (or the QueryCommand's
     * own operator) in addOtherFilter.
     */
    public final static Set<String> INDEX_DIM = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.CURRENCY.getNumber());

    /**
     * Process numbers that getSwitchProcess replaces before they take part in a filter or lookup.
     */
    public final static Set<String> processByRpt = Sets.newHashSet("ERpt", "EIRpt", "ERAdj");

    /**
     * Entity member ids collected on this instance across queries: the main org from queryDataset
     * and child ids from getAllOrgNums. getMemberOrderFilter limits bcm_memberorder rows to these
     * ids when sorting by entity.
     */
    private Set<Long> orgSetForOrder;
    /**
     * Entity numbers already recorded by getAllOrgNums. A number adds its id to orgSetForOrder
     * only the first time it is seen on this instance.
     */
    private Set<String> orgNumSetForOrder;

    /**
     * The entity, scenario, year and period dimension numbers, in that order.
     */
    protected static final List<String> COMBINE_KEYS = Lists.newArrayList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber());

    protected final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ExtDataQueryService.class);

    @Override
    public EDRow[] populate(EDResultSetMetaData metaData, EdQueryComInfo edQueryComInfo) {
        // This must be assigned before fillRows, because getEdRow reads this.metaData to size and
        // type each row.
        this.metaData = metaData;
        DataSet ds = queryDataset(edQueryComInfo);
        return transferDSToRows(ds, edQueryComInfo);
    }

    /**
     * The DataSet is cached so every row can be read into a List for fillRows. The cache is then
     * closed, and the returned EDRow array holds no reference to it.
     */
    protected EDRow[] transferDSToRows(DataSet ds, EdQueryComInfo edQueryComInfo) {
        String cache = DataSetUtil.cacheDataSet(ds);
        EDRow[] result = this.fillRows(DataSetUtil.getAllData(cache), edQueryComInfo);
        DataSetUtil.close(cache);
        return result;
    }

    /**
     * Lets a caller that runs queryDataset and fillRows directly set the column layout without
     * going through populate.
     */
    public void setMetaData(EDResultSetMetaData metaData) {
        this.metaData = metaData;
    }


    /**
     * Checks only that each key is present, not the values. Later code reads get(dim)[0] for every
     * one of these dimensions, so a missing key would fail there instead.
     */
    protected void checkQueryInfo(EdQueryComInfo cI) {
        // Original-data queries build their filter from whatever dimensions are given, so they
        // skip the completeness check.
        if (cI.isQueryOriData()) return;
        // 检查维度
        if (cI.getDimFilter().containsKey(DimTypesEnum.SCENARIO.getNumber()) &&
                cI.getDimFilter().containsKey(DimTypesEnum.YEAR.getNumber()) &&
                cI.getDimFilter().containsKey(DimTypesEnum.PERIOD.getNumber()) &&
                cI.getDimFilter().containsKey(DimTypesEnum.ENTITY.getNumber()) &&
                cI.getDimFilter().containsKey(DimTypesEnum.CURRENCY.getNumber()) &&
                cI.getDimFilter().containsKey(DimTypesEnum.PROCESS.getNumber()) &&
                cI.getDimFilter().containsKey(DimTypesEnum.AUDITTRIAL.getNumber())
                ) return;
        // Thrown when any one of scenario, year, period, entity, currency, process or audit trail
        // is absent from the dimension filter.
        throw new KDBizException("EdCommandInfo dimfilter is Incomplete.");
    }

    /**
     * Runs the whole query pipeline. The order matters: the filter and the sum decision come
     * first, ordering joins run before grouping so their seq columns can be grouped, and top-N
     * runs before the final orderBy.
     */
    public DataSet queryDataset(EdQueryComInfo edQueryComInfo) {
        if (this.orgSetForOrder == null) {
            orgSetForOrder = new HashSet<>(16);
        }
        // The main org id is added before any sort runs, so an entity sort in orderDs always
        // includes the main org in its member-order lookup.
        this.orgSetForOrder.add(edQueryComInfo.getMainOrgId());
        checkQueryInfo(edQueryComInfo);
        QFilter qFilter = getQueryFilter(edQueryComInfo);
        // needSum is cached per thread. fillRows calls it again later and relies on getting the
        // same answer, which decides whether id and sid columns exist.
        boolean needSum = needSum(edQueryComInfo);
        String selectCols = getSelectCols(edQueryComInfo, needSum);
        // The algo key "bcm_ext" names the query. The entity is bcm_extenddata for the common
        // group type and bcm_extenddata_bus otherwise.
        DataSet ds = QueryServiceHelper.queryDataSet("bcm_ext", this.getExtendEntity(edQueryComInfo), selectCols, new QFilter[]{qFilter}, null);

        if (!needSum) {
            /*不需要求和*/
            OrderResult ods = orderDs(edQueryComInfo, ds, selectCols);
            if (ods != null) {
                ds = ods.getDs();
                ds = topDs(edQueryComInfo, ds);
                ds = ds.orderBy(ods.getOrder());
            }
        } else {
            // Filled by fixGroupAndSumFileld: grouping columns go into this set and numeric
            // columns to sum go into sumfelds.
            Set<String> groupby = new HashSet<>();
            List<String> sumfelds = new ArrayList<>();
            //根据扩展字段的类型将字段进行分类
            fixGroupAndSumFileld(edQueryComInfo, groupby, sumfelds);
            // The column list is rebuilt without id and sid, because grouped rows have no single
            // key. orderDs appends its seq columns to this list while joining.
            OrderResult ods = orderDs(edQueryComInfo, ds, getSelectCols(edQueryComInfo, true));
            //排序
            if (ods != null) {
                ds = ods.getDs();
            }
            if (ods != null) {
                // Seq columns added by the sort joins must be grouping keys too; otherwise
                // groupAndSum would drop them and the final orderBy could not find them.
                groupby.addAll(Arrays.asList(ods.getGroupby()));
            }
            // Example: group by org and account columns and sum two numext columns, so rows with
            // the same org and account collapse into one row with the amounts added.
            ds = groupAndSum(ds, groupby, sumfelds);
            //topby
            ds = topDs(edQueryComInfo, ds);
            if (ods != null) {
                ds = ds.orderBy(ods.getOrder());
            }
        }
        //求和值
        getSumValue(edQueryComInfo, ds);
        // getSumValue has already run on the same DataSet, so the totals still include rows that
        // this filter then drops as all-zero.
        return filterWholeRowZero(ds, edQueryComInfo);
    }

    @Override
    public DataSet queryNewDataSet(EdQueryComInfo edQueryComInfo) {
        return queryDataset(edQueryComInfo);
    }


    /**
     * 若不显示全行零数据，那么过滤掉查询结果中所有过滤字段都为零的数据
     *
     * @param ds
     * @param edQueryComInfo
     * @return
     */
    private DataSet filterWholeRowZero(DataSet ds, EdQueryComInfo edQueryComInfo) {
        // Zero rows are kept when the request asks to show them, when no extended columns are
        // selected, or when no zero-check fields are configured.
        if (edQueryComInfo.isShowWholeRowZero()) return ds;
        String[] extselects = edQueryComInfo.getExtselects();
        if (extselects == null) return ds;
        FilterFunction function = new FilterFunction() {
            @Override
            public boolean test(Row row) {
                return false;
            }
        };
        if (edQueryComInfo.getFilterZeroFields().isEmpty()) return ds;
        // When the data is not being used for a query and the context is editable per isCanEdit,
        // zero rows stay visible so they can still be edited.
        if (!edQueryComInfo.isDataUseInQuery() && isCanEdit(edQueryComInfo, false)) return ds;

        // Maps each zero-check field to its DataSet column; only the column names are used below.
        Map<String, String> zeroFields = edQueryComInfo.getFieldMappedForCols(edQueryComInfo.getFilterZeroFields().toArray(new String[0]));
        Collection<String> numberList = zeroFields.values();
        // A row survives if at least one zero-check column is non-zero. Example: with columns a=0
        // and b=5 the row is kept, with a=0 and b=0 it is removed.
        function = new FilterFunction() {
            @Override
            public boolean test(Row row) {
                return numberList.stream().anyMatch(e -> row.getBigDecimal(e).compareTo(BigDecimal.ZERO) != 0);
            }
        };
        ds = ds.filter(function);
        return ds;
    }


    /**
     * Chooses the data entity. Only the COMMON group type index maps to bcm_extenddata; any other
     * value, null included, gives bcm_extenddata_bus.
     */
    public static String getExtendEntity(EdQueryComInfo edQueryComInfo) {
        return ExtendDimGroupType.COMMON.getIndex().equals(edQueryComInfo.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";

    }

    /**
     * Stores totals for the requested sum columns on edQueryComInfo. A copy of ds is grouped, so
     * the caller's DataSet can still be read afterwards.
     */
    private static void getSumValue(EdQueryComInfo edQueryComInfo, DataSet ds) {
        try {
            // Without sum columns or selected extended columns, no sum value is set at all.
            if (edQueryComInfo.getSumcols() == null || edQueryComInfo.getSumcols().isEmpty()) return;
            String[] extselects = edQueryComInfo.getExtselects();
            if (extselects == null) return;
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
            // groupBy() with no keys gives one result row holding the totals over all rows.
            GroupbyDataSet gds = ds.copy().groupBy();
            for (String sc : edQueryComInfo.getSumcols()) {
                if (!fieldMappedForCols.containsKey(sc)) continue;
                String fm = fieldMappedForCols.get(sc);
                // Only columns stored in a numext field are summed. Others are skipped here and
                // are left out of the result map below.
                if (!fm.contains("numext")) continue;
                gds.sum(fm);
            }
            DataSet sds = gds.finish();
            Map<String, BigDecimal> re = new HashMap<>();
            // A result row exists when ds had data. Each numeric sum column then maps to its total
            // under the requested column name, not the database field.
            if (sds.hasNext()) {
                Row r = sds.next();
                for (String sc : edQueryComInfo.getSumcols()) {
                    if (!fieldMappedForCols.containsKey(sc)) continue;
                    String fm = fieldMappedForCols.get(sc);
                    if (!fm.contains("numext")) continue;
                    re.put(sc, r.getBigDecimal(fieldMappedForCols.get(sc)));
                }
            } else for (String sc : edQueryComInfo.getSumcols()) re.put(sc, null);
            edQueryComInfo.setSumValue(re);
        } catch (Exception e) {
            // Any failure, including a bad mapping, is turned into this single localized business
            // error, and the original exception is not attached.
            throw new KDBizException(ResManager.loadKDString("聚合公式计算错误。", "ExtDataQueryService_1", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 获取name和ds中字段名称的mapping
     *
     * @param edQueryComInfo
     * @return
     */
    private static Map<String, String> getKeytosqlcol(EdQueryComInfo edQueryComInfo) {
        // Dimension mappings are loaded first and extended-column mappings second, so an extended
        // key with the same name as a dimension overrides it.
        Map<String, String> keytosqlcol = new HashMap<>();
        String[] dimselects = edQueryComInfo.getDimselects();
        if (dimselects != null) keytosqlcol.putAll(edQueryComInfo.getFieldMappedForDims(dimselects));
        String[] extselects = edQueryComInfo.getExtselects();
        if (extselects != null) keytosqlcol.putAll(edQueryComInfo.getFieldMappedForCols(extselects));
        return keytosqlcol;
    }


    /**
     * Returns null when used for org save, to keep the original order, or when there is no sort
     * info. Otherwise it returns the joined DataSet, the order clauses and the seq columns to
     * group by. Example: a member sort on the org column (priority 1) and a DESC value sort on an
     * amount (priority 2) give the order ["seq1 asc", "<amount column> desc"] and the group-by add
     * ["seq1"].
     */
    private OrderResult orderDs(EdQueryComInfo edQueryComInfo, DataSet ds, String select) {
        /*使用单据进入的时候需要保证原始顺序。*/
        if (!edQueryComInfo.isUseForOrgSave() && edQueryComInfo.getSortInfo() != null) {
            Map<String, String> keytosqlcol = getKeytosqlcol(edQueryComInfo);
            List<String> order = new ArrayList<>();
            int seqindex = 1;//自定义顺序排序时的字段集合
            // Working copy of the select list; joinDataSet appends each new seq column so the next
            // join carries it forward.
            List<String> selects = new ArrayList<>(Arrays.asList(select.split(",")));
            List<String> gruopbyAdd = new ArrayList<>();
            List<SortInfo> sis = edQueryComInfo.getSortInfo().getSortInfos();
            // Sorts the request's own list in place by priority, so the order clauses follow
            // priority.
            sis.sort(Comparator.comparingInt(SortInfo::getSortpriority));
            for (SortInfo sortInfo : sis) {
                boolean sortorg = DimTypesEnum.ENTITY.getNumber().equals(sortInfo.getSortField());
                // For an entity sort with a main org set, the direct children of a non-leaf main
                // org (except excluded merge orgs) add their ids to orgSetForOrder. This widens
                // the member-order filter; the number set passed in is thrown away.
                if (sortorg && edQueryComInfo.getMainOrgId() != 0) {
                    IDNumberTreeNode entity = MemberReader.findMemberById(edQueryComInfo.getModelId(), DimEntityNumEnum.ENTITY.getEntityNum(), edQueryComInfo.getMainOrgId());
                    if (!entity.isLeaf()) {
                        Set<Long> notMergeSet = this.getNotMergeSet(edQueryComInfo, entity);
                        this.getAllOrgNums(entity.getChildren(), new HashSet<>(), notMergeSet);
                    }
                }
                // A member-order sort joins a sequence value per member number and orders by it
                // ascending, whatever the sort direction.
                if (sortInfo.getSortType() == SortInfo.SortType.MEMB) {//Select时多拼个排序号
                    // Intercompany members are ordered by their long number from the dimension
                    // member entity instead of bcm_memberorder.
                    if (DimTypesEnum.INTERCOMPANY.getNumber().equals(sortInfo.getSortField())) {
                        //往selects add
                        String seqfield = "seq" + (seqindex++);
                        //取内部往来维度成员的长编码作为排序字段
                        DataSet sort = this.getOrderRightData(edQueryComInfo, sortInfo, seqfield, "longnumber");
                        // seqindex gives each join its own column (seq1, seq2, ...), so several
                        // joins never clash.
                        ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, false);
                    } else {
                        String seqfield = "seq" + (seqindex++);
                        QFilter qf = this.getMemberOrderFilter(edQueryComInfo, sortInfo, sortorg);
                        // The dseq column of bcm_memberorder, aliased to the seq field, gives the
                        // custom order for the member number it joins on.
                        DataSet sort = QueryServiceHelper.queryDataSet("", "bcm_memberorder", "dseq as " + seqfield + ",number", new QFilter[]{qf}, null);
                        ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, false);
                    }
                } else {
                    // A value sort on a field shown by name joins the member name and sorts it
                    // with the zh_cn collation, in the requested direction.
                    if (PositionInfo.FloatMemDisplayPattern.NAME == edQueryComInfo.getSortInfo().getShowType().get(sortInfo.getSortField())) {
                        String seqfield = "seq" + (seqindex++);
                        DataSet sort = this.getOrderRightData(edQueryComInfo, sortInfo, seqfield, "name");
                        ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
                    } else if (PositionInfo.FloatMemDisplayPattern.SIMPLENAME == edQueryComInfo.getSortInfo().getShowType().get(sortInfo.getSortField())) {
                        //简称
                        String seqfield = "seq" + (seqindex++);
                        DataSet sort = this.getOrderRightData(edQueryComInfo, sortInfo, seqfield, "simplename");
                        ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
                        //简称相同，按名称排序
                        seqfield = "seq" + (seqindex++);
                        // Second join for the simple-name case: rows with equal simple names are
                        // then ordered by member name.
                        sort = this.getOrderRightData(edQueryComInfo, sortInfo, seqfield, "name");
                        ds = joinDataSet(ds, sort, keytosqlcol.get(sortInfo.getSortField()), "number", order, selects, gruopbyAdd, seqfield, sortInfo.getSortType() == SortInfo.SortType.DESC, true);
                    } else {
                        // Plain column sort. Any sort type other than ASC yields desc; a field
                        // missing from the display-pattern map also lands here.
                        order.add(keytosqlcol.get(sortInfo.getSortField()) + ' ' + (sortInfo.getSortType() == SortInfo.SortType.ASC ? "asc" : "desc"));
                    }
                }
            }
            return new OrderResult(ds, order.toArray(new String[0]), gruopbyAdd.toArray(new String[0]));
        }
        return null;
    }

    /**
     * Limits bcm_memberorder to the model and dimension. Entity sorts also use the consolidation
     * scheme and, when collected, the ids in orgSetForOrder.
     */
    private QFilter getMemberOrderFilter(EdQueryComInfo edQueryComInfo, SortInfo sortInfo, boolean sortorg) {
        long dimid = MemberReader.getDimensionIdByNum(edQueryComInfo.getModelId(), sortInfo.getSortField());
        // Called before the query with the scheme id for entity sorts and 0 for others.
        DimMemberSortUtil.compareTimeOfChangeAndRefresh(edQueryComInfo.getModelId(), sortorg ? edQueryComInfo.getSortInfo().getCslschemeId() : 0, dimid);
        QFilter qf = new QFilter("model", "=", edQueryComInfo.getModelId());
        qf.and("dimid", "=", dimid);
        if (sortorg) {
            qf.and("cslschemeid", "=", edQueryComInfo.getSortInfo().getCslschemeId());
            // The member-id limit applies only once some ids have been collected; with an empty
            // set every entity row of the scheme matches.
            if (this.orgSetForOrder != null && !this.orgSetForOrder.isEmpty()) {
                this.orgSetForOrder.add(edQueryComInfo.getMainOrgId());
                qf.and("memberid", "in", this.orgSetForOrder);
            }
        }
        return qf;
    }

    /**
     * Right side of a sort join: the chosen attribute (name, simplename or longnumber), aliased to
     * the seq field, and the member number to join on.
     */
    private static DataSet getOrderRightData(EdQueryComInfo edQueryComInfo, SortInfo sortInfo, String seqfield, String select) {
        QFilter qf = getDimFilter(edQueryComInfo, sortInfo);
        return QueryServiceHelper.queryDataSet("", DimEntityNumEnum.getEntieyNumByNumber(sortInfo.getSortField()), select + " as " + seqfield + ",number", new QFilter[]{qf}, null);
    }

    private static QFilter getDimFilter(EdQueryComInfo edQueryComInfo, SortInfo sortInfo) {
        long dimid = MemberReader.getDimensionIdByNum(edQueryComInfo.getModelId(), sortInfo.getSortField());
        QFilter qf = new QFilter("model", "=", edQueryComInfo.getModelId());
        qf.and("dimension", "=", dimid);
        // Shared-storage members are excluded so that shared copies carrying the same number do
        // not add extra matches to the left join.
        qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        return qf;
    }

    /**
     * Same as the full overload with sortByPy false, so the seq column is ordered without a
     * collation.
     */
    private static DataSet joinDataSet(DataSet ds, DataSet sort, String onleft, String onright, List<String> order, List<String> selects, List<String> gruopbyAdd, String seqfield, boolean isDesc) {
        return joinDataSet(ds, sort, onleft, onright, order, selects, gruopbyAdd, seqfield, isDesc, false);
    }

    /**
     * Mutates the three caller lists: selects gains the seq column, order gains its clause, and
     * gruopbyAdd gains it as a grouping key.
     */
    private static DataSet joinDataSet(DataSet ds, DataSet sort, String onleft, String onright, List<String> order, List<String> selects, List<String> gruopbyAdd, String seqfield, boolean isDesc, boolean sortByPy) {
        // A left join keeps every data row. A row whose number has no match gets a null seq value
        // rather than being dropped.
        ds = ds.leftJoin(sort).on(onleft, onright).select(selects.toArray(new String[0]), new String[]{seqfield}).finish();
        selects.add(seqfield);
        String orderstring = seqfield + (isDesc ? " desc" : " asc");
        // Adds "collate zh_cn" so name sorts follow that collation. Example: "seq2 desc collate
        // zh_cn".
        if (sortByPy) {
            orderstring = orderstring + " collate zh_cn";
        }
        order.add(orderstring);
        gruopbyAdd.add(seqfield);
        return ds;
    }

    /**
     * Keeps the first getTopCount rows by the top field descending. It is skipped for org save,
     * without sort info, or without a top field.
     */
    private DataSet topDs(EdQueryComInfo edQueryComInfo, DataSet ds) {
        /*使用单据进入的时候需要保证原始顺序 如果前端要求topby。*/
        if (!edQueryComInfo.isUseForOrgSave() && edQueryComInfo.getSortInfo() != null && edQueryComInfo.getSortInfo().getTopField() != null) {
            Map<String, String> keytosqlcol = new HashMap<>();
            String[] extselects = edQueryComInfo.getExtselects();
            if (extselects != null) keytosqlcol.putAll(edQueryComInfo.getFieldMappedForCols(extselects));
            // Only extended columns are mapped here, so the top field must be an extended field.
            ds = ds.topBy(edQueryComInfo.getSortInfo().getTopCount(), new String[]{keytosqlcol.get(edQueryComInfo.getSortInfo().getTopField()) + " desc"});
        }
        return ds;
    }

    /**
     * Splits the selected columns into grouping and summing sets. Every dimension column groups.
     * An extended column is summed only when it is stored in a numext field and is neither an
     * enum-type field nor a unique-check field. Example: an amount in numext1 is summed, while an
     * enum field also stored in a numext field is grouped.
     */
    protected static void fixGroupAndSumFileld(EdQueryComInfo edQueryComInfo, Set<String> groupby, List<String> sumfelds) {
        String[] extselects = edQueryComInfo.getExtselects();
        String[] dimselects = edQueryComInfo.getDimselects();
        if (dimselects != null && dimselects.length > 0) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);
            groupby.addAll(fieldMappedForDims.values());
        }
        if (extselects != null && extselects.length > 0) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
            // The enum field set of the model, cached per thread and model.
            Set<String> enumNums = ThreadCache.get("edqsfgasf.dt" + edQueryComInfo.getModelId(), () -> {
                Set<String> pns = new HashSet<>();
                // Loads the numbers of the model's enum-type extended fields once per thread and
                // model; later calls reuse the cached set.
                QueryServiceHelper.query(DimEntityNumEnum.EXTENDS.getEntityNum(), "number", new QFilter[]{QFilter.of("model =? and datatype = ?", new Object[]{edQueryComInfo.getModelId(), DataTypeEnum.ENUMTP.index})})
                        .forEach(d -> {
                            pns.add(d.getString("number"));
                        });
                return pns;
            });
            // 获取唯一校验的扩展属性
            List<String> uniqueList = getExtModelUniqueFields(edQueryComInfo);
            for (Map.Entry<String, String> map : fieldMappedForCols.entrySet()) {
                // Non-numeric fields, enums and unique-check fields act as keys. Summing them
                // would merge values that must stay distinct.
                if (!map.getValue().startsWith("numext") || enumNums.contains(map.getKey()) || uniqueList.contains(map.getKey())) {
                    groupby.add(map.getValue());
                } else {
                    sumfelds.add(map.getValue());
                }
            }
        }
    }

    /**
     * 是否需要聚合
     *
     * @param edQueryComInfo 查询参数
     * @return 是否需要聚合
     */
    private static boolean needSum(EdQueryComInfo edQueryComInfo) {
        // A QueryCommand decides for itself and is not cached. All other requests go through the
        // per-thread cache below.
        if (edQueryComInfo instanceof QueryCommand) return edQueryComInfo.isNeedSum();
        // 以各维度的首个成员拼接缓存键
        StringBuilder sb = new StringBuilder();
        // The cache key joins the first member of each dimension, in map iteration order, followed
        // by the data model.
        for (Map.Entry<String, String[]> dim2mem : edQueryComInfo.getDimFilter().entrySet()) {
            String[] mems = dim2mem.getValue();
            if (mems == null || mems.length == 0) continue;
            sb.append(mems[0]);
        }
        return ThreadCache.get("ext.needsum" + sb + edQueryComInfo.getDatamodel(), () -> {
            // An explicit sum request or org-save mode always aggregates.
            if (edQueryComInfo.isNeedSum() || edQueryComInfo.isUseForOrgSave()) return true;
            // Original-data queries return raw rows, so they never aggregate.
            if (edQueryComInfo.isQueryOriData()) {
                return false;
            }
            //上下文环境权限导致的可编辑不能聚合
            boolean canedit = isCanEdit(edQueryComInfo, true);
            // When the business status allows editing, rows must keep their ids, so no aggregation
            // is done.
            if (canedit) return false;
            Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
            String processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber())[0];
            String atValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber())[0];
            String orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber())[0];
            String orgNumber;
            // Entity members are stored as parent_child numbers. The parent comes from the request
            // or, failing that, from the org tree. Example: parent P1 and org O1 give "P1_O1".
            if (edQueryComInfo.getParentOrg() != null) {
                orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue;
            } else {
                String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(edQueryComInfo.getModelNum(), orgValue);
                orgNumber = parentOrgBaseNumber + "_" + orgValue;
            }
            IDNumberTreeNode entity = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), orgNumber);
            IDNumberTreeNode process = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), processValue);
            IDNumberTreeNode adt = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), atValue);
            // The group's isparticipmerge value is compared with the text "true". Only then does a
            // non-leaf entity force aggregation.
            boolean entityneedsum = Boolean.TRUE.toString().equals(edQueryComInfo.getGroupObject().getString("isparticipmerge")) && !entity.isLeaf();
            // Aggregates when the entity rule holds or when the process or audit-trail member has
            // children.
            return entityneedsum || !process.isLeaf() || !adt.isLeaf();
        });
    }


    /**
     * 是否可编辑：业务状态查询结果为空时可编辑
     *
     * @param edQueryComInfo
     * @param isFromNeedSum
     * @return
     */
    private static boolean isCanEdit(EdQueryComInfo edQueryComInfo, boolean isFromNeedSum) {
        // Cached per thread by data model, members and caller. The row counts as editable when the
        // ExtBizControl status query returns no entries.
        String members = edQueryComInfo.getDimFilter().entrySet().stream().map(e -> e.getKey() + "=" + Arrays.toString(e.getValue())).collect(Collectors.joining(";"));
        // The key covers every dimension with all of its members, the parent org and the caller
        // flag, so needSum and filterWholeRowZero get separate cached answers.
        return ThreadCache.get("ext.isCanEdit" + edQueryComInfo.getDatamodel() + members + edQueryComInfo.getParentOrg() + isFromNeedSum, () -> {

            Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
            String processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber())[0];
            String atValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber())[0];
            String orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber())[0];
            String scValue = dimFilter.get(DimTypesEnum.SCENARIO.getNumber())[0];
            String yearValue = dimFilter.get(DimTypesEnum.YEAR.getNumber())[0];
            String periodValue = dimFilter.get(DimTypesEnum.PERIOD.getNumber())[0];
            String curValue = dimFilter.get(DimTypesEnum.CURRENCY.getNumber())[0];
            String orgNumber;
            // Same parent_child composition as in needSum, so both methods query status for the
            // same entity member.
            if (edQueryComInfo.getParentOrg() != null) {
                orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue;
            } else {
                String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(edQueryComInfo.getModelNum(), orgValue);
                orgNumber = parentOrgBaseNumber + "_" + orgValue;
            }
            // Status query: entity and currency are fixed, and the single first members of
            // process, audit trail, scenario, year and period are crossed into one combination.
            QueryStatusCommandInfo comm = new QueryStatusCommandInfo(edQueryComInfo.getModelNum());
            comm.addFixDimension(DimTypesEnum.ENTITY.getNumber(), orgNumber);
            comm.addFixDimension(DimTypesEnum.CURRENCY.getNumber(), curValue);
            comm.setCrossDimensions(Arrays.asList(DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber()));
            comm.addCrossMembers(Arrays.asList(processValue, atValue, scValue, yearValue, periodValue));
            // Only the ExtBizControl status type is queried.
            comm.setBizStatusQueryTypes(Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode()));
            // Passes the group's merge flag and whether the caller is needSum, so the status
            // service can decide for either case.
            comm.setBizGroupInMerge(edQueryComInfo.getGroupObject().getBoolean("isparticipmerge"));
            comm.setFromNeedSum(isFromNeedSum);
            BizStatusContext extCT = new BizStatusContext(comm);
            Map<String, StatusResult> re = BizStatusServer.queryStatus(extCT);
            // Editable means no ExtBizControl status entry came back for this combination.
            return re.isEmpty();
        });
    }


    /**
     * True when the process appears in either "!"-separated list. Example: "ERpt" matches the
     * first list, "Rpt" the second, and "RAdj" matches neither.
     */
    protected boolean isProcessOnEIRpt(String process) {
        return Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!ERpt!EIRpt".split("!")).contains(process) || Arrays.asList("Process!CCTotal!CC!PRPT!ARPT!Rpt!IRpt".split("!")).contains(process);
    }

    /**
     * Despite the parameter name, the value checked is an audit-trail number, matched against its
     * "!"-separated list.
     */
    protected boolean isAuditTrailOnEntityInput(String process) {
        return Arrays.asList("AuditTrail!ATTotal!RptDS!EntityInput".split("!")).contains(process);
    }

    /**
     * Applies dimension filters in two passes. setChangeDim true handles only entity, process and
     * audit trail; false handles all others. getQueryFilter calls it once with each value, so
     * together the two passes cover every dimension.
     */
    protected static void setDimfilter(EdQueryComInfo edQueryComInfo, QFilter qFilter, Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, boolean setChangeDim) {
        // With no mapped dimension fields nothing is added.
        if (fieldMappedForDims.size() == 0) return;
        dimFilter.forEach((dimNumber, filterValue) -> {
            boolean canset = (setChangeDim == changeDim.contains(dimNumber));
            if (!canset) return;
            String mapped = fieldMappedForDims.get(dimNumber);
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber) || DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber)) {
                // 选中成员超过半数时改用 not in 过滤
                Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), edQueryComInfo.getModelId());
                int memberSize = allNodeFromCache.size();
                // For intercompany and my-company, a selection larger than half of all members
                // becomes a "not in" over the rest. Example: with 100 members and 80 selected, 20
                // < 80, so "not in" those 20; with 50 selected, 50 < 50 fails and "in" is used.
                if (memberSize - filterValue.length < filterValue.length) {
                    Set<String> in_Filter = Sets.newHashSet(filterValue);
                    Set<String> numbers = allNodeFromCache.values().stream().map((v) -> {
                        return v.getNumber();
                    }).collect(Collectors.toSet());
                    numbers.removeAll(in_Filter);
                    qFilter.and(mapped, "not in", numbers);
                } else {
                    qFilter.and(mapped, "in", filterValue);
                }
            } else {
                // Every other dimension is filtered by its selected member numbers.
                qFilter.and(mapped, "in", filterValue);
            }
        });
    }


    /**
     * Returns the org's own number plus, for each child that is not excluded from merge, both its
     * number and its parent_number form. Org-save mode uses only direct children; otherwise all
     * descendants are used.
     */
    protected Set<String> getAllChildMergeOrg(EdQueryComInfo edQueryComInfo, String orgNum, IDNumberTreeNode entity) {
        Set<Long> notMergeSet = getNotMergeSet(edQueryComInfo, entity);
        Set<String> allOrgNums = Sets.newHashSet(orgNum);
        if (edQueryComInfo.isUseForOrgSave()) {
            this.getAllOrgNums(entity.getChildren(), allOrgNums, notMergeSet);
        } else {
            this.getAllOrgNums(entity.getAllChildren(), allOrgNums, notMergeSet);
        }
        return allOrgNums;
    }

    /**
     * Only for a non-leaf entity in a group that takes part in merge: adds to notMergeSet every
     * org below a member whose merge data source is CSTE.
     */
    protected void filterNoMergeSet(EdQueryComInfo edQueryComInfo, IDNumberTreeNode entity, IDNumberTreeNode scenario, IDNumberTreeNode year, IDNumberTreeNode period, Set<Long> notMergeSet) {
        if (!entity.isLeaf()) {
            if (edQueryComInfo.getGroupObject().getBoolean("isparticipmerge")) {
                // Data sources are keyed by member id; they are re-keyed by entity number so
                // getNoMergeOrg can look them up by node number.
                Map<Long, String> mdsSourceMap = MergeControlHelper.geAllMergeDs(edQueryComInfo.getModelId(), scenario.getId(), year.getId(), period.getId());
                Map<String, String> mdNumberSourceMap = new HashMap<>(mdsSourceMap.size());
                for (Map.Entry<Long, String> entry : mdsSourceMap.entrySet()) {
                    mdNumberSourceMap.put(MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), entry.getKey()).getNumber(), entry.getValue());
                }
                getNoMergeOrg(mdNumberSourceMap, notMergeSet, entity);
            }
        }
    }


    /**
     * Builds the set of entity ids excluded from merge for the first scenario, year and period
     * members. It starts from MergeControlHelper's set for the entity's long number and then adds
     * CSTE-sourced subtrees.
     */
    private Set<Long> getNotMergeSet(EdQueryComInfo edQueryComInfo, IDNumberTreeNode entity) {
        IDNumberTreeNode scenario = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.SCENARIO.getNumber(), edQueryComInfo.getDimFilter().get(DimTypesEnum.SCENARIO.getNumber())[0]);
        IDNumberTreeNode year = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.YEAR.getNumber(), edQueryComInfo.getDimFilter().get(DimTypesEnum.YEAR.getNumber())[0]);
        IDNumberTreeNode period = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.PERIOD.getNumber(), edQueryComInfo.getDimFilter().get(DimTypesEnum.PERIOD.getNumber())[0]);
        Set<Long> notMergeSet = MergeControlHelper.getNoMergeOrgIdWithChildrenByNumber(edQueryComInfo.getModelId(), scenario.getId(), year.getId(), period.getId(), entity.getLongNumber());
        this.filterNoMergeSet(edQueryComInfo, entity, scenario, year, period, notMergeSet);
        return notMergeSet;
    }


    /**
     * If the entity itself is CSTE-sourced, all its descendants (not the entity) are excluded.
     * Otherwise each child is checked: a CSTE child excludes its descendants and is not searched
     * further, and any other child is searched recursively.
     */
    public void getNoMergeOrg(Map<String, String> mdsSourceMap, Set<Long> notMergeSet, IDNumberTreeNode entity) {
        if (MergeDataSourceEnum.CSTE.getIndex().equals(mdsSourceMap.get(entity.getNumber()))) {
            for (IDNumberTreeNode allChild : entity.getAllChildren()) {
                notMergeSet.add(allChild.getId());
            }
            return;
        }
        for (IDNumberTreeNode child : entity.getChildren()) {
            if (mdsSourceMap.get(child.getNumber()) != null && MergeDataSourceEnum.CSTE.getIndex().equals(mdsSourceMap.get(child.getNumber()))) {
                for (IDNumberTreeNode allChild : child.getAllChildren()) {
                    notMergeSet.add(allChild.getId());
                }
            } else {
                getNoMergeOrg(mdsSourceMap, notMergeSet, child);
            }
        }
    }


    /**
     * Adds each non-excluded node's number and parent_number to allOrgNums. Its id goes into
     * orgSetForOrder only when its number is new to this instance, so a second node with the same
     * number under another parent adds no id.
     */
    protected void getAllOrgNums(List<IDNumberTreeNode> allChildrens, Set<String> allOrgNums, Set<Long> notMergeSet) {
        Map<String, Long> numbertoid = new HashMap<>();
        if (this.orgNumSetForOrder == null) {
            this.orgNumSetForOrder = new HashSet<>(16);
        }
        for (IDNumberTreeNode idNumberTreeNode : allChildrens) {
            if (!notMergeSet.contains(idNumberTreeNode.getId())) {
                String parentNumber = idNumberTreeNode.getParent().getNumber();
                String number = idNumberTreeNode.getNumber();
                allOrgNums.add(number);
                allOrgNums.add(parentNumber + "_" + number);
                if (this.orgNumSetForOrder.add(number)) {
                    numbertoid.putIfAbsent(number, idNumberTreeNode.getId());
                }
            }
        }
        if (this.orgSetForOrder == null) {
            this.orgSetForOrder = new HashSet<>(16);
        }
        this.orgSetForOrder.addAll(numbertoid.values());
    }


    /**
     * id and sid are selected only when rows are not aggregated, since grouped rows have no single
     * key. Dimension columns follow in request order, then extended columns. Example: dims
     * [Entity], extended [amt] give "id,sid,<entity field>,<amt field>".
     */
    protected String getSelectCols(EdQueryComInfo edQueryComInfo, boolean needSum) {
        StringJoiner stringJoiner = new StringJoiner(",");
        if (!needSum) stringJoiner.add("id").add("sid");
        // add dim columns
        String[] dimSelects = edQueryComInfo.getDimselects();
        if (dimSelects != null) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimSelects);
            Arrays.stream(dimSelects).forEach(dimSelect -> stringJoiner.add(fieldMappedForDims.get(dimSelect)));
        }

        // add extend columns
        String[] extSelects = edQueryComInfo.getExtselects();
        if (extSelects != null) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extSelects);
            Arrays.stream(extSelects).forEach(extSelect -> stringJoiner.add(fieldMappedForCols.get(extSelect)));
        }
        return stringJoiner.toString();
    }

    // 不需要聚合时，行上带回主键和子主键
    public EDRow[] fillRows(List<Row> dynamicObjects, EdQueryComInfo edCommandInfo) {
        // No rows gives an empty array, before any mapping is read.
        if (dynamicObjects.size() == 0) return new EDRow[0];
        EDRow[] rows = new EDRow[dynamicObjects.size()];
        Map<String, String> fieldMappedForCols = this.getFieldMappedForCols(edCommandInfo);
        Map<String, String> fieldMappedForDims = this.getFieldMappedForDims(edCommandInfo);
        // Recomputed here and served from the same per-thread cache as in queryDataset, so id and
        // sid are read only when they were selected.
        boolean needSum = needSum(edCommandInfo);
        for (int i = 0; i < dynamicObjects.size(); i++) {
            Row dynamicObject = dynamicObjects.get(i);
            EDRow row = this.getEdRow(edCommandInfo, fieldMappedForCols, fieldMappedForDims, dynamicObject);
            // Aggregated rows carry no key. Otherwise the main key comes from id and the sub key
            // from sid as a string.
            if (!needSum) {
                row.setPkId(dynamicObject.getLong("id"));
                row.setSpkId(dynamicObject.getString("sid"));
            }
            rows[i] = row;
        }

        return rows;
    }

    /**
     * Returns null when no dimensions are selected; getEdRow treats a null map as "no mapping".
     */
    public Map<String, String> getFieldMappedForDims(EdQueryComInfo edCommandInfo) {
        String[] dimSelects = edCommandInfo.getDimselects();
        Map<String, String> fieldMappedForDims = null;
        if (dimSelects != null) {
            fieldMappedForDims = edCommandInfo.getFieldMappedForDims(dimSelects);
        }
        return fieldMappedForDims;
    }

    /**
     * Returns null when no extended columns are selected.
     */
    public Map<String, String> getFieldMappedForCols(EdQueryComInfo edCommandInfo) {
        String[] extSelects = edCommandInfo.getExtselects();
        Map<String, String> fieldMappedForCols = null;
        if (extSelects != null) {
            fieldMappedForCols = edCommandInfo.getFieldMappedForCols(extSelects);
        }
        return fieldMappedForCols;
    }

    protected EDRow getEdRow(EdQueryComInfo comInfo, Map<String, String> mfc, Map<String, String> mfd, Row dbrow) {
        return getEdRow(comInfo, mfc, mfd, dbrow, null);
    }

    /**
     * Builds one row in metaData column order. The extended-field mapping is tried first, then the
     * dimension mapping; a column with no mapping adds no value.
     */
    protected EDRow getEdRow(EdQueryComInfo comInfo, Map<String, String> mfc, Map<String, String> mfd, Row dbrow, BiPredicate<EDRow, String> defaultValue) {
        EDRow row;
        // A QueryCommand request gets an ExtendRow; all others get a plain EDRow over the same
        // metadata.
        if (comInfo instanceof QueryCommand) {
            row = new ExtendRow(this.metaData);
        } else {
            row = new EDRow(this.metaData);
        }
        List<EDColumn> colMetaDatas = this.metaData.getColMetaDatas();
        for (EDColumn edColumn : colMetaDatas) {
            String dimNumber = edColumn.getMdName();
            //先按照字段找，找不到再按照维度找
            String mapped = null;
            if (mfc != null) mapped = mfc.get(dimNumber);
            if (StringUtils.isEmpty(mapped) && mfd != null) mapped = mfd.get(dimNumber);
            if (mapped == null) continue;
            // When the predicate, given the row and the column name, returns true, the database
            // value for that column is not added.
            if (defaultValue != null && defaultValue.test(row, dimNumber)) continue;
            Object v = dbrow.get(mapped);
            // With date conversion on, Date values are stored as OLE Automation date numbers;
            // other values are stored as read.
            if (comInfo.isTransDate() && v instanceof Date) {
                //转为oadate
                row.addValue(DateTimeUtils.convertToOADate(dbrow.getDate(mapped)));
            } else
                row.addValue(v);
        }
        return row;
    }

    /**
     * Collects every descendant whose aggregation operator is ADD, plus the member itself if it is
     * ADD. Descendants come from the flat getAllChildren list, so an ADD grandchild counts even
     * under a non-ADD child.
     */
    protected Set<String> getAllAddChildrenNumbers(String modelNumber, String dimNumber, String memberNumber) {
        // 只取聚合方式为加的下级成员及自身
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren();
        Set<String> numbers = Sets.newHashSet();
        for (IDNumberTreeNode idNumberTreeNode : allChildren) {
            if (AggOprtEnum.ADD.name.equals(idNumberTreeNode.getAggOprt())) {
                numbers.add(idNumberTreeNode.getNumber());
            }
        }
        if (AggOprtEnum.ADD.name.equals(memberByNumber.getAggOprt())) {
            //作为父节点
            numbers.add(memberByNumber.getNumber());
        }
        return numbers;
    }

    /**
     * Maps ERpt→Rpt, EIRpt→IRpt and ERAdj→RAdj; any other process, null included, is returned
     * unchanged. The default branch cannot be reached because the set check comes first.
     */
    public static String getSwitchProcess(String process) {
        if (processByRpt.contains(process)) {
            switch (process) {
                case "ERpt":
                    return "Rpt";
                case "EIRpt":
                    return "IRpt";
                case "ERAdj":
                    return "RAdj";
                default:
                    return "Rpt";
            }
        }
        return process;
    }

    /**
     * Numbers of the extended model's fields marked for unique check, kept in the global cache
     * under the model id and data model number.
     */
    public static List<String> getExtModelUniqueFields(EdQueryComInfo edQueryComInfo) {
        return GlobalCacheServiceHelper.getOrLoadNode("edqs" + edQueryComInfo.getModelId() + edQueryComInfo.getDatamodel(), () -> {
            QFilter extModelFileter = new QFilter("number", "=", edQueryComInfo.getDatamodel());
            extModelFileter.and(new QFilter("model", "=", edQueryComInfo.getModelId()));
            // Finds the extended model by its number within the model; its id loads the field
            // entries.
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{extModelFileter});
            ExtendsModel extModel = new ExtendsModel(dy.getLong("id"));
            List<FieldEntry> fieldList = extModel.getFieldEntry();
            List<String> uniqueList = fieldList.stream().filter(f -> f.getUniqueCheck()).map(f -> f.getNumber()).collect(Collectors.toList());
            return uniqueList;
        });
    }


    /**
     * 构造查询过滤条件
     *
     * @param edQueryComInfo
     * @return
     */
    private QFilter getQueryFilter(EdQueryComInfo edQueryComInfo) {
        // The modelnumber condition starts the normal-path filter. The combination clauses, data
        // model and other dimension filters are ANDed onto it below.
        QFilter lastFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber());
        // Original-data path: model number, data model, every dimension filter in both
        // setDimfilter passes and any custom filter, with no combination expansion.
        if (edQueryComInfo.isQueryOriData()) {
            QFilter qFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber()).and("datamodel", "=", edQueryComInfo.getDatamodel());
            Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimFilter.keySet().toArray(new String[0]));

            setDimfilter(edQueryComInfo, qFilter, dimFilter, fieldMappedForDims, true);
            setDimfilter(edQueryComInfo, qFilter, dimFilter, fieldMappedForDims, false);
            if (edQueryComInfo.getCustomFilter() != null) {
                qFilter.and(edQueryComInfo.getCustomFilter());
            }
            return qFilter;
        }
        /*实体、过程、审计思路三个维度组合后计算过滤范围的并集*/
        Map<String, List<Pair<String, String>>> pairs = new HashMap<>();
        Map<String, List<String>> ctxDimMap = new HashMap<>(); //参与工作环境取数的维度
        // Only entity, process and audit trail go into ctxDimMap; checkQueryInfo has already made
        // sure all three are present.
        for (Map.Entry<String, String[]> filter : edQueryComInfo.getDimFilter().entrySet()) {
            if (changeDim.contains(filter.getKey())) {
                List<String> values = Arrays.asList(filter.getValue());
                ctxDimMap.put(filter.getKey(), values);
            }
        }
        // Cross product per entity. Example: entities [A,B], process [P], audit trails [X,Y] give
        // A→[(P,X),(P,Y)] and B→[(P,X),(P,Y)].
        ctxDimMap.get(DimTypesEnum.ENTITY.getNumber()).forEach(entity1 -> {
            List<Pair<String, String>> list = new ArrayList<>();
            ctxDimMap.get(DimTypesEnum.PROCESS.getNumber()).forEach(process1 -> {
                ctxDimMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).forEach(auditTrail -> {
                    list.add(Pair.onePair(process1, auditTrail));
                });
            });
            pairs.put(entity1, list);
        });
        QFilter tempFilter = null;
        //实体 -> 过程 -> 审计思路集合
        Map<String, Map<String, Set<String>>> mapping = new HashMap<>(16);
        for (Map.Entry<String, List<Pair<String, String>>> pairMap : pairs.entrySet()) {
            String entity = pairMap.getKey();
            for (Pair<String, String> pair : pairMap.getValue()) {
                // The process is switched (for example ERpt to Rpt) before the mapping lookup.
                String process = getSwitchProcess(pair.p1);
                String aduittrial = pair.p2;
                Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entity, process, aduittrial, edQueryComInfo);
                for (Map.Entry<String, Map<String, Set<String>>> mapEntry : mappingFilter.entrySet()) {
                    // Merges each combination's map into mapping. Processes already present for an
                    // org have their audit-trail sets united; new orgs and processes are added as
                    // they are.
                    if (mapping.containsKey(mapEntry.getKey())) {
                        Map<String, Set<String>> map = mapping.get(mapEntry.getKey());
                        for (Map.Entry<String, Set<String>> entry : mapEntry.getValue().entrySet()) {
                            Set<String> strings = map.get(entry.getKey());
                            if (strings != null) {
                                strings.addAll(entry.getValue());
                            } else {
                                map.put(entry.getKey(), entry.getValue());
                            }
                        }
                    } else {
                        mapping.put(mapEntry.getKey(), mapEntry.getValue());
                    }
                }
            }
        }
        // No org came out of the expansion, so an always-false condition makes the query return
        // nothing.
        if (mapping.isEmpty()) {
            return new QFilter("1", "!=", 1);
        }
        //按相同的组织、过程、审计思路合并后生成过滤条件
        List<Pair<Set<String>, Pair<Set<String>, Set<String>>>> list = reorganizeMapping(mapping);
        // Each regrouped (orgs, (processes, audit trails)) group becomes one clause, and the
        // clauses are ORed together.
        for (Pair<Set<String>, Pair<Set<String>, Set<String>>> pairPair : list) {
            if (tempFilter == null) {
                tempFilter = mappingToFilter(pairPair.p1, pairPair.p2.p1, pairPair.p2.p2, edQueryComInfo);
            } else {
                tempFilter.or(mappingToFilter(pairPair.p1, pairPair.p2.p1, pairPair.p2.p2, edQueryComInfo));
            }
        }
        // addOtherFilter appends to the filter returned by lastFilter.and(tempFilter), and
        // lastFilter is what this method returns.
        addOtherFilter(edQueryComInfo, lastFilter.and(tempFilter));
        return lastFilter;
    }

    /**
     * One clause: org in the set, and process in its set, and audit trail in its set.
     */
    private QFilter mappingToFilter(Set<String> org, Set<String> process, Set<String> auditTrail, EdQueryComInfo edQueryComInfo) {
        // An empty org set gives an always-true clause.
        if (org.isEmpty()) return new QFilter("1", "=", 1);
        QFilter filter = new QFilter("org", "in", org);
        filter.and("process", "in", process).and("audittrail", "in", auditTrail);
        return filter;
    }

    /**
     * Adds the data model, the index dimensions, the other dimensions, the extended-column filters
     * and the custom filter to the given filter.
     */
    protected void addOtherFilter(EdQueryComInfo edQueryComInfo, QFilter filter) {
        Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(edQueryComInfo.getDimFilter().keySet().toArray(new String[0]));
        filter.and("datamodel", "=", edQueryComInfo.getDatamodel());
        // A QueryCommand filters only the index dimensions, each with its own comparison operator;
        // other dimensions get no condition in this branch.
        if (edQueryComInfo instanceof QueryCommand) {
            if (fieldMappedForDims.size() != 0) {
                for (Map.Entry<String, String[]> entry : edQueryComInfo.getDimFilter().entrySet()) {
                    String dimNumber = entry.getKey();
                    String[] filterValue = entry.getValue();
                    if (!INDEX_DIM.contains(dimNumber)) continue;
                    String mapped = fieldMappedForDims.get(dimNumber);

                    String qcp = ((QueryCommand) edQueryComInfo).getDimQcpMap().get(dimNumber);
                    if (filterValue != null) {
                        // A first value holding commas is split into several values. Example:
                        // ["A,B"] becomes ["A","B"] for the operator.
                        if (filterValue[0].contains(",")) {
                            filter.and(mapped, qcp, filterValue[0].split(","));
                        } else {
                            filter.and(mapped, qcp, filterValue);
                        }
                    }
                }
            }

        } else {
            // Non-command requests filter scenario, year, period and currency with "in" over every
            // selected member.
            for (Map.Entry<String, String[]> entry : edQueryComInfo.getDimFilter().entrySet()) {
                String dimNumber = entry.getKey();
                String[] filterValue = entry.getValue();
                if (!INDEX_DIM.contains(dimNumber)) continue;
                String mapped = fieldMappedForDims.get(dimNumber);
                filter.and(mapped, "in", filterValue);
            }
            // Then every dimension outside the seven context ones, using the same more-than-half
            // "not in" switch for intercompany and my-company as setDimfilter.
            for (Map.Entry<String, String[]> entry : edQueryComInfo.getDimFilter().entrySet()) {
                String dimNumber = entry.getKey();
                String[] filterValue = entry.getValue();
                if (ctxDim.contains(dimNumber)) continue;
                String mapped = fieldMappedForDims.get(dimNumber);
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber) || DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber)) {
                    // 选中成员超过半数时改用 not in 过滤
                    Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), edQueryComInfo.getModelId());
                    int memberSize = allNodeFromCache.size();
                    if (memberSize - filterValue.length < filterValue.length) {
                        Set<String> in_Filter = Sets.newHashSet(filterValue);
                        Set<String> numbers = allNodeFromCache.values().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                        numbers.removeAll(in_Filter);
                        filter.and(mapped, "not in", numbers);
                    } else {
                        filter.and(mapped, "in", filterValue);
                    }
                } else {
                    filter.and(mapped, "in", filterValue);
                }
            }

        }

        // Extended-column value filters: each mapped field must be in its listed values.
        Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(edQueryComInfo.getFilter().keySet().toArray(new String[0]));
        if (fieldMappedForCols.size() != 0) {
            edQueryComInfo.getFilter().forEach((colNumber, filterValue) -> {
                String mapped = fieldMappedForCols.get(colNumber);
                filter.and(mapped, "in", filterValue);
            });
        }
        if (edQueryComInfo.getCustomFilter() != null) {
            filter.and(edQueryComInfo.getCustomFilter());
        }
    }


    /**
     * 将 组织 -> 过程 -> 审计思路 的映射合并为 组织集合 -> (过程集合, 审计思路集合)
     *
     * @param map
     * @return
     */
    private List<Pair<Set<String>, Pair<Set<String>, Set<String>>>> reorganizeMapping(Map<String, Map<String, Set<String>>> map) {
        //Map<组织，Map<过程，Set<审计思路>>>
        Map<String, List<Pair<Set<String>, Set<String>>>> first = new HashMap<>(8);
        // Step one, per org: processes whose audit-trail sets are equal (same size and
        // containsAll) are merged into one (processes, audit trails) pair.
        for (Map.Entry<String, Map<String, Set<String>>> entry : map.entrySet()) {
            //按相同的审计思路集合合并过程
            List<Pair<Set<String>, Set<String>>> list = new LinkedList<>();
            for (Map.Entry<String, Set<String>> pair : entry.getValue().entrySet()) {
                Set<String> src = null;
                for (Pair<Set<String>, Set<String>> tarPair : list) {
                    if (tarPair.p2.size() == pair.getValue().size() && tarPair.p2.containsAll(pair.getValue())) {
                        src = tarPair.p1;
                        tarPair.p1.add(pair.getKey());
                        break;
                    }
                }
                // No pair with an equal audit-trail set yet, so a new pair starts with copies of
                // the number and the set.
                if (src == null) {
                    list.add(Pair.onePair(new HashSet<>(Collections.singletonList(pair.getKey())), new HashSet<>(pair.getValue())));
                }
            }
            first.put(entry.getKey(), list);
        }
        //开始二次步骤转换
        List<Pair<Set<String>, Pair<Set<String>, Set<String>>>> second = new ArrayList<>();
        // Step two: orgs whose (process set, audit-trail set) pairs are equal are merged. Example:
        // A and B each with P1→{X} and P2→{X} become one entry ({A,B}, ({P1,P2},{X})).
        for (Map.Entry<String, List<Pair<Set<String>, Set<String>>>> entry : first.entrySet()) {
            List<Pair<Set<String>, Set<String>>> val = entry.getValue();
            for (Pair<Set<String>, Set<String>> setSetPair : val) {
                Set<String> src = null;
                for (Pair<Set<String>, Pair<Set<String>, Set<String>>> temp : second) {
                    // Both sets must match by size and content. One org can appear in several
                    // entries if it has several pairs.
                    if (temp.p2.p1.size() == setSetPair.p1.size() && temp.p2.p1.containsAll(setSetPair.p1)
                            && temp.p2.p2.size() == setSetPair.p2.size() && temp.p2.p2.containsAll(setSetPair.p2)) {
                        src = temp.p1;
                        temp.p1.add(entry.getKey());
                        break;
                    }
                }
                if (src == null) {
                    second.add(Pair.onePair(new HashSet<>(Collections.singletonList(entry.getKey())), setSetPair));
                }
            }
        }
        // Each entry becomes one OR branch in getQueryFilter, so merging cuts the number of
        // clauses.
        return second;
    }


    /**
     * 取实体、过程、审计思路对应的过滤映射
     *
     * @param entity         实体
     * @param process        过程
     * @param auditTrail     审计
     * @param edQueryComInfo 查询参数
     * @return 所属实体，过程，审计思路
     */
    protected Map<String, Map<String, Set<String>>> getMappingFilter(String entity, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        // A leaf entity always uses the simple process and audit-trail expansion for itself.
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), entity);
        Map<String, Map<String, Set<String>>> map = new HashMap<>(); //所有的 map 放在一个map里
        if (entityMember.isLeaf()) {
            map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
        } else if (!edQueryComInfo.getGroupObject().getBoolean("isparticipmerge") && !edQueryComInfo.isUseForOrgSave()) {
            // Entity not in merge and not org save: processes in the CT subtree (except CSTE) read
            // the children directly through getCTDirectMap; other processes use the simple map.
            List<IDNumberTreeNode> bpProcessAndSelf = getBPProcessAndSelf(MemberReader.findProcessMemberByNum(edQueryComInfo.getModelNum(), "CT"));
            if (bpProcessAndSelf.stream().anyMatch((pro) -> process.equals(pro.getNumber())) && !"CSTE".equals(process)) {
                map = getCTDirectMap(entity, process, auditTrail, edQueryComInfo);
            } else {
                map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
            }
        } else {
            // Entity in merge or org save: the CCTotal subtree goes to getCCTotalMap, the CT
            // subtree (except CSTE) goes to getCTMap, and anything else uses the simple map.
            List<IDNumberTreeNode> bpProcessAndSelf = getBPProcessAndSelf(MemberReader.findProcessMemberByNum(edQueryComInfo.getModelNum(), "CCTotal"));
            if (bpProcessAndSelf.stream().anyMatch((pro) -> process.equals(pro.getNumber()))) {
                map = getCCTotalMap(entity, process, auditTrail, edQueryComInfo);
            } else {
                bpProcessAndSelf = getBPProcessAndSelf(MemberReader.findProcessMemberByNum(edQueryComInfo.getModelNum(), "CT"));
                if (bpProcessAndSelf.stream().anyMatch((pro) -> process.equals(pro.getNumber())) && !"CSTE".equals(process)) {
                    //如果查询过程包含了CT，并且不是CSTE过程，则查询直接合并单元
                    map = getCTMap(entity, process, auditTrail, edQueryComInfo);
                } else {
                    map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
                }
            }
        }
        //处理带关联参与单位的过程参数数据
        if (OrgRelaProcessMembPool.isRelaProcess(process)) {
            //如果有执行单位
            if (edQueryComInfo.getParentOrg() != null) {
                // For a relation process the entity is added again under its parent_child number.
                // The parent comes from the request, then from the multi-org map (one key per
                // listed member), then from the org tree.
                entity = edQueryComInfo.getParentOrg() + "_" + entity;
                map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
            } else if (edQueryComInfo.getMulOrgNumMap().containsKey(entity)) {
                List<Long> mems = edQueryComInfo.getMulOrgNumMap().get(entity);
                for (Long mem : mems) {
                    // Each listed member id is resolved to its parent_son number, and each gets
                    // the simple map.
                    entity = MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), mem).getParent_SonNumber();
                    map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
                }
            } else {
                String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(edQueryComInfo.getModelNum(), entity);
                entity = parentOrgBaseNumber + "_" + entity;
                map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
            }
        }
        return map;
    }

    /**
     * 组合过程：审计思路属于 EntityInput 时，查询合并单位及其下级组织的数据，否则按普通过滤
     *
     * @param entity
     * @param process
     * @param auditTrail
     * @return
     */
    private Map<String, Map<String, Set<String>>> getCCTotalMap(String entity, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        // Report processes with an entity-input audit trail read the merge org and its members;
        // any other combination falls back to the simple map for the entity.
        Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(16);
        if (this.isProcessOnEIRpt(process)) {
            if (isAuditTrailOnEntityInput(auditTrail)) {
                map = getMergeOrgIrptEntityInput(entity, process, auditTrail, edQueryComInfo);
            } else {
                map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
            }
        } else {
            map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
        }
        return map;
    }


    /**
     * 组织不参与合并时，CT 及其下级过程的过滤映射
     */
    private Map<String, Map<String, Set<String>>> getCTDirectMap(String entity, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        // Mapping for a non-merging group: data is mostly read from the entity's direct children
        // (those kept by getAllChildMergeOrg) under the base processes of the total process.
        Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(16);
        // The entity node is resolved the same way as everywhere else, so a main-org or multi-org
        // node with the same number is preferred.
        IDNumberTreeNode entityMem = getSourceEntityMember(entity, edQueryComInfo);
        Set<String> allOrgNums = this.getAllChildMergeOrg(edQueryComInfo, entity, entityMem);
        List<IDNumberTreeNode> children = new ArrayList<>(entityMem.getChildren());
        // Only direct children that passed the merge exclusion are kept.
        children.removeIf(child -> !allOrgNums.contains(child.getNumber()));
        List<String> bps = getCommonBps(process);
        switch (process) {
            case "CT":
                // CT with ATTotal: every base process of CT, through getCommonNoMergeModel.
                if ("ATTotal".equals(auditTrail)) {
                    for (String bp : bps) {
                        getCommonNoMergeModel(entity, auditTrail, edQueryComInfo, map, children, bp);
                    }
                } else if ("RptDS".equals(auditTrail)) {
                    // RptDS: each kept child's IRpt under ATTotal.
                    for (IDNumberTreeNode child : children) {
                        map.putIfAbsent(child.getNumber(), new HashMap<>(16));
                        map.get(child.getNumber()).putAll(getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
                    }
                } else if ("EntityInput".equals(auditTrail) || "DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
                    // Data-source audit trails read each child's IRpt under that same audit trail.
                    for (IDNumberTreeNode child : children) {
                        map.putIfAbsent(child.getNumber(), new HashMap<>(16));
                        map.get(child.getNumber()).putAll(getSimpleMap("IRpt", auditTrail, edQueryComInfo));
                    }
                } else {
                    // Any other audit trail: every base process but IRpt, with ADJE swapped for
                    // ATTotal. Example: CT with ADJE reads RAdj, ADJ, ... under ATTotal.
                    for (String bp : bps) {
                        if ("IRpt".equals(bp)) continue;
                        String tempAT = "ADJE".equals(auditTrail) ? "ATTotal" : auditTrail;
                        getCommonNoMergeModel(entity, tempAT, edQueryComInfo, map, children, bp);
                    }
                }
                break;
            // SRPT follows the CT rules, except that other audit trails read only RAdj.
            case "SRPT":
                if ("ATTotal".equals(auditTrail)) {
                    for (String bp : bps) {
                        getCommonNoMergeModel(entity, auditTrail, edQueryComInfo, map, children, bp);
                    }
                } else if ("RptDS".equals(auditTrail)) {
                    for (IDNumberTreeNode child : children) {
                        map.putIfAbsent(child.getNumber(), new HashMap<>(16));
                        map.get(child.getNumber()).putAll(getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
                    }
                } else if ("EntityInput".equals(auditTrail) || "DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
                    for (IDNumberTreeNode child : children) {
                        map.putIfAbsent(child.getNumber(), new HashMap<>(16));
                        map.get(child.getNumber()).putAll(getSimpleMap("IRpt", auditTrail, edQueryComInfo));
                    }
                } else {
                    getCommonNoMergeModel(entity, auditTrail, edQueryComInfo, map, children, "RAdj");
                }
                break;
            case "ADJT":
            case "SADJ":
            case "SCADJ":
            case "SCCADJ":
            case "EJET":
            case "SEJE":
                // Adjustment totals hold no data-source rows, so these audit trails return an
                // empty map.
                if ("RptDS".equals(auditTrail) || "EntityInput".equals(auditTrail) || "DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
                    return map;
                }
                for (String bp : bps) {
                    // ATTotal is narrowed to ADJE for adjustment processes; any other audit trail
                    // is used as given.
                    String tempAT = "ATTotal".equals(auditTrail) ? "ADJE" : auditTrail;
                    getCommonNoMergeModel(entity, tempAT, edQueryComInfo, map, children, bp);
                }
                break;
            case "DEJE":
            case "DADJ": {
                // 去掉 RptDS 及其直接下级审计思路
                Map<String, Set<String>> simpleMap = getSimpleMap(process, auditTrail, edQueryComInfo);
                // DEJE/DADJ: the simple map with RptDS and its direct children removed from the
                // audit-trail set. The set is shared by every process key, so one removal covers
                // all.
                for (Set<String> value : simpleMap.values()) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), SysDimensionEnum.AuditTrail.getNumber(), "RptDS");
                    value.remove(node.getNumber());
                    if (!node.isLeaf()) {
                        for (IDNumberTreeNode child : node.getChildren()) {
                            value.remove(child.getNumber());
                        }
                    }
                }
                map.put(entity, simpleMap);
                break;
            }
            default:
                map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
                break;
        }
        return map;
    }

    private void getCommonNoMergeModel(String entity, String auditTrail, EdQueryComInfo edQueryComInfo, Map<String, Map<String, Set<String>>> map, List<IDNumberTreeNode> children, String bp) {
        // DADJ and DEJE data is kept on the entity itself, not on its children.
        if ("DADJ".equals(bp) || "DEJE".equals(bp)) {
            //DADJ/DEJE 取自身成员的数据
            map.putIfAbsent(entity, new HashMap<>(16));
            map.get(entity).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
        } else {
            for (IDNumberTreeNode child : children) {
                String key = child.getNumber();
                // Relation processes key the child as entity_child; other processes use the plain
                // child number.
                if (OrgRelaProcessMembPool.isRelaProcess(bp)) {
                    key = entity + "_" + child.getNumber();
                }
                map.putIfAbsent(key, new HashMap<>(16));
                // putAll merges process entries into any existing org map; a later base process
                // with the same key replaces the earlier audit-trail set.
                map.get(key).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
            }
        }
    }


    /**
     * 组织参与合并时，CT 及其下级过程的过滤映射
     */
    private Map<String, Map<String, Set<String>>> getCTMap(String entity, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        // Mapping for a merging group. allOrgNums drops the entity and its own entity_child
        // entries, and partOrgNums keeps only plain numbers. Example: entity M with children A and
        // B, and A with child A1, gives {A,B,A1,A_A1} after removal and {A,B,A1} as partOrgNums.
        Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(8);
        IDNumberTreeNode entityMem = getSourceEntityMember(entity, edQueryComInfo);
        Set<String> allOrgNums = this.getAllChildMergeOrg(edQueryComInfo, entity, entityMem);
        allOrgNums.remove(entity);
        allOrgNums.removeIf(org -> org.contains("_") && entity.equals(org.split("_")[0]));
        Set<String> partOrgNums = new HashSet<>(allOrgNums);
        partOrgNums.removeIf(num -> num.contains("_"));
        List<String> bps = getCommonBps(process);
        switch (process) {
            case "CT":
                // CT with ATTotal: M's own DADJ/DEJE, every plain org's CCTotal expansion, then
                // each direct child's base processes. Leaf children take only relation processes.
                if ("ATTotal".equals(auditTrail)) {
                    //当前成员DADJ/DEJE过程的数据
                    map.put(entity, getSimpleMap("DADJ", "ATTotal", edQueryComInfo));
                    map.get(entity).putAll(getSimpleMap("DEJE", "ATTotal", edQueryComInfo));
                    this.getAllChildEirpt(edQueryComInfo, map, partOrgNums, "CCTotal");
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            for (String bp : bps) {
                                if (!OrgRelaProcessMembPool.isRelaProcess(bp) && child.isLeaf()) continue;
                                String key = OrgRelaProcessMembPool.isRelaProcess(bp) ? entity + "_" + child.getNumber() : child.getNumber();
                                map.putIfAbsent(key, new HashMap<>(16));
                                map.get(key).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
                            }
                        }
                    }
                } else if ("RptDS".equals(auditTrail)) {
                    // RptDS reads IRpt under ATTotal for every plain org below, expanding non-leaf
                    // orgs through getMergeOrgIrptEntityInput.
                    this.getAllChildEirpt(edQueryComInfo, map, partOrgNums, "IRpt");
                } else if ("EntityInput".equals(auditTrail)) {
                    // EntityInput: non-leaf orgs read Rpt plus DADJ/DEJE and their members; leaf
                    // orgs read IRpt under ATTotal.
                    for (String allOrgNum : partOrgNums) {
                        if (!MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), allOrgNum).isLeaf()) {
                            map.putAll(getMergeOrgIrptEntityInput(allOrgNum, "Rpt", "ATTotal", edQueryComInfo));
                        } else {
                            map.put(allOrgNum, this.getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
                        }
                    }
                } else if ("DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
                    // Data-source audit trails read each kept direct child's IRpt under that audit
                    // trail.
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            map.put(child.getNumber(), getSimpleMap("IRpt", auditTrail, edQueryComInfo));
                        }
                    }
                } else {
                    // 查询各个组织CCTotal过程下的所有数据
                    Set<String> allProcessNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), "CCTotal");
                    // Other audit trails read the ADD processes under CCTotal, minus IRpt and
                    // EIRpt, plus DEJE and DADJ. ADJE expands to its ADD audit-trail subtree.
                    allProcessNumbers.remove("IRpt");
                    allProcessNumbers.remove("EIRpt");
                    allProcessNumbers.add("DEJE");
                    allProcessNumbers.add("DADJ");
                    Set<String> totalAuditTails;
                    if ("ADJE".equals(auditTrail)) {
                        totalAuditTails = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), "ADJE");
                    } else {
                        totalAuditTails = Sets.newHashSet(auditTrail);
                    }
                    // mergeOrgs is recomputed, so it again holds the entity and its entity_child
                    // entries.
                    Set<String> mergeOrgs = getAllChildMergeOrg(edQueryComInfo, entity, entityMem);
                    for (String tempProcess : allProcessNumbers) {
                        for (String allOrgNum : mergeOrgs) {
                            map.putIfAbsent(allOrgNum, new HashMap<>(16));
                            // Relation processes go only to parent_child keys, and other processes
                            // only to plain org keys.
                            if (allOrgNum.contains("_") && OrgRelaProcessMembPool.isRelaProcess(tempProcess)) {
                                map.get(allOrgNum).put(tempProcess, totalAuditTails);
                            } else if (!allOrgNum.contains("_") && !OrgRelaProcessMembPool.isRelaProcess(tempProcess)) {
                                map.get(allOrgNum).put(tempProcess, totalAuditTails);
                            }
                        }
                    }
                }
                break;
            case "SRPT":
                if ("ATTotal".equals(auditTrail)) {
                    // ERpt is switched to Rpt inside getAllChildEirpt, and all collected orgs,
                    // parent_child forms included, are used here.
                    this.getAllChildEirpt(edQueryComInfo, map, allOrgNums, "ERpt");
                } else if ("RptDS".equals(auditTrail)) {
                    this.getAllChildEirpt(edQueryComInfo, map, allOrgNums, "IRpt");
                } else if ("EntityInput".equals(auditTrail)) {
                    for (String allOrgNum : partOrgNums) {
                        if (!MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), allOrgNum).isLeaf()) {
                            map.putAll(getMergeOrgIrptEntityInput(allOrgNum, "Rpt", "ATTotal", edQueryComInfo));
                        } else {
                            map.put(allOrgNum, this.getSimpleMap("IRpt", "ATTotal", edQueryComInfo));
                        }
                    }
                } else if ("DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            map.put(child.getNumber(), getSimpleMap("IRpt", auditTrail, edQueryComInfo));
                        }
                    }
                } else if ("ADJE".equals(auditTrail)) {
                    // ADJE and other audit trails read RAdj on each kept direct child, under the
                    // given audit trail.
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            map.put(child.getNumber(), getSimpleMap("RAdj", "ADJE", edQueryComInfo));
                        }
                    }
                } else {
                    for (IDNumberTreeNode child : entityMem.getChildren()) {
                        if (allOrgNums.contains(child.getNumber())) {
                            map.put(child.getNumber(), getSimpleMap("RAdj", auditTrail, edQueryComInfo));
                        }
                    }
                }
                break;
            case "ADJT":
            case "SADJ":
            case "SCADJ":
            case "SCCADJ":
            case "EJET":
            case "SEJE":
                // These adjustment processes hold no data-source rows, so the result is an
                // immutable empty map.
                if ("RptDS".equals(auditTrail) || "EntityInput".equals(auditTrail) || "DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail)) {
                    return Collections.emptyMap();
                }
                // Same child walk as CT with ATTotal: leaf children take only relation processes,
                // and relation processes are keyed as entity_child.
                for (IDNumberTreeNode child : entityMem.getChildren()) {
                    if (allOrgNums.contains(child.getNumber())) {
                        for (String bp : bps) {
                            if (!OrgRelaProcessMembPool.isRelaProcess(bp) && child.isLeaf()) continue;
                            String key = OrgRelaProcessMembPool.isRelaProcess(bp) ? entity + "_" + child.getNumber() : child.getNumber();
                            map.putIfAbsent(key, new HashMap<>(16));
                            map.get(key).putAll(getSimpleMap(bp, auditTrail, edQueryComInfo));
                        }
                    }
                }
                //ADJT/EJET 时也查询自身成员
                if ("ADJT".equals(process) || "EJET".equals(process)) {
                    // ADJT and EJET also read the entity's own data for the process.
                    map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
                }
                break;
            default:
                // DADJ and DEJE with a data-source audit trail give no rows; otherwise the entity
                // uses the simple map.
                if (("DADJ".equals(process) || "DEJE".equals(process)) &&
                        ("RptDS".equals(auditTrail) || "EntityInput".equals(auditTrail) || "DataCollection".equals(auditTrail) || "TraDif".equals(auditTrail))) {
                    return Collections.emptyMap();
                }
                map.put(entity, getSimpleMap(process, auditTrail, edQueryComInfo));
                break;
        }
        return map;
    }

    /**
     * Each org reads the switched process under ATTotal. A non-leaf org expands through
     * getMergeOrgIrptEntityInput, and putAll replaces any existing inner map for the same org
     * keys.
     */
    private void getAllChildEirpt(EdQueryComInfo edQueryComInfo, Map<String, Map<String, Set<String>>> map, Set<String> allOrgNums, String process) {
        for (String allOrgNum : allOrgNums) {
            if (!MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), allOrgNum).isLeaf()) {
                map.putAll(getMergeOrgIrptEntityInput(allOrgNum, getSwitchProcess(process), "ATTotal", edQueryComInfo));
            } else {
                map.put(allOrgNum, this.getSimpleMap(getSwitchProcess(process), "ATTotal", edQueryComInfo));
            }
        }
    }


    /**
     * 查询合并成员指定过程、审计思路及 DADJ/DEJE 的数据 + 下级参与合并组织 CCTotal 下各过程在 ATTotal 下的数据
     *
     * @param entity
     * @param process
     * @param auditTrail
     * @return
     */
    private Map<String, Map<String, Set<String>>> getMergeOrgIrptEntityInput(String entity, String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        // Merge-org mapping: the entity reads the given process and audit trail plus DADJ and DEJE
        // under ATTotal; each other merge org reads every ADD process under CCTotal across the ADD
        // audit trails under ATTotal.
        Map<String, Map<String, Set<String>>> map = new LinkedHashMap<>(8);
        // Both sets are computed once and reused, so every org entry shares the same audit-trail
        // set instance.
        Set<String> totalProcess = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), "CCTotal");
        Set<String> totalAuditTails = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
        Map<String, Set<String>> all = new LinkedHashMap<>(16);
        all.putAll(getSimpleMap(process, auditTrail, edQueryComInfo));
        all.putAll(getSimpleMap("DADJ", "ATTotal", edQueryComInfo));
        all.putAll(getSimpleMap("DEJE", "ATTotal", edQueryComInfo));
        map.put(entity, all);
        IDNumberTreeNode entityMem = getSourceEntityMember(entity, edQueryComInfo);
        Set<String> allOrgNums = this.getAllChildMergeOrg(edQueryComInfo, entity, entityMem);
        // The entity's own number is removed; its parent_child entries stay and receive relation
        // processes.
        allOrgNums.remove(entity);
        for (String mergeOrg : allOrgNums) {
            Map<String, Set<String>> tem = new LinkedHashMap<>();
            for (String processNumber : totalProcess) {
                // Relation processes go only to parent_child numbers and other processes only to
                // plain numbers, matching how these orgs are stored.
                if (mergeOrg.contains("_") && OrgRelaProcessMembPool.isRelaProcess(processNumber) || (!mergeOrg.contains("_") && !OrgRelaProcessMembPool.isRelaProcess(processNumber))) {
                    tem.put(processNumber, totalAuditTails);
                }
                //非叶子组织才查询DADJ/DEJE
                if (!mergeOrg.contains("_") && !MemberReader.findEntityMemberByNum(edQueryComInfo.getModelNum(), mergeOrg).isLeaf()) {
                    // Added inside the process loop, so with no CCTotal processes a non-leaf org
                    // gets no DADJ/DEJE entries either.
                    tem.put("DADJ", totalAuditTails);
                    tem.put("DEJE", totalAuditTails);
                }

            }
            // Every merge org gets an entry, possibly empty when no process fits its key form.
            map.put(mergeOrg, tem);
        }
        return map;
    }

    /**
     * Resolves the entity node by number, then prefers the main-org node when its number matches.
     * Finally the first member listed for that number in the multi-org map wins.
     */
    private static IDNumberTreeNode getSourceEntityMember(String entity, EdQueryComInfo edQueryComInfo) {
        IDNumberTreeNode entityMem = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(), DimTypesEnum.ENTITY.getNumber(), entity);
        if (edQueryComInfo.getMainOrgId() != 0) {
            IDNumberTreeNode tempEntity = MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), edQueryComInfo.getMainOrgId());
            if (entity.equals(tempEntity.getNumber())) entityMem = tempEntity;
        }
        if (edQueryComInfo.getMulOrgNumMap().containsKey(entity)) {
            entityMem = MemberReader.findEntityMemberById(edQueryComInfo.getModelId(), edQueryComInfo.getMulOrgNumMap().get(entity).get(0));
        }
        return entityMem;
    }

    /**
     * 获取过程对应的BP过程列表
     *
     * @return
     */
    private List<String> getCommonBps(String bp) {
        // Maps a total process to the base processes it covers. Example: CT gives eight, SRPT
        // gives IRpt and RAdj, and an unlisted process gives itself alone.
        List<String> bps;
        switch (bp) {
            case "CT":
                bps = Arrays.asList("IRpt", "RAdj", "ADJ", "CADJ", "CCADJ", "DADJ", "EJE", "DEJE");
                break;
            case "SRPT":
                bps = Arrays.asList("IRpt", "RAdj");
                break;
            case "ADJT":
                bps = Arrays.asList("ADJ", "CADJ", "CCADJ",
                        "DADJ");
                break;
            case "SADJ":
                bps = Collections.singletonList("ADJ");
                break;
            case "SCADJ":
                bps = Collections.singletonList("CADJ");
                break;
            case "SCCADJ":
                bps = Collections.singletonList("CCADJ");
                break;
            case "DADJ":
                bps = Collections.singletonList("DADJ");
                break;
            case "EJET":
                bps = Arrays.asList("EJE", "DEJE");
                break;
            case "SEJE":
                bps = Collections.singletonList("EJE");
                break;
            case "DEJE":
                bps = Collections.singletonList("DEJE");
                break;
            default:
                bps = Collections.singletonList(bp);
                break;
        }
        return bps;
    }

    /**
     * 普通过滤：自身及其子节点的所有审计思路
     *
     * @param process
     * @param auditTrail
     * @return
     */
    protected Map<String, Set<String>> getSimpleMap(String process, String auditTrail, EdQueryComInfo edQueryComInfo) {
        // Every process in the ADD expansion maps to one shared audit-trail set. Example: process
        // P (ADD) with ADD children P1 and P2 gives P, P1 and P2, each mapped to the same set.
        Map<String, Set<String>> map = new HashMap<>(8);
        Set<String> allProcessNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.PROCESS.getNumber(), process);
        // When neither the member nor any descendant is ADD, the given number alone is used, so
        // the map is never empty.
        if (allProcessNumbers.isEmpty()) allProcessNumbers.add(process);
        Set<String> allAuditTrailNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), auditTrail);
        if (allAuditTrailNumbers.isEmpty()) allAuditTrailNumbers.add(auditTrail);
        for (String processNumber : allProcessNumbers) {
            map.put(processNumber, allAuditTrailNumbers);
        }
        return map;
    }

    /**
     * Returns a new list of all descendants followed by the node itself, so callers can test
     * whether a process lies within a subtree.
     */
    protected List<IDNumberTreeNode> getBPProcessAndSelf(IDNumberTreeNode processMem) {
        List<IDNumberTreeNode> allChildren = new ArrayList<>(processMem.getAllChildren());
        allChildren.add(processMem);
        return allChildren;
    }

    protected static DataSet groupAndSum(DataSet ds, Set<String> groupby, List<String> sumfelds) {
        // With no grouping columns, null is passed to groupBy.
        GroupbyDataSet gds = ds.groupBy(groupby.isEmpty() ? null : groupby.toArray(new String[0]));
        if (!sumfelds.isEmpty()) {
            for (String sumfeld : sumfelds) {
                // Each summed column keeps its own name as the alias, so later steps and fillRows
                // find it under the same field.
                gds = gds.sum(sumfeld, sumfeld);
            }
        }
        ds = gds.finish();
        return ds;
    }

    /**
     * Created lazily, so callers always get a live, shared set that they can read or add to.
     */
    public Set<Long> getOrgSetForOrder() {
        if (this.orgSetForOrder == null) {
            this.orgSetForOrder = new HashSet<>(16);
        }
        return this.orgSetForOrder;
    }

    public void setOrgSetForOrder(Set<Long> orgSetForOrder) {
        this.orgSetForOrder = orgSetForOrder;
    }

    /**
     * Created lazily like the id set; it holds the numbers that getAllOrgNums has already
     * recorded.
     */
    public Set<String> getOrgNumSetForOrder() {
        if (this.orgNumSetForOrder == null) {
            this.orgNumSetForOrder = new HashSet<>(16);
        }
        return this.orgNumSetForOrder;
    }

    public void setOrgNumSetForOrder(Set<String> orgNumSetForOrder) {
        this.orgNumSetForOrder = orgNumSetForOrder;
    }
}

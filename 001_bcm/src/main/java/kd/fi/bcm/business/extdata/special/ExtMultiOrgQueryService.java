/*
 * Answers extended-data queries that span several organisations and hands the request to the
 * parent class whenever isSingle holds. queryNewDataSet drives the flow. queryDataset validates
 * the request and builds a filter, and building it fills the shared mappingList and orgCurMap
 * caches. transferDSToRows then keeps only the rows those caches allow, and creatNewDataSet wraps
 * the result with optional summing. The caches live on the instance and are only added to here, so
 * queryDataset must run before transferDSToRows, and later queries on the same instance also see
 * earlier mappings.
 */
package kd.fi.bcm.business.extdata.special;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtendDataCustomizedInput;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 多组织取数
 */
public class ExtMultiOrgQueryService extends ExtDataQueryService {

    private static final String ENTITYSIGNFORDB = "entity";

    /**
     * Name of the organisation column both in the query result and in the dimension selections;
     * every row's org value is read through it.
     */
    private static final String ORG_LABEL = "org";
    /**
     * Algo key passed to QueryServiceHelper when the extended entity is queried.
     */
    private static final String ALGO_KEY = "bcm_extmulorg";
    /**
     * Cache filled by getListMappingFilter. The outer key is a selected entity number and the
     * value is what getMappingFilter returned for it: data entity, then process, then the allowed
     * audit trail values. Entries build up across combinations and across calls on this instance.
     */
    private Map<String/*entity*/, Map<String/*entity*/, Map<String/*process*/, Set<String/*bot*/>>>> mappingList = new HashMap(16);

    /**
     * For each selected entity, the converted currency numbers gathered over all of its
     * year/period combinations; read only when considerCurrency is true.
     */
    private Map<String, Set<String>> orgCurMap = new HashMap(16);

    /**
     * Turns the queried dataset into EDRow values in two stages. A coarse prefilter drops rows
     * whose org/process/audit trail appears in no mapping at all. Then either each row is emitted
     * once for every selected entity that maps to it (org shown as a dimension), or once if any
     * selected entity maps to it (org not shown). Relies on the caches that queryDataset filled.
     */
    @Override
    protected EDRow[] transferDSToRows(DataSet ds, EdQueryComInfo edQueryComInfo) {

        if (isSingle(edQueryComInfo)) {
            return super.transferDSToRows(ds, edQueryComInfo);
        }
        // Union of all selected entities' mappings keyed by data entity, then process, used only
        // for the coarse prefilter below.
        Map<String, Map<String, Set<String>>> bothMapping = getBothMappingList(edQueryComInfo);
        //先过滤不满足条件数据，不在既没有其他mapping数据，又没有它本身的数据
        ds = ds.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                String entityNum = row.getString(ORG_LABEL);
                String processNum = row.getString(SysDimensionEnum.Process.getSign());
                String auditTrail = row.getString(SysDimensionEnum.AuditTrail.getSign());
                Map<String, Set<String>> mapping = bothMapping.get(entityNum);
                // A row passes only if its org is a key and its process lists its audit trail,
                // e.g. org E1, process P, audit trail A passes when bothMapping holds E1 → P → {A,
                // ...}.
                return mapping != null && mapping.get(processNum) != null && mapping.get(processNum).contains(auditTrail);
            }
        });

        List<EDRow> edRows = new LinkedList<>();
        Map<String, String> fieldMappedForDims = getFieldMappedForDims(edQueryComInfo);
        Map<String, String> fieldMappedForCols = getFieldMappedForCols(edQueryComInfo);
        // Currency is checked only when the original currency list names DC, PC or EC.
        final boolean considerCurrency = considerCurrency(edQueryComInfo);
        // With org as a displayed dimension, one source row can yield several output rows, one per
        // selected entity whose mapping covers it, each carrying that entity in the org column.
        if (fieldMappedForDims != null && fieldMappedForDims.containsKey(ORG_LABEL)) {
            //维度要显示org
            Set<String> orgs = mappingList.keySet();
            for (String org : orgs) {
                // Iterates a copy on each outer pass so that ds is still available for the next
                // selected entity.
                DataSet tempDs = ds.copy();
                for (Row row : tempDs) {
                    String entity = row.getString(ORG_LABEL);
                    String process = getSwitchProcess(row.getString(SysDimensionEnum.Process.getSign()));
                    String auditTrail = row.getString(SysDimensionEnum.AuditTrail.getSign());
                    String currency = row.getString(SysDimensionEnum.Currency.getSign());
                    boolean isRight = checkRowIsRight(org, entity, getSwitchProcess(process), auditTrail, currency, considerCurrency);
                    if (isRight) {
                        // The callback writes the selected entity in place of the source org and
                        // returns true only for the org field; every other field gets false.
                        edRows.add(getEdRow(edQueryComInfo, fieldMappedForDims, fieldMappedForCols, row, (edRow, field) -> {
                            if (ORG_LABEL.equals(field)) {
                                edRow.addValue(org);
                                return true;
                            }
                            return false;
                        }));

                    }
                }
            }
        } else {
            //维度不显示org，只有列显示org. 只用过滤下所有数据，然后组成组织列就好了。
            for (Row row : ds) {
                String entity = row.getString(ORG_LABEL);
                String process = getSwitchProcess(row.getString(SysDimensionEnum.Process.getSign()));
                String auditTrail = row.getString(SysDimensionEnum.AuditTrail.getSign());
                String currency = row.getString(SysDimensionEnum.Currency.getSign());
                // Without an org dimension a row is kept at most once, however many selected
                // entities map to it.
                boolean isRight = checkRowIsRight(entity, process, auditTrail, currency, considerCurrency);
                if (isRight) {
                    edRows.add(getEdRow(edQueryComInfo, fieldMappedForDims, fieldMappedForCols, row, null));
                }
            }
        }
        return edRows.toArray(new EDRow[0]);
    }

    /**
     * 判断映射关系中是否存在该对应关系
     *
     * @param org           选择的对象
     * @param entity        取数存取的组织
     * @param process       取数存取的Process
     * @param auditTrail    取数存取的Audittrail
     * @param currency      取数的币种
     * @param considerCurrency 是否考虑币种过滤
     */
    private boolean checkRowIsRight(String org, String entity, String process, String auditTrail, String currency, boolean considerCurrency) {
        // With currency checking on, the row fails at once unless the selected org's collected
        // currencies include the row currency, e.g. org O with {C1} rejects a C2 row before the
        // mapping is consulted.
        if (considerCurrency) {
            Set<String> curs = orgCurMap.get(org);
            if (curs == null || !curs.contains(currency)) {
                return false;
            }
        }
        // Walks org → entity → process → audit trail, and any missing level gives false.
        return mappingList.containsKey(org) && mappingList.get(org).containsKey(entity) && mappingList.get(org).get(entity).containsKey(process) && mappingList.get(org).get(entity).get(process).contains(auditTrail);
    }

    /**
     * 判断任一选择对象的映射关系中是否存在该对应关系
     */
    private boolean checkRowIsRight(String entity, String process, String auditTrail, String currency, boolean considerCurrency) {
        // Becomes true at the first selected entity that allows the currency (when checked) and
        // maps the entity/process/audit trail; an empty mappingList gives false.
        boolean result = false;
        if (considerCurrency) {
            for (Map.Entry<String, Map<String, Map<String, Set<String>>>> map : mappingList.entrySet()) {
                Set<String> curs = orgCurMap.get(map.getKey());
                if (curs != null && curs.contains(currency) && map.getValue().containsKey(entity)
                        && map.getValue().get(entity).containsKey(process)
                        && map.getValue().get(entity).get(process).contains(auditTrail)) {
                    result = true;
                    break;
                }
            }
            return result;
        }
        for (Map.Entry<String, Map<String, Map<String, Set<String>>>> map : mappingList.entrySet()) {
            if (map.getValue().containsKey(entity) && map.getValue().get(entity).containsKey(process)
                    && map.getValue().get(entity).get(process).contains(auditTrail)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Multi-org path. It checks that process and audit trail hold one value each and selects id,
     * sid, the mapped dimension and extended columns plus org. It appends the lower-cased context
     * dimensions that are not already selected and queries with the mapping-based filter. Building
     * that filter fills mappingList and orgCurMap.
     */
    @Override
    public DataSet queryDataset(EdQueryComInfo edQueryComInfo) {
        if (isSingle(edQueryComInfo)) {
            return super.queryDataset(edQueryComInfo);
        }
        checkQueryInfo(edQueryComInfo);

        String selectCols = getSelectCols(edQueryComInfo, false);

        Set<String> selectDim = edQueryComInfo.getDimselects() == null ? Collections.emptySet() : Sets.newHashSet(edQueryComInfo.getDimselects());

        //过滤后的维度,通过前端选择过滤
        StringJoiner sj = new StringJoiner(",");
        ctxDim.stream().filter(dim -> !selectDim.contains(dim))
                .forEach(dim -> sj.add(dim.toLowerCase()));
        // The guard skips the append when every context dimension is already selected, so no stray
        // comma is added.
        if (sj.length() > 0) {
            selectCols += "," + sj;
        }

        // 可以初筛一次
        return QueryServiceHelper.queryDataSet(ALGO_KEY, getExtendEntity(edQueryComInfo), selectCols, new QFilter[]{getFilter(edQueryComInfo)}, null);
    }

    /**
     * Builds the comma-separated column list: id and sid first, then the mapped dimension fields
     * in selection order, then org unless it is selected, then the mapped extended fields.
     * queryNewDataSet depends on this order when it reads fields from offset 2.
     */
    @Override
    protected String getSelectCols(EdQueryComInfo edQueryComInfo, boolean needSum) {
        StringJoiner stringJoiner = new StringJoiner(",");
        //ID是必须要有的
        stringJoiner.add("id").add("sid");

        String[] dimSelects = edQueryComInfo.getDimselects();
        if (dimSelects != null) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimSelects);
            for (String dim : dimSelects) {
                stringJoiner.add(fieldMappedForDims.get(dim));
            }
        }
        //必须包含ORG
        if (dimSelects == null || dimSelects.length == 0 || !Sets.newHashSet(dimSelects).contains(ORG_LABEL)) {
            stringJoiner.add(ORG_LABEL);
        }

        String[] extSelects = edQueryComInfo.getExtselects();
        if (extSelects != null) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extSelects);
            Arrays.stream(extSelects).forEach(extSelect -> stringJoiner.add(fieldMappedForCols.get(extSelect)));
        }

        return stringJoiner.toString();
    }

    /**
     * Entry point that returns the final dataset. metaData columns come from the dimension
     * selections and then the extended selections. The single path returns the raw query.
     * Otherwise rows are filtered and wrapped again with a RowMeta whose fields follow metaData's
     * columns.
     */
    @Override
    public DataSet queryNewDataSet(EdQueryComInfo edQueryComInfo) {

        String[] dimSelects = edQueryComInfo.getDimselects();
        String[] extSelects = edQueryComInfo.getExtselects();
        // Columns are added only while metaData is null, so the selections of the call that
        // creates it set the column layout.
        if (metaData == null) {
            metaData = new EDResultSetMetaData();
            if (dimSelects != null) {
                Arrays.stream(dimSelects)
                        .forEach(colName -> metaData.addColumnMeta(colName));
            }
            if (extSelects != null) {
                Arrays.stream(extSelects)
                        .forEach(colName -> metaData.addColumnMeta(colName));
            }
        }
        DataSet ds = queryDataset(edQueryComInfo);

        if (isSingle(edQueryComInfo)) {
            return ds;
        }

        // Must follow queryDataset, which filled mappingList and orgCurMap for the row checks.
        EDRow[] edRows = transferDSToRows(ds, edQueryComInfo);
        RowMeta rowMeta = ds.getRowMeta();
        Map<String, String> fieldMappedForDims = getFieldMappedForDims(edQueryComInfo);
        List<Field> fieldList = new ArrayList<>(10);
        // With org displayed, metadata column i takes query field i + 2, skipping id and sid, in
        // the order getSelectCols emits. Example: selections [org, account] map columns 0 and 1 to
        // fields 2 and 3.
        if (fieldMappedForDims != null && fieldMappedForDims.containsKey(ORG_LABEL)) {
            IntStream.range(0, metaData.getColMetaDatas().size()).forEach(index -> fieldList.add(rowMeta.getField(index + 2)));
        } else {
            // Otherwise each column is resolved by name: its mapped dimension field, else its
            // mapped extended field, else the column name itself.
            List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
            Map<String, String> mappedForDims = getFieldMappedForDims(edQueryComInfo);
            Map<String, String> mappedForCols = getFieldMappedForCols(edQueryComInfo);
            for (EDColumn column : colMetaDatas) {
                if (mappedForDims != null && mappedForDims.containsKey(column.getMdName())) {
                    fieldList.add(rowMeta.getField(mappedForDims.get(column.getMdName())));
                } else if (mappedForCols != null && mappedForCols.containsKey(column.getMdName())) {
                    fieldList.add(rowMeta.getField(mappedForCols.get(column.getMdName())));
                } else {
                    fieldList.add(rowMeta.getField(column.getMdName()));
                }

            }
        }

        // Closed only after its rows are copied into edRows and its field metadata has been read.
        ds.close();
        return creatNewDataSet(edQueryComInfo, new RowMeta(fieldList.toArray(new Field[0])), edRows);
    }

    /**
     * Wraps the EDRow array in an Algo dataset through ExtendDataCustomizedInput and, when a sum
     * is requested, groups and sums by the fields that fixGroupAndSumFileld fills in.
     */
    private DataSet creatNewDataSet(EdQueryComInfo edQueryComInfo, RowMeta rowMeta, EDRow[] edRows) {
        DataSet ds = Algo.create("bcm_extDataSet").createDataSet(new Input[]{
                new ExtendDataCustomizedInput(Arrays.asList(edRows), rowMeta)
        });
        if (edQueryComInfo.isNeedSum()) {
            //需求汇总，则以BOS内核聚合
            Set<String> groupBy = new HashSet<>();
            List<String> sumFields = new ArrayList<>();
            fixGroupAndSumFileld(edQueryComInfo, groupBy, sumFields);
            ds = groupAndSum(ds, groupBy, sumFields);
        }
        return ds;
    }


    /**
     * 未映射到多组织时，走正常方法
     *
     * @param edQueryComInfo
     */
    protected boolean isSingle(EdQueryComInfo edQueryComInfo) {
        // Single when every combine key's filter has at most one value, dimension selections exist
        // and org is not among them; a null selection array forces the multi-org path. Example: an
        // entity filter of [E1, E2] is not single.
        return COMBINE_KEYS.stream().noneMatch(key -> edQueryComInfo.getDimFilter().get(key).length > 1) && edQueryComInfo.getDimselects() != null && !Arrays.asList(edQueryComInfo.getDimselects()).contains(ORG_LABEL);
    }

    /**
     * On top of the parent's checks, process and audit trail may each carry at most one value,
     * because getListMappingFilter reads only their first element.
     */
    @Override
    protected void checkQueryInfo(EdQueryComInfo cI) {
        super.checkQueryInfo(cI);

        if (cI.getDimFilter().get(DimTypesEnum.PROCESS.getNumber()).length > 1 || cI.getDimFilter().get(DimTypesEnum.AUDITTRIAL.getNumber()).length > 1)
            throw new KDBizException("EdCommandInfo dimfilter is Overflow.");//$NON-NLS-1$
    }

    /**
     * 查询条件重新组合，将查出来的条件再通过映射的业务实体再次过滤
     *
     * @param cI
     */
    private QFilter getFilter(EdQueryComInfo cI) {
        // The base filter limits rows to the model; the mapping conditions are ANDed onto it.
        QFilter qFilter = new QFilter("modelnumber", "=", cI.getShowNumber());


        // Cartesian product of the filter values for each combine key; e.g. entities [E1, E2] and
        // periods [P1, P2] with one scenario and one year give four combinations.
        List<List<String>> combines = Lists.cartesianProduct(COMBINE_KEYS.stream().map(key -> Arrays.asList(cI.getDimFilter().get(key))).collect(Collectors.toList()));

        List<Map<String/*entity*/, Map<String/*process*/, Set<String/*bot*/>>>> mappingList = getListMappingFilter(combines, cI);
        // An empty list means there were no combinations, e.g. one key had an empty filter array;
        // the condition 1 != 1 then matches nothing.
        if (mappingList.isEmpty()) {
            return new QFilter("1", "!=", 1);
        }
        // These are separate unions of entity, switched process and audit trail, so they can admit
        // pairings that no single mapping allows; transferDSToRows removes those rows later.
        Set<String> orgSet = new HashSet<>(16);
        Set<String> processSet = new HashSet<>(16);
        Set<String> audittrailSet = new HashSet<>(16);

        for (Map<String/*entity*/, Map<String/*process*/, Set<String/*bot*/>>> map : mappingList) {//entity
            for (Map.Entry<String, Map<String, Set<String>>> entry : map.entrySet()) {
                orgSet.add(entry.getKey());
                for (Map.Entry<String, Set<String>> setEntry : entry.getValue().entrySet()) {
                    //query process must use enum number
                    processSet.add(getSwitchProcess(setEntry.getKey()));
                    audittrailSet.addAll(setEntry.getValue());
                }
            }
        }
        QFilter filter = new QFilter("org", "in", orgSet);
        filter.and("process", "in", processSet).and("audittrail", "in", audittrailSet);
        addOtherFilter(cI, qFilter.and(filter));
        LOG.info(qFilter.toString());
        return qFilter;
    }

    /**
     * @param combines      主维度组合
     * @param edQueryComInfo
     */
    private List<Map<String/*entity*/, Map<String/*process*/, Set<String/*bot*/>>>> getListMappingFilter(List<List<String>> combines, EdQueryComInfo edQueryComInfo) {
        //无论现排那种都应该满足现在只能有一个元素属性
        String process = edQueryComInfo.getDimFilter().get(DimTypesEnum.PROCESS.getNumber())[0];
        // Only the first process and audit trail are used; checkQueryInfo has already rejected
        // more than one of either.
        String auditTrail = edQueryComInfo.getDimFilter().get(DimTypesEnum.AUDITTRIAL.getNumber())[0];
        List<Map<String/*entity*/, Map<String/*process*/, Set<String/*bot*/>>>> res = new ArrayList<>(10);
        final boolean considerCurrency = considerCurrency(edQueryComInfo);
        // A copy of the original filter, put back on edQueryComInfo after the loop so the caller
        // again sees the multi-value filter.
        Map<String, String[]> initMap = new HashMap<>(edQueryComInfo.getDimFilter());

        for (List<String> combine : combines) {//0 entity 1 scenario 2 year 3 number(period)
            String entityNum = combine.get(0);

            // Each combination gets its own map and is installed before it is narrowed, so
            // getMappingFilter sees single entity, scenario, year and period values.
            Map<String, String[]> tempMap = new HashMap<>(initMap);
            // putIfAbsent keeps the entries already gathered for an entity that appears in several
            // year/period combinations.
            mappingList.putIfAbsent(entityNum, new HashMap<>(16));
            edQueryComInfo.setDimFilter(tempMap);//设置成单元素
            tempMap.put(DimTypesEnum.ENTITY.getNumber(), new String[]{entityNum});
            tempMap.put(DimTypesEnum.SCENARIO.getNumber(), new String[]{combine.get(1)});
            tempMap.put(DimTypesEnum.YEAR.getNumber(), new String[]{combine.get(2)});
            tempMap.put(DimTypesEnum.PERIOD.getNumber(), new String[]{combine.get(3)});
            List<String> currencyNum = edQueryComInfo.getOriginCur();
            if(considerCurrency){
                // Each original currency is converted using the entity's first multi-org number,
                // the process and the fiscal year and period member ids, and the p2 part of the
                // result is kept.
                currencyNum = currencyNum.stream().map(cur -> TransMemberUtil.transOrgAndCurbyOrgId(
                        edQueryComInfo.getModelId(),
                        edQueryComInfo.getMulOrgNumMap().get(entityNum).get(0),
                        process,
                        cur,
                        MemberReader.findFyMemberByNum(edQueryComInfo.getModelNum(), combine.get(2)).getId(),
                        MemberReader.findPeriodMemberByNum(edQueryComInfo.getModelNum(), combine.get(3)).getId()
                ).p2).collect(Collectors.toList());
                // Merged across combinations, so an entity keeps the currencies of every
                // year/period combination.
                orgCurMap.computeIfAbsent(entityNum, k -> new HashSet<>()).addAll(currencyNum);
            }
            Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entityNum, getSwitchProcess(process), auditTrail, edQueryComInfo);
            if (!mappingFilter.isEmpty()) {
                mappingList.get(entityNum).putAll(mappingFilter);
            }
            //即使没有对应关系，也放入，因为查找的只有单值
            res.add(mappingFilter);
        }
        edQueryComInfo.setDimFilter(initMap);//重新还原会去
        return res;
    }

    /**
     * True only for a non-empty original currency list that contains the DC, PC or EC number.
     */
    private boolean considerCurrency(EdQueryComInfo edQueryComInfo) {
        return CollectionUtils.isNotEmpty(edQueryComInfo.getOriginCur())&&(edQueryComInfo.getOriginCur().contains(CurrencyEnum.DC.getNumber())
                || edQueryComInfo.getOriginCur().contains(CurrencyEnum.PC.getNumber())
                || edQueryComInfo.getOriginCur().contains(CurrencyEnum.EC.getNumber()));
    }

    /**
     * 组织映射缓存 mappingList=entity(org,sid)->entity(entity,sid)->process(num)->Set<auditTrail>，
     * 并返回mappingList
     */
    public Map<String/*entity*/, Map<String/*entity*/, Map<String/*process*/, Set<String/*bot*/>>>> getMappingList(EdQueryComInfo edQueryComInfo) {
        // Returns the shared cache, which getListMappingFilter fills when queryDataset builds its
        // filter.
        if (mappingList == null) {
            List<List<String>> combines = Lists.cartesianProduct(COMBINE_KEYS.stream().map(key -> Arrays.asList(edQueryComInfo.getDimFilter().get(key))).collect(Collectors.toList()));
            getListMappingFilter(combines, edQueryComInfo);
        }
        return mappingList;
    }

    /**
     * 先获取mappingList,并将每个<Process(number),Set<AdudtTrail>>合并，返回bothFilter
     * <entity(org,sid)->Process(num)->Set<AuditTrail>,new HashMap<>(16)>
     */
    public Map<String, Map<String, Set<String>>> getBothMappingList(EdQueryComInfo edQueryComInfo) {

        if (this.mappingList == null) {
            getMappingList(edQueryComInfo);
        }
        // Merges every selected entity's mappings into one map keyed by data entity and then
        // switched process, joining the audit trails. Example: E1 with X → P → {A} and E2 with X →
        // P → {B} give X → P → {A, B}.
        Map<String, Map<String, Set<String>>> bothFilter = new HashMap<>(16);
        if (this.mappingList != null) {
            for (Map<String/*entity*/, Map<String/*process*/, Set<String/*bot*/>>> value : this.mappingList.values()) {
                for (Map.Entry<String, Map<String, Set<String>>> entry : value.entrySet()) {
                    for (Map.Entry<String, Set<String>> setEntry : entry.getValue().entrySet()) {
                        String entity = entry.getKey();
                        String process = getSwitchProcess(setEntry.getKey());
                        Set<String> audit = setEntry.getValue();
                        bothFilter.putIfAbsent(entity, new HashMap<>(16));
                        Map<String, Set<String>> map = bothFilter.get(entity);
                        // Audit trails are added into a fresh set created here, so the sets held
                        // in mappingList are not changed.
                        bothFilter.get(entity).putIfAbsent(process, new HashSet<>(16));
                        Set<String> old = bothFilter.get(entity).get(process);
                        if (old != null) {
                            old.addAll(audit);
                        } else {
                            map.put(process, audit);
                        }
                    }
                }
            }
        }
        return bothFilter;
    }


}

/*
 * Reads and maintains merge-control status records of the bcm_mergecontrolstatus entity, keyed by
 * model, scenario, year, period, organization number and currency. The read methods filter on
 * those keys and group the rows by organization number. They pass each organization's rows to
 * buildMergeData, which picks the record in the organization's own currency and the one in the
 * parent-side currency. The init methods use buildMcObject to create missing records and save
 * them. The reset methods change status codes from C to B, skip records whose flowstatus is C, and
 * push a mergestatus reset up to parents found by OrgServiceHelper.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds no instance state, so separate instances behave the same. Every method works only on its
 * arguments, the member cache read through MemberReader and the stored status records.
 */
public class MergeStatusService {

    private static final Log logger = LogFactory.getLog(MergeStatusService.class);

    private MergeStatusService(){

    }

    /**
     * Creates a new object on every call; since the class keeps no fields besides the static
     * logger, nothing is shared between instances.
     */
    public static MergeStatusService getInstance(){
        return new MergeStatusService();
    }


    /**
     *  根据条件直接加载汇总数据，可以加载出无数据的汇总记录
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgId
     * @return
     */
    public MergeData loadMergeData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId){
        // The organization is looked up in the member cache and filtered by its number, because
        // status records store orgnumber rather than an id. The id must resolve to a node, since
        // its number and currency are read directly. Records of every currency for this
        // organization and period match, so several rows can come back.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String orgNumber = orgNode.getNumber();

        QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId);
        qcf.and("scenario", QCP.equals, scenarioId);
        qcf.and("year", QCP.equals, yearId);
        qcf.and("period", QCP.equals, periodId);
        qcf.and("orgnumber", QCP.equals, orgNumber);

        // This load-based variant is the one getOrInitMcData uses. The get* variants run the same
        // filter and field list through QueryServiceHelper.query instead.
        DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus," +
                        "progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
       // The array is copied into an ArrayList because buildMergeData takes a List. Passing false
       // makes the parent-side currency come from the parent node rather than from an argument.
       return buildMergeData(orgNode, new ArrayList<>(Arrays.asList(mcs)), false, null);
    }


    /**
     *  根据条件直接加载汇总数据，可以加载出无数据的汇总记录 [手动指定记帐本位币]
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgId
     * @return
     */
    public MergeData loadMergeDataByCurrencyNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber){
        // Same lookup as loadMergeData; only the parent-side currency differs. It is taken from
        // currencyNumber, which must not be null or buildMergeData throws a KDBizException.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String orgNumber = orgNode.getNumber();

        QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId);
        qcf.and("scenario", QCP.equals, scenarioId);
        qcf.and("year", QCP.equals, yearId);
        qcf.and("period", QCP.equals, periodId);
        qcf.and("orgnumber", QCP.equals, orgNumber);

        DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
        return buildMergeData(orgNode, new ArrayList<>(Arrays.asList(mcs)), true, currencyNumber);
    }



    /**
     *  根据条件直接加载汇总数据，可以加载出无数据的汇总记录 [中间表]
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgId
     * @return
     */
    public MergeData getMergeData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId){
        // Runs the same filter as loadMergeData but through QueryServiceHelper.query. The
        // DynamicObjectCollection it returns is already a List and goes to buildMergeData
        // directly.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String orgNumber = orgNode.getNumber();

        QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId);
        qcf.and("scenario", QCP.equals, scenarioId);
        qcf.and("year", QCP.equals, yearId);
        qcf.and("period", QCP.equals, periodId);
        qcf.and("orgnumber", QCP.equals, orgNumber);

        DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_mergecontrolstatus",
                "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name",
                qcf.toArray());
        return buildMergeData(orgNode, mcs, false, null);
    }

    /**
     *  根据条件直接加载汇总数据，可以加载出无数据的汇总记录 [中间表]
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgId
     * @param currencyNumber
     * @return
     */
    public MergeData getMergeDataByCurrencyNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber){
        // Query-based counterpart of loadMergeDataByCurrencyNumber; a null currencyNumber makes
        // buildMergeData throw a KDBizException.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String orgNumber = orgNode.getNumber();

        QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId);
        qcf.and("scenario", QCP.equals, scenarioId);
        qcf.and("year", QCP.equals, yearId);
        qcf.and("period", QCP.equals, periodId);
        qcf.and("orgnumber", QCP.equals, orgNumber);

        DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_mergecontrolstatus",
                "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name",
                qcf.toArray());
        return buildMergeData(orgNode, mcs, true, currencyNumber);
    }


    /**
     * Splits one organization's records by currency. The ec record is the one in the node's own
     * currency and the pc record the one in the parent-side currency. Every record not in the own
     * currency goes to the convert list, so the pc record normally appears there too. A null list
     * yields a MergeData with both records null and an empty convert list.
     */
    private MergeData buildMergeData(IDNumberTreeNode orgNode, List<DynamicObject> dynList, boolean isManual, String currencyNumber){
        String ecCurrency = orgNode.getCurrency();
        String pcCurrency;
        // With isManual the caller's currency is used, and null is refused with an exception
        // rather than quietly matching no record.
        if(isManual){
            if(currencyNumber == null){
                throw new KDBizException("Currency is null");
            }
            pcCurrency = currencyNumber;
        }else{
            // A root node has no parent, so its own currency doubles as the parent-side currency
            // and one record ends up as both ec and pc data.
            pcCurrency = orgNode.getParent() != null ? orgNode.getParent().getCurrency() : ecCurrency;
        }

        DynamicObject ecData = null;
        DynamicObject pcData = null;
        List<DynamicObject> allConvertList = new ArrayList<>();
        if(dynList != null){
            // Example: node currency X, parent currency Y, records in X, Y and Z. The X record
            // becomes ecData, and the Y record becomes pcData and also joins the convert list with
            // Z, giving [Y, Z]. If two records share a currency, the later one in the list wins.
            for (DynamicObject dyn : dynList) {
                if(Objects.equals(ecCurrency, dyn.getString("currencynumber"))){
                    ecData = dyn;
                }else{
                    allConvertList.add(dyn);
                }
                // This check runs independently of the one above, so when both currencies are
                // equal a single record fills both slots.
                if(Objects.equals(pcCurrency, dyn.getString("currencynumber"))){
                    pcData = dyn;
                }
            }
        }
        return new MergeData(ecData, pcData, allConvertList, orgNode);
    }



    /**
     *  加载组织对应的汇总数据
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgId
     * @return
     */
    public MergeData getOrInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId){
        // Passing null selects loadMergeData, and the parent node's currency becomes the
        // parent-side currency.
        return getOrInitMcData(modelId, scenarioId, yearId, periodId, orgId, null);
    }


    /**
     *  获取汇总数据，如果不存在则初始化状态
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgId
     * @param pcCurrencyNumber 指定汇总本位币
     * @return
     */
    public MergeData getOrInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String pcCurrencyNumber){
        MergeData mergeData;
        // The given currency decides which loader runs. Through buildMcObject it also decides the
        // currency a missing pc record is created in.
        if (pcCurrencyNumber == null) {
            mergeData = loadMergeData(modelId, scenarioId, yearId, periodId, orgId);
        } else {
            mergeData = loadMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, pcCurrencyNumber);
        }
        // buildMcObject returns only the records still missing. An empty list means both needed
        // records exist, so the loaded data is returned as is and nothing is saved.
        List<DynamicObject> dataList = buildMcObject(modelId, scenarioId, yearId, periodId, orgId, pcCurrencyNumber, mergeData);
        if(dataList.isEmpty()){
            return mergeData;
        }
        try {
            // A failed save is logged and swallowed, not rethrown. The method still returns
            // whatever the reload finds, which after a failure can lack the records that were to
            // be created.
            SaveServiceHelper.save(dataList.toArray(new DynamicObject[] {}));
        } catch (Exception ex) {
            logger.error("Init MergeStatus Error: ", ex);
        } finally {
            // The reload runs whether the save succeeded or failed, with the given currency as
            // above, so the caller gets what is actually stored rather than the unsaved objects.
            mergeData = pcCurrencyNumber == null ? loadMergeData(modelId, scenarioId, yearId, periodId, orgId)
                    : loadMergeDataByCurrencyNumber(modelId, scenarioId, yearId, periodId, orgId, pcCurrencyNumber);
        }
        return mergeData;
    }

    
    /**
     *  批量初始化汇总数据
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgIds
     */
    public void batchInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds){
        // The set holds orgnumber-plus-currencynumber keys so each new record is queued once, even
        // when several ids in orgIds resolve to the same organization number. Without it the batch
        // save could receive the same record twice.
        Set<String> orgAndCurrency = new HashSet<>(16);
        List<DynamicObject> dataList = new ArrayList<>(orgIds.size());
        // Existing records are read with batchQueryMcData, which ignores scenario versioning, so
        // records are looked up and created for the given scenario itself.
        Map<Long, MergeData> mcMap = batchQueryMcData(modelId, scenarioId, yearId, periodId, orgIds);
        for (Long orgId : orgIds) {
            MergeData mergeData = mcMap.get(orgId);
            List<DynamicObject> newDyns = buildMcObject(modelId, scenarioId, yearId, periodId, orgId, null, mergeData);
            newDyns.forEach(dyn -> {
                // The key is a plain concatenation: organization A01 with currency X gives "A01X".
                // A false result from add means an equal record was already queued.
                if(orgAndCurrency.add(dyn.getString("orgnumber") + dyn.getString("currencynumber"))){
                    dataList.add(dyn);
                }
            });
        }
        if(dataList.isEmpty()){
            return;
        }
        try {
            OperateOption op = OperateOption.create();
            // updateModifyDate is passed as false for this save, as in the other batch writes
            // here. Save errors are only logged, so callers get no failure signal.
            op.setVariableValue("updateModifyDate", "false");
            SaveServiceHelper.save(dataList.toArray(new DynamicObject[] {}), op);
        } catch (Exception ex) {
            logger.error("Batch Init MergeStatus Error: ", ex);
        }
    }



    /**
     * 批量获取状态数据，处理是组织或场景是否版本化的问题
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgIds
     * @return
     */
    public Map<Long, MergeData> batchGetMcData(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                               Collection<Long> orgIds){
        // Delegates with isManual false, so each organization's parent-side currency comes from
        // its parent node.
        return batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds, false, null);
    }



    public Map<Long, MergeData> batchGetMcData(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                               Collection<Long> orgIds, boolean isManual, String currencyNumber){
        // Versioning is a property of the scenario. When isversioned is true, organizations that
        // MergeEntityService reports as versioned read their own records in this scenario. The
        // others read the records of the scenario named by scenequote.id.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Set<String> orgNumbers = getOrgNumber4Id(modelId,orgIds);
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, scenarioId);
        boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));

        List<DynamicObject> mcs;
        if(isVersioned) {
            // The cast result is unboxed into a long, so a versioned scenario is expected to carry
            // a scenequote.id value.
            long quoteSceneId = (Long) sceneNode.getProperty("scenequote.id");
            Set<String> versionedOrgs = MergeEntityService.getInstance().getVersionedOrgs(modelId,scenarioId,yearId,periodId,orgIds);
            Set<String> unVersionedOrgs = new HashSet<>(orgNumbers);
            unVersionedOrgs.removeAll(versionedOrgs);

            // Both queries return empty lists for empty number sets, and the second result is
            // appended to the first. The two number sets are disjoint, so each organization's rows
            // come from exactly one of the two scenarios.
            mcs = batchQueryMergeData(modelId, scenarioId, yearId, periodId, versionedOrgs);
            mcs.addAll(batchQueryMergeData(modelId, quoteSceneId, yearId, periodId, unVersionedOrgs));
        }else{
            mcs = batchQueryMergeData(modelId, scenarioId, yearId, periodId, orgNumbers);
        }
        // Grouping by orgnumber lets each id pick its rows. An organization without rows gets
        // null, which buildMergeData turns into empty data.
        Map<String, List<DynamicObject>> orgMap = mcs.stream().collect(Collectors.groupingBy(m -> m.getString("orgnumber")));
        Map<Long, MergeData> map = new HashMap<>(orgIds.size());
        // Every requested id gets an entry, even one without stored records. Ids that share an
        // organization number get MergeData built from the same rows.
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();
            List<DynamicObject> dynList = orgMap.get(orgNumber);
            map.put(orgId, buildMergeData(orgNode, dynList, isManual, currencyNumber));
        }
        return map;
    }


    /**
     *  批量从中间表加载汇总状态数据（不处理版本化）
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgIds
     * @return
     */
    public Map<Long, MergeData> batchQueryMcData(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                               Collection<Long> orgIds){
        // Reads only the given scenario, unlike batchGetMcData, and always derives the parent-side
        // currency from each node's parent.
        Set<String> orgNumbers = getOrgNumber4Id(modelId,orgIds);
        List<DynamicObject> mcs = batchQueryMergeData(modelId, scenarioId, yearId, periodId, orgNumbers);

        Map<String, List<DynamicObject>> orgMap = mcs.stream().collect(Collectors.groupingBy(m -> m.getString("orgnumber")));
        Map<Long, MergeData> map = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();
            List<DynamicObject> dynList = orgMap.get(orgNumber);
            map.put(orgId, buildMergeData(orgNode, dynList, false, null));
        }
        return map;
    }


    /**
     * 批量从中间表加载汇总状态数据 （只加载原数据，不包含版本化的数据）
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgNumbers
     * @return
     */
    private List<DynamicObject> batchQueryMergeData(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                    Collection<String> orgNumbers){
        // Returning early keeps an empty IN filter from being sent. batchGetMcData appends to the
        // list returned here, so the empty case also returns a fresh ArrayList.
        if (orgNumbers.isEmpty()){
            return new ArrayList<>();
        }
        QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId);
        qcf.and("scenario", QCP.equals, scenarioId);
        qcf.and("year", QCP.equals, yearId);
        qcf.and("period", QCP.equals, periodId);
        qcf.and("orgnumber", QCP.in, orgNumbers);

        return QueryServiceHelper.query("bcm_mergecontrolstatus",
                "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
    }


    /**
     *  批量从bcm_mergecontrolstatus中加载对应组织的数据
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgIds
     * @return
     */
    public Map<Long, MergeData> batchLoadMcData(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                               Collection<Long> orgIds){
        // Uses the same filter as batchQueryMcData, but the records are loaded through
        // BusinessDataServiceHelper.load instead of being queried.
        Set<String> orgNumbers = getOrgNumber4Id(modelId,orgIds);

        QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId);
        qcf.and("scenario", QCP.equals, scenarioId);
        qcf.and("year", QCP.equals, yearId);
        qcf.and("period", QCP.equals, periodId);
        qcf.and("orgnumber", QCP.in, orgNumbers);

        DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus," +
                        "progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());

        // Stream.of groups the loaded array by orgnumber; ids whose number has no records get
        // empty MergeData.
        Map<String, List<DynamicObject>> orgMap = Stream.of(mcs).collect(Collectors.groupingBy(m -> m.getString("orgnumber")));
        Map<Long, MergeData> map = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();
            List<DynamicObject> dynList = orgMap.get(orgNumber);
            map.put(orgId, buildMergeData(orgNode, dynList, false, null));
        }
        return map;
    }

    /**
     * 批量多期别数据查询，一次性查询出数据
     * @param modelId
     * @param scenarioIds
     * @param yearIds
     * @param periodIds
     * @param orgIds
     * @return
     */
    public Map<String, MergeData> batchGetMcData4Periods(Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds,
                                               Collection<Long> periodIds,Collection<Long> orgIds){

        // One query covers every scenario, year, period and organization combination. Rows are
        // grouped under a key of scenario, year, period and orgnumber joined by underscores, e.g.
        // scenario 10, year 20, period 30 and organization A01 give "10_20_30_A01". The lookup
        // below builds the same key from String.valueOf of the ids, so the two forms must match.
        List<DynamicObject> mcs = batchQueryMergeData4Periods(modelId, scenarioIds,yearIds, periodIds, orgIds);
        Map<String, List<DynamicObject>> orgMap = mcs.stream().collect(Collectors.groupingBy(m ->
                String.join("_",m.getString("scenario"),m.getString("year"),m.getString("period"),m.getString("orgnumber"))));

        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Collects the quote scenarios of all versioned scenarios so their rows can be fetched in
        // a second single query. If no scenario is versioned, the set stays empty and
        // batchQueryMergeData4Periods returns an empty list without querying.
        Collection<Long> quoteScenarioIds = new HashSet<>(16);
        for (Long scenarioId : scenarioIds) {
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, scenarioId);
            boolean isSceneQuote = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
            if(isSceneQuote){
                quoteScenarioIds.add((Long) sceneNode.getProperty("scenequote.id"));
            }
        }
        List<DynamicObject> quoteMcs = batchQueryMergeData4Periods(modelId,quoteScenarioIds,yearIds,periodIds, orgIds);
        Map<String, List<DynamicObject>> quoteOrgMap = quoteMcs.stream().collect(Collectors.groupingBy(m ->
                String.join("_",m.getString("scenario"),m.getString("year"),m.getString("period"),m.getString("orgnumber"))));

        // The result is keyed by the requested scenario id even when the rows came from the quote
        // scenario. Callers therefore look up with the requested scenario_year_period_orgnumber
        // key.
        Map<String, MergeData> map = new HashMap<>(orgIds.size());
        for (Long scenarioId : scenarioIds) {
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, scenarioId);
            boolean isSceneQuote = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
            // This reads "scenequote.id" for every scenario, including scenarios that are not
            // versioned, but it is only used for versioned ones.
            Long quoteScenarioId = (Long) sceneNode.getProperty("scenequote.id");
            for (Long yearId : yearIds) {
                for (Long periodId : periodIds) {
                    // Versioned organizations are fetched for each scenario, year and period,
                    // because the set can differ between periods. For scenarios that are not
                    // versioned the empty set stays in place and is never consulted.
                    Set<String> versionedOrgs = new HashSet<>(16);
                    if(isSceneQuote){
                        versionedOrgs = MergeEntityService.getInstance().getVersionedOrgs(modelId,scenarioId,yearId,periodId,orgIds);
                    }
                    for (Long orgId : orgIds) {
                        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                        String orgNumber = orgNode.getNumber();
                        String key = String.join("_", String.valueOf(scenarioId), String.valueOf(yearId), String.valueOf(periodId), orgNumber);
                        List<DynamicObject> dynList;
                        // Organizations not versioned in this period take the quote scenario's
                        // rows, found with the quote scenario id in the key. Versioned
                        // organizations, and all organizations of scenarios that are not
                        // versioned, use the scenario's own rows.
                        if(isSceneQuote && !versionedOrgs.contains(orgNumber)){
                            String queryKey = String.join("_", String.valueOf(quoteScenarioId), String.valueOf(yearId),
                                    String.valueOf(periodId), orgNumber);
                            dynList = quoteOrgMap.get(queryKey);
                        }else{
                            dynList = orgMap.get(key);
                        }
                        // A missing group gives a null list and thus empty MergeData, so every
                        // combination of the input collections has an entry.
                        map.put(key, buildMergeData(orgNode, dynList, false, null));
                    }
                }
            }
        }
        return map;
    }



    private List<DynamicObject> batchQueryMergeData4Periods(Long modelId, Collection<Long> scenarioIds,
                                                            Collection<Long> yearIds, Collection<Long> periodIds,
                                                            Collection<Long> orgIds){
        // Only the scenario collection is checked here; it is empty when batchGetMcData4Periods
        // finds no versioned scenario.
        if (scenarioIds.isEmpty()){
            return new ArrayList<>(16);
        }
        Collection<String> orgNumbers = getOrgNumber4Id(modelId,orgIds);
        QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId);
        qcf.and("scenario", QCP.in, scenarioIds);
        qcf.and("year", QCP.in, yearIds);
        qcf.and("period", QCP.in, periodIds);
        qcf.and("orgnumber", QCP.in, orgNumbers);

        // model, scenario, year and period are fetched along with the status fields because the
        // grouping keys in batchGetMcData4Periods are built from them.
        return QueryServiceHelper.query("bcm_mergecontrolstatus",
                "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus," +
                        "progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name,model,scenario,year,period", qcf.toArray());
    }

    /**
     * Returns the new, unsaved records an organization still needs. One record in its own currency
     * is added when no ec record exists. One in the parent-side currency is added when the parent
     * is not the node numbered Entity, no pc record exists and the currencies differ. Example: own
     * currency X, parent currency Y and only an X record stored give one new Y record; with parent
     * currency X, nothing is created.
     */
    private List<DynamicObject> buildMcObject(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                  Long orgId, String pcCurrency, MergeData mergeData){
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // batchInitMcData can pass null for an organization; it is handled as an organization with
        // no stored records.
        if (mergeData == null) {
            mergeData = new MergeData(null, null, new ArrayList<>(), orgNode);
        }
        DynamicObject ecData = mergeData.getEcData();
        DynamicObject pcData = mergeData.getPcData();

        String orgNumber = orgNode.getNumber();
        String ecCurrency = orgNode.getCurrency();
        // An explicit currency wins over the parent's. With no parent and no explicit currency
        // pcCurrency stays null, but the parent check below then prevents a pc record.
        if(pcCurrency == null && orgNode.getParent() != null) {
            pcCurrency = orgNode.getParent().getCurrency();
        }
        List<DynamicObject> dataList = new ArrayList<>();
        if (ecData == null) {
            ecData = newDynamicObject(modelId, scenarioId, yearId, periodId, orgNumber, ecCurrency);
            dataList.add(ecData);
        }
        if(orgNode.getParent() != null &&  !"Entity".equals(orgNode.getParent().getNumber()) && pcData == null && !Objects.equals(ecCurrency, pcCurrency)){
            pcData = newDynamicObject(modelId, scenarioId, yearId, periodId, orgNumber, pcCurrency);
            dataList.add(pcData);
        }
        return dataList;
    }


    /**
     * Creates an unsaved status record holding the key fields, with calculatestatus, mergestatus
     * and chkstatus set to B. The current user and time are set as creator and createtime; the
     * remaining status fields are not set here.
     */
    private DynamicObject newDynamicObject(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber, String currencyNumber){
        DynamicObject mergeData = BusinessDataServiceHelper.newDynamicObject("bcm_mergecontrolstatus");
        mergeData.set("model", modelId);
        mergeData.set("scenario", scenarioId);
        mergeData.set("year", yearId);
        mergeData.set("period", periodId);
        mergeData.set("orgnumber", orgNumber);
        mergeData.set("currencynumber", currencyNumber);
        mergeData.set("calculatestatus", "B");
        mergeData.set("mergestatus", "B");
        mergeData.set("chkstatus", "B");
        mergeData.set("creator", UserUtils.getUserId());
        mergeData.set("createtime", TimeServiceHelper.now());
        return mergeData;

    }
    

    /**
     * Changes calculatestatus from C to B on every currency record of the organization whose
     * flowstatus is not C. It then resets the parents' mergestatus as an own-currency change. If
     * no record matches, it returns before touching the parents.
     */
    public void updateCalcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber){
        QFBuilder qf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId);
        qf.and("period", "=", periodId).and("orgnumber", "=", orgNumber);
        qf.and("calculatestatus", "=", "C").and("flowstatus", "!=", "C");
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,calculatestatus,flowstatus", qf.toArray());
        if (ArrayUtils.isEmpty(mergeObjs)) {
        	return;
        }
        for (DynamicObject dyn : mergeObjs){
        	dyn.set("calculatestatus", "B");
        }
        SaveServiceHelper.update(mergeObjs);
        // The null currency makes updateParentMergeStatusByCurrencyNum take the own-currency path,
        // which covers the parents of the organization and of all its share nodes.
        updateParentMergeStatusByCurrencyNum(modelId, scenarioId, yearId, periodId, orgNumber, null);
    }
    

    /**
     * Routes a reset by currency. A change in the organization's own currency goes through
     * updateCalcStatus and resets all its records. A change in another currency resets only
     * records in that currency and passes that currency on to the parent reset.
     */
    public void updateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber, String currencyNumber) {
        // 是否是本币，默认是本币
        boolean isEc = true;
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNumber);
        // Without a currency the organization's own is assumed, but only for a node with a
        // positive id whose number is not Entity; otherwise the method returns without resetting
        // anything.
        if(null == currencyNumber) {
            if(orgNode.getId() > 0 && !"Entity".equals(orgNumber)) {
                currencyNumber = orgNode.getCurrency();
            }else {
                return;
            }
        }else {
            // A given currency equal to the node's own selects the own-currency path, the same as
            // passing null.
            isEc = currencyNumber.equals(orgNode.getCurrency());
        }
        if(isEc) {
            updateCalcStatus(modelId,scenarioId,yearId,periodId,orgNumber);
        }else {
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("currencynumber","=",currencyNumber);
            qfBuilder.and("orgnumber", "=", orgNumber).and("calculatestatus", "=", "C").and("flowstatus", "!=", "C");
            DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,calculatestatus,flowstatus", qfBuilder.toArray());
            
            if (ArrayUtils.isEmpty(mergeObjs)) {
            	return;
            }
            for (DynamicObject dyn : mergeObjs){
            	dyn.set("calculatestatus", "B");
            }
            SaveServiceHelper.update(mergeObjs);
            // Passing the currency on limits the parent reset to share nodes whose parent uses
            // this currency.
            updateParentMergeStatusByCurrencyNum(modelId, scenarioId, yearId, periodId, orgNumber,currencyNumber);

        }

    }

    /**
     * 批量重置合并状态
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgIds
     */
    public void batchUpdateMergeStatus(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                  Collection<Long> orgIds) {
        // Sets mergestatus to B on records of the given organizations, in all currencies, whose
        // calculatestatus is C and flowstatus is not C. Parent organizations are not touched here.
        Set<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);
        QFBuilder qf = new QFBuilder("model", QCP.equals, modelId);
        qf.and("scenario", QCP.equals, scenarioId).and("year", QCP.equals, yearId);
        qf.and("period", QCP.equals, periodId);
        qf.and("orgnumber", QCP.in, orgNumbers);
        qf.and("calculatestatus", QCP.equals, "C").and("flowstatus", QCP.not_equals, "C");

        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,calculatestatus,flowstatus,orgnumber,mergestatus", qf.toArray());
        if (ArrayUtils.isEmpty(mergeObjs)) {
            return;
        }
        for (DynamicObject dyn : mergeObjs) {
            dyn.set("mergestatus", "B");
        }
        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false");
        SaveServiceHelper.update(mergeObjs, op);
    }

    /**
     * 按币种批量重置合并、计算及检查状态
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param currencyNumber
     * @param orgNumbers
     */
    public void batchUpdateCalcStatusByCurrencyNum(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                   String currencyNumber, Collection<String> orgNumbers) {
        // Selects records where mergestatus or calculatestatus is C and flowstatus is not C.
        // currencyNumber must not be null, since it is compared against each organization's
        // currency below.
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId).and("scenario", QCP.equals, scenarioId)
                .and("year", QCP.equals, yearId).and("period", QCP.equals, periodId).and("orgnumber", QCP.in, orgNumbers);
        qfBuilder.and(new QFilter("mergestatus", QCP.equals, "C").or("calculatestatus", QCP.equals, "C"));
        qfBuilder.and("flowstatus", QCP.not_equals, "C");
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,mergestatus,calculatestatus,flowstatus,chkstatus,orgnumber,currencynumber", qfBuilder.toArray());
        Map<String, List<DynamicObject>> orgMap = Stream.of(mergeObjs)
                .collect(Collectors.groupingBy(m -> m.getString("orgnumber")));
        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<DynamicObject> updateList = new ArrayList<>(10);
        for (String orgNumber : orgNumbers) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
            // For an organization whose own currency equals currencyNumber, every selected record
            // is reset whatever its currency; otherwise only records in currencyNumber are.
            // Example: organization currency X with records X and Y; currencyNumber X resets both,
            // Y resets only the Y record.
            boolean isEc = currencyNumber.equals(orgNode.getCurrency());
            List<DynamicObject> list = orgMap.get(orgNumber);
            if (null == list) {
                continue;
            }

            if (isEc) {
                for (DynamicObject statusDyn : list) {
                    statusDyn.set("mergestatus", "B");
                    statusDyn.set("calculatestatus", "B");
                    statusDyn.set("chkstatus", "B");
                    updateList.add(statusDyn);
                }
            } else {
                for (DynamicObject statusDyn : list) {
                    if (currencyNumber.equals(statusDyn.getString("currencynumber"))) {
                        statusDyn.set("mergestatus", "B");
                        statusDyn.set("calculatestatus", "B");
                        statusDyn.set("chkstatus", "B");
                        updateList.add(statusDyn);
                    }
                }
            }
        }

        // Builds the set of node ids whose parents must be reset, following the same rules as
        // updateParentMergeStatusByCurrencyNum but for many organizations in one pass.
        Set<Long> orgIdSet = new HashSet<>(16);
        for (String orgNumber : orgNumbers) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
            //  查询组织的影子节点
            List<IDNumberTreeNode> shareNodes = orgNode.getShareNodes();
            // The organization itself is appended to its share nodes so that one loop checks both.
            shareNodes.add(orgNode);
            boolean isEc = currencyNumber.equals(orgNode.getCurrency());
            if (isEc) {
                orgIdSet.addAll(shareNodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList()));
            } else {
                for (IDNumberTreeNode shareNode : shareNodes) {
                    IDNumberTreeNode parentNode = shareNode.getParent();
                    if(parentNode == null){
                        continue;
                    }

                    // In another currency, only nodes whose parent has a positive id, is not
                    // numbered Entity and uses currencyNumber are included. This matches the
                    // parents under which buildMcObject creates a parent-side record.
                    if (parentNode.getId() > 0 && !"Entity".equals(parentNode.getNumber()) && currencyNumber.equals(parentNode.getCurrency())) {
                        orgIdSet.add(shareNode.getId());
                    }
                }
            }
        }
        // The parent ids come from OrgServiceHelper for this scenario, year and period. The
        // parents' records of every currency that meet the filter are reset, not only those in
        // currencyNumber.
        List<Long> allParentOrgIds = OrgServiceHelper.findParentOrgIdsForIsMergeAndCSTE(modelId,scenarioId, yearId, periodId,new ArrayList<>(orgIdSet));
        if(allParentOrgIds.size()>0){
            Set<String> resetParentOrgNumbers =  getOrgNumber4Id(modelId, allParentOrgIds);
            QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId);
            qcf.and("scenario", QCP.equals, scenarioId);
            qcf.and("year", QCP.equals, yearId);
            qcf.and("period", QCP.equals, periodId);
            qcf.and("orgnumber", QCP.in, resetParentOrgNumbers);
            qcf.and("mergestatus", QCP.equals, "C").and("flowstatus", QCP.not_equals, "C"); // 已汇总和未流程化的才需要重置
            DynamicObject[] parentMergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,mergestatus,calculatestatus,flowstatus,chkstatus,orgnumber,currencynumber", qcf.toArray());
            // Records already queued in the first step are skipped by primary key. Each record is
            // then sent once, carrying its earlier changes, rather than also as a second loaded
            // copy with only mergestatus changed.
            Set<Object> queuedIds = updateList.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
            for(DynamicObject mcDyn:parentMergeObjs){
                if (queuedIds.contains(mcDyn.getPkValue())) {
                    continue;
                }
                mcDyn.set("mergestatus", "B");
                updateList.add(mcDyn);
            }
        }

        // All resets of this method go out in one update call, and only when at least one record
        // changed.
        if (!updateList.isEmpty()) {
            OperateOption op = OperateOption.create();
            op.setVariableValue("updateModifyDate", "false");
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[] {}), op);
        }
    }


    private List<Long> findResetStatusParentOrgId(long modelId, long scenarioId, long yearId, long periodId,List<Long> orgIdList){
        return new ArrayList<>();
    }

    /**
     * Changes mergestatus from C to B on the records of the parents of an organization and its
     * share nodes, leaving records whose flowstatus is C alone. With no currency, or the
     * organization's own, all these nodes count; with another currency, only nodes whose parent
     * uses it.
     */
    public void updateParentMergeStatusByCurrencyNum(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber, String currencyNumber) {
        // 是否是本币，默认是本币
        boolean isEc = true;
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNumber);
       
        // A null currency falls back to the node's own and leaves isEc true.
        if(null == currencyNumber) {
            currencyNumber = orgNode.getCurrency();
        }else {
            isEc = orgNode.getCurrency().equals(currencyNumber);
        }
        
       //  查询组织的影子节点
        List<IDNumberTreeNode> shareNodes = orgNode.getShareNodes();
        shareNodes.add(orgNode);
        List<Long> changeShareOrgIds = new ArrayList<>(10);
        if (isEc) {
            changeShareOrgIds = shareNodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
        }else {
            for (IDNumberTreeNode shareNode : shareNodes) {
                //  查询组织的影子节点的父级
                IDNumberTreeNode parentNode = shareNode.getParent();
                if (parentNode != null && parentNode.getId() > 0 && !"Entity".equals(parentNode.getNumber()) && currencyNumber.equals(parentNode.getCurrency())) {
                    changeShareOrgIds.add(shareNode.getId());
                }
            }
        }
        // 找所有的父
        List<Long> allChangeParentOrgIds = OrgServiceHelper.findParentOrgIdsForIsMergeAndCSTE(modelId,scenarioId, yearId, periodId, changeShareOrgIds);
        // When no parent ids come back, nothing is loaded or saved.
        if (allChangeParentOrgIds.size() > 0) {
            Set<String> resetParentOrgNumbers = getOrgNumber4Id(modelId, allChangeParentOrgIds);
            QFBuilder qcf = new QFBuilder("model", QCP.equals, modelId);
            qcf.and("scenario", QCP.equals, scenarioId);
            qcf.and("year", QCP.equals, yearId);
            qcf.and("period", QCP.equals, periodId);
            qcf.and("orgnumber", QCP.in, resetParentOrgNumbers);
            qcf.and("mergestatus", QCP.equals, "C").and("flowstatus", QCP.not_equals, "C"); // 已汇总和未流程化的才需要重置
            DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                    "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus," +
                            "progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
            // Every matching parent record is reset, in any currency, not only those in
            // currencyNumber.
            for(DynamicObject mcDyn:mcs){
                mcDyn.set("mergestatus", "B");
            }
            OperateOption op = OperateOption.create();
            op.setVariableValue("updateModifyDate", "false");
            SaveServiceHelper.update(mcs, op);
        }
        
    }

    /**
     * Resolves each id through the member cache, so each id must resolve to a node. The set drops
     * duplicates, so two ids with the same number yield one entry.
     */
    private Set<String> getOrgNumber4Id(Long modelId, Collection<Long> orgIds){
        Set<String> orgNumbers = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();
            orgNumbers.add(orgNumber);
        }
        return orgNumbers;
    }


    
    /**
     * Updates t_bcm_mergecontrol directly with SQL through the bcm route, so no entity save runs.
     * Every row of the model whose fflowstatus is C gets fcheckstatus C, with the new value and
     * the model id bound as parameters.
     */
    public void updateCheckStatus(Long modelId) {
        DBRoute dbRoute = DBRoute.of("bcm");
        String updateSql = "update t_bcm_mergecontrol set fcheckstatus = ?  where fmodelid = ? and fflowstatus ='C'";
        DB.update(dbRoute, updateSql, new Object[] { "C", modelId });
    }
    
    /**
     * Sets chkstatus to the given value on the organization's records in one currency. When no
     * record matches the filter, nothing is saved.
     */
    public void updateChkStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber,String currencyNumber, String status ) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId).and("orgnumber","=",orgNumber);
        qfBuilder.and("currencynumber", "=", currencyNumber).and("flowstatus", "!=" , "C"); // 流程状态为C的不允许修改
        DynamicObject[] mcs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,mergestatus,calculatestatus,flowstatus,chkstatus,orgnumber,currencynumber", qfBuilder.toArray());
        if(mcs.length>0){
            for(DynamicObject mcDyn : mcs){
                mcDyn.set("chkstatus", status);
            }
            OperateOption op = OperateOption.create();
            op.setVariableValue("updateModifyDate", "false");
            SaveServiceHelper.update(mcs, op);
        }
    }

}

/*
 * Collects the inputs and looked-up model metadata for generating intercompany adjustment entries
 * for one model, merge organisation, year, period, scenario, currency and set of templates. The
 * constructors only store ids, and init() must run before the scenario, year, period, currency,
 * model and entity pairs, the dimension flags, the dimension map or the change-type organisation
 * map are read; until then these stay null, false or empty. Inside init() the order matters:
 * initModeInfo fills the model and entity values that initEntityVersion reads. After that the
 * instance is a shared bag of state, read and overwritten through its getters and setters.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.innertrade.report.IntrEntityHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustICContext {

    private Long modelId;

    private Long mergeOrgId;

    private String mergeOrgNumber;

    private String mergeOrgLongNumber;

    private Long yearId;

    private Long periodId;

    private Long scenarioId;

    private Long currencyId;
    /**
     * 内部交易模板ID列表
     */
    private List<Long> tmpIds;

    /**
     * Only the nine-argument constructor sets this, so it stays null when the eight-argument
     * constructor is used.
     */
    private List<Long> processIds;

    /**
     * 是否存在核查维度
     */
    private boolean existAuditTrail;

    /**
     * 是否存在数据变更类型维度
     */
    private boolean existChangeType;

    /**
     * 模型是否支持数据分类
     */
    private boolean isSpptdatasort;

    /**
     * 模型是否支持多准则
     */
    private boolean isSpptmultrule;

    /**
     * 是否存在我的公司
     */
    private boolean existsMyCompanyDim;

    /**
     * 数据变更类型分组 => 组织id,longnumber
     */
    private Map<String, Pair<Long, String>> sortedOrgByChangeType = new HashMap<>(16);

    /**
     * 模型下的所有维度
     */
    private Map<String, DynamicObject> allDims = new HashMap<>(16);

    /**
     * Template id to usage string, replaced as a whole by initTemplateInfo; empty until init()
     * runs.
     */
    private Map<Long, String> tmplUsage = new HashMap<>(16);
    /**
     * 模型id,number
     */
    private Pair<Long, String> model;
    /**
     * 场景id,number
     */
    private Pair<Long, String> scenario;
    /**
     * 年id,number
     */
    private Pair<Long, String> year;
    /**
     * 期间id,number
     */
    private Pair<Long, String> period;
    /**
     * 币别id,number
     */
    private Pair<Long, String> currency;
    /**
     * 组织id,number,longnumber
     */
    private Tuple<Long, String, String> entity;

    /**
     * Progress callback that receives a percentage; stays null unless setTaskConsumer is called.
     */
    private Consumer<Integer> taskConsumer;
    //执行来源，默认-1
    private String executeSourceType = "-1";


    /**
     * Stores the ids only, with no lookups and no validation; processIds is left null.
     */
    public AdjustICContext(Long modelId, Long mergeOrgId, Long yearId, Long periodId, Long scenarioId, Long currencyId, List<Long> tmpIds, String executeSourceType) {
        this.modelId = modelId;
        this.mergeOrgId = mergeOrgId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.scenarioId = scenarioId;
        this.currencyId = currencyId;
        this.tmpIds = tmpIds;
        this.executeSourceType = executeSourceType;
    }



    /**
     * Same as the other constructor but also stores processIds; nothing is queried until init() is
     * called.
     */
    public AdjustICContext(Long modelId, Long mergeOrgId, Long yearId, Long periodId, Long scenarioId, Long currencyId,
                           List<Long> tmpIds, List<Long> processIds, String executeSourceType) {
        this.modelId = modelId;
        this.mergeOrgId = mergeOrgId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.scenarioId = scenarioId;
        this.currencyId = currencyId;
        this.tmpIds = tmpIds;
        this.processIds = processIds;
        this.executeSourceType = executeSourceType;
    }

    /**
     * 初始化
     */
    public void init() {
        //初始化模板模式
        initTemplateInfo();
        //初始化模型信息
        initModeInfo();
        // 初始化所有维度
        initAllDims();
        // 初始化实体版本数据
        initEntityVersion();
    }


    /**
     * Loads id, name and usage for each id in tmpIds and keys the usage by template id; if two
     * rows share an id, the later row's usage is kept.
     */
    private void initTemplateInfo() {
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_papertemplate", "id,name,usage",
                new QFilter[]{new QFilter("id", "in", tmpIds)});
        tmplUsage = docs.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("usage"), (e1, e2) -> e2));
    }

    /**
     * Depends on model and entity already being set by initModeInfo, because model.p1 is used to
     * find the model number and entity.p2/p3 are passed as the organisation number and long
     * number. For each change-type group returned by getSortEntity, only the first organisation id
     * in its list is resolved through the thread cache under the "Entity" dimension, and that
     * node's id and long number are stored. A group with an empty id list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private void initEntityVersion() {
        String modelCubeNumber = MemberReader.findModelNumberById(model.p1);
        Map<String, List<Long>> orgByChangeType = IntrEntityHelper.getSortEntity(modelId, scenarioId, yearId, periodId, Pair.onePair(entity.p2, entity.p3));
        orgByChangeType.forEach((num, orgIdList) -> {
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelCubeNumber, "Entity", orgIdList.get(0));
            sortedOrgByChangeType.put(num, Pair.onePair(orgNode.getId(), orgNode.getLongNumber()));
        });
    }

    /**
     * Reads one bcm_model row for the capability flags, then resolves the merge organisation and
     * the scenario, year, period and currency ids to tree nodes of the model. Only the
     * organisation lookup is checked, so an unknown scenario or other member is stored as whatever
     * node findMemberById returns.
     */
    private void initModeInfo() {
        QFilter modelFilter = new QFilter("id", "=", modelId);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,number,shownumber,isspptmultrule, " +
                "isspptdatasort, defineddim", new QFilter[]{modelFilter});
        this.existAuditTrail = MemberReader.isExistAuditTrailDimension(model.getLong("id"));
        this.existChangeType = MemberReader.isExistChangeTypeDimension(model.getLong("id"));
        this.isSpptdatasort = model.getBoolean("isspptdatasort");
        this.isSpptmultrule = model.getBoolean("isspptmultrule");
        this.existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(model.getLong("id"));

        IDNumberTreeNode orgMember = MemberReader.findMemberById(modelId,"bcm_entitymembertree",mergeOrgId);
        // An id of -1 is the not-found result of findMemberById; the error message is formatted
        // with the requested mergeOrgId because the node carries no usable id.
        if (orgMember.getId() == -1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织维度未找到组织成员：%s", "AdjustICContext_01", "fi-bcm-business"),
                    mergeOrgId));
        }
        this.mergeOrgNumber = orgMember.getNumber();
        this.mergeOrgLongNumber = orgMember.getLongNumber();
        // The entity tuple is (id, number, long number); initEntityVersion reads its number and
        // long number.
        this.entity = new Tuple<>(mergeOrgId, mergeOrgNumber, mergeOrgLongNumber);

        // The model pair takes shownumber, not number, as its text part, while the id is the
        // constructor's modelId.
        this.model = Pair.onePair(this.modelId, model.getString("shownumber"));
        IDNumberTreeNode scenNode = MemberReader.findMemberById(modelId,"bcm_scenemembertree",scenarioId);
        this.scenario = Pair.onePair(scenNode.getId(), scenNode.getNumber());
        IDNumberTreeNode fyNode = MemberReader.findMemberById(modelId,"bcm_fymembertree",yearId);
        this.year = Pair.onePair(fyNode.getId(), fyNode.getNumber());
        IDNumberTreeNode periodNode = MemberReader.findMemberById(modelId,"bcm_periodmembertree",periodId);
        this.period = Pair.onePair(periodNode.getId(), periodNode.getNumber());
        IDNumberTreeNode curNode = MemberReader.findMemberById(modelId,"bcm_currencymembertree",currencyId);
        this.currency = Pair.onePair(curNode.getId(), curNode.getNumber());
    }

    /**
     * 初始化所有维度
     */
    private void initAllDims() {
        // Queries every dimension of the model ordered by dseq, but the result is collected into a
        // HashMap keyed by number, so that order is not kept in allDims.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, number, " +
                "shortnumber, fieldmapped, issysdimension", new QFBuilder().add("model", "=", getModelId()).toArray(), "dseq");
        // Collectors.toMap without a merge function throws IllegalStateException if two dimensions
        // of the model share a number.
        this.allDims = dims.stream()
                .collect(Collectors.toMap(e -> e.getString("number"), e -> e));
    }



    /**
     * Returns the live map, so a caller's changes are seen by every other user of this context.
     */
    public Map<String, DynamicObject> getAllDims() {
        return allDims;
    }

    public void setAllDims(Map<String, DynamicObject> allDims) {
        this.allDims = allDims;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isExistAuditTrail() {
        return existAuditTrail;
    }

    public void setExistAuditTrail(boolean existAuditTrail) {
        this.existAuditTrail = existAuditTrail;
    }

    public boolean isExistChangeType() {
        return existChangeType;
    }

    public void setExistChangeType(boolean existChangeType) {
        this.existChangeType = existChangeType;
    }

    public boolean isSpptdatasort() {
        return isSpptdatasort;
    }

    public void setSpptdatasort(boolean spptdatasort) {
        isSpptdatasort = spptdatasort;
    }

    public boolean isSpptmultrule() {
        return isSpptmultrule;
    }

    public void setSpptmultrule(boolean spptmultrule) {
        isSpptmultrule = spptmultrule;
    }

    public boolean isExistsMyCompanyDim() {
        return existsMyCompanyDim;
    }

    public void setExistsMyCompanyDim(boolean existsMyCompanyDim) {
        this.existsMyCompanyDim = existsMyCompanyDim;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public String getMergeOrgNumber() {
        return mergeOrgNumber;
    }

    public void setMergeOrgNumber(String mergeOrgNumber) {
        this.mergeOrgNumber = mergeOrgNumber;
    }

    public String getMergeOrgLongNumber() {
        return mergeOrgLongNumber;
    }

    public void setMergeOrgLongNumber(String mergeOrgLongNumber) {
        this.mergeOrgLongNumber = mergeOrgLongNumber;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * Keys are the change-type groups from IntrEntityHelper.getSortEntity, and each value is
     * (organisation id, long number) of the first organisation in that group.
     */
    public Map<String, Pair<Long, String>> getSortedOrgByChangeType() {
        return sortedOrgByChangeType;
    }

    public void setSortedOrgByChangeType(Map<String, Pair<Long, String>> sortedOrgByChangeType) {
        this.sortedOrgByChangeType = sortedOrgByChangeType;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public void setScenario(Pair<Long, String> scenario) {
        this.scenario = scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public void setEntity(Tuple<Long, String, String> entity) {
        this.entity = entity;
    }

    public List<Long> getTmpIds() {
        return tmpIds;
    }

    public void setTmpIds(List<Long> tmpIds) {
        this.tmpIds = tmpIds;
    }

    public Map<Long, String> getTmplUsage() {
        return tmplUsage;
    }

    public void setTmplUsage(Map<Long, String> tmplUsage) {
        this.tmplUsage = tmplUsage;
    }

    public List<Long> getProcessIds() {
        return processIds;
    }

    /**
     * May be null if the caller never set a progress callback.
     */
    public Consumer<Integer> getTaskConsumer() {
        return taskConsumer;
    }

    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    public String getExecuteSourceType() {
        return executeSourceType;
    }
}

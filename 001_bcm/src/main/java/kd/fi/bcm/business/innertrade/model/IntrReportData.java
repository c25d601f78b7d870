/*
 * Holds one trade report's context in a single serializable object. That context covers the acting
 * user, report and template ids, the model, entity, scenario, year, period and currency members,
 * the spreadsheet JSON and manager text, the data table, and the generation type. The full
 * constructor resolves the given entity to its base tree node before storing it, while every
 * setter stores its value as given. reportId is never set by a constructor and stays null until
 * setReportId is called.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.innertrade.IntrRptGenTypeEnum;

/**
 * 内部交易报表数据集成类
 *
 */
public class IntrReportData implements Serializable {

    private static final long serialVersionUID = -7543862996692127354L;

    /** 执行者 */
    private Long actionUserId;

    /** 交易报表 */
    private Long reportId;

    /** 交易规则（模版） */
    private Long templateId;

    /** 模型 */
    private Pair<Long,String> model;

    /** 交易主体 */
    private Tuple<Long,String,String> entity;

    /** 场景 */
    private Pair<Long,String> scenario;

    /** 年 */
    private Pair<Long,String> year;

    /** 期间 */
    private Pair<Long,String> period;

    /** 币别 */
    private Pair<Long,String> currency;

    /** 电子表json */
    private String spreadJson;

    /** 电子表 */
    private String spreadManager;

    /** 数据表 */
    private IntrTable table;

    /** 生成类型,默认手工生成 */
    private IntrRptGenTypeEnum type = IntrRptGenTypeEnum.MANUAL;

    /**
     * Leaves every field null except type, which keeps its MANUAL default.
     */
    public IntrReportData() {
    }

    /**
     * model and entity must be non-null, because their first components are read for the member
     * lookup. Only entity.p1 is used from the entity argument; its other two parts are replaced by
     * the base node's values.
     */
    public IntrReportData(Long actionUserId,
                          Long templateId,
                          Pair<Long,String> model,
                          Tuple<Long,String,String> entity,
                          Pair<Long,String> scenario,
                          Pair<Long,String> year,
                          Pair<Long,String> period,
                          Pair<Long,String> currency,
                          String spreadJson,
                          String spreadManager,
                          IntrTable table) {
        this.actionUserId = actionUserId;
        this.templateId = templateId;
        this.model = model;
        // Looks up the entity member by model id and entity id, then moves to its base tree node.
        // The stored entity can therefore differ from the id passed in.
        IDNumberTreeNode baseNode = MemberReader.findEntityMemberById(model.p1,entity.p1).getBaseTreeNode();
        // Stores the base node as (id, number, long number), which is the shape getEntity returns.
        this.entity = Tuple.create(baseNode.getId(), baseNode.getNumber(), baseNode.getLongNumber());
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.spreadJson = spreadJson;
        this.spreadManager = spreadManager;
        this.table = table;
    }

    public Long getActionUserId() {
        return actionUserId;
    }

    public void setActionUserId(Long actionUserId) {
        this.actionUserId = actionUserId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    /**
     * Stores the tuple as given, skipping the base-node lookup the full constructor performs.
     */
    public void setEntity(Tuple<Long, String, String> entity) {
        this.entity = entity;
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

    public IntrTable getTable() {
        return table;
    }

    public void setTable(IntrTable table) {
        this.table = table;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public void setSpreadManager(String spreadManager) {
        this.spreadManager = spreadManager;
    }

    public Long getReportId() {
        return reportId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public String getSpreadManager() {
        return spreadManager;
    }

    public IntrRptGenTypeEnum getType() {
        return type;
    }

    public void setType(IntrRptGenTypeEnum type) {
        this.type = type;
    }

}

/*
 * Holds the state of one inner-trade report tab: its dimension ids, the template metadata and
 * fields, the spreadsheet header row, and the map from field number to column index. The
 * constructor takes its ids from the postman and then loads the template through changeTemplate.
 * changeRptStyle must then supply the spreadsheet so that headRow is set, because
 * getFieldIndexMap, getColIndex and getField all read that header. The index map is built lazily
 * and cached until changeTemplate or changeRptStyle clears it. Equality and hashing use tabKey
 * alone, and the class is Serializable so it can be cached.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * description: 报表tab页签信息
 */
public class IntrReportTabInfo implements Serializable {
    /**
     * Static, so it is not part of the serialized state.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntrReportTabInfo.class);
    private static final long serialVersionUID = -8065859910169822267L;
    private String tabKey;
    private String tabName;
    private Long modelId;

    private Long entityId;// 这里是页面选择的组织，有可能是共享的（合并报表组织）
    /**
     * Equals entityId unless the organization node is shared, in which case it becomes the
     * copy-from id (see constructor).
     */
    private Long entityStorageId;
    private Long entityCurrencyId;// 共享组织所在本位币
    private Long scenarioId;
    private boolean isCslReport = false;// 是否合并报表
    private Long yearId;
    private Long periodId;
    private Long currencyId;
    private boolean isSelected = false;
    private boolean readOnly = false;
    private boolean lock = false;

    private Long reportId;
    private String status;

    private Long templateId;
    private String number;
    private String name;
    private List<Cell> headRow;

    /**
     * The default (1,0) is replaced by changeTemplate, which sets it to null and restores it only
     * when areaPoint is non-blank.
     */
    private Pair<Integer, Integer> startPoint = Pair.onePair(1, 0);// 行，列
    private String areaPoint;
    /**
     * Lazily built by getFieldIndexMap; null means it has not been built yet.
     */
    private Map<String, Integer> fieldIndexMap;
    private int colSize = 0;
    private List<IntrField> fileds = null;
    /**
     * Field number to field, built from fileds; Collectors.toMap throws IllegalStateException if
     * two fields share a number.
     */
    private Map<String, IntrField> fileMap = null;
    // 维度数据范围和显示模式
    private Map<String, IntrTplDimScope> dimScopeMap;

    /**
     * Read from a user object on sheet 0 of the template spreadsheet.
     */
    private Date showTipDate;

    /**
     * Pair 0 supplies the tab key, the entity id and (its p2) the tab name.
     */
    public IntrReportTabInfo(IntrReportPostmanByTemplate pm) {
        this.tabKey = pm.getTabKey(pm.getPairs().get(0));
        this.tabName = pm.getPairs().get(0).p2.toString();
        // 体系Id
        this.modelId = LongUtil.toLong(pm.getModelPK());
        this.reportId = null;
        this.entityId = LongUtil.toLong(pm.getPairs().get(0).p1);
        this.entityStorageId = this.entityId;
        // A shared organization stores its data under the member it was copied from, so the
        // storage id follows that member.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.modelId), this.entityId);
        if (orgNode.isShare()) {
            this.entityStorageId = orgNode.getCopyfromId();
        }
        this.scenarioId = LongUtil.toLong(pm.getScenarioPK());
        this.yearId = LongUtil.toLong(pm.getYearPK());
        this.periodId = LongUtil.toLong(pm.getPeriodPK());
        this.currencyId = LongUtil.toLong(pm.getCurrencyPK());
        // Looked up with entityId, which may be the shared organization, for this year and period.
        this.entityCurrencyId = OrgCurrencyServiceHelper.getCurrencyDynById(this.entityId, this.yearId, this.periodId).getLong("id");
        this.readOnly = pm.isReadonly();
        this.isCslReport = pm.isCslReport();
        // templateId is still null here, so changeTemplate always loads the template.
        changeTemplate(LongUtil.toLong(pm.getTemplatePK(null)), false);
        this.changeReport(null, null);
    }

    /**
     * 切换模板时：重新计算模板
     * @param tmplId
     * @param isForceUpdate
     */
    public final void changeTemplate(Long tmplId, boolean isForceUpdate) {
        // Reloads only when forced or when the template differs; otherwise every derived field is
        // left as it is.
        if (isForceUpdate || this.templateId == null || !this.templateId.equals(tmplId)) {
            // Clears everything derived from the old template so that no stale field or index
            // survives.
            this.fileds = null;
            this.fieldIndexMap = null;
            this.fileMap = null;
            this.startPoint = null;
            this.colSize = 0;
            this.dimScopeMap = null;
            this.templateId = tmplId;
            DynamicObject ts = IntrTemplateHelper.getAllTemplateInfo(this.getModelId(), tmplId);
            this.number = ts.getString("number");
            this.name = ts.getString("name");
            // The template spreadsheet is parsed here only to read the tip date.
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
            this.showTipDate = (Date) sm.getBook().getSheet(0).getUserObject("intr_show_tip_date");
            this.areaPoint = ts.getString("areapoint");
            if (StringUtils.isNotBlank(this.getAreaPoint())) {
                // 从模板获取区域信息
                RangeModel range = SpreadAreaUtil.getRangModel(this.getAreaPoint());
                // Example: an area whose y_start is 2 and x_start is 0 gives startPoint (3,0); row
                // 2 is the header and data starts on row 3 at column 0.
                this.startPoint = Pair.onePair(range.getY_start() + 1, range.getX_start());// 表头下一行，起始列
                this.colSize = range.getColSize();
            }
            // 模板下所有字段
            this.fileds = getMergeFileds(tmplId, this.isCslReport);
            this.fileMap = this.fileds.stream().collect(Collectors.toMap(IntrField::getNumber, item -> item));
            // 模板下字段对应的维度数据范围和显示模式
            this.dimScopeMap = IntrTemplateHelper.getDimScope(templateId);
        }
    }

    private List<IntrField> getMergeFileds(long tmplId, boolean isCslReport) {

        // The empty list is always replaced: consolidated reports use the Csl query and all others
        // use the Merge query.
        List<IntrField> intrFields = new ArrayList(16);
        if (isCslReport) {
            intrFields = QueryIntrDataHelper.queryMergeFieldsForCsl(tmplId);
        } else {
            intrFields = QueryIntrDataHelper.queryMergeFieldsForMerge(tmplId);
        }
        return intrFields;
    }


    public void changeRptStyle(SpreadManager sm) {
        // Cleared so the next getFieldIndexMap rebuilds from the new header; with a null sm
        // headRow stays empty and no map is built.
        this.fieldIndexMap = null;
        this.headRow = new ArrayList(1);
        if (null != sm) {
            // The header is the row just above startPoint.p1, so startPoint must be set.
            this.headRow = sm.getBook().getSheet(0).getRow(this.getStartPoint().p1 - 1, true);
            //按excel模板中的列排序来排序
            this.fileds = fileds.stream().sorted(Comparator.comparingInt(e -> getColIndex(e.getNumber()))).collect(Collectors.toList());
        }
    }

    /**
     * 改变报表方案的时候
     *
     * @param reportId
     */
    public final void changeReport(Long reportId, String status) {
        this.reportId = reportId;
        this.status = status;
    }

    public Map<String, Integer> getFieldIndexMap() {
        // Built only once and only after a header row is present; when startPoint is null the
        // method returns null.
        if (this.fieldIndexMap == null && !CollectionUtil.isEmpty(this.headRow)) {
            if (this.getStartPoint() != null) {
                fieldIndexMap = new HashMap(16);
                RangeModel range = SpreadAreaUtil.getRangModel(this.getAreaPoint());
                // Organization and counterparty numbers default to the first two data columns;
                // header cells that name them elsewhere overwrite these entries.
                fieldIndexMap.put(IntrConstant.FIELD_ORG_NUMBER, this.getStartPoint().p2);
                fieldIndexMap.put(IntrConstant.FIELD_IC_NUMBER, this.getStartPoint().p2 + 1);
                // Scans from the start column to X_end inclusive of the area, which is parsed
                // again from areaPoint.
                for (int i = this.getStartPoint().p2; i <= range.getX_end(); i++) {
                    Cell cell = this.headRow.get(i);
                    // A column counts only if its header cell carries a "number" user object.
                    if (null != cell.getUserObject() && cell.getUserObject().size() > 0 && null != cell.getUserObject("number")) {
                        String number = cell.getUserObject("number").toString();
                        // Case-insensitive matches are mapped to the constants so that lookups
                        // with the constants find them.
                        if (IntrConstant.FIELD_ORG_NUMBER.equalsIgnoreCase(number)) {
                            number = IntrConstant.FIELD_ORG_NUMBER;
                        }
                        if (IntrConstant.FIELD_IC_NUMBER.equalsIgnoreCase(number)) {
                            number = IntrConstant.FIELD_IC_NUMBER;
                        }
                        // Example: start column 0, X_end 4 and a header cell at column 3 tagged
                        // "amount" give {ORG:0, IC:1, amount:3}.
                        fieldIndexMap.put(number, i);
                    }
                }
            }
        }
        return this.fieldIndexMap;
    }

    public int getColIndex(String number) {
        Integer index = getFieldIndexMap().get(number);
        // A field with no column is logged with full template details and raised as a localized
        // business exception.
        if (index == null) {
            String msg = String.format("找不到字段number=\"%s\"的列下标,areaPoint=\"%s\",startPoint=\"%s\",模板的编码=%s，请检查模板配置。",
                    number, areaPoint, startPoint, this.getNumber());
            log.error(msg);
            String msg_docking = String.format(ResManager.loadKDString("找不到字段“%s”的列下标，请检查模板配置。", "IntrReportTabInfo_1", "fi-bcm-formplugin", new Object[0]), number);

            throw new KDBizException(msg_docking);
        }
        return index;
    }

    public IntrField getField(int i) {
        String number = null;
        // A number tagged in the header wins; if there is none, only the first two data columns
        // fall back to the organization and counterparty fields.
        Cell cell = this.headRow.get(i);
        if (null != cell.getUserObject() && cell.getUserObject().size() > 0 && null != cell.getUserObject("number")) {
            number = cell.getUserObject("number").toString();
        }
        if (number == null) {
            if (i == this.getStartPoint().p2) {
                number = IntrConstant.FIELD_ORG_NUMBER;
            } else if (i == this.getStartPoint().p2 + 1) {
                number = IntrConstant.FIELD_IC_NUMBER;
            }
        }
        return getFieldByNumber(number);
    }

    public IntrField getFieldByNumber(String number) {
        // Never returns null: an unknown number logs the template details and throws
        // KDBizException.
        IntrField field = this.fileMap.get(number);
        if (field == null) {
            String msg = String.format("找不到字段number=\"%s\"的字段配置,areaPoint=\"%s\",startPoint=\"%s\",模板的编码=%s，请检查模板配置。",
                    number, areaPoint, startPoint, this.getNumber());
            log.error(msg);
            String msg_docking = String.format(ResManager.loadKDString("找不到字段“%s”的字段配置，请检查模板配置。", "IntrReportTabInfo_2", "fi-bcm-formplugin", new Object[0]), number);
            throw new KDBizException(msg_docking);
        }
        return field;
    }

    /**
     * 通过字段编码获取该字段的成员数据范围
     */
    public Set<Long> getMemberIds(String number) {
        // Returns null when no scope is configured for the field; dimScopeMap is filled by
        // changeTemplate.
        if (dimScopeMap.get(number) == null) {
            return null;
        }
        return dimScopeMap.get(number).getMemberIds();
    }

    /**
     * 通过字段编码获取该字段的枚举数据范围
     */
    public List<Object> getEnums(String number) {
        if (dimScopeMap.get(number) == null) {
            return null;
        }
        return dimScopeMap.get(number).getEnumList();
    }
    /**
     * 通过字段number获取显示模式
     * @param number
     * @return
     */
    public IntrDimDisplayModeEnum getDisplayMode(String number){
        // Falls back to NUMBERANDNAME when the field has no scope or its scope has no mode.
        if (dimScopeMap.get(number) == null || dimScopeMap.get(number).getDisplayMode() == null) {
            return IntrDimDisplayModeEnum.NUMBERANDNAME;
        }
        return dimScopeMap.get(number).getDisplayMode();
    }

    /**
     * 通过字段编码获取该字段是否固定
     */
    public boolean isFix(String number) {
        // Fields without a configured scope count as not fixed.
        if (dimScopeMap.get(number) == null) {
            return false;
        }
        return dimScopeMap.get(number).isFix();
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return this.modelId;
    }

    public int getColSize() {
        return colSize;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getSpeadCacheKey() {
        // Joins scenario, year, period, currency and template ids with underscores, for example
        // "1_2_3_4_5"; tabs that share all five values get the same key.
        return String.format("%s_%s_%s_%s_%s", this.getScenarioId(), this.getYearId(), this.getPeriodId(), this.getCurrencyId(), this.getTemplateId());
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public List<Cell> getHeadRow() {
        return headRow;
    }

    public void setHeadRow(List<Cell> headRow) {
        this.headRow = headRow;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStartPoint(Pair<Integer, Integer> startPoint) {
        this.startPoint = startPoint;
    }

    public Pair<Integer, Integer> getStartPoint() {
        return startPoint;
    }

    public String getAreaPoint() {
        return areaPoint;
    }


    public Long getEntityCurrencyId() {
        return entityCurrencyId;
    }

    public void setEntityCurrencyId(Long entityCurrencyId) {
        this.entityCurrencyId = entityCurrencyId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean isCslReport() {
        return isCslReport;
    }

    public List<IntrField> getFileds() {
        return fileds;
    }

    public Map<String, IntrTplDimScope> getDimScopeMap() {
        return this.dimScopeMap;
    }

    public Map<String, IntrField> getFileMap() {
        return fileMap;
    }

    public Date getShowTipDate() {
        return showTipDate;
    }

    public Long getEntityStorageId() {
        return entityStorageId;
    }

    @Override
    public int hashCode() {
        // Hashes tabKey only, in step with equals.
        return new HashCodeBuilder()
                .append(this.tabKey)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        // Two tabs are equal when their tabKeys match, whatever their other state.
        if (obj instanceof IntrReportTabInfo) {
            IntrReportTabInfo o = (IntrReportTabInfo) obj;
            isEquals = new EqualsBuilder()
                    .append(this.tabKey, o.getTabKey())
                    .isEquals();
        }
        return isEquals;
    }

}

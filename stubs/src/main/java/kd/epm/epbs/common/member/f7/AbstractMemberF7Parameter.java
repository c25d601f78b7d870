// Stand-in for the sibling library's member picker (F7) parameter: which model's dimension the picker shows, how, and what it returns.
package kd.epm.epbs.common.member.f7;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * The parameter travels to the picker form as JSON (with its class name), so its state is plain
 * bean properties.
 */
public abstract class AbstractMemberF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private String dimensionName;
    private String entityNumber;
    private String orderBy;
    private Long rootMemberId;
    private boolean showView;
    private boolean enableView;
    private Long viewId;
    private String fields;
    private String showType;
    private String returnClassName;
    private boolean multiSelect = true;
    private String customFilters;
    private boolean showCustomProperty;
    private boolean lockRangeSelect;
    private boolean showExclude;
    private Set<Long> selectIds;
    private Set<Long> excludeMemberIds;
    private Map<Long, Integer> selectRange;
    private Map<Long, Integer> selectedData;

    public AbstractMemberF7Parameter() {
    }

    /** The picker of the model's dimension with that number; the dimension id is read from the dimension row. */
    public AbstractMemberF7Parameter(Long modelId, String dimensionNumber) {
        this.modelId = modelId;
        this.dimensionNumber = dimensionNumber;
        DynamicObject dimension = getDimension(modelId, dimensionNumber);
        if (dimension != null) {
            this.dimensionId = dimension.getLong("id");
        }
    }

    protected abstract DynamicObject getDimension(Long modelId, String dimensionNumber);

    /** Fails when the parameter cannot open a picker. */
    public abstract void check();

    /** Fills what the picker reads from the dimension (entity, numbers, order). */
    public abstract void loadData();

    /** The fields each member row is read with. */
    public abstract String fields();

    /** The ids of the members the user may see; null for all. */
    protected abstract Set<Long> loadPermission();

    /** The members the picker is limited to by its selectable range; null for no limit. */
    protected abstract QFilter getSelectRangeFilter();

    public abstract String getF7FormId();

    public abstract String getF8FormId();

    public boolean canShowCustomProperty() {
        return false;
    }

    public abstract String getCustomPropertyValueForm();

    public abstract BaseTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter);

    public abstract BaseTreeBuilder getCustomPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter);

    @JSONField(serialize = false, deserialize = false)
    public QFilter getModelFilter() {
        return new QFilter("model", "=", modelId);
    }

    @JSONField(serialize = false, deserialize = false)
    public QFilter getDimensionFilter() {
        return new QFilter("dimension", "=", dimensionId);
    }

    /**
     * The conditions on the member rows: the model and dimension, the members the user may see and,
     * for a list (not a tree, which must keep the parents), the selectable range.
     */
    protected QFBuilder $filters(boolean isBuildTree) {
        QFBuilder builder = new QFBuilder().add(getModelFilter()).add(getDimensionFilter());
        Set<Long> permitted = loadPermission();
        if (permitted != null) {
            builder.add(new QFilter("id", "in", permitted));
        }
        if (!isBuildTree) {
            builder.add(getSelectRangeFilter());
        }
        return builder;
    }

    /** The member rows (fields()) the picker shows, in the parameter's order. */
    public QFilter[] filters(boolean isBuildTree) {
        return $filters(isBuildTree).toArray();
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Long getRootMemberId() {
        return rootMemberId;
    }

    public void setRootMemberId(Long rootMemberId) {
        this.rootMemberId = rootMemberId;
    }

    public boolean isShowView() {
        return showView;
    }

    public void setShowView(boolean showView) {
        this.showView = showView;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public String getCustomFilters() {
        return customFilters;
    }

    public void setCustomFilters(String customFilters) {
        this.customFilters = customFilters;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public boolean isLockRangeSelect() {
        return lockRangeSelect;
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
        this.lockRangeSelect = lockRangeSelect;
    }

    public boolean isShowExclude() {
        return showExclude;
    }

    public void setShowExclude(boolean showExclude) {
        this.showExclude = showExclude;
    }

    /** The members picked before, preselected in the picker. */
    public Set<Long> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds;
    }

    public Set<Long> getExcludeMemberIds() {
        return excludeMemberIds;
    }

    public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    /** Member id -> range the picker is limited to. */
    public Map<Long, Integer> getSelectRange() {
        return selectRange;
    }

    public void setSelectRange(Map<Long, Integer> selectRange) {
        this.selectRange = selectRange;
    }

    /** Member id -> range picked so far (range pickers). */
    public Map<Long, Integer> getSelectedData() {
        return selectedData;
    }

    public void setSelectedData(Map<Long, Integer> selectedData) {
        this.selectedData = selectedData;
    }
}

/*
 * Serializable bundle of the criteria for an adjustment export query, including which head,
 * dimension and entry fields to fetch. It holds no logic. Lists and sets are stored as passed,
 * without copying, so later changes by the caller show through.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * <p>
 * 查询调整单参数
 * <br/>
 * <br/>
 *
 */
public class QueryAdjustParam implements Serializable {

    /**
     * Fixed serial version, so instances serialized before a field change still deserialize as
     * long as the change stays compatible.
     */
    private static final long serialVersionUID = 8108747772093471668L;

    // 模型ID
    private long modelId;

    // 范围组织
    private QueryOrgRange orgRange;

    // 场景ID
    private long sceneId;

    // 财年期间范围
    private List<Pair<Long, Long>> fyPeriodPairs;

    // 是否包含联动方式创建的调整单
    private boolean isIncludeLink;

    // 调整单状态
    private Set<String> adjStatus;

    // 单据头需要导出的字段
    private List<String> headFields;

    // 单据分录维度信息
    private List<String> dimFields;

    // 单据分录科目
    private List<String> entryFields;

    // 是否需要包含权限类数据
    private boolean isContainPermClass = false;

    /**
     * Leaves both IDs at 0, every collection and orgRange null, and both flags false until setters
     * run.
     */
    public QueryAdjustParam() {
    }

    /**
     * Assigns every field from its same-named parameter. The two booleans, at positions five and
     * ten, have the same type, so swapped arguments still compile.
     */
    public QueryAdjustParam(long modelId, QueryOrgRange orgRange
            , long sceneId, List<Pair<Long, Long>> fyPeriodPairs
            , boolean isIncludeLink, Set<String> adjStatus
            , List<String> headFields, List<String> dimFields
            , List<String> entryFields, boolean isContainPermClass) {
        this.modelId = modelId;
        this.orgRange = orgRange;
        this.sceneId = sceneId;
        this.fyPeriodPairs = fyPeriodPairs;
        this.isIncludeLink = isIncludeLink;
        this.adjStatus = adjStatus;
        this.headFields = headFields;
        this.dimFields = dimFields;
        this.entryFields = entryFields;
        this.isContainPermClass = isContainPermClass;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public QueryOrgRange getOrgRange() {
        return orgRange;
    }

    public void setOrgRange(QueryOrgRange orgRange) {
        this.orgRange = orgRange;
    }

    /**
     * Each pair holds two Long values; the stored list itself is returned.
     */
    public List<Pair<Long, Long>> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public void setFyPeriodPairs(List<Pair<Long, Long>> fyPeriodPairs) {
        this.fyPeriodPairs = fyPeriodPairs;
    }

    public boolean isIncludeLink() {
        return isIncludeLink;
    }

    /**
     * Setter names drop the is prefix, so JavaBean introspection pairs setIncludeLink with
     * isIncludeLink, and likewise setContainPermClass.
     */
    public void setIncludeLink(boolean includeLink) {
        isIncludeLink = includeLink;
    }

    public Set<String> getAdjStatus() {
        return adjStatus;
    }

    public void setAdjStatus(Set<String> adjStatus) {
        this.adjStatus = adjStatus;
    }

    public List<String> getHeadFields() {
        return headFields;
    }

    public void setHeadFields(List<String> headFields) {
        this.headFields = headFields;
    }

    public List<String> getDimFields() {
        return dimFields;
    }

    public void setDimFields(List<String> dimFields) {
        this.dimFields = dimFields;
    }

    public List<String> getEntryFields() {
        return entryFields;
    }

    public void setEntryFields(List<String> entryFields) {
        this.entryFields = entryFields;
    }

    public boolean isContainPermClass() {
        return isContainPermClass;
    }

    public void setContainPermClass(boolean containPermClass) {
        isContainPermClass = containPermClass;
    }
}

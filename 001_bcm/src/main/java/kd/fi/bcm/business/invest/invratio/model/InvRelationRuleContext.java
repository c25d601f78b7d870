/*
 * Context for one investment relationship rule run. It extends the base context, which is built
 * from model, scenario, year and period ids, and adds a scheme id, the merge organisation, the
 * organisation number currently being handled, and two flags for whether static and dynamic
 * relations should be calculated. It also carries a property map that is created only when first
 * written.
 */
package kd.fi.bcm.business.invest.invratio.model;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class InvRelationRuleContext extends AbstractContext {

    /**
     * 方案
     */
    private Long cslschemeId;

    /**
     * 合并公司
     */
    private Long mergeOrgId;

    /**
     * 合并公司
     */
    private IDNumberTreeNode mergeNode = null;

    /**
     * 正在处理的公司
     */
    private String orgUnitNumber;

    /**
     * 请求方调用的方法，是否需要计算静态投资关系
     */
    private boolean isCalcStaticstock;

    /**
     * 请求方调用的方法，是否需要计算动态投资关系
     */
    private boolean isCalcdynamicStock;

    private Map<String, Object> properties=null;

    /**
     * The ids go to the base context; the fields here start as null or false until their setters
     * are called.
     */
    public InvRelationRuleContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    public boolean isCalcStaticstock() {
        return isCalcStaticstock;
    }

    public void setCalcStaticstock(boolean calcStaticstock) {
        isCalcStaticstock = calcStaticstock;
    }

    public boolean isCalcdynamicStock() {
        return isCalcdynamicStock;
    }

    public void setCalcdynamicStock(boolean calcdynamicStock) {
        isCalcdynamicStock = calcdynamicStock;
    }

    public String getOrgUnitNumber() {
        return orgUnitNumber;
    }

    public void setOrgUnitNumber(String orgUnitNumber) {
        this.orgUnitNumber = orgUnitNumber;
    }

    public Long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(Long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    /**
     * The first call looks up the node by model number and merge org id and caches it. Later calls
     * return the cached node even if setMergeOrgId has changed the id since, so the merge org must
     * be set before the first call. A null result is not cached, and the lookup runs again on the
     * next call.
     */
    public IDNumberTreeNode queryMergeOrg() {
        if (mergeNode == null) {
            mergeNode = MemberReader.findEntityMemberById(getModelNum(), getMergeOrgId());
        }
        return mergeNode;
    }

    /**
     * Not cached: every call reads through MemberReader again.
     */
    public IDNumberTreeNode queryOrg(String orgNum) {
        return MemberReader.findEntityMemberByNum(getModelNum(), orgNum);
    }

    @Override
    public void addProperty(String key, Object value) {
        // The map is created on the first add with capacity 2; a repeated key overwrites the
        // earlier value.
        if (properties == null) {
            properties = new HashMap<>(2);
        }
        properties.put(key, value);
    }

    @Override
    public <T> T getProperty(String key) {
        if (properties == null) {
            return null;
        }
        // The cast is unchecked, so a value of the wrong type fails with ClassCastException where
        // the caller uses it, not here. A missing key, or no add at all, gives null.
        return (T) properties.get(key);
    }
}

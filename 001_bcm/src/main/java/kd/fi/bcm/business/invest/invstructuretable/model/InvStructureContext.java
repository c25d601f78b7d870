/*
 * Holds the working state for building an investment structure table. The caller sets the
 * consolidation scheme, the merge organisation, the share case and an optional set of effective
 * organisations. Change-type models, the merge organisation's tree node and the period's start and
 * end dates are loaded on first use and then kept on the instance. Organisation lookups go through
 * MemberReader using the model number from the base context, and shareholder path nodes are cached
 * per thread by BcmThreadCache. A small property map lets callers carry extra values along with
 * the context.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheLoader;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.trace.TraceLog;
import kd.fi.bcm.business.adjust.trace.TraceLogUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.PeriodUtils;

public class InvStructureContext extends AbstractContext {
    private Long cslschemeId;
    private Long mergeOrgId;
    private Long shareCaseId;
    private Date[] rangeDate;
    private IDNumberTreeNode mergeNode = null;
    /**
     * When null, queryOrgPathNode keeps every member it finds. The set is also part of that
     * method's per-thread cache key.
     */
    private Set<Long> effectiveOrg;
    private Map<String, Object> properties = null;
    private Map<String, ChangeTypeModel> invChangetypeModel;
    /**
     * One trace log is obtained per context instance, and addTag forwards each tag and loader to
     * it.
     */
    private final TraceLog traceLog = TraceLogUtil.getLogInstance("redis");

    public InvStructureContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    public <T> void addTag(String key, CacheLoader<T> loader) {
        this.traceLog.addTag(key,loader);
    }

    public Set<Long> getEffectiveOrg() {
        return effectiveOrg;
    }

    public void setEffectiveOrg(Set<Long> effectiveOrg) {
        this.effectiveOrg = effectiveOrg;
    }

    /**
     * Returns whatever the lazily loaded change-type map holds under this number, which is null
     * for a number it does not contain.
     */
    public ChangeTypeModel queryChangeTypeModel(String num) {
        return invChangetypeModel().get(num);
    }

    /**
     * Loaded once from InvestServiceHelper by model id. Later calls return the same map, so change
     * types altered after the first call are not seen by this context.
     */
    public Map<String, ChangeTypeModel> invChangetypeModel(){
        if (this.invChangetypeModel == null){
            this.invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(this.getModelId());
        }
        return this.invChangetypeModel;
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

    public Long getShareCaseId() {
        return shareCaseId;
    }

    public void setShareCaseId(Long shareCaseId) {
        this.shareCaseId = shareCaseId;
    }

    /**
     * The node is resolved once and then kept, so calling setMergeOrgId afterwards does not
     * refresh it.
     */
    public IDNumberTreeNode queryMergeOrg() {
        if (mergeNode == null) {
            mergeNode = MemberReader.findEntityMemberById(this.getModelNum(), this.getMergeOrgId());
        }
        return mergeNode;
    }

    public IDNumberTreeNode queryOrg(String orgNum) {
        return MemberReader.findEntityMemberByNum(this.getModelNum(), orgNum);
    }

    @Override
    public void addProperty(String key, Object value) {
        if (this.properties == null) {
            this.properties = new HashMap<>(2);
        }
        this.properties.put(key, value);
    }

    @Override
    public <T> T getProperty(String key) {
        if (this.properties == null) {
            return null;
        }
        return (T) this.properties.get(key);
    }
    /**
     * Cached per thread by model, shareholder and effectiveOrg, by which the nodes are filtered.
     */
    public OrgPathNode queryOrgPathNode(String shareholder){
        // The loader runs only on a cache miss. With effectiveOrg {1, 2}, a matching member whose
        // id is 3 is dropped. If nothing is left, the shared OrgPathNode.emptyOrgPathNode is
        // returned; otherwise every remaining node is merged into one new path node.
        return BcmThreadCache.get("queryOrgPathNode", getModelId(), shareholder, effectiveOrg, () -> {
            List<IDNumberTreeNode> patchNodeList = MemberReader.findEntityMemberByPredicate(this.getModelNum(),
                    shareholder,
                    node -> this.effectiveOrg == null || this.effectiveOrg.contains(node.getId()));
            if (CollectionUtil.isEmpty(patchNodeList)) {
                return OrgPathNode.emptyOrgPathNode;
            }
            OrgPathNode pathNode = new OrgPathNode();
            patchNodeList.forEach(pathNode::mergeOrgNode);
            return pathNode;
        });
    }
    /**
     * Computed once from model, year and period. Index 0 is read as the start date and index 1 as
     * the end date.
     */
    private Date[] getRangeDate() {
        if (this.rangeDate == null) {
            this.rangeDate = PeriodUtils.calcStartAndEndDate(getModelId(), getFyId(), getPeriodId());
        }
        return rangeDate;
    }

    public Date getStartDate() {
        return this.getRangeDate()[0];
    }
    public Date getEndDate() {
        return this.getRangeDate()[1];
    }

}

package kd.fi.bcm.business.invest.elimination.model;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The context of generating equity working papers and their entries: model, scenario, year and
 * period, the org (merge node) they are generated for and the user who generates them.
 */
public class GenerateContext extends AbstractContext {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the four-argument constructor is used, until setOrgUnitId is called.
     */
    private Long orgUnitId;

    public GenerateContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, Long orgUnitId) {
        super(modelId, scenarioId, fyId, periodId);
        this.orgUnitId = orgUnitId;
    }

    public Long getOrgUnitId() {
        return orgUnitId;
    }

    public void setOrgUnitId(Long orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    /**
     * The org's number; the number of the not-found member ("") when the org is not in the model.
     */
    public String getOrgUnitNumber() {
        if (orgUnitId == null) {
            // A null org gives the not-found member's number instead of throwing.
            return IDNumberTreeNode.NotFoundTreeNode.getNumber();
        }
        // This lookup is by model number, while the show number below is looked up by model id.
        return MemberReader.findEntityMemberById(getModelNum(), orgUnitId).getNumber();
    }

    /**
     * The model's show number, under which its extension data is stored.
     */
    public String getModelShowNum() {
        return MemberReader.findModelSNumberById(getModelId());
    }

    /**
     * The consolidation scheme of the org.
     */
    public Long getCslId() {
        // The org id is passed on unchecked, even when null.
        return OrgServiceHelper.getCslSchemeId(orgUnitId);
    }

    public long getUser() {
        // Read from the request at each call, so the result is the user of the current request,
        // not the one who built the context.
        return RequestContext.get().getCurrUserId();
    }
}

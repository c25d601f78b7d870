/*
 * Resolves internal-company input values while hiding members whose numbers are invalid for the
 * current version. The invalid numbers are read once when the handler is built, using the
 * context's model, scenario, year and period, and then checked on each id lookup.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.util.Set;

import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class ICInputDimMemberHandler extends AbstractInputDimMemberHandler {

    /**
     * Numbers of internal-company members that are invalid for the context's version, fixed at
     * construction.
     */
    private final Set<String> invalidIC;

    public ICInputDimMemberHandler(AdjustOperationContext ctx) {
        super(ctx, "InternalCompany");
        invalidIC = ICVersionServiceHelper.getInvalidNumbers(AdjustOperationHelper.createVersionParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId()));
    }

    @Override
    protected DimMemberNode searchDimMemberById(Long memId) {
        // When no numbers are invalid, the extra node lookup is skipped.
        if (invalidIC != null && !invalidIC.isEmpty()) {
            IDNumberTreeNode dimMemNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), dimNum, memId);
            if (invalidIC.contains(dimMemNode.getNumber())) {
                // The not-found sentinel makes the base class cache this id and drop it from every
                // result set.
                return DimMemberNode.notFoundNode;
            }
        }
        return super.searchDimMemberById(memId);
    }
}

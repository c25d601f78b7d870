/*
 * For each entry row, walks every dimension of the model in the context. Where the row has that
 * dimension's mapped field, it looks the member id up in the thread cache under that dimension's
 * number. An id not found is reported once per row and dimension.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Every member an entry row names on a dimension of the model must be a member of that
 * dimension.
 */
public class AdjustCheckDimMemValidator extends AbstractValidator {

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        String modelNum = getCtx().getModelNum();
        for (DynamicObject adjustData : adjustDataList) {
            for (Dimension dim : getCtx().getSctx().getDimensions()) {
                // A row without the dimension's field is skipped instead of being read.
                if (!adjustData.containsProperty(dim.getFieldmapped())) {
                    continue;
                }
                long memberId = DynUtils.getBaseId(adjustData, dim.getFieldmapped());
                // An id of 0 means no member is set and passes; only a set id that the cache
                // answers with NotFoundTreeNode fails.
                if (memberId != 0L && BcmThreadCache.findNodeById(modelNum, dim.getNumber(), memberId) == IDNumberTreeNode.NotFoundTreeNode) {
                    addErrorMessage(adjust, String.format(ResManager.loadKDString("调整分录%1$s分组号%2$s序号%3$s的维度%4$s成员不存在。", "AdjustCheckDimMemValidator_0", "fi-bcm-business"),
                            adjust.getString("number"), adjustData.getString("groupnum"), adjustData.getString("dseq"), dim.getNumber()));
                }
            }
        }
    }
}

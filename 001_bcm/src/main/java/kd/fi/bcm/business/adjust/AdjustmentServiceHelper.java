package kd.fi.bcm.business.adjust;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Shared helpers of the adjustment services.
 */
public class AdjustmentServiceHelper {

    /**
     * The text of a failure for an adjustment message: a business error's own message, any other error with its
     * stack.
     */
    public static String toString_Adj(Throwable t) {
        return t instanceof KDBizException ? t.getMessage() : ThrowableHelper.toString(t);
    }

    /**
     * The id a property holds: the id of the referenced row, or the value itself when a query gave the bare id.
     */
    public static long transformDimid(DynamicObject dy, String property) {
        Object value = dy.get(property);
        // A query may give the referenced row or the bare id, so both forms are accepted.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // Null gives 0; any value whose text is a whole number is parsed, so "12" and 12L both
        // give 12, and other text throws NumberFormatException.
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    /**
     * Moves a carried-forward entry onto the target members of the first loss carry scheme whose
     * source members the entry has (dimComb: field -> member number); with no matching scheme the
     * entry stays as it is.
     */
    public static void changeCarryYearAdjustElim(VersionParam versionParam, Map<String, String> dimComb, List<LossCarryScheme> lossCarrySchemes, DynamicObject entry) {
        String modelNum = MemberReader.findModelNumberById(versionParam.getModelId());
        // The dimension of each target field comes from the loss carry context, not from the
        // model's own scheme.
        SchemeContext sctx = LossCarryScheme.getLossCarryDimCtx(versionParam.getModelId());
        // The list order decides: the first matching scheme wins and the return stops the search.
        for (LossCarryScheme scheme : lossCarrySchemes) {
            if (scheme.isMatch(dimComb)) {
                // Each target number is looked up in the dimension its field maps to, and the
                // member's id is written into that field.
                scheme.getTargetMembers().forEach((field, number) -> entry.set(field,
                        BcmThreadCache.findMemberByNum(modelNum, sctx.getDimensionByField(field).getNumber(), number).getId()));
                return;
            }
        }
    }
}

package kd.fi.bcm.common.util;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * Helpers for the member trees the forms show.
 */
public class BCMTreeUtils {

    private BCMTreeUtils() {
    }

    /**
     * The most children a tree node shows per level: the model's "dimMaxCount" setting, 0 (no cap)
     * when it is not set or not a number. A model id of 0 means the model cached on the thread
     * ("getModelId").
     */
    public static int getMaxCount(long modelId) {
        if (modelId == 0L) {
            // The thread cache is read only when 0 is passed. If it is still 0, there is no cap.
            modelId = LongUtil.toLong(ThreadCache.get("getModelId"));
        }
        if (modelId == 0L) {
            return 0;
        }
        try {
            // parseInt also throws NumberFormatException on null, so an unset setting falls to 0
            // as well.
            return Integer.parseInt(ConfigServiceHelper.getStringParam(modelId, "dimMaxCount"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

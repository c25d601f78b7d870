package kd.fi.bcm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * Helpers for building OLAP commands.
 */
public class OlapCommandUtil {

    /**
     * Stamps every cell the save writes with its source: the source's type code followed by the current
     * user id, e.g. 100 and user 1001 give 1001001 (OlapSourceEnum.getNumber reads the type back).
     */
    public static void addSourceMeasure(String modelNum, SaveCommandInfo info, OlapSourceEnum sourceEnum) {
        // Reads the user of the current request context, so this must run inside one;
        // RequestContextUtil.runWithCtx can set it.
        long userId = RequestContext.get().getCurrUserId();
        // The two numbers are joined as decimal text, so the result must still fit in a long.
        info.addFixedMeasure(FacTabFieldDefEnum.FIELD_SOURCE.getField(),
                Long.parseLong(String.valueOf(sourceEnum.getType()) + userId));
    }

    /** True when the model's cube has the measure. */
    public static boolean checkMeasure(String modelNum, String measure) {
        // The try block closes the connection even when hasMeasure throws.
        try (OlapConnection olapConn = new OlapConnection(modelNum)) {
            return olapConn.hasMeasure(measure);
        }
    }
}

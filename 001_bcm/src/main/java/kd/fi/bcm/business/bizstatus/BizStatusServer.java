package kd.fi.bcm.business.bizstatus;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.access.AbstractBizStatusAccess;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.access.ExtBizControlAccess;
import kd.fi.bcm.business.bizstatus.access.NoPermControlAccess;
import kd.fi.bcm.business.bizstatus.access.adjust.AdjustNotDetailedLabelBizAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.StatusResult;

/**
 * Runs the status checks a query asks for (its BizStatusQueryTypes) over its cells.
 */
public class BizStatusServer {

    private BizStatusServer() {
    }

    /**
     * Cell key (the query's key packer) -> status of every cell at least one check stops; empty
     * when no cell is stopped.
     */
    public static Map<String, StatusResult> queryStatus(BizStatusContext ctx) {
        Map<String, StatusResult> result = new LinkedHashMap<>(16);
        // Checks run in the order of the query's types, so a cell stopped by several checks gets
        // their codes in that order. Cells keep the order in which they were first stopped.
        for (Integer code : ctx.getQueryCommandInfo().getBizStatusQueryTypes()) {
            // Each check gets a new access, but all of them share ctx. Once one check has called
            // stopPreData, the checks after it skip their data preparation.
            createAccess(code, ctx).queryStatus().forEach((key, status) ->
                    result.computeIfAbsent(key, k -> new StatusResult()).addStatusCode(status));
        }
        return result;
    }

    private static AbstractBizStatusAccess createAccess(int code, BizStatusContext ctx) {
        if (code == StatusCodeEnum.MemberSelfControl.getCode()) {
            return new AdjustNotDetailedLabelBizAccess(ctx);
        }
        if (code == StatusCodeEnum.ExtBizControl.getCode()) {
            return new ExtBizControlAccess(ctx);
        }
        if (code == StatusCodeEnum.NoPermControl.getCode()) {
            return new NoPermControlAccess(ctx);
        }
        // An unknown code fails the whole status query rather than being skipped.
        throw new IllegalArgumentException("No status check for code " + code);
    }
}

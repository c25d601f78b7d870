package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * The base of the consolidation upgrade steps. The host's upgrade framework calls upgrade() once
 * and reads the map it returns: "success" true, or false with the error in "errorInfo".
 */
public class BcmUpgradeService {

    public static final String SUCCESS = "success";
    public static final String ERROR_INFO = "errorInfo";

    /**
     * getClass() runs on the actual instance, so the log carries the concrete step's class.
     */
    protected final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, getClass());

    /** A step with nothing to do succeeds. */
    public Map<String, Object> upgrade() {
        return success();
    }

    protected Map<String, Object> success() {
        // The map is a mutable HashMap, so a step may add entries before returning it.
        Map<String, Object> result = new HashMap<>(2);
        result.put(SUCCESS, Boolean.TRUE);
        return result;
    }

    protected Map<String, Object> fail(Exception e) {
        // The exception's message may be null, and then errorInfo holds null.
        log.error(e.getMessage(), e);
        Map<String, Object> result = new HashMap<>(2);
        result.put(SUCCESS, Boolean.FALSE);
        result.put(ERROR_INFO, e.getMessage());
        return result;
    }

    /**
     * Every model: its id and number, in id order (a new list the caller may add to).
     */
    protected List<Pair<Long, String>> queryBcmModel() {
        List<Pair<Long, String>> models = new ArrayList<>(16);
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = DB.queryDataSet("BcmUpgradeService.queryBcmModel", BCMConstant.DBROUTE,
                "select fid, fnumber from t_bcm_model where fid <> ? order by fid", new Object[]{0L})) {
            for (Row row : ds) {
                models.add(Pair.onePair(row.getLong("fid"), row.getString("fnumber")));
            }
        }
        return models;
    }

    /**
     * The consolidation (CM) and report (RPT) models: id and report type, in id order.
     */
    protected List<Pair<Long, String>> getCmAndRptModel() {
        List<Pair<Long, String>> models = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet("BcmUpgradeService.getCmAndRptModel", BCMConstant.DBROUTE,
                "select fid, freporttype from t_bcm_model where fid <> ? and freporttype in (?, ?) order by fid",
                new Object[]{0L, ApplicationTypeEnum.CM.getOIndex(), ApplicationTypeEnum.RPT.getOIndex()})) {
            for (Row row : ds) {
                models.add(Pair.onePair(row.getLong("fid"), row.getString("freporttype")));
            }
        }
        return models;
    }
}

/*
 * Deletes generated adjustments of one model version in a fixed order. It first keeps only the
 * given ids whose source type is automatic or investment-paper, then adds the linkage adjustments
 * that point at them, and only then removes entries, link mappings and headers. That one id set
 * drives all three deletes and becomes the success list of the returned result.
 */
package kd.fi.bcm.business.adjust.check;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;

/**
 * Clearing of adjustments.
 */
public class AdjustClearServiceHelper {

    private static final Log log = LogFactory.getLog(AdjustClearServiceHelper.class);

    private AdjustClearServiceHelper() {
    }

    /**
     * Deletes those of the given adjustments that were generated (automatically or from
     * investment papers) in the model version, with the linkage adjustments made from them, their
     * entries and their links; the deleted ids are the result's success ids.
     */
    public static OperationResult batchDeleteAutoAdjust(String opKey, Long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> adjustIds) {
        OperationResult result = new OperationResult();
        // Both id lookups are held to this model, scenario, year and period, so only ids of that
        // version are collected.
        QFilter version = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId)
                .and("year", "=", yearId).and("period", "=", periodId);
        Set<Long> deleteIds = new HashSet<>(16);
        // Ids that are not generated, or not in the version, drop out here; a manual adjustment
        // among adjustIds is neither deleted nor reported as a success.
        QFilter auto = new QFilter("id", "in", adjustIds).and("sourcetype", "in",
                Arrays.asList(ElimRptAdjSourceTypeEnum.AUTO.getValue(), ElimRptAdjSourceTypeEnum.SHEETINV.getValue())).and(version);
        for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id", auto.toArray())) {
            deleteIds.add(adjust.getLong("id"));
        }
        if (!deleteIds.isEmpty()) {
            // Linkage adjustments are found one level deep: the query runs before its results are
            // added, so it matches only links to the generated ids found above.
            QFilter linkage = new QFilter("linkagelinksource", "in", deleteIds).and(version);
            for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id", linkage.toArray())) {
                deleteIds.add(adjust.getLong("id"));
            }
            // Child rows are removed by adjustment id before the headers, so no entry or mapping
            // is left pointing at a deleted adjustment.
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "in", deleteIds).toArray());
            DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter("elim", "in", deleteIds).toArray());
            DeleteServiceHelper.delete("bcm_rptadjust", new QFilter("id", "in", deleteIds).toArray());
        }
        deleteIds.forEach(result::addSuccessPkId);
        // The bill count is the number of ids asked for, not the number deleted: with 3 ids asked,
        // 2 of them generated and 1 linkage found, the count is 3 and the success ids are 3, but
        // not the same 3.
        result.setBillCount(adjustIds.size());
        log.info(String.format("%s: %s adjustments deleted", opKey, deleteIds.size()));
        return result;
    }
}

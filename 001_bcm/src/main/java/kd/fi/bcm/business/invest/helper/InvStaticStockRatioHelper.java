package kd.fi.bcm.business.invest.helper;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Reading and writing the static shareholding ratios (bcm_invrelation).
 */
public class InvStaticStockRatioHelper {

    private static final String ENTITY = "bcm_invrelation";

    private InvStaticStockRatioHelper() {
    }

    /**
     * The ratio rows of the merge orgs in the model, scenario, year and period, deleted ones
     * included, with the given fields.
     */
    public static DynamicObjectCollection loadRelationByF7(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                          Collection<Long> baseIds, String selectFields) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        // No isdelete filter: deleted rows come back too, and callers must tell them apart.
        qf.add("orgunit", "in", baseIds);
        return QueryServiceHelper.query(ENTITY, selectFields, qf.toArray());
    }

    /** Saves new rows, with the ids they already carry. */
    public static void newAddSave(Set<DynamicObject> rows) {
        // Shares the save of the dynamic ratios: member ids become references before saving.
        InvDynamicStockRatioHelper.saveRows(rows);
    }

    /** Writes the rows over the stored rows of the same id. */
    public static void updateStockRadioInfo(Set<DynamicObject> rows) {
        // A row whose stored row is gone is saved as given.
        InvDynamicStockRatioHelper.updateRows(ENTITY, rows);
    }
}

// Stand-in for the sibling library's model sync: the library keeps its own row of each model (epbs_model).
package kd.epm.epbs.business.bd.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ModelSyncHelper {

    private ModelSyncHelper() {
    }

    /**
     * Writes the library's row of the model (same id; number, name, shown number from bcm_model,
     * and the report type), replacing an earlier one.
     */
    public static void saveEpbsModel(long modelId, String reportType) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        if (model == null) {
            return;
        }
        DynamicObject epbs = new DynamicObject("epbs_model");
        epbs.set("id", modelId);
        epbs.set("number", model.get("number"));
        epbs.set("name", model.get("name"));
        epbs.set("shownumber", model.get("shownumber"));
        epbs.set("reporttype", reportType);
        MemoryStore.put("epbs_model", epbs);
    }
}

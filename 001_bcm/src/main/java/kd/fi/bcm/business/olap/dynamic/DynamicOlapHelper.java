package kd.fi.bcm.business.olap.dynamic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Models whose cube runs on the OLAP server's dynamic service.
 */
public class DynamicOlapHelper {

    private DynamicOlapHelper() {
    }

    /**
     * Marks the model (and its cube) as running on the dynamic service or not.
     */
    public static void setDynamicModel(long modelId, String cube, boolean dynamic) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        // A missing model, or a cube that is not the model's number, is skipped and nothing is
        // saved; cube must not be null.
        if (model == null || !cube.equals(model.getString("number"))) {
            return;
        }
        model.set("isdynamic", dynamic);
        SaveServiceHelper.save(new DynamicObject[]{model});
    }
}

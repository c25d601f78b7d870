/*
 * Adapts the single model record to its target during transfer: after the inherited reference
 * remap, the show number and name come from the transfer context, the cube number is rebuilt from
 * them, and a missing data source is filled from the olapsource parameter.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(
     entityNumber="bcm_model"
)
public class ModelInputComponent extends CommonBillInputComponent {

    public ModelInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }


    @Override
    public void updateEntityReferPK() {
        // Exactly one model row is allowed, otherwise an IllegalStateException is thrown before
        // any change.
        Preconditions.checkState(billOrEntries.size() == 1);
        super.updateEntityReferPK();
        iteratorBatchProcess(row -> {
            DynamicObject x = row;
            x.set("shownumber", transferContext.getTargetModelShowNumber());
            x.set("name", new LocaleString(transferContext.getTargetModelName()));
            // Built after shownumber is set, e.g. shownumber " M01 " and id 123 give "CUBEM01123".
            String cubeName = "CUBE" + x.getString("shownumber").trim() + x.getString("id");
            x.set("number", cubeName);
            Object datasourceId = x.get("datasource_id");
            // A null or zero data source takes olapsource when that parameter is present, and
            // otherwise stays as it is.
            if (datasourceId == null || "0".equals(String.valueOf(datasourceId))) {
                Map<String, Long> olapSourceParam = transferContext.getParam();
                if (olapSourceParam.get("olapsource") != null) {
                    x.set("datasource_id", olapSourceParam.get("olapsource"));
                }
            }
        });
    }
}

/*
 * Stands for the OLAP data source during transfer. Nothing is remapped or saved. exchangePk only
 * decides which data source id replaces the source one: the same id for a local copy, otherwise
 * the olapsource parameter or a data source chosen by OlapServiceHelper.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(
     entityNumber="epbs_datasource"
)
public class OlapDataSourceInputComponent extends CommonBillInputComponent {

    public OlapDataSourceInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger,
            List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    /**
     * Left empty, so data source rows keep their references as read.
     */
    @Override
    public void updateEntityReferPK() {
    }

    @Override
    protected boolean isRequireSave() {
        return false;
    }

    @Override
    public Map<String, String> exchangePk(Set<String> oldPks) {
        if (ModelTransferType.LOCAL_COPY == transferContext.getTransferType()) {
            // A local copy maps every id to itself, e.g. {"55"} gives {"55"→"55"}.
            return oldPks.stream().collect(Collectors.toMap(x -> x, x -> x));
        }
        // Outside a local copy exactly one old id is expected, and it maps to olapsource if given,
        // otherwise to the id chosen by selectDatasource(true).
        Preconditions.checkState(oldPks.size() == 1);
        Map<String, Long> olapSourceParam = transferContext.getParam();
        Long newOlapSourceId = null;
        if (olapSourceParam.get("olapsource") != null) {
            newOlapSourceId = olapSourceParam.get("olapsource");
        } else {
            newOlapSourceId = OlapServiceHelper.selectDatasource(true);
        }
        return Collections.singletonMap(oldPks.iterator().next(), newOlapSourceId.toString());
    }
}

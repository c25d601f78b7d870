/*
 * Handles structure-of-extension records: after the inherited non-key updates, rows of the
 * entryentityasso entry have their assomem member id replaced through replaceMemberIdProp2, using
 * the assodim_id and dproperty_id fields.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(
	     entityNumber="bcm_structofextend"
	)
public class ExtendDimInputComponent extends CommonBillInputComponent {

	private static final String ASSO_MEM = "assomem";

	public ExtendDimInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger,
			List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);
	}

	@Override
	public void updateEntityNonPKProps() {
		super.updateEntityNonPKProps();
		// Header rows and any other entry get only the inherited handling.
		if (!entityName.isBillEntry() || !entityName.getEntryName().equals("entryentityasso")) {
			return;
		}
		iteratorBatchProcess(row -> {
			replaceMemberIdProp2(row, ASSO_MEM,"assodim_id","dproperty_id");
		});
	}

}

/*
 * Saves intercompany dimension members through the shared dimension-member save flow, pointing it
 * at the intercompany member and tree entities. It adds the continuity validator, logs the save
 * before the transaction and, after it, syncs intercompany node storage types for the member's
 * model and dimension.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;

public class InterCompanyMemberSaveOP extends DimensionMemberSaveOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new InterCompanyMemberSaveValidator());
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
        // Only the first data entity is logged or synced here, so a batch save is handled through
        // that one member.
        DynamicObject dyTree = e.getDataEntities()[0];
        SaveDimMemberHelper.saveLog(dyTree);
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject dyTree = e.getDataEntities()[0];
		DynamicObject model = (DynamicObject) dyTree.get("model");
		DynamicObject dimension = (DynamicObject)dyTree.get("dimension");
		ShareNodeStructSyncHelper.syncICNodeStorageType(model.getLong("id"), dimension.getLong("id"));
	}

	@Override
	public String getModelType() {
		return "bcm_intercompanymember";
	}

	@Override
	public String getTreeModelType() {
		return "bcm_icmembertree";
	}

}

/*
 * Saves period members. On the first save of a member it makes room in the sibling order right
 * after its related period. After the transaction it logs the save and, when the model's CM060
 * parameter is on, asynchronously calls ICVersionServiceHelper.rebuildPiecewise for the model.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.util.BatchProcessHelper;

public class PeriodMemberSaveOp extends DimensionMemberSaveOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PeriodMemberSaveValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject obj = e.getDataEntities()[0];
		if (ConfigServiceHelper.getBoolParam(obj.getLong("model.id"), "CM060")) {
			BatchProcessHelper.handleAsync(() -> ICVersionServiceHelper.rebuildPiecewise(obj.getLong("model.id")));
		}
		SaveDimMemberHelper.saveLog(obj);
	}
	
	@Override
	public String getModelType() {
		return "bcm_periodmember";
	}

	@Override
	public String getTreeModelType() {
		return "bcm_periodmembertree";
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject dyTree = e.getDataEntities()[0];
		// Existing members keep their order; only a member with no stored tree row is placed.
		if (QueryServiceHelper.exists(getTreeModelType(), dyTree.get("id"))) {
			return;
		}
		long modelId = dyTree.getLong("model.id");
		QFilter mFilter = new QFilter("model", "=", modelId);
		QFilter filter3 = new QFilter("parent", "=", dyTree.get("parent.id"));
		int relatedSeq = dyTree.getInt("dseq");
		String relatedNumber = dyTree.getString("relatednumber");
		DynamicObject[] allPeriods = BusinessDataServiceHelper.load(getTreeModelType(), "number,relatednumber,dseq",
				new QFilter[] { mFilter, filter3 }, "dseq");

		for (DynamicObject p : allPeriods) {
			// Siblings come in dseq order, so the last sibling whose number or relatednumber
			// matches wins; with no match, the member's own dseq is kept.
			if (p.getString("number").equals(relatedNumber) || p.getString("relatednumber").equals(relatedNumber)) {
				relatedSeq = p.getInt("dseq");
			}
		}
		// E.g. siblings at 1, 2, 3 with the related one at 2: the third moves to 4 and the new
		// member takes 3.
		for (DynamicObject p : allPeriods) {
			if (p.getInt("dseq") > relatedSeq) {
				p.set("dseq", p.getInt("dseq") + 1);
			}
		}
		SaveServiceHelper.save(allPeriods);
		// This is set after the siblings are saved, so the new member fills the freed slot.
		dyTree.set("dseq", relatedSeq + 1);

	}

}

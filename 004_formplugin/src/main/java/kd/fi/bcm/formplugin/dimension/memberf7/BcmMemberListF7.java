/*
 * Member list selector that returns the selection to the parent as ListSelectedRow data, via
 * F7Utils, when the parameter's return class names that type, and otherwise uses the inherited
 * return.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.MemberListF7;
import kd.fi.bcm.formplugin.dimension.util.F7Utils;

import org.jetbrains.annotations.NotNull;

public class BcmMemberListF7 extends MemberListF7 {

	@Override
	public void returnData(@NotNull IFormView view, Map<String, List<String>> selectData, @NotNull AbstractMemberF7Parameter f7Param) {
		// The match compares fully qualified class names as strings.
		if(ListSelectedRow.class.getName().equals(f7Param.getReturnClassName())) {
			view.returnDataToParent(F7Utils.getListSelectedRow(selectData));
		}else {
			super.returnData(view, selectData, f7Param);
		}
	}
}

/*
 * Selected-members form that returns ListSelectedRow data built by F7Utils when the parameter's
 * return class names that type, and falls back to the inherited return for any other class.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.MemberSelectedF7;
import kd.fi.bcm.formplugin.dimension.util.F7Utils;

import org.jetbrains.annotations.NotNull;

public class BcmMemberSelectedF7 extends MemberSelectedF7 {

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

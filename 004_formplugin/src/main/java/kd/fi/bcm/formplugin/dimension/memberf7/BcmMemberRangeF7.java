/*
 * Range selector form for BCM members. addMember resolves each selected id as type "1" or else
 * type "2", writes one entry row per resolved member with its scope, exclusion and type, and
 * caches the members whose scope is valid. initUI loads the scope and storage-type options from
 * the parameter and syncs the show type between parameter and form. returnData shapes the result
 * by the requested return class.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.MemberRangeF7;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RangeF7PropertyCataEnum;
import kd.fi.bcm.formplugin.dimension.util.F7Utils;
import kd.fi.bcm.formplugin.dimension.vo.BcmSelectedMember;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class BcmMemberRangeF7 extends MemberRangeF7 {

	protected void addMember(@NotNull IFormView view, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull String controlKey, @NotNull AbstractMemberF7Parameter f7Param) {
		Map<Long, Integer> members = f7Param.getSelectedData();

		// Both collections are sized to the number of selected ids and keep their order.
		List<BcmSelectedMember> selMembers = new ArrayList<>(members.size());
		Map<String, List<String>> selectedMembers = new LinkedHashMap<>(members.size());
		BcmSelectedMember bcmSelectedMember;
		for (Map.Entry<Long, Integer> entry : members.entrySet()) {
			//判断数据处于哪棵树
			Long memberId = entry.getKey();
			// Type "1" is tried first and type "2" only as a fallback; an id resolved by neither
			// is dropped without a row.
			bcmSelectedMember = collectMembers(memberId,"1",f7Param);

			if (bcmSelectedMember == null) {
				bcmSelectedMember = collectMembers(memberId,"2",f7Param);
			}
			if (bcmSelectedMember != null) {
				// The scope is the range integer stored against the id in the selected data.
				bcmSelectedMember.setScope(entry.getValue());
				selMembers.add(bcmSelectedMember);
			}
		}
		// Returning before beginInit means no rows are created and the cache is left untouched.
		if (selMembers.isEmpty()) {
			return;
		}
		dataModel.beginInit();
		// rows[i] is the new row index for selMembers.get(i), so both lists must stay in step.
		int[] rows = dataModel.batchCreateNewEntryRow("entryentity", selMembers.size());
		for (int i = 0; i < selMembers.size(); i++) {
			BcmSelectedMember member = selMembers.get(i);
			int rowIndex = rows[i];
			dataModel.setValue("memberid", member.getId(), rowIndex);
			dataModel.setValue("name", member.getName(), rowIndex);
			dataModel.setValue("number", member.getNumber(), rowIndex);
			dataModel.setValue("storagetype", member.getStorageType(), rowIndex);
			RangeEnum range = RangeEnum.getRangeByVal(member.getScope());
			// A row whose scope matches no RangeEnum keeps its basic values but gets no scope,
			// exclusion or type, and is not cached.
			if (range != null) {
				dataModel.setValue("scope", String.valueOf(range.getValue()), rowIndex);
				// The scope cell is locked when the parameter locks range selection or the member
				// resolved as type "2".
				if (f7Param.isLockRangeSelect() || "2".equals(member.getType())) {
					this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"scope"});
				}

				//设置排除状态
				if(f7Param.isShowExclude() && f7Param.getExcludeMemberIds() != null
						&& f7Param.getExcludeMemberIds().contains(member.getId())){
					member.setExclude(true);
					dataModel.setValue("exclude", true, rowIndex);
				}

				RangeF7PropertyCataEnum typeEnum = RangeF7PropertyCataEnum.of(member.getType());
				if(typeEnum != null) {
					dataModel.setValue("type", typeEnum.getIndex(), rowIndex);
				}
				putSelectedMember(selectedMembers, member);
			}
		}
		// endInit closes the init bracket opened above, and the grid is then refreshed so the rows
		// appear.
		dataModel.endInit();
		this.getView().updateView("entryentity");
		cacheSelectMember(pageCache, selectedMembers);
	}

	private BcmSelectedMember collectMembers(Long id,String type,AbstractMemberF7Parameter f7Param) {
		return new BcmSelectedMember().loadMember(id, type, f7Param);
	}

	@Override
	protected BcmMemberF7Parameter getF7Parameter() {
		return (BcmMemberF7Parameter) super.getF7Parameter();
	}

	protected void initUI(EventObject e) {
		BcmMemberF7Parameter f7Param = getF7Parameter();
		ComboEdit rangeEdit = (ComboEdit) getControl("scope");
		// The scope options follow the parameter's rangeType.
		rangeEdit.setComboItems(f7Param.getRangeItems());
		// A show type set on the parameter wins and is written to the form; otherwise the
		// parameter takes the form's value, and a null form value becomes the string "null".
		if(StringUtils.isNotEmpty(f7Param.getShowType())) {
			getModel().setValue("showtype", f7Param.getShowType());
		}else {
			f7Param.setShowType(String.valueOf((Object) getModel().getValue("showtype")));
		}
		// The level and exclude columns are hidden.
		this.getView().setVisible(Boolean.FALSE, new String[]{"level"});
		this.getView().setVisible(Boolean.FALSE, new String[]{"exclude"});
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		List<Control> controls = entryGrid.getControls();
		// Only the storagetype column that is a ComboEdit receives the storage-type options.
		for(Control control : controls){
			// 设置存储类型的下拉值
			if("storagetype".equals(control.getKey()) && control instanceof ComboEdit){
				((ComboEdit) control).setComboItems(f7Param.getStorageTypes());
			}
		}
	}


	@Override
	public void returnData(@NotNull IFormView view, Map<String, List<String>> selectData, @NotNull AbstractMemberF7Parameter f7Param) {
		// ListSelectedRow is checked first, then BcmSelectedMember, which also needs the parameter
		// to build its result; any other class uses the inherited return.
		if(ListSelectedRow.class.getName().equals(f7Param.getReturnClassName())) {
			view.returnDataToParent(F7Utils.getListSelectedRow(selectData));
		}else if(BcmSelectedMember.class.getName().equals(f7Param.getReturnClassName())){
			view.returnDataToParent(F7Utils.getBcmSelectedMember(selectData,f7Param));
		}else {
			super.returnData(view, selectData, f7Param);
		}
	}

}

/*
 * Backs a dialog where the user picks members for each common dimension of a report, one entry row
 * per dimension. Each row keeps its dimension, the dimension's member entity (dimtype), a
 * comma-joined name string (member) and a JSON array of {id, number, name} objects (data).
 * afterCreateNewData fills the rows from the report data scheme cached on the parent page, and
 * changing the reportdata combo refills or clears them. Clicking a member cell opens a list F7
 * whose selection closedCallBack writes back into the selected row. Saving sends the non-empty
 * rows to the parent as a JSON array and closes the dialog.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

/**
 * 报表的整体的公共维度设置界面
 *
 */
public class ReportFilterCommDimSetPlugin extends AbstractBaseFormPlugin {

	/**
	 * Key of the entry grid; every row read or written here belongs to it.
	 */
	private static final String ENTRYENTITY = "entryentity";
	
	/**选择预设模板时锁定成员不可编辑的维度*/
	private final static List<String> lockDims = Lists.newArrayList(
			DimTypesEnum.PROCESS.getNumber(),//流程
			DimTypesEnum.AUDITTRIAL.getNumber(),//审计调整
			DimTypesEnum.CURRENCY.getNumber()//币别
			);
	
	/**成员只能单选的维度*/
	private final static List<String> aloneSelectDims = Lists.newArrayList(
			DimTypesEnum.PROCESS.getNumber(),//流程
			DimTypesEnum.AUDITTRIAL.getNumber(),//审计调整
			DimTypesEnum.CURRENCY.getNumber(),//币别
			DimTypesEnum.INTERCOMPANY.getNumber()//内部公司
			);
	

	@Override
	public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
		super.setSingleF7Filter(bdEdit);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The control may be absent from the form, so the F7 setup is skipped when getControl
		// returns null.
		ItemClassEdit edit = (ItemClassEdit) this.getControl("typemember");
		if (edit != null) {
			edit.setF7MultipleSelect(true);
			edit.addBeforeF7SelectListener(this);
		}
		// click acts on "member" and "btn_save"; "btn_cancel" is registered but has no branch
		// there.
		this.addClickListeners("member","btn_cancel","btn_save");
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if("member".equals(key)){
			// 清除原有成员
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			if (StringUtils.isEmpty(newValue)) {
				int[] selectIndexs = ((EntryGrid) this.getView().getControl(ENTRYENTITY)).getSelectRows();
				// beginInit/endInit wrap the write so it raises no further change handling;
				// updateView then redraws the one cell.
				this.getModel().beginInit();
				this.getModel().setValue("data", null, selectIndexs[0]);
				this.getModel().endInit();
				this.getView().updateView("data", selectIndexs[0]);
			}
		}else if("reportdata".equals(key)){
			//切换模板数据
			getModel().beginInit();
			// An empty value or the custom option "zidingyi" clears every row; any other value is
			// a scheme number whose members are loaded into the rows.
			String reportDataType = (String) e.getChangeSet()[0].getNewValue();
			DynamicObjectCollection collection = getModel().getEntryEntity(ENTRYENTITY);
			if(!StringUtils.isEmpty(reportDataType) && !"zidingyi".equals(reportDataType)){
				//查询该预设模板的收编范围信息
				ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getParentView().getPageCache());
				// Maps dimension number to the single member the scheme fixes for that dimension;
				// dimensions missing from the map get their row cleared.
				Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(reportDataType);
				int index = 0;
				for (DynamicObject obj : collection) {
					String dimNum = obj.getDynamicObject("dim").getString("number");
					if(dimNum2Items.get(dimNum) != null){
						DynamicObject dyObj = dimNum2Items.get(dimNum);
						// The one member is wrapped in a list so data has the same array form that
						// the F7 callback writes, e.g. [{"id":"…","number":"…","name":"East"}]
						// with member text "East".
						List<JSONObject> ls = new ArrayList<>();
						JSONObject object = new JSONObject();
						object.put("id", dyObj.getString("id"));
						object.put("number", dyObj.getString("number"));
						object.put("name", dyObj.getString("name"));
						ls.add(object);
						List<String> names = ls.stream().map(item -> (String) item.get("name")).collect(Collectors.toList());
						obj.set("member", String.join(",", names));
						obj.set("data", JSONObject.toJSONString(ls));
					}else{
						//清空
						obj.set("member", null);
						obj.set("data", null);
					}
					if (lockDims.contains(dimNum)) {
						// index counts rows in collection order, so it matches the grid row whose
						// member cell is locked or unlocked.
						this.getView().setEnable(false, index, new String[] { "member" });
					}else{
						this.getView().setEnable(true, index, new String[] { "member" });
					}
					index++;
				}
			}else{
				for (DynamicObject obj : collection) {
					obj.set("member", null);
					obj.set("data", null);
				}
				// For the custom option the whole grid is enabled again, undoing any per-row locks
				// left by an earlier preset.
				this.getView().setEnable(true, new String[]{ENTRYENTITY});
			}
			// Rows were edited on the DynamicObjects directly, so the grid is redrawn before init
			// mode ends.
			this.getView().updateView(ENTRYENTITY);
			getModel().endInit();
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		try {
			// Any missing or mistyped custom parameter throws here or below; the exception is only
			// logged, leaving the form partly filled.
			long tempId = (long) this.getFormCustomParam("tempid");
			DynamicObject tempDy = BusinessDataServiceHelper.loadSingle(tempId, "bcm_templateentity");
			IDataModel model = this.getModel();
			String number = (String) this.getFormCustomParam("number");
			String name = (String) this.getFormCustomParam("name");
			// Combo options come serialized from the parent; the custom option is appended after
			// them.
			List<ComboItem> comboItems = SerializationUtils.fromJsonStringToList((String)this.getFormCustomParam("comboItems"), ComboItem.class);
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(ResManager.loadKDString("自定义", "ReportFilterCommDimSetPlugin_1", "fi-bcm-formplugin")));
			comboItem.setValue("zidingyi");
			comboItems.add(comboItem);
			ComboEdit combo = (ComboEdit) this.getView().getControl("reportdata");
			combo.setComboItems(comboItems);
			this.getModel().setValue("number", number);
			this.getModel().setValue("name", name);
			// The initial combo value is defaultCombo, the same scheme number buildEntry2 reads to
			// prefill members.
			this.getModel().setValue("reportdata", this.getFormCustomParam("defaultCombo"));
			this.getView().updateView("reportdata");
			buildEntry2(tempDy,model);
		} catch (Exception exception) {
			log.error(exception);
		}
	}
	
	/**
	 * Rebuilds the grid from the parent's cached scheme: one row per scheme dimension, in scheme
	 * order, with that scheme's fixed member prefilled. Rows are built only when the template has
	 * page dimensions; otherwise the grid is left empty.
	 */
	public void buildEntry2(DynamicObject tempDy, IDataModel model){
		TemplateModel tempModel = ModelDataProvider.getTemplateModel(tempDy.getLong("id"));
		tempModel.getPageDimensionEntries();
		model.beginInit();
		model.deleteEntryData(ENTRYENTITY);
		if(!tempModel.getPageDimensionEntries().isEmpty()){
			DynamicObject[] dims = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name,membermodel", new QFilter[] {new QFilter("model.id", "=", getModelId())});
			// Collectors.toMap throws on duplicate dimension numbers. The "dimtype" lookup below
			// throws if a scheme dimension is not among this model's dimensions.
			Map<String, DynamicObject> num2Dims = Arrays.stream(dims).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
			String reportDataType = (String) this.getFormCustomParam("defaultCombo");
			//根据不同选择加载不同的组合维度
			ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getParentView().getPageCache());
			Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(reportDataType);
			List<Dimension> schemeDims = rdss.getSchemeContext().getDimensions();
			int size=schemeDims.size();
			// Rows are created up front, so index addresses row n for the n-th scheme dimension.
			model.batchCreateNewEntryRow(ENTRYENTITY, size);
			int index = 0;
			for (Dimension pageDim : schemeDims) {
				Dimension dimension = pageDim;
				String number = pageDim.getNumber();
				// Dimensions without a scheme member keep empty member and data.
				if(dimNum2Items.get(number) != null){
					DynamicObject dyObj = dimNum2Items.get(number);
					List<JSONObject> ls = new ArrayList<>();
					JSONObject object = new JSONObject();
					object.put("id", dyObj.getString("id"));
					object.put("number", dyObj.getString("number"));
					object.put("name", dyObj.getString("name"));
					ls.add(object);
					List<String> names = ls.stream().map(item -> (String) item.get("name")).collect(Collectors.toList());
					model.setValue("member", String.join(",", names), index);
					model.setValue("data", JSONObject.toJSONString(ls), index);
				}
				// dimtype stores the dimension's member entity name, which click later passes to
				// open the list of members.
				model.setValue("dimtype", num2Dims.get(dimension.getNumber()).getString("membermodel"), index);
				model.setValue("dim", dimension.getId(), index);
				// Unlike propertyChanged, the lock is applied here for any defaultCombo value,
				// including "zidingyi".
				if (lockDims.contains(number)) {
					this.getView().setEnable(false, index, new String[] { "member" });
				}else{
					this.getView().setEnable(true, index, new String[] { "member" });
				}
				index ++;
			}
		}
		model.endInit();
		this.getView().updateView(ENTRYENTITY);
	}

	/**
	 * Builds rows from the template's filter dimensions instead, taking member selections from the
	 * "filterdimdata" parameter: an array of {number, members:[{id,number,name}]} matched to each
	 * row by dimension number.
	 */
	public void buildEntry(DynamicObject tempDy, IDataModel model){
		TemplateModel tempModel = ModelDataProvider.getTemplateModel(tempDy.getLong("id"));
		String filterdimdata = (String) this.getFormCustomParam("filterdimdata");
		JSONArray dimMembs = new JSONArray();
		if(!StringUtils.isEmpty(filterdimdata)){
			dimMembs = (JSONArray) JSONObject.parse(filterdimdata);
		}
		model.beginInit();
		model.deleteEntryData(ENTRYENTITY);
		if(!tempModel.getFilterDimensionEntries().isEmpty()){
			DynamicObject[] dims = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name,membermodel", new QFilter[] {new QFilter("model.id", "=", getModelId())});
			Map<String, DynamicObject> num2Dims = Arrays.stream(dims).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
			model.batchCreateNewEntryRow(ENTRYENTITY, tempModel.getFilterDimensionEntries().size());
			int index = 0;
			for (FilterDimensionEntry filterDim : tempModel.getFilterDimensionEntries()) {
				model.setValue("dimtype", num2Dims.get(filterDim.getDimension().getNumber()).getString("membermodel"), index);
				// Every entry whose number matches is applied in turn, so a later duplicate entry
				// overwrites an earlier one in the same row.
				for (Object dimMemb : dimMembs) {
					if(((JSONObject)dimMemb).getString("number").equals(filterDim.getDimension().getNumber())){
						JSONArray membs = ((JSONObject)dimMemb).getJSONArray("members");
						if(membs != null){
							List<JSONObject> ls = membs.stream().map(r -> {
								JSONObject object = new JSONObject();
								object.put("id", ((JSONObject) r).getLong("id"));
								object.put("number", ((JSONObject) r).getString("number"));
								object.put("name", ((JSONObject) r).getString("name"));
								return object;
							}).collect(Collectors.toList());
							List<String> names = ls.stream().map(item -> (String) item.get("name")).collect(Collectors.toList());
							getModel().setValue("member", String.join(",", names), index);
							getModel().setValue("data", JSONObject.toJSONString(ls), index);
						}
					}
				}
				// Here the dimension object itself is set, whereas buildEntry2 sets the dimension
				// id.
				model.setValue("dim", num2Dims.get(filterDim.getDimension().getNumber()), index);
				index ++;
			}
		}
		model.endInit();
		this.getView().updateView(ENTRYENTITY);
	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		if("member".equals(key)){
			int[] selectIndexs = ((EntryGrid) this.getView().getControl(ENTRYENTITY)).getSelectRows();
			// Without a selected row there is no dimension to pick members for, so the click is
			// ignored.
			if(selectIndexs.length <= 0){
				return;
			}
			try {
				String entityModel =((DynamicObject)this.getModel().getEntryEntity(ENTRYENTITY).get(selectIndexs[0])).getString("dimtype");
				String dimNum = ((DynamicObject)( (DynamicObject)this.getModel().getEntryEntity(ENTRYENTITY).get(selectIndexs[0])).get("dim")).getString("number");
				CloseCallBack closeCallBack = new CloseCallBack(this, key);
				// The list opens multi-select by default; dimensions in aloneSelectDims are
				// switched to single selection below.
				ListShowParameter parameter = ShowFormHelper.createShowListForm(entityModel, true);
				String filterdimdata = ((DynamicObject)this.getModel().getEntryEntity(ENTRYENTITY).get(selectIndexs[0])).getString("data");
				JSONArray membs = new JSONArray();
				if(!StringUtils.isEmpty(filterdimdata)){
					// Ids already stored in data are passed as selected rows so the F7 opens with
					// the current choice checked.
					membs = (JSONArray) JSONObject.parse(filterdimdata);
					List<Long> ls = membs.stream().map(r -> ((JSONObject) r).getLong("id")).collect(Collectors.toList());
					parameter.setSelectedRows(ls.toArray());
				}
				// The member query is limited to this model and this dimension, ANDed with the
				// template's allowed member ranges; currency also accepts only leaf members.
				QFilter f7MemberScope = getF7MemberScope(entityModel,dimNum);
				QFilter filter = new QFilter("model.id", "=", getModelId());
				filter.and("dimension", "=", MemberReader.getDimensionIdByNum(getModelId(), dimNum));
				filter.and(f7MemberScope);
				if(DimTypesEnum.CURRENCY.getNumber().equals(dimNum)){
					filter.and("isleaf", "=", true);
				}
				parameter.getListFilterParameter().setFilter(filter);
				if(aloneSelectDims.contains(dimNum)){//单选
					parameter.setMultiSelect(false);
				}
				// The callback carries key "member"; closedCallBack does not check the key and
				// handles any ListSelectedRowCollection result.
				parameter.setCloseCallBack(closeCallBack);
				getView().showForm(parameter);
			} catch (Exception e) {
				log.error(e);
			}
		}else if("btn_save".equals(key)){
			DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRYENTITY);
			// The argument is only an initial capacity; the array grows with the rows.
			JSONArray dims = new JSONArray(16);
			for (DynamicObject dy : doc) {
				JSONObject object = new JSONObject();
				// Rows without a dimension or without member data are left out, so the parent
				// receives only configured dimensions, e.g.
				// [{"id":…,"number":"…","name":"…","members":[…]}].
				if(dy.getDynamicObject("dim") != null && !StringUtils.isEmpty(dy.getString("data"))){
					object.put("id", dy.getDynamicObject("dim").getLong("id"));
					object.put("number", dy.getDynamicObject("dim").getString("number"));
					object.put("name", dy.getDynamicObject("dim").getString("name"));
					if(!StringUtils.isEmpty(dy.getString("data"))){
						JSONArray membs = (JSONArray) JSONObject.parse(dy.getString("data"));
						object.put("members", membs);
					}
					dims.add(object);
				}
			}
			this.getView().returnDataToParent(JSONObject.toJSONString(dims));
			this.getView().close();
		}
	}
	
	/**
	 * Ors together the range filters of every member the template assigns to dimension dimNum on
	 * its page dimensions, provided the dimension's member entity equals entityModel. Returns null
	 * when the template gives no such members.
	 */
	private QFilter getF7MemberScope(String entityModel,String dimNum) {
		QFilter filter = null;
		long tempId = (long) this.getFormCustomParam("tempid");
		TemplateModel tempModel = ModelDataProvider.getTemplateModel(tempId);
		for(PageDimensionEntry fe : tempModel.getPageDimensionEntries()){
			if(fe.getDimension().getNumber().equals(dimNum)){
				List<Member> members = fe.getMembers();
				if(fe.getDimension().getMemberEntityNumber().equals(entityModel)){
					for (Member member : members) {
						String entity = member.getDataEntityNumber();
						Long memberid = member.getId();
						int range = member.getScope();
						// getScope gives the range type, e.g. the member alone or its descendants,
						// which buildFilterByScope turns into a member query.
						MembRangeItem item = new MembRangeItem(entity,memberid,member.getNumber(), range,false, getModelId());
						if(filter == null){
							filter = item.buildFilterByScope();
						}else{
							filter.or(item.buildFilterByScope());
						}
					}
				}
			}
		}
		return filter;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// Only list selections are handled; a closed F7 with no selection returns other data and
		// changes nothing.
		if(event.getReturnData() != null && event.getReturnData() instanceof ListSelectedRowCollection){
			int[] selectIndexs = ((EntryGrid) this.getView().getControl(ENTRYENTITY)).getSelectRows();
			// The result goes to the first selected grid row, the same row click read its
			// dimension from.
			int selectedRow = selectIndexs[0];
			List<JSONObject> ls = (List<JSONObject>) ((ListSelectedRowCollection) event.getReturnData()).stream().map(r -> {
				JSONObject object = new JSONObject();
				// The primary key becomes the id, so the next click can preselect these members
				// from data.
				object.put("id", r.getPrimaryKeyValue());
				object.put("number", r.getNumber());
				object.put("name", r.getName());
                return object;}).collect(Collectors.toList());
			List<String> names = ls.stream().map(item -> (String) item.get("name")).collect(Collectors.toList());
			// Writing outside init mode lets propertyChanged see the new member text; a selection
			// that is not empty never triggers its clearing branch.
			getModel().setValue("member", String.join(",", names), selectedRow);
			getModel().setValue("data", JSONObject.toJSONString(ls), selectedRow);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
	}
	
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
	}

	/**
	 * Like the other empty overrides here, this only delegates to the base plugin; no
	 * dialog-specific F7 setup is done for typemember.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.beforeF7Select(evt);
	}
}

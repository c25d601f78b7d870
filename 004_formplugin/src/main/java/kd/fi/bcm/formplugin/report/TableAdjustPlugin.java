/*
 * Runs a grid dialog that shows the selected report cells so the user can adjust them, and saves
 * the confirmed adjustments back to the cube. afterCreateNewData reads the selected cells and
 * common members from the show parameters. It turns placeholder currencies and the $ECur company
 * into concrete members, then builds the grid columns. Finally it fills every row from a single
 * OLAP query. propertyChanged keeps the adjustment and after-adjustment columns consistent as the
 * user edits. click on btn_save rebuilds cell coordinates from hidden number columns, using the
 * dimension list cached in the page cache at creation, and writes the adjustment column to the
 * cube.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.log.api.AppLogInfo;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Relies on the base class for the add/subtract arithmetic, the adjustment audit member fields,
 * and the Process/AuditTrail member mapping helpers used below.
 */
public class TableAdjustPlugin extends BaseTableAdjustplugin{

	
	/**
	 * Page cache key under which createTable's row/column dimension numbers are stored, so the
	 * save in click addresses cells with the same dimensions, in the same order, as the grid.
	 */
	private static final String COL_NUMS = "colNums";

	/**
	 * Currency members that are placeholders rather than real currencies; they are resolved
	 * through dealDC before querying and are dropped from the fixed dimensions at save.
	 */
	private static final List<String> SYSCURRENCY = Arrays.asList("PC","EC","DC"); 
	
	/**
	 * Show-parameter key of a serialized Table mapping dimension number and member number to the
	 * member's display name.
	 */
	private static final String DIMMEM_NUM2NAME = "dimMemNum2Name";
	/**
	 * 维度编码字段后缀
	 */
	private static final String COLNUM_SUFFIX = "number";
	
	/*
	 * 动态生成的分录字段标识
	 */
	protected static final String CELLDATA = "cellvalue";
	/**
	 * Grid field for the confirmed table adjustment; it is the only value written to the cube on
	 * save.
	 */
	protected static final String ADJUSTDATA = "adjustdata";
	/**
	 * Grid field for the after-adjustment report value, initially read from the ATTotal audit
	 * trail variant of the cell.
	 */
	protected static final String AFTERDATA = "afterdata";
	/**
	 * Grid field for the non-table adjustment, derived per row as after minus adjustment minus
	 * before.
	 */
	protected static final String AFTERADJ_WITHOUT_CWP = "afterWithCwp";

	/**
	 * Recomputes one row when the user edits the adjustment or the after value. Writes happen
	 * between beginInit and endInit, and updateView then pushes them to the grid.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		IDataModel model = this.getModel();
		EntryGrid entry = this.getControl("entryentity");
		// The focused row is taken as the row that changed; -1 means no row is focused, so nothing
		// is recomputed.
		int focusRow = entry.getEntryState().getFocusRow();
		// 如果焦点行为-1,则直接返回
		if (focusRow == -1)
			return;
		// 调整后报表数
		Object afterData = SpreadDataModelUtil.dealValue (model.getValue(AFTERDATA, focusRow));
		// 编辑调整数
		Object adjustValue = SpreadDataModelUtil.dealValue (model.getValue(ADJUSTDATA, focusRow));
		// 非表式调整数
		Object afterAdjWithoutCwp = SpreadDataModelUtil.dealValue (model.getValue(AFTERADJ_WITHOUT_CWP, focusRow));
		//调整前报表数
		Object cellValue = SpreadDataModelUtil.dealValue (model.getValue(CELLDATA, focusRow));
		// 如果修改调整数
		if (ADJUSTDATA.equals(key)) {
			// Example from the tip formula: before 100, non-table 20, adjustment edited to 5 gives
			// after 125. The adjustment is written back as well, in its dealValue-normalised form.
			model.beginInit();
			try {
				// 调整后报表数=非表式调整数+确认表式调整数+调整前报表数
				Object afterValue = add(afterAdjWithoutCwp, adjustValue, cellValue);
				model.setValue(AFTERDATA, afterValue, focusRow);
				model.setValue(ADJUSTDATA, adjustValue, focusRow);
			} catch (Exception ex) {
				// A failed calculation is only logged; endInit and the grid refresh still run, so
				// the row keeps its old after value.
				log.error(ex);
			}
			model.endInit();
			this.getView().updateView("entryentity");
		}
		// 如果直接修改调整后，则需要修改调整数
		if (AFTERDATA.equals(key)) {
			// Reverse direction: editing after to 130 with before 100 and non-table 20 yields
			// adjustment 130 - 20 - 100 = 10.
			model.beginInit();
			try {
				Object adjValue = subtract(afterData,afterAdjWithoutCwp,cellValue);
				model.setValue(ADJUSTDATA, adjValue, focusRow);
				model.setValue(AFTERDATA, afterData, focusRow);
			} catch (Exception ex) {
				log.error(ex);
			} 
			model.endInit();
			this.getView().updateView("entryentity");
		}

	}

	/**
	 * Order matters here. Placeholder currency and company members must be resolved before the
	 * dimension lookup and fillData, and createTable must add the grid fields before fillData
	 * writes to them. The column list is cached so click can save later.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 数据模型id
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		// 智能立方体
		String cube = (String) this.getView().getFormShowParameter().getCustomParam("cube");
		// 坐标成员
		@SuppressWarnings("unchecked")
		List<Map<String, String>> selectDimCell = (List<Map<String, String>>) this.getView().getFormShowParameter()
				.getCustomParam(SELECTCELL);
		// 公共维度成员
		@SuppressWarnings("unchecked")
		Map<String, String> commonMember = (Map<String, String>) this.getView().getFormShowParameter()
				.getCustomParam(COMMONMEMBER);
		//按选中区域中维度与维度成员的映射_原始数据(未经区域选择时的币种取值算法转换)
		@SuppressWarnings("unchecked")
		List<Map<String, String>> originSelectDimCell = (List<Map<String, String>>) this.getView()
				.getFormShowParameter().getCustomParam(ORI_SELECTCELL);
		//原始公共维度成员(未经区域选择时的币种取值算法转换)
		@SuppressWarnings("unchecked")
		Map<String, String> originCommonMember = (Map<String, String>) this.getView().getFormShowParameter()
				.getCustomParam(ORI_COMMONMEMBER);
		//流程
		String bpNum = commonMember.get("Process");
		// When Entity is not a common member, entity is null and dealDC parses the org id from
		// each cell's own Entity value instead.
		String entity = commonMember.get("Entity");
		Long orgId = (Long)this.getView().getFormShowParameter().getCustomParam("orgId");
		// 维度成员编码->名称映射
		Table<String, String, String> dimMemNum2Name = (Table<String, String, String>) ObjectSerialUtil
				.deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam(DIMMEM_NUM2NAME));
		//所有关联主体成员
		Table<String, String, String> allAssoMembers = (Table<String, String, String>) ThreadCache.get("assoMembInModel" + cube, () -> {
			return AssoStorageMemUtil.getAllAssoMembers(cube);
		});
		//视图币种是否为我司币种 ($ECur )
		if (commonMember.containsKey("MyCompany")) {
			if ("$ECur".equals(commonMember.get("MyCompany"))) {
				for (Map<String, String> dim2mem : selectDimCell) {
					String num = dim2mem.get("Entity").split("\\|")[0];
					dim2mem.put("MyCompany", num);
				}
				commonMember.remove("MyCompany");
			}
		} else {
			for (Map<String, String> dim2mem : selectDimCell) {
				if ("$ECur".equals(dim2mem.get("MyCompany"))) {
					String num = dim2mem.get("Entity").split("\\|")[0];
					dim2mem.put("MyCompany", num);
				}
			}
		}
		// When Currency is per cell, only cells holding PC, EC or DC are resolved. The same
		// concrete currency goes into both the resolved and the original map, which must be
		// index-aligned lists of equal length.
		if (!commonMember.containsKey("Currency")) {
			for (int i = 0; i < selectDimCell.size(); i++) {
				// 获取选中区域的单格维度信息
				Map<String, String> dim2num = selectDimCell.get(i);
				Map<String, String> dim2num4Ori = originSelectDimCell.get(i);
				if (SYSCURRENCY.contains(dim2num.get("Currency"))) {
					String currency = dealDC(bpNum, entity, orgId, modelId, dim2num.get("Currency"), dim2num);
					dim2num.put("Currency", currency);
					dim2num4Ori.put("Currency", currency);
				}
			}

		}
		// A common placeholder currency is resolved separately for each cell, because the result
		// depends on each cell's process and entity. It is then removed from both common maps, so
		// Currency is handled as a per-row dimension from here on.
		if (SYSCURRENCY.contains(commonMember.get("Currency"))) {
			for (int i = 0; i < selectDimCell.size(); i++) {
				// 获取选中区域的单格维度信息('币种为本币\功能\交易时,计算最终币种')
				Map<String, String> cellDim2mem = selectDimCell.get(i);
				Map<String, String> originCellDim2mem = originSelectDimCell.get(i);
				String currency = dealDC(bpNum, entity, orgId, modelId, commonMember.get("Currency"), cellDim2mem);
				cellDim2mem.put("Currency", currency);
				originCellDim2mem.put("Currency", currency);
			}
			// 移除公共维度的币种
			commonMember.remove("Currency");
			originCommonMember.remove("Currency");
		}

		// 需要赋初始值的维度成员字段
		QFilter filter = new QFilter("model", "=", modelId);
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
				"number,membermodel,name,id", new QFilter[] { filter });
		// 维度模型编码->维度成员节点
		Map<String, IDNumberTreeNode> dim2mem = new HashMap<>(16);
		Map<String, DynamicObject> commonDimModelNum2dimDy = new HashMap<>(16);
		Map<String, DynamicObject> rowColDimNum2Dy = new HashMap<>(16);
		for (DynamicObject dim : dims) {
			String dimNum = dim.getString("number");
			// 公共成员根据公共维度成员赋初始值
			if (originCommonMember.containsKey(dimNum)) {

				dim2mem.put(dim.getString("membermodel"),
						MemberReader.findMemberByNumber(cube, dimNum, originCommonMember.get(dimNum)));
				commonDimModelNum2dimDy.put(dim.getString("membermodel"), dim);
			}
			if (selectDimCell.get(0).containsKey(dimNum)) {
				rowColDimNum2Dy.put(dimNum, dim);
			}
		}
		// 初始化面板视图
		initNewStylePageViewPanel(commonDimModelNum2dimDy);
		// 绑定非表单控件关系
		bindCtrlMapping(commonDimModelNum2dimDy);
		// 设置赋初始值
		setDefaultValue(dim2mem);
		// 建立表格
		List<String> colNums = createTable(rowColDimNum2Dy);
		//缓存行列维度编码
		this.getView().getPageCache().put(COL_NUMS, ObjectSerialUtil.toByteSerialized(colNums));
		//填充表格数据
		fillData(commonMember, originCommonMember, selectDimCell, originSelectDimCell, cube, dimMemNum2Name, allAssoMembers);
	}


	/**
	 * Falls back to the cell's Process member and to the id after the "|" in its Entity value when
	 * the common ones are missing. It then returns the second element of the org/currency pair
	 * computed by TransMemberUtil.
	 */
	private String dealDC( String bpNum,String entity,Long orgId,Long modelId,String currency, Map<String, String> dim2mem) {
		if(bpNum == null) {
			bpNum = dim2mem.get("Process");
		}
		if(entity == null) {
			orgId = Long.parseLong( dim2mem.get("Entity").split("\\|")[1]);
		}
		Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, currency, 0l, 0l);
		return pair.p2;
	}
	/**
	 * 建立动态表单的表格
	 */
	private List<String> createTable(Map<String, DynamicObject> rowColDimNum2Dy) {
		//定义列名
		List<String> colNames = new ArrayList<>(10);
		Page page = new Page();
		DynamicEntry entity = new DynamicEntry("entryentity");
		LocaleString width = new LocaleString("10%");
		//调整前报表数
		TextEditElement reportCell = createTextEditElement(ResManager.loadKDString("调整前报表数", "TableAdjustPlugin_1", "fi-bcm-formplugin", new Object[0]), CELLDATA, width, 0, true);
		entity.addElement(reportCell);
		//非表式调整数
		TextEditElement wihtoutCwpCell = createTextEditElement(ResManager.loadKDString("非表式调整数", "TableAdjustPlugin_2", "fi-bcm-formplugin", new Object[0]), AFTERADJ_WITHOUT_CWP, width, 0, true);
		Tips tips1 = new Tips();
		// The tooltip documents the derivation used for the non-table column in fillCellValue.
		tips1.setContent(new LocaleString(ResManager.loadKDString("非表式调整数=报表调整数（ERADJ+ATTotal）-表式调整数（ERADJ+CWP）", "TableAdjustPlugin_10", "fi-bcm-formplugin", new Object[0])));
		tips1.setType("text");
		wihtoutCwpCell.setTips(tips1);
		entity.addElement(wihtoutCwpCell);
		//编辑调整数
		TextEditElement adjCell = createTextEditElement(ResManager.loadKDString("确认表式调整数", "TableAdjustPlugin_6", "fi-bcm-formplugin", new Object[0]), ADJUSTDATA, width, 0, false);
		adjCell.setColor(COLOR);
		entity.addElement(adjCell);
		//调整后报表数
		TextEditElement afterAdjCell = createTextEditElement(ResManager.loadKDString("调整后报表数", "TableAdjustPlugin_3", "fi-bcm-formplugin", new Object[0]), AFTERDATA, width, 0, false);
		afterAdjCell.setColor(COLOR);
		Tips tips = new Tips();
		tips.setContent(new LocaleString(ResManager.loadKDString("调整后报表数=调整前报表数+非表式调整数+确认表式调整数", "TableAdjustPlugin_5", "fi-bcm-formplugin", new Object[0])));
		tips.setType("text");
		afterAdjCell.setTips(tips);
		entity.addElement(afterAdjCell);
		//定义维度成员字段
		for (Map.Entry<String, DynamicObject> entry : rowColDimNum2Dy.entrySet()) {
			String dimName = entry.getValue().getString("name");
			String dimNum = entry.getKey();
			//维度名称字段
			entity.addElement(createTextEditElement(dimName, dimNum.toLowerCase(), width, 0, true));
			//维度编码字段（后台隐藏）
			entity.addElement(createTextEditElement(dimName, dimNum.toLowerCase() + COLNUM_SUFFIX, width, 0, true));
			colNames.add(dimNum);
		}
		page.addEntry(entity);

		setPage(this.getView(), page);
		page.updatePage(this.getView());
		return colNames;
	}

	/**
	 * 向表格中填充数据
	 */
	private void fillData(Map<String, String> commonMember, Map<String, String> orignCommonMember,
			List<Map<String, String>> selectDimCell, List<Map<String, String>> originSelectDimCell, String cube,
			Table<String, String, String> dimMemNum2Name, Table<String, String, String> allAssoMembers) {
		// Number columns of every dimension are hidden, and name columns are hidden for dimensions
		// that also appear among the original common members. The CELLDATA key in a cell map is
		// not a dimension and is skipped.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		//收集需要隐藏的列
		List<String> needHideDim = new ArrayList<>(16);
		for (String dim : selectDimCell.get(0).keySet()) {
			if (CELLDATA.equals(dim))
				continue;
			//隐藏公共维度的名称列
			if (orignCommonMember.containsKey(dim)) {
				needHideDim.add(dim.toLowerCase());
			}
			//隐藏所有维度的编码列
			needHideDim.add(dim.toLowerCase() + COLNUM_SUFFIX);
		}
		this.getView().setVisible(false, needHideDim.toArray(new String[0]));
		bulidEntry(commonMember, orignCommonMember, selectDimCell, originSelectDimCell, cube, dimMemNum2Name);
		model.endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * Issues one OLAP query covering every row and then fills rows by index. Row i of the grid
	 * therefore corresponds to entry i of both selected-cell lists.
	 */
	private void bulidEntry(Map<String, String> commonMember, Map<String, String> oriCommonMember,
			List<Map<String, String>> selectDimCell,
			List<Map<String, String>> oriSelectDimCell, String cube,
			Table<String, String, String> dimMemNum2Name) {
		//构建olapsql
		SQLBuilder sql = getOlapSql(commonMember, oriCommonMember, selectDimCell, oriSelectDimCell, cube, adjAtMem);
		Map<String, Object> result = OlapServiceHelper.queryData(sql).asMap();
		//获取需要的相关维度顺序信息
		String[] dimOrder = sql.getSelectField();
		IDataModel model = this.getModel();
		//数据行
		int size = selectDimCell.size();
		int[] rows = model.batchCreateNewEntryRow("entryentity", size);
		for (int i = 0; i < rows.length; i++) {

			Map<String, String> rowcolMems = selectDimCell.get(i);
			Map<String, String> oriCowcolMems = oriSelectDimCell.get(i);
			fillDimMemData(oriCowcolMems, rowcolMems, dimMemNum2Name, model, i, adjAtName);
			fillCellValue(commonMember, oriCommonMember,result, dimOrder, model, i, rowcolMems, oriCowcolMems, adjAtMem);
		}
		model.deleteEntryRow("entryentity", size);
	}

	/**
	 * Builds three result keys per row by joining members with "|" in dimOrder order. The
	 * adjustment key uses the resolved members mapped to the adjustment audit member, while the
	 * before and after keys use the original members with their own mappings. A key missing from
	 * the result gives null. Example: after 125, adjustment 5, before 100 gives a non-table value
	 * of 20.
	 */
	private void fillCellValue(Map<String, String> commonMember, Map<String, String> oriCommonMember,Map<String, Object> result, String[] dimOrder, IDataModel model,
			int i, Map<String, String> rowcolMems,Map<String, String> oriRowcolMems, String adjustAtMem) {
		ArrayList<String> adjustMemLists = new ArrayList<>(16);
		ArrayList<String> attotalMemLists = new ArrayList<>(16);
		ArrayList<String> cellMemLists = new ArrayList<>(16);
		//遍历维度成员
		for (String dim : dimOrder) {
			// 按顺序取成员，根据维度从公共成员或者来自行列的选择成员中取值
			String mem = getMember(commonMember, rowcolMems, dim);
			adjustMemLists.add(dealProcessAndAudit(dim, mem, adjustAtMem));
			mem = getMember(oriCommonMember, oriRowcolMems, dim);
			attotalMemLists.add(dealProcessAndAudit4Attotal(dim, mem));
			cellMemLists.add(dealProcessAndAudit4Cell(dim, mem));
		}
		String cellValueKey = String.join("|",cellMemLists);
		Object cellValue = result.get(cellValueKey);
		model.setValue(CELLDATA, cellValue, i);
		String adjustDimKey = String.join("|", adjustMemLists);
		Object adjValue = result.get(adjustDimKey);
		model.setValue(ADJUSTDATA, adjValue, i);
		String attotalDimKey = String.join("|", attotalMemLists);
		Object attotalValue = result.get(attotalDimKey);
		model.setValue(AFTERDATA, attotalValue, i);
		Object withouCwp = subtract(attotalValue, adjValue, cellValue);
		model.setValue(AFTERADJ_WITHOUT_CWP, withouCwp, i);
	}

	/**
	 * 获取公共维度或者区域中维度的取值
	 */
	private String getMember(Map<String, String> commonMember,Map<String, String> rowcolMems, String dim) {
		String mem = "";
		if (rowcolMems.get(dim) != null) {
			mem = rowcolMems.get(dim);
			mem = getEntityNum(dim, mem);
		} else {
			mem = commonMember.get(dim);
		}
		return mem;
	}
	/**
	 * 向模型中填充选择的维度信息
	 */
	private void fillDimMemData(Map<String, String> oriRowColMems,Map<String, String> rowcolMems,
			Table<String, String, String> dimMemNum2Name, IDataModel model, int i,
			String adjatName) {
		//遍历每一列维度及其成员的信息
		for (Map.Entry<String, String > entry : rowcolMems.entrySet()) {
			//维度
			String dim = entry.getKey();
			if (CELLDATA.equals(dim))
				continue;
			//成员
			String memNum = entry.getValue();
			memNum = getEntityNum(dim, memNum);
			//维度成员编码
			model.setValue(dim.toLowerCase() + COLNUM_SUFFIX, memNum, i);
			//币种直接以编码作为显示值
			if ("Currency".equals(dim)) {
				model.setValue(dim.toLowerCase(), memNum, i);
				continue;
			}
			//维度成员名称
			String oriMemNum = memNum;
			if(oriRowColMems.containsKey(dim)  && !"Entity".equals(dim)) {
				oriMemNum = oriRowColMems.get(dim);
			}
			String name = dimMemNum2Name.get(dim, oriMemNum);
			name = dealProcessAndAuditname(dim, adjatName, name);
			model.setValue(dim.toLowerCase(), name, i);
		}

	}

	/**
	 * 构建olapsql
	 */
	private SQLBuilder getOlapSql(Map<String, String> commonMember, Map<String, String> oriCommonMember,
			List<Map<String, String>> selectDimCell,List<Map<String, String>> originSelectDimCell, String cube,
			String adjustAtMem) {
		SQLBuilder sql = new SQLBuilder(cube);

		HashMultimap<String, String> dim2MembMap = HashMultimap.create();
		for (int i = 0; i < selectDimCell.size(); i++) {
			Map<String, String> dim2mem = selectDimCell.get(i);
			Map<String, String> dim2mem4ori = originSelectDimCell.get(i);
			dim2mem.forEach((k, v) -> {
				v = getEntityNum(k, v);
				if (CELLDATA.equals(k))
					return;
				dim2MembMap.put(k, v);// 收集维度以及维度下需要展示到前台的编码
			});
			dim2mem4ori.forEach((k,v)->{
				v = getEntityNum(k, v);
				if (CELLDATA.equals(k))
					return;
				dim2MembMap.put(k, v);
			});
		}
		// 以维度编码收集对应的成员
		for (String dim : dim2MembMap.keySet()) {
			sql.addSelectField(dim);
			if ("Process".equalsIgnoreCase(dim)) {
				Set<String> processMems = dim2MembMap.get(dim);
				// These process members are added so that the keys produced by the Process mapping
				// helpers can find data.
				processMems.add("EIRpt");
				processMems.add("ERpt");
				processMems.add("ERAdj");
				processMems.add("RAdj");
				sql.addFilter(dim, processMems.toArray(new String[0]));
			} else if ("AuditTrail".equalsIgnoreCase(dim)) {
				Set<String> auditMems = dim2MembMap.get(dim);
				auditMems.add("ATTotal");
				auditMems.add(adjustAtMem);
				sql.addFilter(dim, auditMems.toArray(new String[0]));
			} else if ("MyCompany".equalsIgnoreCase(dim)) {
				Set<String> auditMems = dim2MembMap.get(dim);
				auditMems.add("MyCompany");
				sql.addFilter(dim, auditMems.toArray(new String[0]));
			} else {
				sql.addFilter(dim, dim2MembMap.get(dim).toArray(new String[0]));
			}
		}
		HashMultimap<String, String> commonDim2MembMap = HashMultimap.create();
		// For ordinary common dimensions, both the resolved and the original member are filtered,
		// since fillCellValue builds keys from both.
		commonMember.forEach((dim,v) -> {
			commonDim2MembMap.put(dim,v);
			commonDim2MembMap.put(dim, oriCommonMember.get(dim));
		});
		commonMember.forEach((dim1,v) -> {
			sql.addSelectField(dim1);
			if ("Process".equalsIgnoreCase(dim1)) {
				sql.addFilter(dim1, new String[] {v, "ERAdj", "RAdj", "ERpt", "EIRpt" });
			} else if ("AuditTrail".equalsIgnoreCase(dim1)) {
				sql.addFilter(dim1, new String[] { v, adjustAtMem, "ATTotal" });
			} else if ("MyCompany".equalsIgnoreCase(dim1)) {
				sql.addFilter(dim1, new String[] { v, "MyCompany" });
			} else {
				sql.addFilter(dim1, commonDim2MembMap.get(dim1).toArray(new String[0]));
			}
		});
		sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		return sql;
	}

	/**
	 * Entity values arrive as "number|id"; only the number part is kept, e.g. "E01|42" becomes
	 * "E01". Other dimensions pass through unchanged.
	 */
	private String getEntityNum(String k, String v) {
		if ("Entity".equals(k)) {
			String[] split = v.split("\\|");
			v = split[0];
		}
		return v;
	}

	/**
	 * 设置维度初始值
	 */
	private void setDefaultValue(Map<String, IDNumberTreeNode> dim2mem) {

		ORM orm = ORM.create();
		for (Map.Entry<String, IDNumberTreeNode> entry : dim2mem.entrySet()) {

			String dimModelNum = entry.getKey();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(dimModelNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			memberDyna.set("id", entry.getValue().getId());
			memberDyna.set("number", entry.getValue().getNumber());
			String name = entry.getValue().getName();
			name = dealProcessAndAuditname(entry.getKey(), adjAtName, name);
			memberDyna.set("name", name);
			// 绑定维度
			this.getModel().getDataEntity().set(sugarF7Key(dimModelNum, entry.getValue().getDimNumber()), memberDyna);
		}

	}


	/**
	 * Saves the confirmed adjustments for btn_save only. Common members become fixed dimensions,
	 * after placeholder currency and $ECur are removed because those were resolved per row. The
	 * cached columns become the varying dimensions, and each row's coordinates come from its
	 * hidden number fields. After saving, it writes an operation log, returns true to the parent
	 * and closes.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("btn_save".equals(key)) {
			SaveCommandInfo info = new SaveCommandInfo();
			// 公共维度成员
			@SuppressWarnings("unchecked")
			Map<String, String> commonMember = (Map<String, String>) this.getView().getFormShowParameter()
					.getCustomParam(COMMONMEMBER);
			// 删除我司\本币\系统币
			if(SYSCURRENCY.contains(commonMember.get("Currency"))) {
				commonMember.remove("Currency");
			}
			if("$ECur".equals(commonMember.get("MyCompany"))) {
				commonMember.remove("MyCompany");
			}
			// The adjustment audit member is read from the page cache, so the AuditTrail mapping
			// at save matches the one used when the query was built.
			String adjAt = this.getView().getPageCache().get(ADJUST_AT_MEM);
			commonMember.forEach((dim, mem1) -> {
				mem1 = dealProcessAndAudit(dim, mem1, adjAt);
				info.addfixedDimension(dim,mem1);
			});

			String cube = (String) this.getView().getFormShowParameter().getCustomParam("cube");
			info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			OlapCommandUtil.addSourceMeasure(cube, info, OlapSourceEnum.M1);
			List<String> colNums = getColNums();
			String[] rowColDimensions = colNums.toArray(new String[0]);
			info.setDimensions(rowColDimensions);
			CellSet cellSets = new CellSet(rowColDimensions, new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
			DynamicObjectCollection datas = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
			ArrayList<String> numberLists = new ArrayList<>(16);
			for (DynamicObject data : datas) {
				for (String colNum : colNums) {
					String mem = data.getString(colNum.toLowerCase() + COLNUM_SUFFIX);
					// Coordinates follow colNums order, which matches the dimensions set on info
					// and on the CellSet.
					numberLists.add(dealProcessAndAudit(colNum, mem, adjAt));
				}
				cellSets.setFromQuery(false);
				// Only rows whose adjustment parses as a number are put into the cell set; blank
				// or non-numeric rows are left out of this save.
				if (NumberUtils.isNumber(data.getString(ADJUSTDATA)))
					cellSets.set(numberLists.toArray(new String[0]),
							FacTabFieldDefEnum.FIELD_MONEY.getField(),
							new BigDecimal(data.getString(ADJUSTDATA)));
				// The list is reused across rows, so it must be cleared before the next row's
				// coordinates are built.
				numberLists.clear();
			}
			OlapServiceHelper.saveData(info, cellSets, cube);
			String opName = ResManager.loadKDString("快捷表式调整", "TableAdjustPlugin_8", "fi-bcm-formplugin", new Object[0]);
			// The four placeholders are filled with the year, period, entity and template show
			// parameters, in that order.
			String opDescription = ResManager.loadKDString("%1s %2s %3s %4s 保存成功", "TableAdjustPlugin_9", "fi-bcm-formplugin", new Object[0]);
			Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
			AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,
					String.format(opDescription, this.getFormShowParam("year"), this.getFormShowParam("period"), this.getFormShowParam("entity"), this.getFormShowParam("template")), modelId,
					this.getModel().getDataEntityType().getName());
			OperationLogUtil.writeOperationLog(logInfo);
			this.getView().returnDataToParent(true);
			this.getView().close();
		}

	}

	/**
	 * Unchecked cast; the caller's expected type decides T, so a mismatch only fails where the
	 * value is used.
	 */
	private <T> T getFormShowParam(String name) {
		return (T) this.getView().getFormShowParameter().getCustomParam(name);

	}
	
	/**
	 * Returns an empty list when nothing was cached, in which case the save has no row/column
	 * dimensions and adds no rows to the cell set.
	 */
	private List<String> getColNums() {
		String cloNamesCache = this.getPageCache().get(COL_NUMS);
		if (StringUtil.isEmptyString(cloNamesCache))
			return new ArrayList<>(20);
		return (List<String>) ObjectSerialUtil.deSerializedBytes(cloNamesCache);
	}
}

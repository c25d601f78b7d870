/*
 * Serves as a list picker for importing rates from system exchange-rate tables: a tree of rate
 * tables sits beside a rate list. When a table node is chosen, the list filter keeps only the
 * newest rate per currency pair on or before the period end. Model, year and period for that
 * cutoff come from the serialized "context" parameter. On OK, the selected rate ids go back to the
 * parent form, but only if a field-to-account mapping exists for the model; otherwise nothing is
 * returned. A button opens that mapping setup as a modal form.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ExchangeRateSysImportPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener, ListRowClickListener {

	private static final String BILLLISTAP = "billlistap";
	private static final String BTN_FIELD = "btnfield";
	private static final String ENABLE = "enable";
	
	/**
	 * The class name serves as the algo key that tags the DataSet query in getNearestIds.
	 */
	private final String algoKey = this.getClass().getName();

	@Override
	public void initialize() {
		super.initialize();
		BillList originlist = (BillList) this.getControl(BILLLISTAP);

		originlist.addSetFilterListener(this::setFilter);
		originlist.addListRowDoubleClickListener(this);
		this.addClickListeners("btnok", "btncancel", BTN_FIELD);
		// Each page the provider fetches gets a computed "name" of source and target currency
		// names joined by a hyphen, such as "A-B" for source A and target B; an empty page is
		// returned untouched.
		originlist.addCreateListDataProviderListener(
				(args -> args.setListDataProvider(new ListDataProvider() {
					@Override
					public DynamicObjectCollection getData(int startRow, int pageSize) {
						DynamicObjectCollection rows = super.getData(startRow, pageSize);
						if (rows.isEmpty()) {
							return rows;
						}
						for (DynamicObject row : rows) {
							String curname = row.getString("orgcur.name");
							String cur = row.getString("cur.name");
							String name = curname + "-" + cur;
							row.set("name", name);
						}
						return rows;
					}
				})));
		// Only the source-currency name column loses its hyperlink; every other column keeps its
		// default.
		originlist.addCreateListColumnsListener(new CreateListColumnsListener() {
			@Override
			public void createListColumns(BeforeCreateListColumnsArgs args) {
				List<IListColumn> listCol = args.getListColumns();
				for (IListColumn column : listCol) {
					if ("orgcur.name".equals(column.getListFieldKey())) {
						column.setHyperlink(false);
					}
				}
			}
		});
		ListView listView = (ListView) this.getView();
		TreeListView treeListView = (TreeListView) listView.getTreeListView();
		treeListView.addTreeNodeClickListener(this);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);

		BillList originList = (BillList) this.getControl(BILLLISTAP);

		// Clearing the selection on every node switch keeps rows picked under one rate table from
		// reaching OK after another table is shown.
		originList.clearSelection();

	}

	/**
	 * 树节点过滤
	 * @param setFilterEvent
	 */
	private void setFilter(SetFilterEvent setFilterEvent) {
		ListView listView = (ListView) this.getView();
		TreeListView treeListView = (TreeListView) listView.getTreeListView();
		Object currentId = treeListView.getTreeModel().getCurrentNodeId();
		if (Objects.equals(currentId, treeListView.getRoot().getId())) {

			// The root node stands for no table, so the always-false "1 = 0" filter leaves the
			// list empty until a real table node is chosen.
			setFilterEvent.addCustomQFilter(new QFilter("1", "=", 0));
			return;
		}
		String constr = (String) this.getView().getFormShowParameter().getCustomParam("context");
		// The context bytes carry the model id, fiscal year number and period number that fix the
		// effective-date cutoff.
		FixedItem item = (FixedItem) ObjectSerialUtil.deSerializedBytes(constr);
		Set<Long> validIds = getNearestIds(item.getModelId(), LongUtil.toLong(currentId),
				item.getFyNum(), item.getPeriodNum());
		QFilter qFilter = new QFilter("id", "in", validIds);
		
		setFilterEvent.addCustomQFilter(qFilter);
		// Ordering by pair and then by newest effective date lists each pair's rates together.
		setFilterEvent.setOrderBy("orgcur.number,cur.number,effectdate desc");
	}

	/**
	 * 获取最新生效日期的汇率 
	 * orgcur、cur、effectDate、id
	 * @param modelId 模型
	 * @param tableId 汇率表id
	 * @param fyNumber 财年
	 * @param periodNumber 期间
	 * @return 返回最新生效日期的汇率,Set<Long> 汇率id集
	 */
	private Set<Long> getNearestIds(Long  modelId, Long tableId, String fyNumber, String periodNumber) {
		// The cache key holds the table too, so each rate table keeps its own ids within one thread.
		return (Set<Long>) ThreadCache.get(modelId + fyNumber + periodNumber + "|" + tableId, () -> {
			// The loader runs at most once per thread for each model, year, period and table key;
			// later calls reuse the cached id set.
			Set<Long> validIds = new HashSet<>(16);
			// Rates with an effective date after the last day of the period are excluded by this
			// cutoff.
			Date curPeriodDate = PeriodUtils.getPeriodLastDate(modelId, fyNumber, periodNumber);
			QFilter tableFilters = new QFilter("exctable", "=", tableId)
					.and(new QFilter(ENABLE, "=", "1"));
			tableFilters.and("effectdate", "<=", curPeriodDate);
			// Both sides of a rate must be leaf currencies of the current model other than EC and
			// DC.
			Set<String> existCurrencys = getExistCurrency();
			tableFilters.and(new QFilter("orgcur.number", "in", existCurrencys));
			tableFilters.and(new QFilter("cur.number", "in", existCurrencys));
			DataSet allRateDataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_exrate_tree",
					"id,orgcur.number,cur.number,effectdate",
					tableFilters.toArray(), "orgcur.number,cur.number,effectdate desc").filter("orgcur.number != cur.number");
			// A copy is taken so one stream feeds the grouping and the other the join.
			DataSet originDataSet = allRateDataSet.copy();
			// For each currency pair, the grouping keeps the latest effective date within the
			// cutoff.
			DataSet groupedDs = allRateDataSet.groupBy(new String[] {"orgcur.number","cur.number"}).max("effectdate").finish();
			// Joining back on pair and date maps each maximum to its row id. A pair with rates in
			// months 1 and 3 and a period ending in month 3 yields only the month-3 id. Two rows
			// sharing that latest date both stay.
			DataSet rs = originDataSet.rightJoin(groupedDs).on("orgcur.number", "orgcur.number").on("cur.number", "cur.number").on("effectdate", "effectdate").select(new String[] {"id"}).finish();

			Iterator<Row> rows = rs.iterator();
			while(rows.hasNext()) {
				Row row = rows.next();
				validIds.add(row.getLong("id"));
			}
			return validIds;
		});
	}

	/**
	 * 取消行双击事件
	 */
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Cancelling the double-click keeps the list from opening a rate record; rows are only
		// selected.
		evt.setCancel(true);
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String opKey = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(opKey)) {
//			检测汇率表是否配置了值字段和汇率科目之间的映射关系，没配置映射，不进行赋值
			BillList originList = (BillList) this.getControl(BILLLISTAP);

			Object[] primaryKeyValues = originList.getSelectedRows().getPrimaryKeyValues();
			// With nothing selected, a tip is shown and the form stays open.
			if(primaryKeyValues.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要导入汇率数据。", "ExchangeRateSysImportPlugin_2",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}
			Map<String, String> rateImportFieldMapping = ExchageRateServiceHelper.getRateImportFieldMapping(this.getModelId());
			// An empty mapping means imported rates could not be assigned, so a tip is shown and
			// the form stays open.
			if (rateImportFieldMapping.size() > 0) {
				List<Long> selectIds = new ArrayList<>(10);
				for (Object primaryKeyValue : primaryKeyValues) {
					// Primary keys are cast straight to Long.
					selectIds.add((Long)primaryKeyValue);
				}
				// The ids are handed to the parent before the view closes.
				returnDataToParent(selectIds);
				this.getView().close();
			}
			// 未配置映射，提示信息，不进行赋值
			else {
				this.getView().showTipNotification(ResManager.loadKDString("汇率表未配置值字段与汇率科目映射，将不会导入任何汇率数据。", "ExchangeRateSysImportPlugin_1",
						"fi-bcm-formplugin", new Object[0]));
			}

		}else if (BTN_FIELD.equals(opKey)) {
			// 汇率表字段 - 汇率科目映射设置界面
			openFieldSettingMappingView();
		}

	}

	/**
	 * 获取模型下所有明细币种，过滤掉EC和DC
	 * @return 返回币别编码集合，Set<String>
	 */
	private Set<String> getExistCurrency(){
		Long modelId = this.getModelId();
		QFilter modelQf = new QFilter("model.id", "=", modelId);
		// Only leaf members of the current model are kept, and EC and DC are excluded by number.
		QFilter numberQf = new QFilter("number", "not in", new String[] {"EC", "DC"});
		modelQf.and("isleaf", "=", true);
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_currencymembertree", "number", new QFilter[] {modelQf, numberQf});
		// Collecting into a set collapses duplicate numbers.
		return dys.stream().map((row)->{return  row.getString("number");}).collect(Collectors.toSet());
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		ListView listView = (ListView) this.getView();
		TreeListView treeListView = (TreeListView) listView.getTreeListView();

		// The tree root is relabelled after data binding.
		treeListView.getRoot().setText(ResManager.loadKDString("汇率表", "ExchangeRateSysImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
	
		//打开界面，显示字段映射按钮
		this.getView().setVisible(true, new String[]{BTN_FIELD});
	}

	/**
	 * 打开 汇率表字段 - 汇率科目映射设置界面
	 */
	private void openFieldSettingMappingView() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_ratefieldmapping");
		// The model id is passed so the mapping form edits the mapping of this model.
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

	
}

/*
 * Drives a form for batch-exporting consolidation adjustment entries. When the form opens, it
 * fills defaults from the caller's custom parameters: model, rate scheme, scenario, year, period
 * and organisation. It also builds three field-picker grids for base, dimension and amount
 * columns, and seeds the naming rules for files and sheets. Organisation scope and naming rules
 * are edited in modal dialogs, and their results come back through closedCallBack into the entry
 * grid and the page cache. On confirm, exportExcel validates the choices, copies them into the
 * instance fields and hands this plugin to AdjustBatchExportService. That service is then
 * dispatched as a realtime background job, and taskCompleteCallback turns the job's JSON result
 * into browser downloads.
 */
package kd.fi.bcm.formplugin.adjust.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.export.AdjustExportConstant;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;

/**
 *
 * @description: 调整分录批量导出
 */
public class AdjustBatchExportPlugin extends AbstractBaseFormPlugin {
    //财年期间组合键的分隔字符
    protected static final String SPLITSTR = "|";

    //sheet规则控件
    protected static final String SHEETRULE = "sheetrule";
    //文件名规则控件
    protected static final String FILERULE = "filerule";
    //sheet规则 控件缓存-存放真正用来导出的sheet名
    protected static final String SHEETRULESELECT = "sheetruleselect";
    //文件名规则 控件缓存-存放文件名名
    protected static final String FILERULESELECT = "fileruleselect";
    /**
     * Keys of the start and end year F7 fields. Both must be filled before export, and
     * initAllFYPeriodPair reads their member numbers to bound the year range.
     */
    protected static final String START_YEAR = "startyear";
    protected static final String END_YEAR = "endyear";

    /**
     * Keys of the three field-picker entry grids. Their rows are created by initFieldConfig, and
     * the selected rows are read back at export time.
     */
    public static final String BASE_FIELD_ENTITY = "basefieldentity";
    public static final String DIME_NTITY = "dimentity";
    public static final String AMOUNT_ENTITY = "amountentity";
    /**
     * Used by onGetControl to detect the start period control; elsewhere the same key is written
     * as the literal "startperiod".
     */
    public static final String START_PERIOD = "startperiod";

    /**
     * Single-member F7 fields configured in initialize: scenario plus the start and end year and
     * period. All of them are mapped to SingleF7TypeEnum.LEAF.
     */
    protected static final List<String> dimKeys = Lists.newArrayList("scenario",
            START_YEAR, "startperiod", END_YEAR, "endperiod");

    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    protected static final String MODEL = "model";
    protected static final String NUMBER = "number";
    /**
     * Organisation scope entry grid and its dimension-member column. Each row holds either an org
     * member in org_number or a defined-property value in definedprop_number, and the basetype
     * column records which one.
     */
    protected static final String ORG_ENTRY = "orgentry";
    protected static final String ORG_NUMBER = "org_number";
    /**
     * Keys of the two clickable naming-rule labels. They also serve as close-callback action ids,
     * so closedCallBack can tell which rule dialog returned.
     */
    protected static final String SHEET_CLICK = "sheetclick";
    protected static final String FILE_CLICK = "fileclick";
    /**
     * Page-cache key for the file-name joiner returned by the rule dialog. The sheet joiner is
     * cached separately under "sheetconectstr".
     */
    protected static final String CONNECT_STR = "connectstr";
    /**
     * Page-cache flag. exportExcel removes it before each export, and taskCompleteCallback sets it
     * the first time it processes a finished task, so a repeated callback for the same task starts
     * no second download.
     */
    private static final String DOWNLOADED = "downloaded";


    /**
     * Model field read into filetype at export time. The definedprop_number key is the
     * defined-property column of the org entry.
     */
    protected static final String FILETYPE = "filetype";
    protected static final String DEFINEDPROP_NUMBER = "definedprop_number";
    /**
     * Export layout read from the excelfiletype field in exportExcel. setLabelName reacts only to
     * the values "1" and "2".
     */
    protected String excelfiletype;

    /**
     * Filled by exportExcel just before the service is built: the flattened year|period pairs, the
     * organisation ids resolved from the scope rows, and orgRange. orgRange is assigned as a side
     * effect of getEffectOrgs.
     */
    protected List<FYPeriodPair> fyPeriodPairs;
    protected Set<Long> effectOrgs;
    protected QueryOrgRange orgRange;
    /**
     * Starts at "3" and is overwritten from the filetype field on every export.
     */
    protected String filetype = "3";
    //文件名、sheet名命名规则
    protected String fileruleStr = null;
    /**
     * Copies of the cached rule strings taken at export time, so they travel with the plugin
     * instance handed to the service.
     */
    protected String sheetruleStr = null;
    //文件命名规则存储-手动输入
    protected String filetxt = null;
    /**
     * Fixed text typed in the rule dialog, copied from the FILERULE+"txt" and SHEETRULE+"txt"
     * cache entries.
     */
    protected String sheettxt = null;

    //scenario
    protected DynamicObject scene;

    //sheet、命名规则默认字段编号。当前界面选择是显示为字段名称
    protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList("orgname");
    /**
     * Default rules used by initFileName. Joined with "_", the file default becomes
     * "yearname_periodname"; joined with "", the sheet default stays "orgname".
     */
    protected List<String> fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname");

    //是否打包下载
    public boolean isPackDownload = false;
    //是否导出附件
    public boolean isIncludeLink = false;
    // 选择的分录状态
    public Set<String> selectStatus = new HashSet<>(16);

    //基础信息标记 和名称
    protected List<Pair<String, String>> baseFieldList = new ArrayList<>(16);
    //分析维度
    protected List<Tuple<String, String, String>> dimFieldList = new ArrayList<>(16);
    //分析指标
    protected List<Pair<String, String>> amountFieldList = new ArrayList<>(16);

    /**
     * Cell keys holding the field code in the base and amount grids. getFileds reads these codes
     * from the selected rows.
     */
    public static final String BASE_FIELD_NUM = "basefieldnum";
    public static final String AMOUNT_FIELD_NUM = "amountfieldnum";

    //已选
    private List<Integer> baseFieldSelected = new ArrayList<>(16);
    /**
     * Row indexes whose default-selected flag is true. initFieldConfig appends them and
     * afterBindData applies them as grid selections.
     */
    private List<Integer> dimFieldSelected = new ArrayList<>(16);
    private List<Integer> amountFieldSelected = new ArrayList<>(16);

    //期间点击类型 起始:startperiod; 结束: endperiod
    protected String periodKey = "startperiod";
    /**
     * Key of the end period F7, checked alongside START_PERIOD in onGetControl and in the export
     * validation.
     */
    public static final String END_PERIOD = "endperiod";


    /**
     * Maps each of the five status checkboxes to its adjustment status value. getAdjStatus
     * collects the values of the checked boxes, and propertyChanged keeps "box_all" consistent
     * with these five.
     */
    private static final Map<String, String> BOX_STATUS = MapInitHelper.ofMap("box_tempsave", RptAdjustStatusEnum.TEMPSAVE.status(),
            "box_save", RptAdjustStatusEnum.SAVE.status(), "box_audit", RptAdjustStatusEnum.AUDIT.status(),
            "box_commit", RptAdjustStatusEnum.COMMIT.status(), "box_back", RptAdjustStatusEnum.BACK.status());

    /**
     * Besides the click listeners on both rule labels and bar_confirm, hooks the rate-scheme F7 so
     * its list hides the scheme numbered "DefaultRateScheme".
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SHEET_CLICK, FILE_CLICK, "bar_confirm");
        this.addItemClickListeners("toolbarap");

        BasedataEdit edit = (BasedataEdit) this.getView().getControl("cslscheme");
        edit.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            //按照汇率方案过滤
            QFilter qf = new QFilter(NUMBER, "!=", "DefaultRateScheme");
            listShowParameter.getListFilterParameter().setFilter(qf);
        });
    }

    /**
     * Registers a SpreadDataModel as the view's ISpreadAction service. It then builds a
     * key-to-type map from dimKeys, with every entry set to LEAF, and passes it to
     * initSingleMemberF7 to configure those single-member pickers.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addService(ISpreadAction.class, new SpreadDataModel(this));

        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * The model id is stored in the page cache as a string under "KEY_MODEL_ID" and set on the
     * model field before initSelect runs. This gives the later defaults a model to resolve
     * against.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        //模型
        this.getModel().setValue(MODEL, getModelId());
        initSelect();
    }

    /**
     * Order matters. initDataModel sets the scenario, year and period defaults. initFileName seeds
     * the rule caches that the rule dialog and exportExcel read. initOrgEntry may add a scope row.
     * initFieldConfig records the default selections that afterBindData applies.
     */
    private void initSelect() {
        initDataModel();
        //初始化文件和sheet命名规则
        initFileName();
        //初始化组织
        initOrgEntry();

        initFieldConfig();

    }

    /**
     * Grid selection is the only record of which fields the user wants, because getFileds and
     * getDimFileds read getSelectRows at export time. Here the default selections collected by
     * initFieldConfig are pushed to the three grids after binding.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid baseentry = this.getView().getControl(BASE_FIELD_ENTITY);
        baseentry.selectRows(baseFieldSelected.stream().mapToInt(i -> i).toArray(), 0);

        EntryGrid dimentry = this.getView().getControl(DIME_NTITY);
        dimentry.selectRows(dimFieldSelected.stream().mapToInt(i -> i).toArray(), 0);

        EntryGrid amountentry = this.getView().getControl(AMOUNT_ENTITY);
        amountentry.selectRows(amountFieldSelected.stream().mapToInt(i -> i).toArray(), 0);
    }

    /**
     * Rebuilds each field grid from its map. The grid's rows are deleted, one row is created per
     * map entry, and the rows are filled in the map's iteration order, so the row index i equals
     * the entry's position. An entry whose Boolean flag is true has its index recorded for default
     * selection.
     */
    private void initFieldConfig() {
        Map<String, Pair<String, Boolean>> baseFieldMap = AdjustExportConstant.getBaseFields();
        SchemeContext dimctx = new SchemeContext(getModelId());
        // Dimension rows come from the model's dimensions, keyed by mapped field name. Each row
        // gets the dimension name, the NUMBERANDNAME display mode and a selected flag of true, so
        // every dimension starts selected. When two dimensions share a mapped field, the later one
        // wins, and LinkedHashMap keeps the scheme's order.
        Map<String, Tuple<String, String, Boolean>> dimFieldMap = dimctx.getDimensions()
                .stream().collect(Collectors.toMap(Dimension::getFieldmapped,
                        v -> Tuple.create(v.getName(), IntrDimDisplayModeEnum.NUMBERANDNAME.value, true), (e1, e2) -> e2, LinkedHashMap::new));
        Map<String, Pair<String, Boolean>> amountFieldMap = AdjustExportConstant.getAmountFields();

        int i = 0;
        this.getModel().deleteEntryData(BASE_FIELD_ENTITY);
        this.getModel().batchCreateNewEntryRow(BASE_FIELD_ENTITY, baseFieldMap.size());
        for (Map.Entry<String, Pair<String, Boolean>> kv : baseFieldMap.entrySet()) {
            this.getModel().setValue(BASE_FIELD_NUM, kv.getKey(), i);
            this.getModel().setValue("basefieldname", kv.getValue().p1, i);

            if (kv.getValue().p2) {
                baseFieldSelected.add(i);
            }
            i++;
        }
        i = 0;
        this.getModel().deleteEntryData(DIME_NTITY);
        this.getModel().batchCreateNewEntryRow(DIME_NTITY, dimFieldMap.size());
        for (Map.Entry<String, Tuple<String, String, Boolean>> kv : dimFieldMap.entrySet()) {
            this.getModel().setValue("dimnum", kv.getKey(), i);
            this.getModel().setValue("dimname", kv.getValue().p1, i);

            // Holds the display-mode value. getDimFileds later reads it back with toString as the
            // third element of each dimension tuple.
            this.getModel().setValue("display", kv.getValue().p2, i);

            if (kv.getValue().p3) {
                dimFieldSelected.add(i);
            }
            i++;
        }

        i = 0;
        this.getModel().deleteEntryData(AMOUNT_ENTITY);
        this.getModel().batchCreateNewEntryRow(AMOUNT_ENTITY, amountFieldMap.size());
        for (Map.Entry<String, Pair<String, Boolean>> kv : amountFieldMap.entrySet()) {
            this.getModel().setValue(AMOUNT_FIELD_NUM, kv.getKey(), i);

            this.getModel().setValue("amountfieldname", kv.getValue().p1, i);
            if (kv.getValue().p2) {
                amountFieldSelected.add(i);
            }
            i++;
        }
    }


    /**
     * 初始化f7和维度的map，供前端缓存数据
     */
    private void initDataModel() {
        // Caches a map from each F7 key to its dimension number, serialized under "f7Key2Dim".
        // Both year keys map to the year dimension, both period keys to the period dimension, and
        // scenario maps to "scenario".
        Map<String, String> f7Key2Dim = new HashMap<>();
        f7Key2Dim.put(START_YEAR, DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("startperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put(END_YEAR, DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("endperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put("scenario", "scenario");
        this.getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));

        // Each custom parameter is applied only when it arrives as a Long. Any other type, or an
        // absent parameter, leaves the field empty.
        Object cslSchemeId = this.getView().getFormShowParameter().getCustomParam("cslscheme");
        Object sceneId = this.getView().getFormShowParameter().getCustomParam("scenario");
        Object yearId = this.getView().getFormShowParameter().getCustomParam("year");
        Object periodId = this.getView().getFormShowParameter().getCustomParam("period");
        //汇率方案 传参，使用当前的汇率方案
        if (cslSchemeId instanceof Long) {
            this.getModel().setValue("cslscheme", cslSchemeId);
        }
        if (sceneId instanceof Long) {
            this.getModel().setValue("scenario", sceneId);
        }
        // A single year or period parameter fills both the start and the end field, so by default
        // the export covers exactly one year and period.
        if (yearId instanceof Long) {
            this.getModel().setValue(START_YEAR, yearId);
            this.getModel().setValue(END_YEAR, yearId);
        }
        if (periodId instanceof Long) {
            this.getModel().setValue("startperiod", periodId);
            this.getModel().setValue(END_PERIOD, periodId);
        }

    }


    /**
     * 初始化命名规则，文件名默认为“财年名称_期间名称”，sheet名默认为“组织名称”
     */
    public void initFileName() {
        // Sets both rule labels to their default captions and writes the matching cache entries.
        // These are the rule codes, empty fixed text, and the serialized rule lists. The rule
        // dialog receives these as its preselection, and exportExcel copies them into fileruleStr
        // and sheetruleStr. No joiner is cached here, so the dialog falls back to "_".
        Label sheetclicklabel = this.getView().getControl(SHEET_CLICK);
        Label fileclicklabel = this.getView().getControl(FILE_CLICK);
        fileclicklabel.setText(ResManager.loadKDString("\u8d22\u5e74\u540d\u79f0_\u671f\u95f4\u540d\u79f0",
                "AdjustBatchExportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
        sheetclicklabel.setText(ResManager.loadKDString("\u7ec4\u7ec7\u540d\u79f0",
                "AdjustBatchExportPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));

        getPageCache().put(FILERULE, String.join("_", fileDefaultRuleNumbers));
        getPageCache().put(SHEETRULE, String.join("", sheetDefaultRuleNumbers));

        getPageCache().put(FILERULE + "txt", "");
        getPageCache().put(SHEETRULE + "txt", "");

        getPageCache().put(FILERULESELECT, toByteSerialized(fileDefaultRuleNumbers));
        getPageCache().put(SHEETRULESELECT, toByteSerialized(sheetDefaultRuleNumbers));
    }

    /**
     * @description 初始化组织导出范围
     */
    public void initOrgEntry() {
        // Runs only when both "org" and "orgscope" are passed. It loads that organisation from the
        // bcm_entitymembertree cache and replaces the whole scope grid with one row holding the
        // member and its range. It then lets initShowFiledControl fill the number, name, type and
        // currency columns.
        Object orgStr = this.getView().getFormShowParameter().getCustomParam("org");
        Object orgscope = this.getView().getFormShowParameter().getCustomParam("orgscope");
        //获取上个界面当前组织
        if (orgStr != null && orgscope != null) {
            Long orgId = LongUtil.toLong(orgStr);
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree",
                    "number,name,isleaf,currency.number",
                    new QFilter[]{new QFilter("id", QCP.equals, orgId)});
            EntryGrid orgEntryGrid = this.getView().getControl(ORG_ENTRY);
            orgEntryGrid.getModel().deleteEntryData(ORG_ENTRY);
            orgEntryGrid.getModel().batchCreateNewEntryRow(ORG_ENTRY, 1);
            orgEntryGrid.getModel().setValue(ORG_NUMBER, orgDyn, 0);
            orgEntryGrid.getModel().setValue("membrange", orgscope, 0);
            //更新显示控件字段
            initShowFiledControl();
            this.getView().updateView(ORG_ENTRY);
        }
    }

    //记录当前操作的期间控件
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.equals(START_PERIOD) || key.equals(END_PERIOD)) {
            periodKey = key;
        }
        super.onGetControl(e);
    }


    /**
     * Overrides a base-class hook, returning the key recorded by onGetControl. Its value starts at
     * "startperiod".
     */
    @Override
    public String getPeriodLogo() {
        return periodKey;
    }

    /**
     * The toolbar "bar_confirm" runs exportExcel directly, without the loading mask that click
     * adds. "bar_download" opens the modal 960x580 bcm_exporturllist list in multi-select mode,
     * showing earlier export files.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_confirm":
                exportExcel();
                break;
            case "bar_download":
                //创建一个listshowparameter form
                ListShowParameter showParameter = new ListShowParameter();
                //设置formid
                showParameter.setBillFormId("bcm_exporturllist");
                //弹窗打开
                OpenStyle openStyle = showParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                //窗口大小
                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");
                openStyle.setInlineStyleCss(css);
                //设置可以多选
                showParameter.setMultiSelect(true);
                //显示标题
                showParameter.setShowTitle(true);
                showParameter.setLookUp(false);

                showParameter.setCustomParam("modelId", getModelId());
                // The download list is limited to records of this model created by the current
                // user. It is also limited to type equal to the ADJUST page-source index as a
                // string, the same value passed as "ExportPageSource".
                ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", getModelId()));
                filters.add(new QFilter("creater", "=", getUserId()));
                //附加参数 导出页面
                int type = ExportPageSourceEnum.ADJUST.getIndex();
                filters.add(new QFilter("type", "=", Integer.toString(type)));
                showParameter.setCustomParam("ExportPageSource", Integer.toString(type));
                //添加过滤条件
                showParameter.getListFilterParameter().setQFilters(filters);
                //设置标题
                showParameter.setCaption(ResManager.loadKDString("\u5206\u5f55\u5bfc\u51fa\u4e0b\u8f7d\u6e05\u5355", "AdjustBatchExportPlugin_31", FI_BCM_FORMPLUGIN, new Object[]{}));
                //显示窗口
                getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }


    /**
     * Every NewEntry operation is cancelled, so no grid row is ever added directly. Only
     * "orgnewentry" opens the organisation selector instead, and rows then arrive through the
     * "selectmember" callback.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (args.getSource() instanceof NewEntry) {
            args.setCancel(true);
            if ("orgnewentry".equals(operateKey)) {
                //新增组织导出范围
                showSelectOrgView();
            }
        }
    }

    /**
     * @description 组织选择
     */
    private void showSelectOrgView() {
        // Opens the multi-member selector for dimension "1", tagged "Entity", in a modal window
        // with up/down buttons. The dialog receives the current scope rows and the rate scheme,
        // and its close callback "selectmember" leads to fillBackOrgEntrys.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_tem");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("\u6210\u5458\u9009\u62e9 - \u7ec4\u7ec7", "DistributionPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
        formShowParameter.setCustomParam("sign", "Entity");
        formShowParameter.setCustomParam("isUpDownBtn", true);

        // getOrgList returns null for an empty grid, so an empty JSON array is sent instead; the
        // "Entity" parameter is always a JSON list.
        List<Map<String, String>> orgList = this.getOrgList();
        if (orgList != null) {
            formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(orgList));
        } else {
            formShowParameter.setCustomParam("Entity", SerializationUtils.toJsonString(new ArrayList<>(10)));
        }
        //汇率方案 传参，使用当前的汇率方案
        Object cslscheme = this.getModel().getValue("cslscheme");
        if (cslscheme != null) {
            formShowParameter.setCustomParam("cslscheme", ((DynamicObject) cslscheme).getLong("id"));
            //选择过后不可更改
            formShowParameter.setCustomParam("lockcslscheme", true);
        }
        formShowParameter.setParentFormId(getView().getFormShowParameter().getFormId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获得组织
     */
    private List<Map<String, String>> getOrgList() {
        // Serializes the scope rows for the selector's preselection: id, scope (the range), number
        // and name, plus pid for defined properties. The first row's org_number decides which
        // branch runs, so every row is read as the same kind. An empty grid yields null.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ORG_ENTRY);
        if (entryEntity.size() > 0) {
            List<Map<String, String>> maps =
                    new ArrayList<>(entryEntity.size());
            if (entryEntity.get(0).get(ORG_NUMBER) != null) {
                //维度成员
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap<>(10);
                    m.put("id", Long.toString(object.getLong(ORG_NUMBER + "_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put(NUMBER, object.getString("org_number.number"));
                    m.put("name", object.getString("org_number.name"));
                    maps.add(m);
                }
            } else {
                //自定义属性
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap<>(10);
                    m.put("id", Long.toString(object.getLong(DEFINEDPROP_NUMBER + "_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put(NUMBER, object.getString("number"));
                    m.put("name", object.getString("name"));
                    // pid is the id of the property that the defined value belongs to, read
                    // through the definedprop_number object.
                    m.put("pid", object.getDynamicObject("definedprop_number").getString("propertyid.id"));
                    maps.add(m);
                }
            }
            return maps;
        }

        return null;
    }


    /**
     * 回调函数，获得相应事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Routes each dialog result by action id. "selectmember" fills the scope grid, the two
        // label keys update the naming rules, and "taskcloseback" handles the background job's
        // result. Unknown ids are ignored.
        super.closedCallBack(e);
        String actionKey = e.getActionId();
        if ("selectmember".equals(actionKey)) {
            //新增组织导出范围 成员选择回调
            fillBackOrgEntrys(e);
        } else if (SHEET_CLICK.equals(actionKey)) {
            //控件点击事件 sheet
            setClickLable(e, SHEET_CLICK, SHEETRULE);
        } else if (FILE_CLICK.equals(actionKey)) {
            //控件点击事件 file
            setClickLable(e, FILE_CLICK, FILERULE);
        } else if ("taskcloseback".equals(actionKey)) {
            //任务完成
            taskCompleteCallback(e);
        }
    }

    /**
     * @description 任务完成后回调
     */
    public void taskCompleteCallback(ClosedCallBackEvent e) {
        // Expects the return data to be a map whose "taskinfo" entry is a TaskInfo JSON string.
        // Nothing happens until the task has ended and DOWNLOADED is unset. The task's data is
        // itself JSON with three entries: "data" holds the URL array, "message" a failure text,
        // and "excelMsg" partial-generation warnings.
        if (e.getReturnData() != null) {
            Object returnData = e.getReturnData();
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd() && getPageCache().get(DOWNLOADED) == null) {
                        String data = taskInfo.getData();
                        if (data != null) {
                            //data里包含从任务里传递的url 和异常信息
                            JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                            JSONArray urls = dataObj.getJSONArray("data");
                            String message = (String) dataObj.get("message");
                            String excelMsg = (String) dataObj.get("excelMsg");

                            //防止重复
                            getPageCache().put(DOWNLOADED, "1");
                            // A non-empty "message" logs the export as failed and shows it as an
                            // error. Otherwise success is logged, even if excelMsg below still
                            // reports partial problems.
                            if (StringUtils.isNotEmpty(message)) {
                                writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.FAIL.getName());
                                //有异常 前端出现消息提示
                                this.getView().showErrorNotification(message);
                            } else {
                                writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.SUCCESS.getName());
                            }
                            if (StringUtils.isNotEmpty(excelMsg)) {
                                String str = ResManager.loadKDString("\u6709\u90e8\u5206\u6570\u636e\u751f\u6210\u5f02\u5e38\uff0c\u4fe1\u606f\u5982\u4e0b\uff1a\n",
                                        "AdjustBatchExportPlugin_30", FI_BCM_FORMPLUGIN, new Object[0]);
                                getView().showTipNotification(str + excelMsg);
                            }

                            // Each URL is sent to the client as its own "download" action, in
                            // array order. A missing or empty array shows the no-data tip instead.
                            if (urls != null && urls.size() > 0) {
                                for (Object o : urls.toArray()) {
                                    //获得下载url
                                    IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                                    //跳转下载打开链接
                                    clientViewProxy.addAction("download", o.toString());
                                }

                            } else {
                                //没有可导出的数据
                                getView().showTipNotification(
                                        ResManager.loadKDString("\u6ca1\u6709\u627e\u5230\u53ef\u5bfc\u51fa\u7684\u5206\u5f55\u6570\u636e\uff0c\u8bf7\u68c0\u67e5\u5bfc\u51fa\u8bbe\u7f6e\u3002", "AdjustBatchExportPlugin_32", FI_BCM_FORMPLUGIN, new Object[0]));
                            }

                        }

                    }
                }
            }
        }
    }

    //回调成员选择，成员传过来的数据
    public void fillBackOrgEntrys(ClosedCallBackEvent e) {
        // A null result, such as a dialog closed without choosing, or an empty collection leaves
        // the grid untouched. After either fill branch, initShowFiledControl recomputes the
        // display columns.
        if (e.getReturnData() != null) {
            //获得实体数据
            DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
            if (newdoc == null || newdoc.isEmpty()) {
                return;
            }
            // Only the first returned row is inspected. An empty or missing pid1 means all rows
            // are entity members; otherwise all rows are treated as defined-property values.
            Object pid1 = newdoc.get(0).get("pid1");
            if (org.apache.commons.lang3.StringUtils.isEmpty(pid1 == null ? null : pid1.toString())) {
                //多选组织 维度  bcm_entitymembertree
                fillBackOrgProp(newdoc);
            } else {
                //多选组织 基础资料 bcm_definedpropertyvalue
                fillBackDefinedProp(newdoc);
            }
            //更新显示控件字段
            initShowFiledControl();
        }
    }


    /**
     * 多选组织 维度
     */
    private void fillBackOrgProp(DynamicObjectCollection newdoc) {
        // Collects the member ids from "mid1" and their ranges from "filltypevalue1".
        // Collectors.toMap throws an IllegalStateException if the same mid1 appears twice.
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        Map<Long, String> id2Ranges = newdoc.stream().collect(Collectors.toMap(k -> k.getLong("mid1"),
                v -> v.getString("filltypevalue1")));
        QFBuilder qf = new QFBuilder("id", QCP.in, ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
                "number,name,isleaf,currency.number", qf.toArray());

        int newSize = ids.size();
        // The existing rows are removed before anything is loaded. If the cache lookup returns
        // nothing, the grid is left empty.
        this.getModel().deleteEntryData(ORG_ENTRY);

        if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int[] rows = this.getModel().batchCreateNewEntryRow(ORG_ENTRY, newSize);
            // The member object, its id column and its range are written inside beginInit/endInit,
            // as an initialisation batch. The rows are filled in the order of the returned ids,
            // and an id not found in the cache is skipped without consuming a row index.
            this.getModel().beginInit();
            int i = 0;
            for (Long id : ids) {
                DynamicObject object = id2newDys.get(id);
                if (object != null) {
                    this.getModel().setValue(ORG_NUMBER, object, rows[i]);
                    this.getModel().setValue(ORG_NUMBER + "_id", object.getLong("id"), rows[i]);
                    this.getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    i++;
                }
            }
            this.getModel().endInit();
            this.getView().updateView(ORG_ENTRY);
        }
    }

    /**
     * 多选组织 基础资料
     */
    private void fillBackDefinedProp(DynamicObjectCollection newdoc) {
        // Same flow as fillBackOrgProp, but it loads bcm_definedpropertyvalue records and writes
        // them into the definedprop_number column.
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        Map<Long, String> id2Ranges = newdoc.stream().collect(Collectors.toMap(k -> k.getLong("mid1"),
                v -> v.getString("filltypevalue1")));
        QFBuilder qf = new QFBuilder("id", QCP.in, ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue",
                "id,number,name,propertyid.number,propertyid.name", qf.toArray());

        int newSize = ids.size();
        this.getModel().deleteEntryData(ORG_ENTRY);

        if (newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int[] rows = this.getModel().batchCreateNewEntryRow(ORG_ENTRY, newSize);
            this.getModel().beginInit();
            int i = 0;
            for (Long id : ids) {
                DynamicObject object = id2newDys.get(id);
                if (object != null) {
                    this.getModel().setValue(DEFINEDPROP_NUMBER, object, rows[i]);
                    this.getModel().setValue(DEFINEDPROP_NUMBER + "_id", object.getLong("id"), rows[i]);
                    this.getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    i++;
                }
            }
            this.getModel().endInit();
            this.getView().updateView(ORG_ENTRY);
        }
    }


    /**
     * 更新显示控件字段
     * 维度成员直接显示编码和名称
     * 自定义属性值显示为 属性编码:编码、属性名称:名称
     */
    private void initShowFiledControl() {
        // Fills the display columns of every scope row. Dimension-member rows show their own
        // number and name, basetype "0", the member's currency, and an editable range.
        // Defined-property rows show "propertyNumber:valueNumber" and "propertyName:valueName",
        // basetype "1", currency "-", and a locked range. For example, property P1 with value V1
        // gives the number "P1:V1".
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ORG_ENTRY);
        int count = this.getModel().getEntryRowCount(ORG_ENTRY);
        this.getModel().beginInit();
        //拥有propertyid.id 和 propertyid.number、propertyid.name的哈希表
        Map<Long, DynamicObject> id2PropDys = new HashMap<>(16);

        // Property names are looked up only when the first row is a defined-property value. The
        // query covers every such row's propertyid_id in one call.
        if (count > 0) {
            Object firstDefinedProp = doc.get(0).getDynamicObject(DEFINEDPROP_NUMBER);
            if (firstDefinedProp != null) {
                List<Long> pids = doc.stream().filter(d -> d.getDynamicObject(DEFINEDPROP_NUMBER) != null)
                        .map(d -> d.getDynamicObject(DEFINEDPROP_NUMBER).getLong("propertyid_id"))
                        .collect(Collectors.toList());
                QFBuilder qfBuilder = new QFBuilder("id", QCP.in, pids);
                DynamicObjectCollection customs = QueryServiceHelper.query("bcm_definedproperty", "id,number,name",
                        qfBuilder.toArray());
                for (DynamicObject custom : customs) {
                    id2PropDys.put(custom.getLong("id"), custom);
                }
            }
        }

        for (int i = 0; i < count; i++) {
            if (doc.get(i).get(ORG_NUMBER) != null) {
                //维度成员
                Object org_number = this.getModel().getValue(ORG_NUMBER, i);
                if (org_number != null) {
                    this.getModel().setValue(NUMBER, ((DynamicObject) org_number).getString(NUMBER), i);
                    this.getModel().setValue("name", ((DynamicObject) org_number).getString("name"), i);
                    this.getModel().setValue("basetype", "0", i);
                    this.getModel().setValue("cynumber",
                            ((DynamicObject) org_number).getString("currency.number"), i);
                    this.getView().setEnable(true, i, "membrange");
                }
            } else {
                //自定义成员
                Object definedprop_number = this.getModel().getValue(DEFINEDPROP_NUMBER, i);
                if (definedprop_number != null) {
                    DynamicObject definedpropDy = (DynamicObject) definedprop_number;
                    DynamicObject propertyidId = id2PropDys.get(definedpropDy.getLong("propertyid_id"));
                    // If a row's property was not found, the prefix is empty. A value V1 then
                    // shows as ":V1".
                    String propNumber = propertyidId != null ? propertyidId.getString(NUMBER) : "";
                    String propName = propertyidId != null ? propertyidId.getString("name") : "";
                    this.getModel().setValue(NUMBER,
                            propNumber + ":" + definedpropDy.getString(NUMBER), i);
                    this.getModel().setValue("name",
                            propName + ":" + definedpropDy.getString("name"), i);
                    // basetype is what getEffectOrgs later uses to choose between the
                    // definedprop_number and org_number columns.
                    this.getModel().setValue("basetype", "1", i);
                    this.getModel().setValue("cynumber", "-", i);

                    this.getView().setEnable(false, i, "membrange");
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ORG_ENTRY);
    }

    /**
     * 控件点击时返回的lable值，更新规则名和变量名
     */
    private void setClickLable(ClosedCallBackEvent e, String ctrlKey, String cacheKey) {
        // Stores a rule dialog result. The rule codes joined by the returned joiner go under
        // cacheKey, the raw code list is serialized for the next preselection, and the joiner is
        // kept per target. The fixed text goes under cacheKey+"txt". The label shows the names
        // joined the same way; with joiner "-", the codes [yearname, periodname] become
        // "yearname-periodname".
        if (e.getReturnData() == null) {
            return;
        }

        if (SHEET_CLICK.equals(ctrlKey) || FILE_CLICK.equals(ctrlKey)) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            String joiner = (String) returnData.get("joiner");
            List<String> ruleNumbers = (List<String>) returnData.get("ruleNumbers");
            List<String> ruleNames = (List<String>) returnData.get("ruleNames");
            String fixvalue = (String) returnData.get("txt");

            getPageCache().put(cacheKey, String.join(joiner, ruleNumbers));

            if (SHEET_CLICK.equals(ctrlKey)) {
                getPageCache().put(SHEETRULESELECT, toByteSerialized(ruleNumbers));
                getPageCache().put("sheetconectstr", joiner);
            } else if (FILE_CLICK.equals(ctrlKey)) {
                getPageCache().put(FILERULESELECT, toByteSerialized(ruleNumbers));
                getPageCache().put(CONNECT_STR, joiner);
            }

            getPageCache().put(cacheKey + "txt", fixvalue);

            Label label = this.getView().getControl(ctrlKey);
            label.setText(String.join(joiner, ruleNames));
            getPageCache().put(ctrlKey, String.join(joiner, ruleNames));

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Reacts to four kinds of change. A layout change swaps the default naming rules,
     * pack_download is written back through setCheckbox, and the status boxes are kept in step
     * with box_all in both directions.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("excelfiletype".equals(propertyName)) {
            String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
            setLabelName(excelfiletype);
        } else if ("pack_download".equals(propertyName)) {
            boolean value = (boolean) e.getChangeSet()[0].getNewValue();
            setCheckbox("pack_download", value);
        } else if (BOX_STATUS.containsKey(propertyName)) {
            //分录状态 单个点击
            boolean value = BOX_STATUS.keySet().stream().allMatch(item -> (boolean) this.getModel().getValue(item));
            this.getModel().beginInit();
            setCheckbox("box_all", value);
            this.getModel().endInit();
        } else if ("box_all".equals(propertyName)) {
            //全部状态
            boolean value = (boolean) this.getModel().getValue("box_all");
            this.getModel().beginInit();
            BOX_STATUS.keySet().forEach(e1 -> setCheckbox(e1, value));
            this.getModel().endInit();
        }

    }

    /**
     * Writes and refreshes the field only if the form's data entity declares a property with this
     * key. Otherwise the call does nothing.
     */
    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        if (iDataEntityProperty != null) {
            this.getModel().setValue(key, value);
            this.getView().updateView(key);
        }


    }

    /**
     * 改变导出分类的时候的名称
     */
    private void setLabelName(String excelfiletype) {
        // Layout "1" resets the rules to sheet = orgnumber and file = yearname_periodname. Layout
        // "2" sets sheet = yearname and periodname joined with no separator
        // ("yearnameperiodname"), and file = "orgnumber_orgname". Any other value changes nothing.
        // Fixed text and cached joiners are left as they were.
        Label sheetclicklabel = this.getView().getControl(SHEET_CLICK);
        Label fileclicklabel = this.getView().getControl(FILE_CLICK);
        if ("1".equals(excelfiletype)) {
            //sheet使用组织编码命名
            List<String> sheetRuleNumbers = Lists.newArrayList("orgnumber");
            //文件使用财年名称和期间名称命名
            List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname");

            Map<String, String> caches = new HashMap<>(16);

            caches.put(FILERULESELECT, toByteSerialized(fileRuleNumbers));
            caches.put(SHEETRULESELECT, toByteSerialized(sheetRuleNumbers));

            caches.put(FILERULE, String.join("_", fileRuleNumbers));
            caches.put(SHEETRULE, String.join("", sheetRuleNumbers));

            getPageCache().put(caches);
            //改label
            String fileClick = ResManager.loadKDString("\u8d22\u5e74\u540d\u79f0_\u671f\u95f4\u540d\u79f0", "AdjustBatchExportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
            String sheetClick = ResManager.loadKDString("\u7ec4\u7ec7\u7f16\u7801", "ReportMultiExportPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]);
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);

        } else if ("2".equals(excelfiletype)) {
            //sheet使用财年名称和期间名称命名
            List<String> sheetRuleNumbers = Lists.newArrayList("yearname", "periodname");
            //文件使用组织编码和组织名称命名
            List<String> fileRuleNumbers = Lists.newArrayList("orgnumber", "orgname");

            Map<String, String> caches = new HashMap<>(16);

            caches.put(FILERULESELECT, toByteSerialized(fileRuleNumbers));
            caches.put(SHEETRULESELECT, toByteSerialized(sheetRuleNumbers));

            caches.put(FILERULE, String.join("_", fileRuleNumbers));
            caches.put(SHEETRULE, String.join("", sheetRuleNumbers));

            getPageCache().put(caches);
            //改label
            String fileClick = ResManager.loadKDString("\u7ec4\u7ec7\u7f16\u7801_\u7ec4\u7ec7\u540d\u79f0", "AdjustBatchExportPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
            String sheetClick = ResManager.loadKDString("\u8d22\u5e74\u540d\u79f0\u671f\u95f4\u540d\u79f0", "ReportMultiExportPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]);
            fileclicklabel.setText(fileClick);
            sheetclicklabel.setText(sheetClick);
        }


    }


    /**
     * 命名规则设置点击事件
     *
     * @param evt - 点击事件 sheet 文件名
     */
    @Override
    public void click(EventObject evt) {
        // The confirm button wraps exportExcel in a loading mask. exportExcel hides the mask
        // itself before each validation exception. Every other registered click, meaning the two
        // rule labels, opens the naming-rule dialog for that label.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_confirm".equals(key)) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("\u5bfc\u51fa\u4e2d", "ReportMultiExportPlugin_7",
                    FI_BCM_FORMPLUGIN, new Object[0])));
            exportExcel();
            this.getView().hideLoading();
            //sheet和file名称点击事件
        } else {
            showFileSheetNameRuleView(key);
        }

    }

    /**
     * 文件或sheet命名规则设置
     *
     * @param key 点击事件key  sheet 文件名
     */
    public void showFileSheetNameRuleView(String key) {
        // The close callback's action id is the clicked key, which is how closedCallBack routes
        // the result to setClickLable. The dialog always receives the current layout as
        // "filestyle". A key other than the two labels sends only that parameter and no caption.
        FormShowParameter fp = new FormShowParameter();
        fp.setFormId("bcm_adjexportfilerule");
        fp.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        fp.setCloseCallBack(closeCallBack);

        Map<String, Object> params = new HashMap<>(16);
        //用于区分按组织导出的字段
        params.put("filestyle", this.getModel().getValue("excelfiletype"));

        if (FILE_CLICK.equals(key)) {
            // Until a joiner has been returned by the dialog, "_" is sent as the default
            // connector, matching the "_" used for the initial file rule.
            String connetStr = getPageCache().get(CONNECT_STR);
            params.put(CONNECT_STR, connetStr == null ? "_" : connetStr);
            params.put("txt", this.getPageCache().get(FILERULE + "txt"));
            params.put("defaultruleselect", this.getPageCache().get(FILERULESELECT));
            params.put("issheetclick", Boolean.FALSE);
            fp.setCaption(ResManager.loadKDString("\u6587\u4ef6\u547d\u540d\u89c4\u5219-\u6587\u4ef6\u540d", "ReportMultiExportPlugin_12",
                    FI_BCM_FORMPLUGIN, new Object[0]));
        } else if (SHEET_CLICK.equals(key)) {
            String sheetconectstr = getPageCache().get("sheetconectstr");
            params.put(CONNECT_STR, sheetconectstr == null ? "_" : sheetconectstr);
            params.put("txt", this.getPageCache().get(SHEETRULE + "txt"));
            params.put("defaultruleselect", this.getPageCache().get(SHEETRULESELECT));
            params.put("issheetclick", Boolean.TRUE);
            fp.setCaption(ResManager.loadKDString("\u6587\u4ef6\u547d\u540d\u89c4\u5219-\u6587\u4ef6\u5185sheet\u5de5\u4f5c\u8868\u540d",
                    "ReportMultiExportPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        fp.setCustomParams(params);
        getView().showForm(fp);

    }

    /**
     * 导出excel
     */
    public void exportExcel() {
        // Validates the settings in a fixed order: the year and period range, at least one status,
        // a number or name base field, at least one dimension, and a debit-credit or amount field.
        // After that come a non-empty year-period range and at least one resolved organisation.
        // Each failure hides the loading mask and throws KDBizException, so nothing is dispatched.
        // Every field the service needs is set before it is constructed.
        if (this.getModel().getValue(START_YEAR) == null || this.getModel().getValue(END_YEAR) == null ||
                this.getModel().getValue("startperiod") == null || this.getModel().getValue(END_PERIOD) == null) {
            this.getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("\u8d22\u5e74\u671f\u95f4\u4e0d\u53ef\u4e3a\u7a7a\u3002",
                    "ReportMultiExportPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        // Clearing the flag lets taskCompleteCallback process the result of the job started by
        // this export.
        getPageCache().remove(DOWNLOADED);

        //获取状态
        selectStatus = getAdjStatus();
        if (CollectionUtils.isEmpty(selectStatus)) {
            this.getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u5206\u5f55\u72b6\u6001\u3002",
                    "AdjustBatchExportPlugin_24", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        isIncludeLink = (boolean) this.getModel().getValue("isincludelink");

        //获取基础信息
        List<Pair<String, Boolean>> tmpBaseFieldList = getFileds(BASE_FIELD_ENTITY, BASE_FIELD_NUM, false);
        // The match is case-insensitive on the field code. At least one of "number" or "name" must
        // be among the selected base fields.
        if (tmpBaseFieldList.stream().noneMatch(item -> NUMBER.equalsIgnoreCase(item.p1) || "name".equalsIgnoreCase(item.p1))) {
            this.getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("\u57fa\u672c\u4fe1\u606f\u5fc5\u987b\u5305\u542b\u201c\u5355\u636e\u7f16\u53f7\u201d\u6216\u8005\u201c\u540d\u79f0\u201d\u3002",
                    "AdjustBatchExportPlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        // Turns each selected code into a (code, label) pair, taking the label from
        // AdjustExportConstant.getBaseFields().
        baseFieldList = tmpBaseFieldList.stream().map(e -> Pair.onePair(e.p1, AdjustExportConstant.getBaseFields().get(e.p1).p1)).collect(Collectors.toList());

        //获取维度字段
        dimFieldList = getDimFileds(false).stream().map(e -> Tuple.create(e.item1, e.item2, e.item3)).collect(
                Collectors.toList());
        if (CollectionUtils.isEmpty(dimFieldList)) {
            this.getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("\u81f3\u5c11\u9700\u8981\u9009\u62e9\u4e00\u4e2a\u7ef4\u5ea6\u5b57\u6bb5\u3002",
                    "AdjustBatchExportPlugin_22", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        //获取指标字段
        List<Pair<String, Boolean>> amountfieldnum = getFileds(AMOUNT_ENTITY, AMOUNT_FIELD_NUM, false);
        if (amountfieldnum.stream().noneMatch(item -> "debit-credit".equalsIgnoreCase(item.p1) || "summoney".equalsIgnoreCase(item.p1))) {
            this.getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("\u91d1\u989d\u4fe1\u606f\u5fc5\u987b\u5305\u542b\u201c\u501f\u8d37\u201d\u6216\u8005\u201c\u91d1\u989d\u201d\u3002",
                    "AdjustBatchExportPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        //折算前字段按已选的借贷或金额字段展开
        List<String> temfields = amountfieldnum.stream().map(e -> e.p1).filter(e -> "debit-credit".equalsIgnoreCase(e) || "summoney".equalsIgnoreCase(e)).collect(Collectors.toList());

        // Expands the selection into output columns. "debit-credit" becomes debit and credit, and
        // "cvtbefore" becomes the pre-conversion twin of each code in temfields. Every other code
        // maps to its label from getAmountFields. For example, the selection debit-credit,
        // cvtbefore, summoney yields debit, credit, cvtbeforedebit, cvtbeforecredit,
        // cvtbeforesummoney, summoney.
        for (Pair<String, Boolean> field : amountfieldnum) {
            if ("debit-credit".equalsIgnoreCase(field.p1)) {
                amountFieldList.add(Pair.onePair("debit", ResManager.loadKDString("\u501f\u65b9", "AdjustBatchExportPlugin_25", FI_BCM_FORMPLUGIN, new Object[0])));
                amountFieldList.add(Pair.onePair("credit", ResManager.loadKDString("\u8d37\u65b9", "AdjustBatchExportPlugin_26", FI_BCM_FORMPLUGIN, new Object[0])));
            } else if ("cvtbefore".equalsIgnoreCase(field.p1)) {
                for (String temfield : temfields) {
                    if ("debit-credit".equalsIgnoreCase(temfield)) {
                        amountFieldList.add(Pair.onePair("cvtbeforedebit", ResManager.loadKDString("\u6298\u7b97\u524d\u501f\u65b9", "AdjustBatchExportPlugin_27", FI_BCM_FORMPLUGIN, new Object[0])));
                        amountFieldList.add(Pair.onePair("cvtbeforecredit", ResManager.loadKDString("\u6298\u7b97\u524d\u8d37\u65b9", "AdjustBatchExportPlugin_28", FI_BCM_FORMPLUGIN, new Object[0])));
                    }
                    if ("summoney".equalsIgnoreCase(temfield)) {
                        amountFieldList.add(Pair.onePair("cvtbeforesummoney", ResManager.loadKDString("\u6298\u7b97\u524d\u91d1\u989d", "AdjustBatchExportPlugin_29", FI_BCM_FORMPLUGIN, new Object[0])));
                    }
                }
            } else {
                amountFieldList.add(Pair.onePair(field.p1, AdjustExportConstant.getAmountFields().get(field.p1).p1));
            }
        }

        filetype = (String) this.getModel().getValue(FILETYPE);
        //获得所有财年和期间组合 打平
        fyPeriodPairs = initAllFYPeriodPair();
        if (fyPeriodPairs == null || fyPeriodPairs.isEmpty()) {
            this.getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("\u6ca1\u6709\u6709\u6548\u8d22\u5e74\u671f\u95f4\u8303\u56f4\u3002",
                    "ReportMultiExportPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        //解析组织导出范围得到要导出的组织集合
        effectOrgs = getEffectOrgs();
        if (effectOrgs.isEmpty()) {
            this.getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("\u6ca1\u6709\u89e3\u6790\u51fa\u7ec4\u7ec7\uff0c\u8bf7\u68c0\u67e5\u7ec4\u7ec7\u7684\u9009\u62e9\u914d\u7f6e\u3002",
                    "AdjustBatchExportPlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        //导出方式
        excelfiletype = (String) this.getModel().getValue("excelfiletype");
        //获得当前界面scenario
        scene = (DynamicObject) this.getModel().getValue("scenario");

        // Copies the naming rules, including the defaults seeded by initFileName, from the page
        // cache into the fields that travel with the plugin.
        fileruleStr = getPageCache().get(FILERULE);
        sheetruleStr = getPageCache().get(SHEETRULE);

        filetxt = getPageCache().get(FILERULE + "txt");
        sheettxt = getPageCache().get(SHEETRULE + "txt");

        isPackDownload = (boolean) this.getModel().getValue("pack_download");

        // The service receives this plugin after every field above has been assigned, and dispatch
        // serializes it into the job parameters.
        AdjustBatchExportService service = new AdjustBatchExportService(this);
        dispatch(service);
    }

    /**
     * 获取调整分录当前选中的状态
     */
    private Set<String> getAdjStatus() {
        // Returns the status values of the checked boxes. An empty set is rejected by exportExcel.
        Set<String> status = new HashSet<>(5);
        for (Map.Entry<String, String> kv : BOX_STATUS.entrySet()) {
            if ((boolean) this.getModel().getValue(kv.getKey())) {
                status.add(kv.getValue());
            }
        }
        return status;
    }


    /**
     * 获取所选字段
     */
    private List<Pair<String, Boolean>> getFileds(String fieldEntity, String fileNum, boolean isGetAll) {
        // With isGetAll, every row is returned with its selection flag. Otherwise only selected
        // rows are returned, each flagged true, and they are visited in the iteration order of the
        // selected-row set. The export path calls this with false.
        List<Pair<String, Boolean>> resulf = new ArrayList<>(16);
        EntryGrid baseentry = this.getView().getControl(fieldEntity);
        Set<Integer> selectRows = Arrays.stream(baseentry.getSelectRows()).boxed().collect(Collectors.toSet());
        if (isGetAll) {
            DynamicObjectCollection fields = this.getModel().getEntryEntity(fieldEntity);
            for (int i = 0; i < fields.size(); i++) {
                resulf.add(Pair.onePair(fields.get(i).getString(fileNum), selectRows.contains(i)));
            }
        } else {
            for (int selectRow : selectRows) {
                resulf.add(Pair.onePair(this.getModel().getValue(fileNum, selectRow).toString(), true));
            }
        }
        return resulf;
    }

    /**
     * 获取所选维度字段
     */
    private List<FourTuple<String, String, String, Boolean>> getDimFileds(boolean isGetAll) {
        // Same contract as getFileds for the dimension grid. Each tuple holds the dimension's
        // field number, its name and its display mode read as a string.
        List<FourTuple<String, String, String, Boolean>> resulf = new ArrayList<>(16);
        EntryGrid baseentry = this.getView().getControl(DIME_NTITY);
        Set<Integer> selectRows = Arrays.stream(baseentry.getSelectRows()).boxed().collect(Collectors.toSet());

        if (isGetAll) {
            DynamicObjectCollection fields = this.getModel().getEntryEntity(DIME_NTITY);
            for (int i = 0; i < fields.size(); i++) {
                resulf.add(new FourTuple(fields.get(i).getString("dimnum"), fields.get(i).getString("dimname"), fields.get(i).getString("display"), selectRows.contains(i)));
            }
        } else {
            for (int selectRow : selectRows) {
                resulf.add(new FourTuple(this.getModel().getValue("dimnum", selectRow).toString(),
                        this.getModel().getValue("dimname", selectRow).toString(),
                        this.getModel().getValue("display", selectRow).toString(),
                        true));
            }
        }
        return resulf;
    }

    /**
     * 按组织导出范围 获得指定的组织idSet集合
     */
    private Set<Long> getEffectOrgs() {
        // For each scope row, basetype "1" takes the id and number from the defined-property
        // column; any other value takes them from the org member column. The range is expanded by
        // MembRangeItem against bcm_entitymembertree, and every matched member id goes into the
        // result set. isCustom is never reset, so one defined-property row keeps it true for every
        // later row and for the QueryOrgRange built here.
        DynamicObjectCollection orgs = this.getModel().getEntryEntity(ORG_ENTRY);
        Set<Long> effectOrgIds = new HashSet<>(16);
        boolean isCustom = false;
        long mid = 0L;
        String number = "";
        List<Tuple<Long, String, Integer>> rangeItems =
                new ArrayList<>(orgs.size());

        for (DynamicObject org : orgs) {
            mid = 0L;
            number = "";
            if ("1".equals(org.getString("basetype"))) {
                mid = org.getLong(DEFINEDPROP_NUMBER + "_id");
                number = org.getDynamicObject(DEFINEDPROP_NUMBER).getString(NUMBER);
                isCustom = true;
            } else {
                mid = org.getLong(ORG_NUMBER + "_id");
                number = org.getDynamicObject(ORG_NUMBER).getString(NUMBER);
            }

            rangeItems.add(Tuple.create(mid, number, org.getInt("membrange")));

            new MembRangeItem("bcm_entitymembertree", mid, number,
                    org.getInt("membrange"), isCustom, getModelId())
                    .matchItems(e -> {
                        effectOrgIds.add(e.getId());
                    });
        }
        orgRange = new QueryOrgRange(isCustom, rangeItems);
        return effectOrgIds;
    }

    /**
     * 获得后台任务类名
     */
    public String getTaskClassName() {
        // Fully qualified class of the background task, set as the job's task class in dispatch.
        return "kd.fi.bcm.formplugin.adjust.export.AdjustBatchExportTask";
    }

    /**
     * 任务执行进度
     */
    public String getTaskJobInfoName() {
        return ResManager.loadKDString("\u4efb\u52a1\u6267\u884c\u8fdb\u5ea6", "ReportMultiExportPlugin_47", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * 分发任务
     */
    private void dispatch(AdjustBatchExportService service) {
        // Builds a realtime job with a random UUID id, run under the current language and user.
        // Its params hold "time" = 100 and the serialized service under "service". The
        // "taskcloseback" callback delivers the task result to taskCompleteCallback.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(getTaskClassName());

        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("service", toByteSerialized(service));
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());

        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, getView(), closeCallBack);

    }

    /**
     * 用JobForm提交后台任务
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        // Wraps the job for the progress form. It can be sent to the background or stopped, it
        // times out after 3600 seconds (one hour), and progress clicks are handled by
        // AdjustExportTaskClickPlugin. It is tied to this page through the parent page id.
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(true);
        //设置后台任务的超时时间,单位为秒
        clientJobInfo.setTimeout(3600);
        //设置进度条插件
        clientJobInfo.setClickClassName("kd.fi.bcm.formplugin.adjust.export.AdjustExportTaskClickPlugin");
        //设置父pageId
        clientJobInfo.setParentPageId(this.getView().getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }


    /**
     * 获得起止财年范围内的所有有效财年
     */
    private List<DynamicObject> getEffectiveYear() {
        // Loads every year member of the model whose number lies between the start and end numbers
        // inclusive. The comparison is on the number strings, so with bounds "A" and "C", "B" is
        // included.
        String selectProperties = "id,number,name,dimension.membermodel";
        DynamicObject startYear = (DynamicObject) this.getModel().getValue(START_YEAR);
        DynamicObject endYear = (DynamicObject) this.getModel().getValue(END_YEAR);

        QFilter filter3 = new QFilter(MODEL, QCP.equals, getModelId());
        QFilter filter1 = new QFilter(NUMBER, QCP.large_equals, startYear.getString("number"));
        QFilter filter2 = new QFilter(NUMBER, QCP.less_equals, endYear.getString("number"));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree",
                selectProperties, new QFilter[]{filter3, filter1, filter2});

        return Lists.newArrayList(map.values());
    }

    /**
     * 当前场景下的有效期间
     */
    public List<DynamicObject> getEffectivePeriod() {
        // Takes the period ids linked to the selected scenario by
        // DimensionServiceHelper.getScenePeriod through "fbasedataid". It then loads those period
        // members of the model, ordered by "dseq".
        String selectProperties = "id,number,name,dimension.membermodel,effmonth,effday,expmonth,expday";

        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(getModelId(),
                scenarioDy.getLong("id"));

        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        QFilter filter3 = new QFilter(MODEL, QCP.equals, getModelId());
        QFilter filter0 = new QFilter("id", QCP.in, periodIds);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree",
                selectProperties, new QFilter[]{filter3, filter0}, "dseq");
        return Lists.newArrayList(map.values());
    }


    /**
     * 选择的开始期间 对期间集合范围过滤
     * 开始期间本身和它之后的
     */
    public List<DynamicObject> getLargeEffectivePeriod(Collection<DynamicObject> dys) {
        // Keeps periods whose number is lexicographically at or after the start period's number.
        // With start "M03", both "M03" and "M12" are kept and "M01" is dropped.
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        String startPNumber = startPeriod.getString("number");

        List<DynamicObject> speriods = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            if (startPNumber.compareTo(dy.getString("number")) <= 0) {
                speriods.add(dy);
            }
        }
        return speriods;
    }

    /**
     * 选择的结束期间 对期间集合范围过滤
     * 结束期间本身和它之前的
     */
    public List<DynamicObject> getLessEffectivePeriod(Collection<DynamicObject> dys) {
        // Mirror of getLargeEffectivePeriod: keeps periods whose number is lexicographically at or
        // before the end period's number.
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        String endPNumber = endPeriod.getString("number");

        List<DynamicObject> endperiods = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            if (endPNumber.compareTo(dy.getString("number")) >= 0) {
                endperiods.add(dy);
            }
        }
        return endperiods;
    }


    /**
     * 获得所有 财年和期间组合 打平
     */
    public List<FYPeriodPair> initAllFYPeriodPair() {
        // Flattens the range into pairs keyed "year|period". The start year takes periods from the
        // start period onward, or only those up to the end period when start and end are the same
        // year. The end year takes periods up to the end period, and every year in between takes
        // all scenario periods. With periods M01 to M12, Y1/M11 to Y2/M02 yields Y1|M11, Y1|M12,
        // Y2|M01, Y2|M02.
        List<DynamicObject> years = getEffectiveYear();

        List<DynamicObject> periods = getEffectivePeriod();

        DynamicObject startYear = (DynamicObject) this.getModel().getValue(START_YEAR);
        String startYearNumber = startYear.getString("number");

        DynamicObject endYear = (DynamicObject) this.getModel().getValue(END_YEAR);
        String endYearNumber = endYear.getString("number");
        boolean isOneYear = startYearNumber.equals(endYearNumber);

        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        String endPeriodNumber = endPeriod.getString("number");

        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        String startPeriodNumber = startPeriod.getString("number");

        List<DynamicObject> lessPs = getLessEffectivePeriod(periods);

        List<DynamicObject> largePs = getLargeEffectivePeriod(periods);

        List<FYPeriodPair> fyPeriodKeys = new ArrayList<>(10);
        for (DynamicObject year : years) {
            String yearStr = year.getString("number");
            //财年相同时求交集，头尾财年则单向，中间全选
            if (startYearNumber.equals(yearStr)) {
                for (DynamicObject largeP : largePs) {
                    String periodNumber = largeP.getString("number");
                    // In a single-year range both bounds apply, so Y1/M03 to Y1/M05 yields exactly
                    // M03, M04 and M05.
                    if (isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0 && periodNumber.compareTo(endPeriodNumber) <= 0) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + SPLITSTR + largeP.getString("number"), year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    } else if (!isOneYear && (periodNumber.compareTo(startPeriodNumber) >= 0)) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + SPLITSTR + largeP.getString("number"), year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else if (endYearNumber.equals(yearStr)) {
                for (DynamicObject lessP : lessPs) {
                    String periodNumber = lessP.getString("number");
                    if (periodNumber.compareTo(endPeriodNumber) <= 0) {
                        FYPeriodPair fyPeriodPair = new FYPeriodPair(endYearNumber + SPLITSTR + lessP.getString("number"), year, lessP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else {
                for (DynamicObject period : periods) {
                    FYPeriodPair fyPeriodPair = new FYPeriodPair(yearStr + SPLITSTR + period.getString("number"), year, period);
                    fyPeriodKeys.add(fyPeriodPair);
                }
            }
        }//end for
        return fyPeriodKeys;
    }


    //关闭界面时隐藏loading
    @Override
    public void destory() {
        // Hides any loading mask still showing, such as one from an interrupted export, before the
        // form is torn down.
        this.getView().hideLoading();
        super.destory();
    }
}

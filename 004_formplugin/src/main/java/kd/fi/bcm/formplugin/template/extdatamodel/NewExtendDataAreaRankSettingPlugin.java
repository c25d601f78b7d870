/*
 * Drives a settings form for one extended data area of a template: which extension-model fields
 * become columns, and how each column floats, sorts, displays members or takes a default, plus
 * Top, zero-row filtering and source-org display. All working state lives in the page cache
 * between requests: the selected columns, the number-to-field and button-sign maps, the serialized
 * PositionInfo, the Top tuple and per-column member or enum ranges. afterCreateNewData fills these
 * caches and the entry grid, and clicks, F7 callbacks and property changes then edit grid and
 * cache together. Confirming runs checkBeforeSave and then saveDataToParent, which writes an
 * ExtendInfo into the PositionInfo and returns it to the parent.
 */
package kd.fi.bcm.formplugin.template.extdatamodel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.ButtonElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Implements DynamicPage so that the strip of buttons for not-yet-selected fields can be rebuilt
 * as a Page with one Area whenever the selected column list changes.
 */
public class NewExtendDataAreaRankSettingPlugin extends AbstractTemplateBasePlugin implements DynamicPage {

    private static final String OPTIONALCOLSPANEL = "optionalcolspanel";

    private static final String ENTRYENTITY = "entryentity";

    private static final String FIELDNAME = "fieldname";

    private static final String DIM = "dim";

    private static final String DIMNUMBER = "dimnumber";

    private static final String TYPE = "type";

    private static final String ISUNFLOAT = "isunfloat";

    private static final String UNFLOATMEM = "unfloatmem";

    private static final String MEMBERRANGE = "memrange";

    private static final String EXTENUMVALUERANGE = "extenumvaluerange";

    private static final String MEMSHOWTYPE = "memshowtype";

    private static final String SORTORDER = "sortorder";

    private static final String SORTPRIORITY = "sortpriority";

    private static final String EXTFIXESVALUE = "extfixesvalue";

    private static final String SHOWORGCOL = "showorgcol";

    private static final String FLOATTYPE = "floattype";

    private static final String NOTSHOWZERO = "notshowzero";

    private static final String ZERONOTSHOWFIELDS = "zeronotshowfields";

    private static final String TOP = "top";

    private static final String CODEMAPPINGMEMBER = "codemappingmember";

    private static final String CODEMAPPINGCONTROL = "codemappingcontrol";

    private static final String SELECT_FIELDS = "select_fields";

    /**
     * Data-type indexes (not field numbers) that count as numeric. They limit the zero-row filter
     * F7 to numeric extension columns, and checkBeforeSave uses them to demand a numeric default
     * value. The static block fills the list once per class load.
     */
    private static List<String> numExtFields = new ArrayList<>(16);

    static {
        numExtFields.add(DataTypeEnum.UNCURRENCY.getOIndex());
        numExtFields.add(DataTypeEnum.DEFAULT.getOIndex());
        numExtFields.add(DataTypeEnum.CURRENCY.getOIndex());
        numExtFields.add(DataTypeEnum.PROPORTION.getOIndex());
    }

    @Override
    public void initialize() {
        // The base class is initialized first; after that, this plugin handles F7 selection on the
        // fixed-member field so it can swap in its own member picker.
        super.initialize();
        BasedataEdit unfloatmem = this.getControl(UNFLOATMEM);
        unfloatmem.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BasedataEdit bs = (BasedataEdit) evt.getSource();
        String methodName = PlatUtil.getOpMethod();

        if ("click".equalsIgnoreCase(methodName)) {
            evt.setCancel(true);
            showSingleF7(bs.getKey(), SingleF7TypeEnum.LEAF);
        } else if ("getLookupList".equalsIgnoreCase(methodName) || "showMore".equalsIgnoreCase(methodName)) {

            EntryGrid eg = this.getControl(ENTRYENTITY);
            DynamicObject obj = this.getModel().getEntryRowEntity(ENTRYENTITY, eg.getSelectRows()[0]);
            QFilter filter = null;

            // Resolves the row's dimension by its number within the current model, because member
            // lists are filtered by dimension id and not by number.
            QFilter numberFilter = new QFilter("number", "=", obj.get("dimnumber"));
            DynamicObject dimObj = BusinessDataServiceHelper
                    .loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] {getQFilterByModelID(), numberFilter});
            // The local filter was just set to null, so this branch always builds the dimension-id
            // filter from the loaded dimension.
            if (filter == null) {
                filter = new QFilter("dimension", "=", dimObj.get("id"));
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(filter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String) null));
        }
    }

    /**
     * Builds and opens the single-member F7 for the selected row's dimension in the template's
     * model. The callback class name is this plugin, and the chosen member comes back through
     * closedCallBack, where the UNFLOATMEM action writes its id into the selected row.
     */
    private void showSingleF7(String key, SingleF7TypeEnum typeEnum) {
        EntryGrid eg = this.getControl(ENTRYENTITY);
        DynamicObject obj = this.getModel().getEntryRowEntity(ENTRYENTITY, eg.getSelectRows()[0]);

        QFilter numberFilter = new QFilter("number", "=", obj.get("dimnumber"));
        DynamicObject dimObj = BusinessDataServiceHelper
                .loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] {new QFilter("model", "=", Long.valueOf(getTemplateModel().getModelId())), numberFilter});

        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), Long.valueOf(getTemplateModel().getModelId()),
                Long.valueOf(dimObj.getLong("id")), key, null, true, typeEnum);
        f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17", "fi-bcm-formplugin", new Object[0]));
        f7.setCallBackClassName(this.getClass().getName());
        f7.setStatus(OperationStatus.EDIT);
        f7.click();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds the fixed click targets: confirm, member range, fixed member, the grid, the Top
        // field and the two panels that hold the optional-field buttons.
        addClickListeners("btn-confirm", "memrange", "unfloatmem", ENTRYENTITY, "top", "flexpanelap2", OPTIONALCOLSPANEL);
        addItemClickListeners("advcontoolbarap");

        BasedataEdit extColsEdit = this.getControl(ZERONOTSHOWFIELDS);
        if (extColsEdit != null) {
            // The zero-row filter field only offers numeric columns of the current extension model
            // within the current model. With no extension model the F7 keeps its default list.
            extColsEdit.addBeforeF7SelectListener(evt -> {
                if (ZERONOTSHOWFIELDS.equals(((BasedataEdit) evt.getSource()).getKey())) {
                    ExtendsModel extendsModel = getExtendsModel();
                    if (extendsModel == null) {
                        return;
                    }
                    // For example, if the model has extension fields of default numeric and enum
                    // data types, only the numeric one's number ends up in the "in" filter.
                    List<String> numCols = extendsModel.getColsByExtendModel(numExtFields);

                    QFilter filter = new QFilter("model", "=", this.getModelId());
                    filter.and("number", "in", numCols);
                    evt.addCustomQFilter(filter);
                }
            });
        }

        // Must follow the fixed registrations. It only has effect once initData has cached the
        // button-sign map, so it adds nothing on the very first request.
        addDyClickListeners();
    }

    /**
     * Each optional-field button uses the lower-cased field number as its control key. Click
     * listeners are added for every key in the sign map that is not itself present in the selected
     * list, so clicks on drawn buttons reach click(). With an empty map there is nothing to
     * register.
     */
    private void addDyClickListeners() {
        Map<String, String> controlSignMap = this.getControlSignMap();
        if (controlSignMap.isEmpty()) {
            return;
        }
        List<String> selectFields = this.getSelectFields();
        controlSignMap.entrySet().forEach(entry -> {
            if (!selectFields.contains(entry.getKey())) {
                addClickListeners(entry.getKey());
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Setup only happens when the caller passed both the extension model id and the area.
        // Without them the form opens with empty caches and an empty grid.
        if (this.getFormCustomParam("extenddatamodel") != null && this.getFormCustomParam("area") != null) {
            initData();
            // The direction field is always hidden. The Top field is hidden too, except on
            // read-only or query templates.
            this.getView().setVisible(false, FLOATTYPE);
            //先隐藏
            if (!TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel())) {
                this.getView().setVisible(false, TOP);
            }
        }
    }

    /**
     * Rebuilds every cache and the grid from the extension model and any saved ExtendInfo. The
     * number map and sign map must be cached before getPositionInfo, initOptionalcols and
     * initFieldEntryEntity run, because all three read them back from the page cache.
     */
    private void initData() {
        if (this.getFormCustomParam("extenddatamodel") == null) {
            return;
        }
        ExtendsModel extendsModel = this.getExtendsModel();

        if (extendsModel != null) {
            // When no saved PositionInfo was passed in, the area is new, so every dimension field
            // and every extension field starts out selected. Otherwise only the entity starts in
            // the list, and the saved columns replace it further down.
            boolean isNotExitData = this.getFormCustomParam("ps") == null;
            List<String> selectFields = this.getSelectFields();
            // The entity column is not part of the extension model maps. It goes in here first so
            // a new area always starts with it.
            selectFields.add(DimTypesEnum.ENTITY.getNumber());

            List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();

            List<String> dataCols = new ArrayList<>(16);
            // Insertion order is kept: dimension fields first, then extension fields. The sign map
            // links a lower-cased button key back to the real field number.
            Map<String, DynaEntityObject> map = new LinkedHashMap<>(16);
            Map<String, String> codeMap = new HashMap<>(16);
            if (dimFieldEntryList != null && !dimFieldEntryList.isEmpty()) {
                dimFieldEntryList.forEach(dimFieldEntry -> {
                    String number = dimFieldEntry.getDimension().getNumber();
                    map.put(number, dimFieldEntry);
                    codeMap.put(number.toLowerCase(Locale.ENGLISH), number);
                    if (isNotExitData) {
                        selectFields.add(number);
                    }
                });
            }

            List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
            if (extFieldEntrys != null && !extFieldEntrys.isEmpty()) {
                extFieldEntrys.forEach(extFieldEntry -> {
                    String number = extFieldEntry.getExtField().getNumber();
                    // Only extension fields mapped to a "numext" column and not of enum type are
                    // candidates for Top. For example, an amount field qualifies, while an enum
                    // field stored in a numeric column does not.
                    if (extFieldEntry.getExtField().getMapped().contains("numext")
                            && !extFieldEntry.getExtField().getDataType().equals(DataTypeEnum.ENUMTP.index)) {
                        dataCols.add(number);
                    }
                    map.put(number, extFieldEntry);
                    codeMap.put(number.toLowerCase(Locale.ENGLISH), number);
                    if (isNotExitData) {
                        selectFields.add(number);
                    }
                });
            }

            updateNumberCache(CODEMAPPINGMEMBER, map);
            updateNumberCache(CODEMAPPINGCONTROL, codeMap);

            // Reads the cached PositionInfo or builds one, then caches it. Its ExtendInfo is null
            // for an area that has never been saved.
            ExtendInfo extendInfo = getPositionInfo().getExtendInfo();
            if (extendInfo == null) {
                // For a new area, the default selection is stored as-is. No button panel is drawn,
                // because every field is already selected.
                updateSelectFields(selectFields);
            } else {
                this.getModel().setValue(SHOWORGCOL, extendInfo.isShowDataSourceOrg());
                this.getModel().setValue(NOTSHOWZERO, extendInfo.isShowWholeRowZero());
                this.getModel().setValue(FLOATTYPE, extendInfo.getDirect());
                // Runs before the Top text is built, so a Top field that is no longer a data
                // column is cleared and never shown.
                adjustTopSetting(extendInfo, dataCols);

                if (extendInfo.hasTopSetting()) {
                    setTopSetting(Tuple.create(extendInfo.getTopField(), extendInfo.getTopCount(), extendInfo.getCustomColName()));
                }
                this.getView().updateView("flexpanelap2");
                // Saved columns replace the provisional list, and buttons are drawn for the fields
                // left out.
                initOptionalcols(extendInfo.getCols(true));
            }

            // Needs the final selected list already stored, because it creates one grid row per
            // cached entry, in order.
            initFieldEntryEntity(extendInfo);
            // The zero-row field list is only visible and filled when a saved area has "show whole
            // zero rows" switched off. For a new area it stays hidden.
            if (extendInfo != null) {
                initExtendInfoZeroFields();
                getView().setVisible(!extendInfo.isShowWholeRowZero(), ZERONOTSHOWFIELDS);
            } else {
                getView().setVisible(false, ZERONOTSHOWFIELDS);
            }
        }
    }
    //初始化控制，清除

    private void adjustTopSetting(ExtendInfo extendInfo, List<String> dataCols) {
        if (extendInfo.hasTopSetting()) {

            String topField = extendInfo.getTopField();
            Map<String, String> customColName = extendInfo.getCustomColName();
            if (!dataCols.contains(topField)) {
                //不允许排序，清除
                extendInfo.clearTopSetting();
                return;
            }
            List<String> cols = extendInfo.getColsWithoutUnflooatMember();
            cols.forEach(col -> {
                if (customColName.get(col) == null || customColName.get(col) != null && dataCols.contains(col)) {
                    customColName.remove(col);
                }
            });

        }
    }

    /**
     * Renders the Top tuple (field, count, custom column names) as display text in the Top field.
     * The tuple itself goes into the page cache, which saveDataToParent reads later. The text is
     * for display only.
     */
    private void setTopSetting(Tuple<String, Integer, Map<String, String>> tuple) {
        StringBuilder sb = new StringBuilder();
        Map<String, DynaEntityObject> numberMap = getNumberMap();
        DynaEntityObject dynaEntityObject = numberMap.get(tuple.p1);
        // When the Top field is not an extension field in the number map, the field part is left
        // out and the text starts with the separator.
        if (dynaEntityObject instanceof ExtFieldEntry) {
            sb.append("Top：").append(tuple.p1).append("|").append(((ExtFieldEntry) dynaEntityObject).getExtField().getName());
        }
        sb.append("；").append(ResManager.loadKDString("Top数：", "NewExtendDataAreaRankSettingPlugin_0", "fi-bcm-formplugin", new Object[0])).append(tuple.p2).append("；");
        if (!tuple.p3.isEmpty()) {
            sb.append(ResManager.loadKDString("其他合计显示设置：", "NewExtendDataAreaRankSettingPlugin_1", "fi-bcm-formplugin", new Object[0])).append(tuple.p3);
        }

        //持久化
        getPageCache().put("exttopsetting", ObjectSerialUtil.toByteSerialized(tuple));

        this.getModel().setValue(TOP, sb);
    }

    /**
     * Switches source-org display off by writing the data entity directly between beginInit and
     * endInit, with change tracking reset. The entity row is already being deleted by the caller,
     * so the SHOWORGCOL property-change path is not meant to run again.
     */
    private void closeShowOrgCol() {
        this.getModel().beginInit();
        this.getModel().setDataChanged(false);
        this.getModel().getDataEntity().set(SHOWORGCOL, false);
        this.getView().updateView(SHOWORGCOL);
        this.getModel().endInit();
    }

    //校验行字段，进行提示

    private boolean checkColField(String number, Map<String, DynaEntityObject> numberMap) {
        boolean isShowTips = false;
        if (!TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel())) {
            DynaEntityObject dynaEntityObject = numberMap.get(number);
            StringBuilder sb = new StringBuilder();
            String fieldNumber = "";
            String fieldName = "";
            if (dynaEntityObject instanceof DimFieldEntry) {
                isShowTips = ((DimFieldEntry) dynaEntityObject).getIsNecessary() || ((DimFieldEntry) dynaEntityObject).getUniqueCheck();
                fieldName = ((DimFieldEntry) dynaEntityObject).getDimension().getName();
            } else if (dynaEntityObject instanceof ExtFieldEntry) {
                isShowTips = ((ExtFieldEntry) dynaEntityObject).getIsNecessary() || ((ExtFieldEntry) dynaEntityObject).getUniqueCheck();
                fieldName = ((ExtFieldEntry) dynaEntityObject).getExtField().getName();
            }
            if (isShowTips) {
                sb.append(number).append('|').append(fieldName);
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("字段编码为%s字段成员是唯一性校验字段或必录字段，必须包含在列字段中。", "NewExtendDataAreaRankSettingPlugin_2",
                                "fi-bcm-formplugin", new Object[0]), sb));
            }
        }
        if (!isShowTips && checkCalculateInfo(number)) {

            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("字段编码为%s字段成员已经被公式列引用，不能从列字段中删除。", "NewExtendDataAreaRankSettingPlugin_3",
                            "fi-bcm-formplugin", new Object[0]), number));
            isShowTips = true;
        }
        return isShowTips;
    }

    /**
     * Looks only at formula columns saved in the cached ExtendInfo, so with no saved ExtendInfo
     * nothing is ever blocked. Each formula is checked with a new FormulaCheckModel, and the first
     * match settles the answer.
     */
    private boolean checkCalculateInfo(String colNumber) {
        ExtendInfo extendInfo = getPositionInfo().getExtendInfo();
        if (extendInfo == null || extendInfo.getCalculateInfos().isEmpty()) {
            return false;
        }

        return extendInfo.getCalculateInfos().stream()
                .anyMatch(calculateInfo -> new FormulaCheckModel().isHaveColField(calculateInfo.getFormula(), colNumber));
    }

    /**
     * Works out which selected grid rows may be removed and updates the cached state for them. It
     * returns their indexes, or null when none may go. Blocked rows stay in the grid and in the
     * selection.
     */
    private int[] deleteEntryRows(int[] rows) {
        List<String> selectFields = this.getSelectFields();
        Map<String, DynaEntityObject> numberMap = getNumberMap();

        boolean flag = false;
        List<Integer> list = new ArrayList<>(16);
        List<String> cols = new ArrayList<>(16);
        for (int i : rows) {
            DynamicObject obj = this.getModel().getEntryRowEntity(ENTRYENTITY, i);
            String number = obj.getString(DIMNUMBER);

            if (!checkColField(number, numberMap)) {

                list.add(i);//行
                // The list comes from a fresh copy, so removals only take effect through
                // initOptionalcols or updateSelectFields below.
                selectFields.remove(number);
                // Removing the entity row only switches source-org display off. Any other field
                // also loses its cached member range and enum range, so a later re-add starts
                // empty.
                if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
                    closeShowOrgCol();
                } else {
                    cols.add(number);
                    flag = true;
                    getPageCache().remove(number);
                    updateEnumValueRange(number, null);
                }
            }
        }
        if (!list.isEmpty()) {
            // When a real field was removed, the button panel is redrawn so that field reappears
            // as an optional button. An entity-only removal just stores the list.
            if (flag) {
                initOptionalcols(selectFields);
            } else {
                updateSelectFields(selectFields);
            }
            int[] a = new int[list.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = list.get(i);

            }
            // Drops custom Top names for removed columns, or clears Top entirely when its field
            // was removed.
            updateTopSetting(cols);
            return a;
        }
        return null;

    }

    /**
     * Stores the selection, then replaces every area of the dynamic page with a single
     * optional-columns area. It holds one button for each model field that is not selected. For
     * example, with fields D1, E1 and E2 and selection [entity, D1, E1], only an E2 button is
     * drawn.
     */
    private void initOptionalcols(List<String> selectFields) {
        updateSelectFields(selectFields);

        // No page is cached yet the first time, so an empty one is created.
        Page page = getPage(this.getView());
        if (page == null) {
            page = new Page();
        }
        page.getAreaList().clear();

        Area optionalcolsArea = new Area(OPTIONALCOLSPANEL);
        drawOptionalcols(optionalcolsArea, selectFields);
        page.addArea(optionalcolsArea);
        commomAction(page);
    }

    private void drawOptionalcols(Area optionalcolsArea, List<String> selectFields) {
        // Buttons appear in the sign map's iteration order. The entity number is not in that map,
        // so it never gets a button; it is toggled by the source-org checkbox instead.
        Map<String, String> controlSignMap = this.getControlSignMap();

        controlSignMap.forEach((k, v) -> {
            if (!selectFields.contains(v)) {
                optionalcolsArea.addElement(fillValueElememt(v, k));
            }
        });
    }

    /**
     * The button key is the lower-cased sign, which click() maps back to the field number through
     * the sign map. The label is the dimension or extension field name, and it is empty when the
     * number is missing from the number map.
     */
    private ButtonElement fillValueElememt(String number, String sign) {
        DynaEntityObject value = getNumberMap().get(number);
        String name = "";
        if (value instanceof DimFieldEntry) {
            name = ((DimFieldEntry) value).getDimension().getName();
        } else if (value instanceof ExtFieldEntry) {
            name = ((ExtFieldEntry) value).getExtField().getName();
        }
        ButtonElement element = new ButtonElement(sign, name);
        element.setShowLabel(false);
        element.setTextAlign("center");
        element.setFieldTextAlign("center");
        return element;
    }

    /**
     * Creates one grid row per selected field, in order, and fills type, name, float settings,
     * display pattern, sort, enabled cells and enum or default values from the saved ExtendInfo.
     * With no ExtendInfo every row gets defaults.
     */
    private void initFieldEntryEntity(ExtendInfo extendInfo) {
        //处理分录
        List<FloatDimInfo> floatdims = new ArrayList<>(16);
        List<SortInfo> sortInfos = new ArrayList<>(16);
        List<String> selectFields = this.getSelectFields();
        Map<String, List<Pair<Long, String>>> enumValueRangeMap = new HashMap<>(16);
        Map<String, String> fixValueMap = new HashMap<>(16);

        if (extendInfo != null) {
            floatdims = extendInfo.getFloatdims();
            sortInfos = extendInfo.getSortInfos();
            enumValueRangeMap = extendInfo.getEnumValueRangeMap();
            // The saved enum ranges are handed, together with each enum field's enum item id, to
            // TemplateExtendModelRefUtil before any row uses them.
            updateEnumValues(enumValueRangeMap);
            fixValueMap = extendInfo.getFixValueMap();
        }
        Map<String, DynaEntityObject> dynaEntityObjectMap = getNumberMap();

        // All rows are created up front so each later setValue can address its row by index i.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, selectFields.size());
        for (int i = 0; i < selectFields.size(); i++) {
            boolean isExtFloat = false;
            String number = selectFields.get(i);

            String fieldName = "";
            FieldTypeEnum fieldTypeEnum = FieldTypeEnum.PRE;
            boolean isUnFloat = false;
            DynaEntityObject entityObject = dynaEntityObjectMap.get(number);

            PositionInfo.FloatMemDisplayPattern displayPattern = PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER;
            if (entityObject instanceof ExtFieldEntry) {

                ExtField extField = ((ExtFieldEntry) entityObject).getExtField();
                fieldName = extField.getName();
                // The enum data type index is matched ignoring case. Any other extension field is
                // a plain extension column.
                fieldTypeEnum = DataTypeEnum.ENUMTP.index.equalsIgnoreCase(extField.getDataType()) ? FieldTypeEnum.ENUM : FieldTypeEnum.EXT;

                // An extension field not linked to a dimension has no member display, so the
                // pattern is NO. A linked one uses its saved pattern, or name-and-number when
                // there is no ExtendInfo.
                if (!TemplateFloatUtil.extNumWithDim(getTemplateModel().getModelId(), extField.getNumber())) {
                    displayPattern = PositionInfo.FloatMemDisplayPattern.NO;
                } else {
                    isExtFloat = true;
                    if (extendInfo != null) {
                        displayPattern = extendInfo.getExt2DisplayPattern(number);
                    }
                }

            } else if (entityObject instanceof DimFieldEntry) {
                Dimension dimension = ((DimFieldEntry) entityObject).getDimension();
                fieldName = dimension.getName();
                fieldTypeEnum = FieldTypeEnum.DIM;
                // The DIM column gets the dimension's member entity number, so the row's member
                // fields look up members of that dimension.
                this.getModel().setValue(DIM, dimension.getMemberEntityNumber(), i);
                for (FloatDimInfo floatdim : floatdims) {
                    if (floatdim.getDimension().getNumber().equals(number)) {
                        displayPattern = floatdim.getFloatMemDisplayPattern();
                        isUnFloat = floatdim.isFixMember();
                        // A fixed-member row stores the member id. A floating row shows the range
                        // text and caches its scopes as JSON under the dimension number, where
                        // getFloatMember and isChangeForFloatDimInfo read them back.
                        if (isUnFloat) {
                            this.getModel().setValue(UNFLOATMEM, floatdim.getMember().getId(), i);
                        } else {
                            List<DynaMembScopeInfo> dynaMembScopes = floatdim.getDynaMembScopes();
                            MultiF7Results multiF7Results = buildParam(dynaMembScopes);
                            if (multiF7Results != null) {
                                this.getModel().setValue(MEMBERRANGE, multiF7Results.getShowText(), i);

                                this.getPageCache().put(floatdim.getDimension().getNumber(), SerializationUtils.toJsonString(multiF7Results.toList()));
                            }

                        }
                        break;
                    }
                }
            } else if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
                //对列
                fieldName = TemplateUtil.getDimName(getTemplateModel().getModelId(), DimTypesEnum.ENTITY.getNumber());
                if (extendInfo != null && extendInfo.getOrgDisplayPattern() != null) {
                    displayPattern = extendInfo.getOrgDisplayPattern();
                }
                this.getModel().setValue(DIM, "bcm_entitymembertree", i);
            }
            this.getModel().setValue(FIELDNAME, fieldName, i);

            this.getModel().setValue(TYPE, fieldTypeEnum.getIndex(), i);
            this.getModel().setValue(ISUNFLOAT, isUnFloat, i);
            this.getModel().setValue(DIMNUMBER, number, i);
            this.getModel().setValue(MEMSHOWTYPE, displayPattern.getIndex(), i);

            SortInfo.SortType sortType = SortInfo.SortType.NO;
            int sortpriority = 0;
            for (SortInfo sortInfo : sortInfos) {
                if (sortInfo.getSortField().equals(number)) {
                    sortType = sortInfo.getSortType();
                    sortpriority = sortInfo.getSortpriority();
                    // A saved priority of 0 gets a position-based priority only when several sort
                    // fields exist. For example, sort infos [A(0), B(0)] give A priority 1 and B
                    // priority 2, while a single sort field keeps 0.
                    if (sortpriority == 0 && sortInfos.size() > 1) {
                        sortpriority = sortInfos.indexOf(sortInfo) + 1;
                    }
                    break;
                }
            }

            this.getModel().setValue(SORTORDER, sortType.getIndex(), i);

            this.getModel().setValue(SORTPRIORITY, sortpriority, i);

            //初始化界面行
            setUnEnableCol(fieldTypeEnum, i, isExtFloat);

            // An enum row shows and re-caches its saved enum value range. A plain extension row
            // shows its saved default value only when it is non-empty.
            if (fieldTypeEnum == FieldTypeEnum.ENUM) {
                dealExtEnumRange(number, enumValueRangeMap.get(number), i);
            } else if (FieldTypeEnum.EXT == fieldTypeEnum && StringUtils.isNotEmpty(fixValueMap.get(number))) {
                this.getModel().setValue(EXTFIXESVALUE, fixValueMap.get(number), i);
            }

        }

        // When any step in this request left a "customnotfind" entry in the thread cache, a tip
        // tells the user for seven seconds that a dimension row's member range must be set again.
        if (ThreadCache.get("customnotfind") != null) {

            //多维字段行的成员范围设置存在问题，请重新设置
            this.getView().showTipNotification(
                    ResManager.loadKDString("多维字段行的成员范围设置存在问题，请重新设置。", "NewExtendDataAreaRankSettingPlugin_10", "fi-bcm-formplugin", new Object[0]),
                    7000);
        }
    }

    /**
     * Deserializes the cached JSON list, so every call returns a new copy. Changes made by callers
     * persist only after updateSelectFields. When nothing is cached yet, it returns an empty list.
     */
    private List<String> getSelectFields() {
        if (getPageCache().get(SELECT_FIELDS) == null) {

            return new ArrayList<>(16);
        } else {
            return (List<String>) SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get(SELECT_FIELDS)).orElse("[]"), List.class);
        }
    }

    private void updateSelectFields(List<String> list) {
        getPageCache().put(SELECT_FIELDS, SerializationUtils.toJsonString(list));

    }

    /**
     * Returns the cached PositionInfo. On first use it builds one, either from the serialized "ps"
     * parameter or, for a new area, from the "area" parameter, and caches it as Base64.
     */
    private PositionInfo getPositionInfo() {
        if (getPageCache().get("ps") != null) {
            return (PositionInfo) SerializationUtils.deSerializeFromBase64(getPageCache().get("ps"));
        } else {

            PositionInfo positionInfo;
            if (this.getFormCustomParam("ps") == null) {
                String area = (String) this.getFormCustomParam("area");//A21:X34
                // A new area starts one row below the given area's first cell. It is as wide as
                // the cached selection and reaches ten rows below the first cell. For example,
                // "A21:X34" with three cached fields gives "A22:C31". With nothing cached yet, the
                // end column is clamped to at least 0. adjustAreaRange sets the real width before
                // saving.
                String startPosition = area.split(":")[0];
                Point point = ExcelUtils.pos2Point(startPosition);
                startPosition = ExcelUtils.xy2Pos(point.x, point.y + 1);

                int endCol = point.x + this.getSelectFields().size() - 1;
                if (endCol < 0) {
                    endCol = 0;
                }
                String endPosition = ExcelUtils.xy2Pos(endCol, point.y + 10);

                positionInfo = new PositionInfo(startPosition, startPosition + ":" + endPosition);

            } else {

                positionInfo = (PositionInfo) this.deSerializedBytes((String) this.getFormCustomParam("ps"));
            }

            getPageCache().put("ps", SerializationUtils.serializeToBase64(positionInfo));

            return positionInfo;
        }
    }

    //监听单元格值改变事件

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The order matters. The source-org toggle adds or removes the entity row and returns at
        // once. An emptied Top clears its cached tuple. The zero-row switch toggles and refills
        // the filter field. Row-level handling below needs a selected grid row.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        EntryGrid eg = this.getControl(ENTRYENTITY);

        if (SHOWORGCOL.equals(key)) {
            dealSingleRowForEntry(DimTypesEnum.ENTITY.getNumber(), (Boolean) e.getChangeSet()[0].getNewValue());
            return;
        }

        //top清空
        if (TOP.equals(key) && (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().equals(""))) {
            getPageCache().remove("exttopsetting");
        }

        switch (key) {
        case NOTSHOWZERO:
            // The field list is visible only while "show whole zero rows" is off.
            this.getView().setVisible(!(Boolean) this.getModel().getValue(NOTSHOWZERO), ZERONOTSHOWFIELDS);

            initExtendInfoZeroFields();
            break;

        default:
            break;
        }

        //没选择一行
        if (eg.getSelectRows().length <= 0) {
            return;
        }
        DynamicObject obj = this.getModel().getEntryRowEntity(ENTRYENTITY, eg.getSelectRows()[0]);

        switch (key) {
        //勾选清空
        case ISUNFLOAT:
            // Checking "fixed member" drops the row's cached member range and the row's top
            // setting. It always resets the sort, because a fixed-member row is never sorted.
            if ((Boolean) e.getChangeSet()[0].getNewValue()) {
                getPageCache().remove(obj.getString(DIMNUMBER));
                updateTopSetting(Collections.singletonList(obj.getString(DIMNUMBER)));
            }
            this.getModel().setValue(SORTORDER, SortInfo.SortType.NO.getIndex(), eg.getSelectRows()[0]);
            this.getModel().setValue(SORTPRIORITY, 0, eg.getSelectRows()[0]);
            break;
        case MEMBERRANGE:
            // Clearing the range text also drops its cached scopes and enum values, so saving sees
            // no range for that row.
            if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().equals("")) {
                this.getPageCache().remove(obj.getString(DIMNUMBER));
                updateEnumValueRange(obj.getString(DIMNUMBER), null);
            }

            break;
        case SORTORDER:
            // The new combo value arrives as a string, and an empty one counts as no sorting.
            if (e.getChangeSet()[0].getNewValue() instanceof String) {
                int sortOrder = SortInfo.SortType.NO.getIndex();
                if (StringUtils.isNotEmpty((String) e.getChangeSet()[0].getNewValue())) {
                    sortOrder = Integer.parseInt((String) e.getChangeSet()[0].getNewValue());
                }
                //需要排序先设置成无，然后在重新设置排序
                if (SortInfo.SortType.NO.getIndex() == sortOrder) {
                    // Choosing no sorting always resets the priority to 0.
                    this.getModel().setValue(SORTPRIORITY, 0, eg.getSelectRows()[0]);
                } else {
                    // When nine other rows already sort, this row is put back to no sorting and a
                    // tip says that at most nine sort fields are allowed.
                    if (showThresholdTipsForSortOrder(eg.getSelectRows()[0])) {
                        this.getModel().setValue(SORTORDER, SortInfo.SortType.NO.getIndex(), eg.getSelectRows()[0]);
                        this.getView().showTipNotification(
                                ResManager.loadKDString("最多只能设置9个排序字段。", "NewExtendDataAreaRankSettingPlugin_16", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }

                // Member-order sorting on an extension column only shows a tip and is left in
                // place. checkBeforeSave rejects it on save.
                if (FieldTypeEnum.EXT.getIndex() == obj.getInt(TYPE) && SortInfo.SortType.MEMB.getIndex() == sortOrder) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("拓展字段成员不支持按成员顺序排序。", "NewExtendDataAreaRankSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }

            break;
        case MEMSHOWTYPE:
            // A display pattern of NO is only warned about here, with one message for extension
            // rows and another for all other row types. checkBeforeSave rejects NO for dimension
            // and preset rows.
            int memshowtype = PositionInfo.FloatMemDisplayPattern.NO.getIndex();
            if (StringUtils.isNotEmpty((String) e.getChangeSet()[0].getNewValue())) {
                memshowtype = Integer.parseInt((String) e.getChangeSet()[0].getNewValue());
            }
            if (PositionInfo.FloatMemDisplayPattern.NO.getIndex() == memshowtype) {
                FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeEnum((int) obj.getInt(TYPE));
                if (FieldTypeEnum.EXT != fieldTypeEnum) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("多维和预置字段成员显示方式必须设置为有效的值。", "NewExtendDataAreaRankSettingPlugin_14", "fi-bcm-formplugin", new Object[0]));
                }
                if (FieldTypeEnum.EXT == fieldTypeEnum) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("关联多维的拓展字段成员显示方式必须设置为有效的值", "NewExtendDataAreaRankSettingPlugin_18", "fi-bcm-formplugin", new Object[0]));
                }
            }

            break;
        default:
            break;
        }

    }

    /**
     * Fills the zero-row filter field whenever "show whole zero rows" is off. It uses the saved
     * column list when one exists, and otherwise every numeric extension column. It returns true
     * when it did nothing because the switch is on or there is no extension model, and false
     * otherwise.
     */
    private boolean initExtendInfoZeroFields() {
        //由于状态值改变，需要处理扩展列全部为0过滤开关

        ExtendsModel extendsModel = getExtendsModel();

        Boolean isNotShowZero = (Boolean) getModel().getValue(NOTSHOWZERO);
        if (isNotShowZero || extendsModel == null) {
            return true;
        }
        if (getPositionInfo().getExtendInfo() != null) {

            List<String> zeroNotShowCols = getPositionInfo().getExtendInfo().getZeroNotShowCols();
            if (zeroNotShowCols.isEmpty()) {//未设置过，默认所有扩展字段
                List<String> extNums = extendsModel.getColsByExtendModel(numExtFields);
                initZeroNotShowExtFieldControl(extNums);
            } else {//取之前已经设置
                initZeroNotShowExtFieldControl(zeroNotShowCols);
            }
        } else {
            List<String> extNums = extendsModel.getColsByExtendModel(numExtFields);
            initZeroNotShowExtFieldControl(extNums);
        }
        return false;
    }

    /**
     *
     * 初始化filter字段为0字段，回显存在要与现在列字段保值一致
     */
    public void initZeroNotShowExtFieldControl(List<String> extCols) {
        ExtendsModel extendsModel = getExtendsModel();
        if (extendsModel == null) {
            return;
        }
        // Maps each extension field number to a simple dynamic object suitable for the
        // multi-base-data field.
        Map<String, DynamicObject> num2Dys = new HashMap<>(16);
        for (ExtFieldEntry entry : extendsModel.getExtFieldEntry()) {
            num2Dys.put(entry.getExtField().getNumber(), entry.getExtField().convert2SimpleDynamicObject());
        }
        MulBasedataDynamicObjectCollection mDoc = new MulBasedataDynamicObjectCollection();
        // Keeps the caller's order and skips numbers the extension model no longer has.
        for (String extCol : extCols) {
            if (num2Dys.containsKey(extCol)) {
                mDoc.add(num2Dys.get(extCol));
            }
        }
        //过滤存在

        List<String> selFields = getSelectFields();
        // Only currently selected columns may be filtered. When none remain, the field keeps its
        // old value instead of being emptied.
        mDoc.removeIf(m -> {
            return !selFields.contains(m.getString("number"));
        });
        if (!mDoc.isEmpty()) {
            this.getModel().setValue(ZERONOTSHOWFIELDS, mDoc);
        }

    }

    /**
     * Returns true when nine or more rows other than the given one already sort. For example, with
     * nine other sorted rows, a tenth is refused, but changing the sort type of one of those nine
     * is still allowed.
     */
    private boolean showThresholdTipsForSortOrder(int row) {
        DynamicObjectCollection objects = this.getModel().getEntryEntity(ENTRYENTITY);

        if (!objects.isEmpty()) {
            int count = 0;
            for (DynamicObject e : objects) {
                if (row == objects.indexOf(e)) {
                    continue;
                }
                if (SortInfo.SortType.NO.getIndex() != e.getInt(SORTORDER)) {
                    count++;
                }
            }
            if (count >= 9) {
                return true;
            }
        }
        return false;
    }

    //隐藏某一行的字段

    private void setUnEnableCol(FieldTypeEnum fieldTypeEnum, int index, boolean isExtFloat) {
        // Locks cells by row type. Preset rows lock fixed member, member, range and default value.
        // Extension rows lock fixed member, member and range, and also display type unless the
        // field is linked to a dimension. Enum rows lock fixed member, member, display type and
        // default, leaving range open for picking enum values. Dimension rows lock only the
        // default value.
        switch (fieldTypeEnum) {
        case PRE:
            this.getView().setEnable(Boolean.valueOf(false), index, new String[] {ISUNFLOAT, UNFLOATMEM, MEMBERRANGE, EXTFIXESVALUE});
            break;
        case EXT:
            //关联多维需要开放
            if (isExtFloat) {
                this.getView().setEnable(Boolean.valueOf(false), index, new String[] {ISUNFLOAT, UNFLOATMEM, MEMBERRANGE});
            } else {
                this.getView().setEnable(Boolean.valueOf(false), index, new String[] {ISUNFLOAT, UNFLOATMEM, MEMBERRANGE, MEMSHOWTYPE});
            }

            break;
        case ENUM:
            this.getView().setEnable(Boolean.valueOf(false), index, new String[] {ISUNFLOAT, UNFLOATMEM, MEMSHOWTYPE, EXTFIXESVALUE});
            break;

        default:
            this.getView().setEnable(Boolean.valueOf(false), index, new String[] {EXTFIXESVALUE});
            break;

        }
    }

    /**
     * Adds a row for a field (isAdd true) or removes it (isAdd false), keeping the grid, the
     * cached selection, the Top setting and the button panel in step. An add is skipped when a row
     * with that number already exists, and a remove with no matching row changes nothing.
     */
    private void dealSingleRowForEntry(String number, boolean isAdd) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<String> selectFields = getSelectFields();
        boolean flag = false;
        if (isAdd && !entryEntity.stream().anyMatch(dyo -> dyo.getString(DIMNUMBER).equals(number))) {
            boolean isEntity = DimTypesEnum.ENTITY.getNumber().equals(number);
            int size = entryEntity.size();
            // The entity goes in at index 0 and every other field is appended, so the enable state
            // is applied to whichever index was actually used.
            FieldTypeEnum fieldTypeEnum = addEntryRow(number, size);
            if (isEntity) {
                size = 0;
            } else {
                flag = true;
            }

            boolean extWithDim = FieldTypeEnum.EXT == fieldTypeEnum && TemplateFloatUtil.extNumWithDim(this.getModelId(), number);
            //初始化界面行
            setUnEnableCol(fieldTypeEnum, size, extWithDim);
            // The number is appended to the list even for the entity. saveDataToParent later takes
            // the column order from the grid rows.
            selectFields.add(number);
            this.getView().updateView(ENTRYENTITY);
        } else if (!isAdd) {

            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = (DynamicObject) entryEntity.get(i);
                if (entry.getString(DIMNUMBER).equals(number)) {
                    // Removal drops the field's cached member range. For non-entity fields it also
                    // prunes the Top setting, and the field returns as a button.
                    getPageCache().remove(number);
                    this.getModel().deleteEntryRow(ENTRYENTITY, i);
                    selectFields.remove(number);
                    if (!DimTypesEnum.ENTITY.getNumber().equals(number)) {
                        updateTopSetting(Collections.singletonList(number));
                        flag = true;
                    }
                    break;
                }
            }
            this.getView().updateView(ENTRYENTITY);
        }

        if (flag) {
            initOptionalcols(selectFields);
        } else {
            updateSelectFields(selectFields);
        }
        // Row indexes may have shifted, so cell locking is reapplied to every row.
        setColController();
    }

    /**
     * Prunes the cached Top tuple after columns are removed. If the Top field is among them, Top
     * is cleared in cache and on screen. Otherwise their custom names are dropped, and the text is
     * rebuilt only if one was actually removed. For example, removing [N2] from Top(N1, 5, {N2:
     * Others}) leaves Top(N1, 5, {}).
     */
    private void updateTopSetting(List<String> cols) {
        //对top进行处理
        if (cols.isEmpty() || getPageCache().get("exttopsetting") == null) {
            return;
        }

        Tuple<String, Integer, Map<String, String>> tuple = (Tuple<String, Integer, Map<String, String>>) ObjectSerialUtil
                .deSerializedBytes(getPageCache().get("exttopsetting"));
        if (cols.contains(tuple.p1)) {
            getPageCache().remove("exttopsetting");
            this.getModel().setValue(TOP, null);
        } else {
            Map<String, String> customColNames = tuple.p3;
            AtomicBoolean flag = new AtomicBoolean(false);
            cols.forEach(e -> {
                if (customColNames.remove(e) != null) {
                    flag.set(true);
                }
            });
            if (flag.get()) {
                setTopSetting(tuple);
            }

        }
    }

    /**
     * Inserts one grid row at the given index with defaults: not fixed, no sort, priority 0.
     * Dimension fields point at their member entity and use name-and-number display. Any extension
     * field gets type EXT and display NO. A number missing from the map is treated as the entity
     * column, named from the template and forced to index 0.
     */
    private FieldTypeEnum addEntryRow(String number, int size) {
        DynaEntityObject dynaEntityObject = getNumberMap().get(number);
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.PRE;
        PositionInfo.FloatMemDisplayPattern displayPattern = PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER;
        String name = "";
        Dimension dimension = null;
        if (dynaEntityObject instanceof DimFieldEntry) {
            dimension = ((DimFieldEntry) dynaEntityObject).getDimension();
            fieldTypeEnum = FieldTypeEnum.DIM;
            name = dimension.getName();
        } else if (dynaEntityObject instanceof ExtFieldEntry) {
            fieldTypeEnum = FieldTypeEnum.EXT;
            ExtField extField = ((ExtFieldEntry) dynaEntityObject).getExtField();
            name = extField.getName();

            displayPattern = PositionInfo.FloatMemDisplayPattern.NO;
        } else {
            name = TemplateUtil.getDimName(getTemplateModel().getModelId(), DimTypesEnum.ENTITY.getNumber());
            size = 0;
        }

        // The insert happens between beginInit and endInit, and the later setValue calls fill the
        // new row.
        this.getModel().beginInit();
        this.getModel().insertEntryRow(ENTRYENTITY, size);

        this.getModel().endInit();

        if (dimension != null) {
            this.getModel().setValue(DIM, dimension.getMemberEntityNumber(), size);
        }
        this.getModel().setValue(DIMNUMBER, number, size);
        this.getModel().setValue(FIELDNAME, name, size);

        this.getModel().setValue(TYPE, fieldTypeEnum.getIndex(), size);
        this.getModel().setValue(ISUNFLOAT, false, size);
        this.getModel().setValue(MEMSHOWTYPE, displayPattern.getIndex(), size);
        this.getModel().setValue(SORTORDER, SortInfo.SortType.NO.getIndex(), size);
        this.getModel().setValue(SORTPRIORITY, 0, size);

        return fieldTypeEnum;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey) {
        case "delete":
            EntryGrid entry = this.getControl(ENTRYENTITY);
            int[] selectRows = entry.getSelectRows();
            if (selectRows.length <= 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请至少选择一行数据后操作。", "NewExtendDataAreaRankSettingPlugin_5", "fi-bcm-formplugin", new Object[0]));
                break;
            }

            int[] deleteEntryRows = deleteEntryRows(selectRows);//处理

            if (deleteEntryRows != null) {
                this.getModel().deleteEntryRows(ENTRYENTITY, deleteEntryRows);
                this.getView().updateView(ENTRYENTITY);
                this.setColController();

                //列优化
                List<String> selFields = getSelectFields();
                if (this.getModel().getValue(ZERONOTSHOWFIELDS) != null) {
                    MulBasedataDynamicObjectCollection mdoc = (MulBasedataDynamicObjectCollection) this.getModel().getValue(ZERONOTSHOWFIELDS);
                    // Rows of the multi-base-data field hold the referenced extension field under
                    // fbasedataid, so the number is read through that path.
                    mdoc.removeIf(m -> !selFields.contains(m.getString("fbasedataid.number")));
                    this.getModel().setValue(ZERONOTSHOWFIELDS, mdoc);
                }
            }
            break;
        case "moveup":
        case "movedown":
            //处理排序

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            if (!entryEntity.isEmpty()) {
                List<String> cols = new ArrayList<>(16);
                entryEntity.forEach(e -> {
                    cols.add(e.getString(DIMNUMBER));
                });
                updateSelectFields(cols);

                adjsutTopSetting(cols);
            }
            break;
        default:
            break;
        }

    }

    /**
     * Reorders the Top custom names to follow the given column order and drops names for columns
     * not in it. For example, with cols [B, A] and names {A: x, B: y}, the result is {B: y, A: x}.
     * The Top text is then redrawn.
     */
    private void adjsutTopSetting(List<String> cols) {
        if (getPageCache().get("exttopsetting") != null) {
            Tuple<String, Integer, Map<String, String>> tuple = (Tuple<String, Integer, Map<String, String>>) ObjectSerialUtil
                    .deSerializedBytes(getPageCache().get("exttopsetting"));

            Map<String, String> oldMap = tuple.p3;
            Map<String, String> map = new LinkedHashMap<>(16);
            cols.forEach(e -> {
                if (oldMap.get(e) != null) {
                    map.put(e, oldMap.get(e));
                }
            });
            setTopSetting(Tuple.create(tuple.p1, tuple.p2, map));
        }
    }

    /**
     * Reapplies cell locking to every row by its current index, using the row's stored type and,
     * for extension rows, whether the field is linked to a dimension.
     */
    private void setColController() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        if (!dynamicObjects.isEmpty()) {
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject col = (DynamicObject) dynamicObjects.get(i);
                String number = col.getString(DIMNUMBER);
                boolean extWithDim = FieldTypeEnum.EXT == FieldTypeEnum.getFieldTypeEnum(col.getInt(TYPE))
                        && TemplateFloatUtil.extNumWithDim(this.getModelId(), number);
                setUnEnableCol(FieldTypeEnum.getFieldTypeEnum(col.getInt(TYPE)), i, extWithDim);
            }
        }
    }

    //取消按钮调用，及是否弹层保存

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //当从保存状态进入的时候，直接不需要考虑直接关闭
        if (getPageCache().get("isFromSave") == null && this.isDataChange()) {
            // Asks whether to save, with the callback id "close_save_comfirm", and blocks this
            // close. confirmCallBack then closes the form itself after setting "isFromSave", so
            // the second pass reaches the else branch.
            this.getView().showConfirm(ResManager.loadKDString("拓展数据区域行列设置发生了变化，是否进行保存？", "NewExtendDataAreaRankSettingPlugin_15",
                    "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("close_save_comfirm", this));
            //取消关闭事件
            e.setCancel(true);
        } else {
            // The flag is consumed here, so a later close will ask again.
            getPageCache().remove("isFromSave");
        }

    }

    /**
     * Compares the form against the saved ExtendInfo. A never-saved area always counts as changed.
     * After that it checks direction, source-org, zero-row switch, column order, Top and per-row
     * settings, in that order, and the first difference wins. The zero-row field list, enum ranges
     * and default values are not compared.
     */
    private boolean isDataChange() {
        ExtendInfo extendInfo = getPositionInfo().getExtendInfo();
        if (extendInfo == null) {
            return true;
        }

        if (extendInfo.getDirect() != Integer.parseInt(this.getModel().getValue(FLOATTYPE).toString())) {
            return true;
        }

        if (extendInfo.isShowDataSourceOrg() != (Boolean) this.getModel().getValue(SHOWORGCOL)) {
            return true;
        }

        if (extendInfo.isShowWholeRowZero() != (Boolean) this.getModel().getValue(NOTSHOWZERO)) {
            return true;
        }

        List<String> cols = extendInfo.getCols(true);
        //存在改变
        if (TemplateExtDataAreaUtil.isChangeForColSeq(cols, getSelectFields())) {
            return true;
        }
        if (isChangeForTopSetting(extendInfo)) {

            return true;
        }

        if (isChangeForFieldEntry(extendInfo)) {

            return true;
        }

        return false;
    }

    /**
     * Indexes saved sort infos by field and float-dimension infos by dimension number, with later
     * duplicates replacing earlier ones. For each grid row it then checks the entity's display
     * pattern, the sort settings of every row, and the float settings of dimension rows only.
     */
    private boolean isChangeForFieldEntry(ExtendInfo extendInfo) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        Map<String, SortInfo> sortInfoMap = new HashMap<>(16);
        List<SortInfo> sortInfos = extendInfo.getSortInfos();
        if (!sortInfos.isEmpty()) {
            sortInfos.forEach(sortInfo -> {
                SortInfo info = sortInfoMap.put(sortInfo.getSortField(), sortInfo);
            });
        }

        Map<String, FloatDimInfo> floatDimInfoMap = new HashMap<>(16);
        List<FloatDimInfo> floatdims = extendInfo.getFloatdims();
        if (!floatdims.isEmpty()) {
            floatdims.forEach(floatDimInfo -> {
                FloatDimInfo info = floatDimInfoMap.put(floatDimInfo.getDimension().getNumber(), floatDimInfo);
            });
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            String number = dynamicObject.getString(DIMNUMBER);
            SortInfo sortInfo = sortInfoMap.get(number);
            FloatDimInfo floatDimInfo = floatDimInfoMap.get(number);

            if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
                if (extendInfo.getOrgDisplayPattern().getIndex() != dynamicObject.getInt("memshowtype")) {
                    return true;
                }

            }
            if (isChangeForSortInfo(sortInfo, dynamicObject)) {
                return true;
            }

            if (dynamicObject.getInt(TYPE) == FieldTypeEnum.DIM.getIndex() && isChangeForFloatDimInfo(floatDimInfo, dynamicObject)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A row with no saved sort info counts as no sorting with priority 0. Any difference in type
     * or priority is a change.
     */
    private boolean isChangeForSortInfo(SortInfo sortInfo, DynamicObject dynamicObject) {
        int sortpriority = 0;
        int sortType = SortInfo.SortType.NO.getIndex();
        if (sortInfo != null) {
            sortpriority = sortInfo.getSortpriority();
            sortType = sortInfo.getSortType().getIndex();
        }
        if (sortpriority != dynamicObject.getInt(SORTPRIORITY) || sortType != dynamicObject.getInt(SORTORDER)) {
            return true;
        }
        return false;
    }

    /**
     * A missing saved float info means floating, name-and-number display and no member. The fixed
     * flag and display pattern are compared first, then the fixed member's number, then the range
     * text. The range text is rebuilt from the cached scopes, and is empty when none are cached,
     * and compared with the text built from the saved scopes.
     */
    private boolean isChangeForFloatDimInfo(FloatDimInfo floatDimInfo, DynamicObject dynamicObject) {
        boolean isUnFloat = false;
        List<DynaMembScopeInfo> dynaMembScopes = null;
        IDimMember member = null;
        PositionInfo.FloatMemDisplayPattern displayPattern = PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER;
        if (floatDimInfo != null) {
            isUnFloat = floatDimInfo.isFixMember();
            displayPattern = floatDimInfo.getFloatMemDisplayPattern();
            if (!isUnFloat) {
                dynaMembScopes = floatDimInfo.getDynaMembScopes();
            } else {
                member = floatDimInfo.getMember();
            }
        }
        if (isUnFloat != dynamicObject.getBoolean(ISUNFLOAT) || displayPattern.getIndex() != dynamicObject.getInt(MEMSHOWTYPE)) {
            return true;
        }
        String cNumber = "";
        if (dynamicObject.getDynamicObject(UNFLOATMEM) != null) {
            cNumber = dynamicObject.getDynamicObject(UNFLOATMEM).getString("number");
        }
        if (isUnFloat && member != null && !member.getNumber().equals(cNumber)) {

            return true;
        }
        String floatText = "";
        if (getPageCache().get(dynamicObject.getString(DIMNUMBER)) != null) {
            kd.fi.bcm.spread.model.Dimension dimension = new kd.fi.bcm.spread.model.Dimension(dynamicObject.getString(FIELDNAME), dynamicObject.getString(DIMNUMBER),
                    dynamicObject.getString(DIM));

            floatText = buildParam(getFloatMember(dynamicObject.getString(DIMNUMBER), dimension)).getShowText();

        }

        if (!isUnFloat && dynaMembScopes != null && !buildParam(dynaMembScopes).getShowText().equals(floatText)) {
            return true;
        }
        return false;

    }

    /**
     * Turns the cached JSON range for a dimension back into scope objects. Each entry needs id,
     * name, number and scope, and id and scope must parse as numbers. A non-empty "pid" selects
     * the three-argument constructor. No cache entry gives an empty list.
     */
    private List<DynaMembScopeInfo> getFloatMember(String number, kd.fi.bcm.spread.model.Dimension dimension) {
        if (StringUtils.isEmpty(getPageCache().get(number))) {
            return new ArrayList<>(16);
        } else {
            List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(number), List.class);
            List<DynaMembScopeInfo> ds = new ArrayList<>(list.size());
            if (!list.isEmpty()) {
                for (Map<String, String> map : list) {

                    DimMember member = new DimMember(map.get("name"), map.get("number"), null, dimension);
                    member.setId(Long.parseLong(map.get("id")));
                    String scope = map.get("scope");
                    DynaMembScopeInfo ms;
                    if (StringUtils.isEmpty(map.get("pid"))) {
                        ms = new DynaMembScopeInfo(member, Integer.parseInt(scope));
                    } else {

                        ms = new DynaMembScopeInfo(member, Integer.parseInt(scope), true);
                    }
                    ds.add(ms);

                }

            }
            return ds;
        }

    }

    /**
     * Compares the saved Top (field, count, custom names) with the cached tuple. Absent on both
     * sides means no change, and absent on one side means a change. Otherwise field, count,
     * name-map size and each saved name are compared. For example, saved {A: x} against cached {A:
     * y} is a change.
     */
    private boolean isChangeForTopSetting(ExtendInfo extendInfo) {
        Tuple<String, Integer, Map<String, String>> oldTopSetting = getOldTopSetting(extendInfo);

        String topSettingStr = getPageCache().get("exttopsetting");
        if (oldTopSetting == null && topSettingStr == null) {
            return false;
        } else if (oldTopSetting != null && topSettingStr == null) {
            return true;
        } else if (oldTopSetting == null && topSettingStr != null) {
            return true;
        }
        Tuple<String, Integer, Map<String, String>> tuple = (Tuple<String, Integer, Map<String, String>>) ObjectSerialUtil.deSerializedBytes(topSettingStr);

        if (!oldTopSetting.p1.equals(tuple.p1)) {
            return true;
        }

        if (!oldTopSetting.p2.equals(tuple.p2)) {
            return true;
        }

        Map<String, String> cusMap = tuple.p3;
        if (oldTopSetting.p3.isEmpty() && cusMap.isEmpty()) {
            return false;
        }
        if (oldTopSetting.p3.size() != cusMap.size()) {

            return true;
        }

        AtomicBoolean flag = new AtomicBoolean(false);
        oldTopSetting.p3.forEach((k, v) -> {
            if (!v.equals(cusMap.get(k))) {
                flag.set(true);
            }

        });

        return flag.get();

    }

    private Tuple<String, Integer, Map<String, String>> getOldTopSetting(ExtendInfo extendInfo) {

        // Null when the saved ExtendInfo has no Top, so isChangeForTopSetting can treat both sides
        // alike.
        if (extendInfo.hasTopSetting()) {
            return Tuple.create(extendInfo.getTopField(), extendInfo.getTopCount(), extendInfo.getCustomColName());
        } else {
            return null;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String key = e.getCallBackId();
        // Yes saves and then closes. If a save check throws, the exception stops before close, so
        // the form stays open. No sets the flag so beforeClosed lets the close through without
        // saving.
        if ("close_save_comfirm".equals(key)) {
            //确认
            if (MessageBoxResult.Yes == e.getResult()) {
                save();
            } else {
                getPageCache().put("isFromSave", "true");
            }
            getView().close();
        }
    }

    /**
     * Validation runs first, so nothing is returned to the parent when a check fails. The flag is
     * set last, so only a completed save skips the close prompt.
     */
    private void save() {
        //保存前对选择字段进行校验
        checkBeforeSave();
        //保存信息返回到主界面
        saveDataToParent();
        //标记从这里调用的

        getPageCache().put("isFromSave", "true");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        DynamicObjectCollection doc;
        EntryGrid eg;
        DynamicObject result;
        switch (actionId) {
        case MEMBERRANGE:
            if (closedCallBackEvent.getReturnData() == null) {
                break;
            }
            doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();

            eg = this.getControl(ENTRYENTITY);

            // The chosen members become range text on the row and a JSON list cached under the
            // row's field number, which getFloatMember later parses.
            MultiF7Results mps = MultiF7Results.buildParam(doc);
            this.getModel().setValue(MEMBERRANGE, mps.getShowText(), eg.getSelectRows()[0]);
            DynamicObject selobj = this.getModel().getEntryRowEntity(ENTRYENTITY, eg.getSelectRows()[0]);
            this.getPageCache().put(selobj.getString(DIMNUMBER), SerializationUtils.toJsonString(mps.toList()));

            break;
        case UNFLOATMEM:
            if (closedCallBackEvent.getReturnData() != null) {
                result = (DynamicObject) closedCallBackEvent.getReturnData();
                eg = this.getControl(ENTRYENTITY);
                this.getModel().setValue(UNFLOATMEM, result.getLong("id"), eg.getSelectRows()[0]);

            }
            break;
        case "bcm_extarea_topsetting":
            if (closedCallBackEvent.getReturnData() != null) {
                Tuple<String, Integer, Map<String, String>> tuple = (Tuple<String, Integer, Map<String, String>>) closedCallBackEvent.getReturnData();
                setTopSetting(tuple);
            }
            break;
        case EXTENUMVALUERANGE:
            if (closedCallBackEvent.getReturnData() == null) {
                break;
            }
            eg = this.getControl(ENTRYENTITY);

            selobj = this.getModel().getEntryRowEntity(ENTRYENTITY, eg.getSelectRows()[0]);
            List<Pair<Long, String>> values = new ArrayList<>(16);
            // An empty selection still passes an empty list on, which clears the row's enum range
            // text and its cached values.
            if (closedCallBackEvent.getReturnData() instanceof List) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (CollectionUtils.isNotEmpty(listSelectedRows)) {
                    listSelectedRows.forEach(l -> values.add(Pair.onePair(LongUtil.toLong(l.getPrimaryKeyValue()), l.getName())));
                }
            }
            //保存
            dealExtEnumRange(selobj.getString(DIMNUMBER), values, eg.getSelectRows()[0]);

            break;

        default:
            break;
        }
    }

    /**
     * Joins the chosen enum value names with commas into the row's range text and caches the
     * pairs. For example, [(1, A), (2, B)] shows "A,B". Null or empty data shows "" and removes
     * the cache entry.
     */
    private void dealExtEnumRange(String number, List<Pair<Long, String>> data, int row) {
        String value = "";
        if (CollectionUtils.isNotEmpty(data)) {
            List<String> values = new ArrayList<>(16);
            data.forEach(s -> {
                values.add(s.p2);
            });
            value = String.join(",", values);
        }
        updateEnumValueRange(number, data);
        getModel().setValue(MEMBERRANGE, value, row);
    }

    /**
     * Returns true for every enum row, so click() never opens the dimension member F7 for it. The
     * enum value list opens only when the row's number maps to an extension field. It is filtered
     * to the model and the field's enum item, allows several values and preselects the cached ids.
     */
    private boolean showExtEnumValueRange(DynamicObject obj) {
        if (FieldTypeEnum.ENUM.getIndex() == obj.getInt(TYPE)) {
            DynaEntityObject object = getNumberMap().get(obj.getString(DIMNUMBER));

            if (object instanceof ExtFieldEntry) {
                ListShowParameter para = new ListShowParameter();

                List<Pair<Long, String>> rangeMap = getEnumValueRangeMap(obj.getString(DIMNUMBER));

                para.setCaption(String.format(
                        String.format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", "fi-bcm-formplugin", new Object[0]), obj.getString(FIELDNAME))));
                para.getOpenStyle().setShowType(ShowType.Modal);

                para.setCloseCallBack(new CloseCallBack(this, EXTENUMVALUERANGE));
                para.setFormId("bos_listf7");
                para.setBillFormId("bcm_enumvalue");
                ListFilterParameter listFilter = new ListFilterParameter();

                listFilter.setFilter(new QFilter("model", "=", this.getModelId()).and("enumitemid", "in", ((ExtFieldEntry) object).getExtField().getEnumItemId()));

                para.setListFilterParameter(listFilter);
                para.setLookUp(true);
                para.setMultiSelect(true);

                para.setShowTitle(false);
                List<Long> ids = new ArrayList<>(16);
                rangeMap.forEach(p -> ids.add(p.p1));

                if (CollectionUtils.isNotEmpty(ids)) {
                    para.setSelectedRows(ids.toArray());
                }
                para.setShowUsed(true);
                StyleCss css = new StyleCss();
                css.setWidth("1000px");
                css.setHeight("580px");
                para.getOpenStyle().setInlineStyleCss(css);
                this.getView().showForm(para);
            }

            return true;
        }
        return false;
    }

    /**
     * Empty or null data removes the entry instead of storing an empty list.
     */
    private void updateEnumValueRange(String number, List<Pair<Long, String>> data) {
        String cacheKey = getEnumValueRangeCacheKey(number);
        if (CollectionUtils.isNotEmpty(data)) {
            getPageCache().put(cacheKey, ObjectSerialUtil.toByteSerialized(data));
        } else {
            getPageCache().remove(cacheKey);
        }

    }

    /**
     * Prefixed key, so a field's enum values never collide with the member range JSON cached under
     * the bare field number.
     */
    private String getEnumValueRangeCacheKey(String number) {
        return String.join("|", "getEnumValueRangeMap", number);
    }

    /**
     * Always returns a new list, which is empty when nothing is cached.
     */
    private List<Pair<Long, String>> getEnumValueRangeMap(String number) {

        List<Pair<Long, String>> enumValues = new ArrayList<>(16);
        String s = getPageCache().get(getEnumValueRangeCacheKey(number));

        if (StringUtils.isNotEmpty(s)) {
            enumValues.addAll((Collection<? extends Pair<Long, String>>) ObjectSerialUtil.deSerializedBytes(s));
        }
        return enumValues;
    }

    /**
     * Collects the enum item id of each enum extension field that has a non-empty saved range and
     * passes both maps to TemplateExtendModelRefUtil with false. An empty range map skips the
     * call.
     */
    private void updateEnumValues(Map<String, List<Pair<Long, String>>> enumValueRangeMap) {
        if (MapUtils.isNotEmpty(enumValueRangeMap)) {
            Map<String, Long> map = new HashMap<>(16);
            getNumberMap().forEach((k, v) -> {
                if (CollectionUtils.isNotEmpty(enumValueRangeMap.get(k)) && v instanceof ExtFieldEntry) {
                    ExtField extField = ((ExtFieldEntry) v).getExtField();
                    if (DataTypeEnum.ENUMTP.index.equals(extField.getDataType())) {
                        map.put(extField.getNumber(), extField.getEnumItemId());
                    }
                }
            });
            TemplateExtendModelRefUtil.updateEnumMemRange(getTemplateModel().getModelId(), enumValueRangeMap, map, false);
        }

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
        // Member range needs a selected row. Enum rows open the enum value list. Other rows open
        // the multi-member F7 for the row's dimension, with a separate form for the intercompany
        // dimension, and the result returns through the MEMBERRANGE callback.
        case MEMBERRANGE:
            EntryGrid eg = this.getControl(ENTRYENTITY);
            DynamicObject obj = this.getModel().getEntryRowEntity(ENTRYENTITY, eg.getSelectRows()[0]);
            if (showExtEnumValueRange(obj)) {
                return;
            }
            DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getTemplateModel().getModelId(), obj.getString(DIMNUMBER));

            FormShowParameter para = new FormShowParameter();

            if (dim.getString("number").equals(DimTypesEnum.INTERCOMPANY.getNumber())) {

                para.setFormId("bcm_mulmemberf7_tem_ic");
            } else {

                para.setFormId("bcm_mulmemberf7base_tem");
            }
            para.getOpenStyle().setShowType(ShowType.Modal);
            getPageCache().put("KEY_MODEL_ID", String.valueOf(getTemplateModel().getModelId()));

            Map<String, Object> params = new HashMap<>(16);
            params.put("dimension", dim.getInt("dseq") + "");
            params.put("sign", obj.getString(DIMNUMBER));
            params.put("memrangdecombo", RangeEnum.VALUE_90.getValue());
            para.setCustomParams(params);

            para.setCaption(String
                    .format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", "fi-bcm-formplugin", new Object[0]), dim.getString("name")));
            CloseCallBack closeCallBack = new CloseCallBack(this, MEMBERRANGE);

            para.setCloseCallBack(closeCallBack);
            this.getView().showForm(para);
            break;
        case "top":
            // Top candidates are the non-entity, non-fixed columns. The sub-form opens only when
            // at least one of them is a data column, and it receives the columns, group number,
            // model id, field map and current Top tuple. Otherwise a tip says there is no data
            // field to set Top on.
            Map<String, Object> paramMap = new HashMap<>(16);
            //原引用列//取新列数据列
            List<String> dataCols = TemplateExtendModelRefUtil.getCurDataCols(getNumberMap(), filterCols(), true);

            List<String> cols = filterCols();
            if (!cols.isEmpty() && !dataCols.isEmpty() && dataCols.stream().anyMatch(e -> cols.contains(e))) {
                paramMap.put("cols", ObjectSerialUtil.toByteSerialized(cols));
                ExtendsModel extendsModel = getExtendsModel();
                if (extendsModel != null) {
                    paramMap.put("ExtendsGroupNumber", extendsModel.getExtendsGroupNumber());
                }

                paramMap.put("modelid", getFormCustomParam("modelid", 0L));
                paramMap.put("extfieldmap", ObjectSerialUtil.toByteSerialized(getNumberMap()));

                if (getPageCache().get("exttopsetting") != null) {
                    paramMap.put("exttopsetting", getPageCache().get("exttopsetting"));
                }
                this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_extarea_topsetting", ShowType.Modal, null,
                        new CloseCallBack(NewExtendDataAreaRankSettingPlugin.this, "bcm_extarea_topsetting"), null, paramMap));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无数据类字段，不支持设置Top。", "NewExtendDataAreaRankSettingPlugin_13", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            break;
        case "btn-confirm":
            // If a save check throws, close is never reached and the form stays open.
            this.save();
            this.getView().close();
            break;
        default:
            // Any other key is an optional-field button, and its sign maps to the field number
            // that is added as a new row.
            Map<String, String> controlSignMap = this.getControlSignMap();
            if (controlSignMap.containsKey(key)) {
                dealSingleRowForEntry(controlSignMap.get(key), true);
            }
            break;
        }
    }

    /**
     * Returns the cached selection without the entity column and without dimension columns set to
     * a fixed member. For example, [entity, D1 (fixed), D2, N1] gives [D2, N1].
     */
    private List<String> filterCols() {
        List<String> selectFields = getSelectFields();
        selectFields.remove(DimTypesEnum.ENTITY.getNumber());

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (!entryEntity.isEmpty()) {
            entryEntity.forEach(e -> {
                String colNum = e.getString(DIMNUMBER);

                FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeEnum(e.getInt(TYPE));
                if (FieldTypeEnum.DIM == fieldTypeEnum && e.getBoolean(ISUNFLOAT)) {
                    selectFields.remove(colNum);
                }
            });
        }

        return selectFields;
    }

    /**
     * Sets the area's end column to the start column plus the number of selected fields minus one,
     * and leaves the rows unchanged. For example, starting in the first column with four fields,
     * the area ends in the fourth column. The result is cached again.
     */
    private void adjustAreaRange() {

        PositionInfo positionInfo = getPositionInfo();

        RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());

        String startPosition = positionInfo.getStartPosition();
        Point point = ExcelUtils.pos2Point(startPosition);
        rangeModel.setX_end(point.x + this.getSelectFields().size() - 1);
        positionInfo.setAreaRange(rangeModel.toString());
        this.getPageCache().put("ps", SerializationUtils.serializeToBase64(positionInfo));

    }

    private void saveDataToParent() {
        // The area is resized and then checked against the spread's other areas before any
        // settings are written.
        adjustAreaRange();
        PositionInfo positionInfo = getPositionInfo();
        //checkarea
        TemplateFloatUtil.checkAreaForExt(positionInfo, "", getSpreadModel().getAreaManager().getPostionInfoSet());
        ExtendsModel extendsModel = this.getExtendsModel();

        if (positionInfo == null || extendsModel == null) {
            return;
        }

        ExtendInfo extendInfo = positionInfo.getExtendInfo();
        List<String> selectCols = new ArrayList<>(16);
        // A never-saved area gets a new ExtendInfo bound to the extension model and group.
        // Otherwise the previous columns are kept for the column-change flag.
        if (extendInfo == null) {
            extendInfo = new ExtendInfo(extendsModel.getNumber(), extendsModel.getExtendsGroupNumber());
            positionInfo.setExtendInfos(extendInfo);
            extendInfo.setColNumberToName(new HashMap<>(16));
        } else {
            //说明修改
            selectCols = extendInfo.getCols(true);
        }

        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);

        extendInfo.setShowDataSourceOrg((Boolean) this.getModel().getValue(SHOWORGCOL));
        extendInfo.setShowWholeRowZero((Boolean) this.getModel().getValue(NOTSHOWZERO));
        extendInfo.setDirect(Integer.parseInt(this.getModel().getValue(FLOATTYPE).toString()));
        // The zero-row column list is replaced only when the field has a value.
        if (this.getModel().getValue(ZERONOTSHOWFIELDS) != null) {
            MulBasedataDynamicObjectCollection mDoc = (MulBasedataDynamicObjectCollection) this.getModel().getValue(ZERONOTSHOWFIELDS);
            List<String> extCols = mDoc.stream().map(m -> m.getString("fbasedataid.number")).collect(Collectors.toList());
            extendInfo.setZeroNotShowCols(extCols);
        }

        extendInfo.setDirect(Integer.parseInt(this.getModel().getValue(FLOATTYPE).toString()));

        List<String> cols = new ArrayList<>(16);
        // Float and sort lists are emptied and rebuilt from the grid rows, so settings of removed
        // rows disappear.
        List<FloatDimInfo> floatdims = extendInfo.getFloatdims();
        floatdims.clear();
        List<SortInfo> sortInfos = extendInfo.getSortInfos();
        sortInfos.clear();
        Map<String, List<Pair<Long, String>>> enumValueRangeMap = new HashMap<>(16);
        Map<String, String> fixValueMap = new HashMap<>(16);
        long modelId = getTemplateModel().getModelId();

        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dyo = (DynamicObject) dynamicObjectCollection.get(i);
            String number = dyo.getString(DIMNUMBER);
            cols.add(number);
            FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeEnum(dyo.getInt(TYPE));
            PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern = PositionInfo.FloatMemDisplayPattern.getPattern(dyo.getInt(MEMSHOWTYPE));
            if (FieldTypeEnum.DIM == fieldTypeEnum) {
                kd.fi.bcm.spread.model.Dimension dimension = new kd.fi.bcm.spread.model.Dimension(dyo.getString(FIELDNAME), number, dyo.getString(DIM));
                FloatDimInfo floatDimInfo = new FloatDimInfo(dimension, floatMemDisplayPattern);
                //处理成员
                if (dyo.getBoolean(ISUNFLOAT)) {
                    DynamicObject object = dyo.getDynamicObject(UNFLOATMEM);
                    DimMember dimMember = new DimMember(object.getString("name"), object.getString("number"),
                            object.getDataEntityType().getProperties().containsKey("simplename") ? object.getString("simplename") : null, dimension);
                    dimMember.setId(object.getLong("id"));
                    floatDimInfo.setMember(dimMember);
                    floatDimInfo.setDynaMembScopes(new ArrayList<>(0));
                } else {
                    floatDimInfo.setDynaMembScopes(getFloatMember(number, dimension));
                    floatDimInfo.setMember(null);
                }
                floatdims.add(floatDimInfo);
            } else if (FieldTypeEnum.PRE == fieldTypeEnum) {
                // The preset row is the entity column, and its display pattern becomes the org
                // display pattern.
                extendInfo.setOrgDisplayPattern(floatMemDisplayPattern);
            } else if (FieldTypeEnum.ENUM == fieldTypeEnum) {
                List<Pair<Long, String>> values = getEnumValueRangeMap(number);
                if (CollectionUtils.isNotEmpty(values)) {
                    enumValueRangeMap.put(number, values);
                }
            } else {
                //扩展字段 如果对应多维变化了,并且是扩展字段
                if (FieldTypeEnum.EXT == fieldTypeEnum && TemplateFloatUtil.extNumWithDim(modelId, number)) {

                    extendInfo.setExt2DisplayPattern(number, floatMemDisplayPattern);
                }

                String fixValue = dyo.getString(EXTFIXESVALUE);
                if (StringUtils.isNotEmpty(fixValue)) {
                    fixValueMap.put(number, fixValue);
                }

            }

            SortInfo.SortType sortType = SortInfo.SortType.getSortType(dyo.getInt(SORTORDER));
            // Rows without sorting produce no SortInfo, so their priority is not saved.
            if (SortInfo.SortType.NO != sortType) {
                SortInfo sortInfo = new SortInfo(number, sortType);
                sortInfo.setSortpriority(dyo.getInt(SORTPRIORITY));

                sortInfos.add(sortInfo);
            }

        }
        extendInfo.setEnumValueRangeMap(enumValueRangeMap);
        extendInfo.setFixValueMap(fixValueMap);
        //计算列是否发生改变
        extendInfo.setColChange(TemplateExtDataAreaUtil.isChangeForColSeq(cols, selectCols));
        extendInfo.setCols(cols);
        updateSelectFields(cols);
        extendInfo.setFloatdims(floatdims);
        extendInfo.setSortInfos(sortInfos);

        // The cached Top tuple is the source of truth. With none cached, any saved Top is cleared.
        if (getPageCache().get("exttopsetting") != null) {
            Tuple<String, Integer, Map<String, String>> tuple = (Tuple<String, Integer, Map<String, String>>) ObjectSerialUtil
                    .deSerializedBytes(getPageCache().get("exttopsetting"));
            extendInfo.setTopField(tuple.p1);
            extendInfo.setTopCount(tuple.p2);
            extendInfo.setCustomColName(tuple.p3);
        } else {
            extendInfo.clearTopSetting();
        }

        //处理公式列
        List<CalculateInfo> calculateInfos = extendInfo.getCalculateInfos();
        // Formula columns whose calculated column is no longer selected are dropped.
        if (!calculateInfos.isEmpty()) {
            calculateInfos = calculateInfos.stream().filter(calculateInfo -> cols.contains(calculateInfo.getCalcol())).collect(Collectors.toList());
            extendInfo.setCalculateInfos(calculateInfos);
        }

        getView().returnDataToParent(positionInfo);
    }

    /**
     * Throws KDBizException on the first rule broken. The rules are: at least one column and at
     * least one extension column; a zero-row field list when whole-zero rows are hidden; the
     * minimum column rule; on editable templates, every required or unique-check field is
     * selected; per-row fixed-member, sort, default-value and display checks; distinct sort
     * priorities; the Top names; and no repeated extension model in the spread.
     */
    private void checkBeforeSave() {
        //校验是否含有扩展字段
        List<String> selectFields = getSelectFields();

        if (selectFields.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择列字段后再操作。", "NewExtendDataAreaRankSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        Map<String, DynaEntityObject> map = getNumberMap();
        if (!selectFields.stream().anyMatch(field -> map.get(field) instanceof ExtFieldEntry)) {

            throw new KDBizException(ResManager.loadKDString("请选择至少一个拓展字段。", "NewExtendDataAreaRankSettingPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }

        if (!(boolean) getModel().getValue(NOTSHOWZERO)
                && (getModel().getValue(ZERONOTSHOWFIELDS) == null || ((Collection) getModel().getValue(ZERONOTSHOWFIELDS)).isEmpty())) {
            throw new KDBizException(ResManager.loadKDString("显示所有数据行开关关闭时，字段设置不能为空，请至少选择一项或关闭开关。", "NewExtendDataAreaRankSettingPlugin_17",
                    "fi-bcm-formplugin", new Object[0]));
        }

        TemplateExtendModelRefUtil.checkMinCols(map, selectFields);

        boolean isOnlyReadOrQueryTm = TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel());
        if (!isOnlyReadOrQueryTm) {
            List<String> mustInputFields = new ArrayList<>(16);
            Map<String, String> tempMap = new HashMap<>(16);

            map.forEach((k, v) -> {
                if (v instanceof DimFieldEntry && (((DimFieldEntry) v).getUniqueCheck() || ((DimFieldEntry) v).getIsNecessary())) {
                    mustInputFields.add(k);
                    tempMap.put(((DimFieldEntry) v).getDimension().getNumber(), ((DimFieldEntry) v).getDimension().getName());
                } else if (v instanceof ExtFieldEntry && (((ExtFieldEntry) v).getUniqueCheck() || ((ExtFieldEntry) v).getIsNecessary())) {
                    mustInputFields.add(k);
                    tempMap.put(((ExtFieldEntry) v).getExtField().getNumber(), ((ExtFieldEntry) v).getExtField().getName());
                }
            });

            // For example, with required fields [D1, E1] and selection [entity, D1], E1 remains
            // and is named in the error.
            mustInputFields.removeAll(selectFields);
            if (!mustInputFields.isEmpty()) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("字段成员（编码|名称）%s是唯一性校验字段或必录字段，必须包含在列字段中。", "NewExtendDataAreaRankSettingPlugin_8", "fi-bcm-formplugin", new Object[0]),
                        TemplateExtendModelRefUtil.showNumberAndNameFromMap(tempMap, mustInputFields)));
            }
        }

        ExtendsModel extendsModel = this.getExtendsModel();
        Map<String, String> num2FieldMap = new HashMap<>(16);
        if (extendsModel != null) {
            for (ExtFieldEntry entry : extendsModel.getExtFieldEntry()) {
                num2FieldMap.put(entry.getExtField().getNumber(), entry.getExtField().getDataType());
            }
        }
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRYENTITY);
        if (!doc.isEmpty()) {

            Set<Integer> sortprioritySet = new HashSet<>(16);
            List<Integer> sortOrderList = new ArrayList<>(16);
            AtomicBoolean flag = new AtomicBoolean(false);
            doc.forEach(dyo -> {
                FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeEnum(dyo.getInt(TYPE));
                boolean isUnFloat = false;
                if (FieldTypeEnum.DIM == fieldTypeEnum) {
                    if (dyo.getBoolean(ISUNFLOAT)) {
                        isUnFloat = true;
                        // Fixed dimension rows are removed from the local list, so the Top check
                        // further down sees only floating columns.
                        selectFields.remove(dyo.getString(DIMNUMBER));
                    }

                    //浮动维度设置问题，勾选固定成员时，请补充好固定成员
                    if (dyo.getBoolean(ISUNFLOAT) && (dyo.get(UNFLOATMEM) == null || dyo.get(UNFLOATMEM) == "")) {
                        throw new KDBizException(ResManager.loadKDString("浮动维度设置出现问题，勾选固定成员时，请补充好固定成员。", "NewExtendDataAreaRankSettingPlugin_9",
                                "fi-bcm-formplugin", new Object[0]));
                    }
                } else {
                    // Member-order sorting is only valid for dimension rows.
                    if ((FieldTypeEnum.EXT == fieldTypeEnum || FieldTypeEnum.ENUM == fieldTypeEnum)
                            && dyo.getInt(SORTORDER) == SortInfo.SortType.MEMB.getIndex()) {
                        throw new KDBizException(ResManager.loadKDString("排序设置出现问题，仅多维字段允许选择成员顺序排序方式。", "NewExtendDataAreaRankSettingPlugin_11",
                                "fi-bcm-formplugin", new Object[0]));
                    }
                }

                if (FieldTypeEnum.EXT == fieldTypeEnum) {
                    Object fixValue = dyo.get(EXTFIXESVALUE);

                    Variant var = new Variant(fixValue);

                    String extMembNumber = num2FieldMap.get(dyo.getString(DIMNUMBER));
                    if (!var.isNull()) {
                        // For numeric data types, a default must be numeric and contain no "%".
                        // For example, "12.5" passes, while "10%" and "abc" fail.
                        if ((!var.isNumeric() || var.toString().contains("%")) && numExtFields.contains(extMembNumber)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("默认值'%1$s'与'%2$s'字段数据类型不符，请修改后保存。",
                                    "NewExtendDataAreaRankSettingPlugin_14", "fi-bcm-formplugin", new Object[0]), var, dyo.getString(FIELDNAME)));
                        }
                    }

                    if (fixValue != null) {
                        if (!StringUtils.isEmpty(fixValue.toString())) {
                            // For the date data type, the three date parsers are tried in turn,
                            // and the error is thrown only when all three fail.
                            if (DataTypeEnum.DATETP.getOIndex().equals(extMembNumber)) {
                                try {
                                    DateTimeUtils.parseStrDate(fixValue.toString());
                                } catch (ParseException ex) {
                                    try {
                                        DateTimeUtils.parseStrDate2(fixValue.toString());
                                    } catch (ParseException ex2) {
                                        try {
                                            DateTimeUtils.parseStrDate3(fixValue.toString());
                                        } catch (ParseException ex3) {
                                            throw new KDBizException(
                                                    String.format(ResManager.loadKDString("默认值'%1$s'与'%2$s'字段数据类型不符，请修改后保存。",
                                                            "NewExtendDataAreaRankSettingPlugin_14", "fi-bcm-formplugin", new Object[0]), var, dyo.getString(FIELDNAME)));
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

                // Dimension and preset rows must show members in some way, so display type NO is
                // rejected.
                if (FieldTypeEnum.EXT != fieldTypeEnum && FieldTypeEnum.ENUM != fieldTypeEnum
                        && PositionInfo.FloatMemDisplayPattern.NO.getIndex() == dyo.getInt(MEMSHOWTYPE)) {
                    //成员显示方式
                    throw new KDBizException(ResManager
                            .loadKDString("多维和预置字段成员显示方式必须设置为有效的值。", "NewExtendDataAreaRankSettingPlugin_14", "fi-bcm-formplugin", new Object[0]));
                }

                // Fixed rows are skipped. A non-zero priority seen twice sets the flag.
                if (!isUnFloat && 0 != dyo.getInt(SORTPRIORITY)) {
                    if (!sortprioritySet.add(dyo.getInt(SORTPRIORITY))) {
                        flag.set(true);
                    }
                }

                if (!isUnFloat && SortInfo.SortType.NO.getIndex() != dyo.getInt(SORTORDER)) {
                    sortOrderList.add(dyo.getInt(SORTORDER));
                }
            });

            // With two or more sorted rows, each needs its own non-zero priority. For example, A
            // at priority 1 and B at priority 0 give two sorted rows but one distinct priority, so
            // the save fails. A single sorted row may keep 0.
            if (flag.get() || sortOrderList.size() >= 2 && sortOrderList.size() != sortprioritySet.size()) {
                throw new KDBizException(ResManager.loadKDString("缺失排序优先级或排序优先级设置重复。", "NewExtendDataAreaRankSettingPlugin_12", "fi-bcm-formplugin",
                        new Object[0]));
            }

            if (getPageCache().get("exttopsetting") != null) {
                Tuple<String, Integer, Map<String, String>> tuple = (Tuple<String, Integer, Map<String, String>>) ObjectSerialUtil
                        .deSerializedBytes(getPageCache().get("exttopsetting"));
                TemplateExtendModelRefUtil.checkOtherShowSetting(getNumberMap(), selectFields, tuple.p3);
            }

            if (!isOnlyReadOrQueryTm) {
                // The selection is read again from the cache here, so fixed dimension columns
                // count in the repeat check.
                List<String> cols = getSelectFields();

                PositionInfo ps = null;
                if (getPageCache().get("ps") != null) {
                    ps = (PositionInfo) SerializationUtils.deSerializeFromBase64(getPageCache().get("ps"));
                }

                String extNum = "";
                if (extendsModel != null) {
                    extNum = extendsModel.getNumber();
                }

                TemplateExtendModelRefUtil.checkRepeatExtDataModel(getSpreadModel(), ps, cols, extNum);

            }
        }

    }

    /**
     * Loads the extension model by the id passed in on every call. It is null when the form was
     * opened without one.
     */
    private ExtendsModel getExtendsModel() {
        if (this.getFormCustomParam("extenddatamodel") == null) {
            return null;
        }
        Long extId = (Long) this.getFormCustomParam("extenddatamodel");
        return new ExtendsModel().getExtendsModel(extId);
    }

    /**
     * Deserializes on every call, so callers get a copy, and changes to it are not written back.
     * When nothing is cached yet, it returns an empty map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, DynaEntityObject> getNumberMap() {
        if (getPageCache().get(CODEMAPPINGMEMBER) != null) {
            return (Map<String, DynaEntityObject>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CODEMAPPINGMEMBER));
        }
        return new LinkedHashMap<>(16);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getControlSignMap() {
        if (getPageCache().get(CODEMAPPINGCONTROL) != null) {
            return (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CODEMAPPINGCONTROL));
        }
        return new HashMap<>(16);
    }

    /**
     * Byte-serializes the object into the page cache, which the getters above read back with
     * ObjectSerialUtil.
     */
    private void updateNumberCache(String type, Object obj) {
        getPageCache().put(type, ObjectSerialUtil.toByteSerialized(obj));
    }

    /**
     * The page is stored first and then pushed to the view, so later requests see the same areas.
     */
    private void commomAction(Page page) {

        setPage(this.getView(), page, true);
        page.updatePage(getView());
    }

    /**
     * Turns saved scopes into the multi-F7 result used for range text and for the cached JSON,
     * within the current model.
     */
    private MultiF7Results buildParam(List<DynaMembScopeInfo> dynaMembScopeInfoList) {
        return MultiF7Results.buildParam(this.getModelId(), dynaMembScopeInfoList);
    }

    /**
     * Row type stored as its index in the grid's type column. It drives cell locking, change
     * detection and how saveDataToParent stores each row.
     */
    public enum FieldTypeEnum {
        /**
         * 字段分类 0-预置字段，1-多维字段，2-扩展字段,3-枚举字段
         */
        PRE(0), DIM(1), EXT(2), ENUM(3);

        private FieldTypeEnum(int idx) {
            this.index = idx;
        }

        private int index;

        /**
         * Linear lookup by stored index, which returns null for an index with no matching
         * constant.
         */
        public static FieldTypeEnum getFieldTypeEnum(int index) {
            for (FieldTypeEnum typeEnum : FieldTypeEnum.values()) {
                if (typeEnum.getIndex() == index) {
                    return typeEnum;
                }
            }
            return null;
        }

        public int getIndex() {
            return index;
        }
    }
}

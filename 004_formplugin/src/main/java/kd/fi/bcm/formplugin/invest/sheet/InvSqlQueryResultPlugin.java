/*
 * Shows the result of a query described by parameters from the opening page, and exports that
 * result to an Excel workbook. When new data is created, it reads a Base64-serialized map of field
 * keys to column captions, an entity name, a row limit and a JSON filter array from the form's
 * custom parameters. It then builds one grid column per map entry, runs the query through LogORM
 * and loads the rows into the entry grid in one batch. The column keys are kept in the page cache
 * so the export button can rebuild the header and read every row in the same column order. Combo
 * fields show their item names instead of their stored values.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dataquery.MainQueryPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * sql查询表单
 */
public class InvSqlQueryResultPlugin extends MainQueryPlugin implements DynamicPage {
    /**
     * Key of the dynamic entry that is created in createTable, filled in fillData and read back in
     * handleExportData, so all three must use the same key.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_MSG = "msgflex";
    private static final String TOOLBAR = "advcontoolbarap";
    private static final String TAB_AP = "tabap";
    private static final String COL_NAMES = "colNames";
    private static final String ENTITY_TYPE = "entityType";
    private static final String LIMIT = "limit";
    private static final String FILTER = "filter";
    private static final String LEFT = "left";
    private static final String MIDDLE = "middle";
    private static final String RIGHT = "right";

    private static final String TEXT_AREA = "infomationtextarea";
    private static final String BTN_EXPORT = "btn_export";
    private static final String DOWNLOAD = "download";
    /**
     * Width given to every generated column.
     */
    private static final String VALUE = "10%";
    private static final String NEW_EDIT_VIEW = "new,edit,view";
    private static final String NAME = "name";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //事件注册
        this.addItemClickListeners(TOOLBAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The message panel starts hidden.
        getView().setVisible(Boolean.FALSE, KEY_MSG);

        //需要隐藏sql时，隐藏sql页签及工具栏
        if (isHideSql()) {
            // Setting hideNav on the tab control hides its tab navigation, and the toolbar with
            // the export button is hidden too.
            Map<String, Object> map = new HashMap<>(1);
            //不显示sql页签
            map.put("hideNav", true);
            this.getView().updateControlMetadata(TAB_AP, map);
            this.getView().setVisible(false, TOOLBAR);
        }

        // 通过前置页面传回来的参数转换为map
        Map<String, String> colNameMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64((String) getFormCustomParam(COL_NAMES));
        // 获取需要查询的实体
        String entityType = (String) this.getFormCustomParam(ENTITY_TYPE);
        // 获取需要查询的条数
        int limit = (int) this.getFormCustomParam(LIMIT);
        // These keys serve as the query's select list, the fill order in fillData and the cached
        // export order, so columns and values line up only because each step iterates this same
        // key set.
        Set<String> colNames = colNameMap.keySet();
        //过滤条件
        JSONArray filter = (JSONArray) getFormCustomParam(FILTER);
        // 查询实体
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        // The entity's properties are used later to tell date fields (for filters) and combo
        // fields (for display names) apart from plain fields.
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        //构建查询条件
        QFBuilder qfBuilder = buildQfBuilder(properties, filter);
        // 根据前置页面传回来的map，创建表格头
        createTable(colNameMap);
        // 执行sql并通过结果集填充表格
        try (DataSet dataSet = executeSql(entityType, colNames, qfBuilder, limit)) {
            // The data set is closed by try-with-resources once every row has been copied into the
            // grid.
            fillData(dataSet, colNames, properties);
        }
        // 缓存列名，用于导出
        autoInCache(COL_NAMES, Lists.newArrayList(colNameMap.keySet()));
    }

    /**
     * Each filter element is a JSON object whose left is the field, middle the comparison and
     * right the value, and all of them are joined with and; an empty array gives a builder with no
     * conditions. For example {"left":"status","middle":"=","right":"A"} becomes and("status",
     * "=", "A").
     */
    private QFBuilder buildQfBuilder(DataEntityPropertyCollection properties, JSONArray filter) {
        QFBuilder qfBuilder = new QFBuilder();
        filter.forEach(obj -> {
            JSONObject jsonObject = (JSONObject) obj;
            String field = jsonObject.getString(LEFT);
            // A field that is not a property of the entity gives no DateTimeProp here, so its
            // value is passed as raw JSON.
            IDataEntityProperty property = properties.get(field);
            if (property instanceof DateTimeProp) {
                // Date fields read right with getDate so the condition gets a Date rather than the
                // raw JSON value.
                qfBuilder.and(field, jsonObject.getString(MIDDLE), jsonObject.getDate(RIGHT));
            } else {
                qfBuilder.and(field, jsonObject.getString(MIDDLE), jsonObject.get(RIGHT));
            }
        });
        return qfBuilder;
    }

    @Override
    protected void setMsg(String msg) {
        // Messages go into the information text area field of the model.
        this.getModel().setValue(TEXT_AREA, msg);
    }

    // 执行sql 并返回结果集
    private DataSet executeSql(String entityType, Collection<String> colNames, QFBuilder qfBuilder, int limit) {
        LogORM logORM = LogORM.create();
        // Rows are fetched starting at 0 with at most limit rows; the select list is the
        // comma-joined keys, so keys id and name give "id,name".
        return logORM.queryDataSet(entityType, String.join(",", colNames), qfBuilder.toArray(), 0, limit);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the export button is handled here; an empty url adds no download action, and an
        // empty grid makes handleExportData throw.
        if (BTN_EXPORT.equals(evt.getItemKey())) {
            String url = this.handleExportData();
            if (StringUtils.isNotEmpty(url)) {
                getClientViewProxy().addAction(DOWNLOAD, url);
            }
        }
    }

    /**
     * 根据列映射动态创建表格，key为字段标识，value为列显示名称
     *
     * @param cols 字段标识到列名的映射
     */
    private void createTable(Map<String, String> cols) {
        // Builds a page holding one dynamic entry with a text column per map entry, in the map's
        // iteration order, then sets the page on the view and pushes it with updatePage.
        Page page = new Page();
        DynamicEntry entry = new DynamicEntry(KEY_ENTRYENTITY);
        //设置宽度
        LocaleString width = new LocaleString(VALUE);
        // 遍历动态创建表格 设置宽度
        cols.forEach((sign, name) -> {
            //添加列
            Element element = buildColEditElement(name, sign, width, 1);
            entry.addElement(element);
        });
        page.addEntry(entry);
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * 创建列
     */
    private Element buildColEditElement(String name, String sign, LocaleString width, int editStyle) {
        // The caption becomes the column title and sign becomes the field key; every column gets
        // the same width and the lock string, and editStyle is always 1 from createTable.
        Element element;
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        textEditElement.setLock(NEW_EDIT_VIEW);
        element = textEditElement;
        return element;
    }

    /**
     * 填充数据
     *
     * @param entryData sql执行结果集
     */
    private void fillData(DataSet entryData, Collection<String> colNames, DataEntityPropertyCollection properties) {
        // Rows are added between beginInit and endInit, and the grid is refreshed only once, by
        // updateView, after all rows are in.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        //批量插入数据
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // Maps a column key to that combo field's value-to-name map; columns that are not combos
        // have no entry.
        Map<String, Map<String, Object>> sign2Combo = new HashMap<>(16);
        //结果集中字段顺序和colNames一致
        for (String colName : colNames) {
            vs.addField(colName);
            IDataEntityProperty property = properties.get(colName);
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                // If two combo items share a value, the merge function keeps the first name.
                Map<String, Object> comboMap = comboProp.getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName, (v1, v2) -> v1));
                sign2Combo.put(colName, comboMap);
            }
        }
        //填充数据到VS
        fillDataToVs(colNames, entryData, vs, sign2Combo);
        //设置VS数据到缓存实体
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView(KEY_ENTRYENTITY);
    }

    // 将数据填充到tableValue
    // 按colNames顺序填充，保持结果集与vs结构一致
    private void fillDataToVs(Collection<String> colNames, DataSet entryData, TableValueSetter vs, Map<String, Map<String, Object>> sign2Combo) {
        // Each data set row becomes an array sized to the column count, filled in the same order
        // as the addField calls. Values are looked up as strings: with combo items {"1":"Open"}, a
        // stored 1 becomes "Open", while a stored 3 that matches no item stays 3. Columns that are
        // not combos use an empty map, so their values pass through unchanged.
        while (entryData.hasNext()) {
            Row row = entryData.next();
            Object[] rowData = new Object[colNames.size()];
            int i = 0;
            for (String colName : colNames) {
                Object o = row.get(colName);
                rowData[i] = sign2Combo.getOrDefault(colName, Collections.emptyMap()).getOrDefault(String.valueOf(o), o);
                i++;
            }
            vs.addRow(rowData);
        }
    }

    //获取pagecache中缓存的列名
    private List<String> getColNames() {
        // When nothing is cached under the column key, an empty list is returned, and the export
        // then writes a header row with no cells.
        String cloNamesCache = this.getPageCache().get(COL_NAMES);
        if (StringUtil.isEmptyString(cloNamesCache)) {
            return new ArrayList<>(20);
        }
        return (List<String>) ObjectSerialUtil.deSerializedBytes(cloNamesCache);
    }

    /**
     * 处理文件导出
     */
    public String handleExportData() {
        // Throws a business exception when the grid has no rows, so callers only get a url for a
        // workbook that contains data.
        DynamicObjectCollection toExportData = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_ENTRYENTITY);
        if (toExportData == null || toExportData.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有可导出的数据", "InvSqlQueryResultPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        // The workbook is closed by try-with-resources, and an IOException is rethrown as a
        // system-error KDException.
        try (XSSFWorkbook workBook = new XSSFWorkbook()) {
            XSSFCellStyle style = workBook.createCellStyle();
            //对齐方式设置
            style.setAlignment(HorizontalAlignment.LEFT);
            //垂直居中
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            CellStyle headerStyle = workBook.createCellStyle();
            //对齐方式设置
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            //垂直居中
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            //设置边框
            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);

            // 设置前景色及下边框颜色（颜色索引0）
            short foregroundColor = 0;
            headerStyle.setFillForegroundColor(foregroundColor);
            short bottomBorderColor = foregroundColor;
            headerStyle.setBottomBorderColor(bottomBorderColor);
            headerStyle.setLocked(true);
            XSSFSheet xssfSheet = workBook.createSheet();
            List<String> headerList = this.getColNames();
            int rowNum = 0;
            XSSFRow headerRow1 = xssfSheet.createRow(rowNum);
            // Captions are read again from the form parameter; the cached key is lowercased with
            // Locale.ENGLISH before lookup and used as the caption when the map is absent or has
            // no match, so a key BillNo looks up billno.
            Map<String, String> colNames = (Map<String, String>) SerializationUtils.deSerializeFromBase64((String) getFormCustomParam(COL_NAMES));
            for (int i = 0; i < headerList.size(); i++) {
                XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                String headName = headerList.get(i);
                cell.setCellValue(colNames == null ? headName : colNames.getOrDefault(headName.toLowerCase(Locale.ENGLISH), headName));
                cell.setCellStyle(headerStyle);
            }
            rowNum++;
            // Selected rows are exported if any are selected, otherwise every row from 0 to size
            // minus 1; with selection [2, 5] only those two rows are written, at sheet rows 1 and
            // 2.
            List<Integer> selectRows = entryGrid.getSelectRows().length > 0 ? Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toList()) : IntStream.range(0, toExportData.size()).boxed().collect(Collectors.toList());
            for (Integer r : selectRows) {
                DynamicObject rowData = toExportData.get(r);
                List<Object> row = Lists.newArrayListWithExpectedSize(headerList.size());
                for (int i = 0; i < headerList.size(); i++) {
                    row.add(rowData.get(headerList.get(i)));
                }
                XSSFRow xssfRow = xssfSheet.createRow(rowNum);
                for (int j = 0; j < row.size(); j++) {
                    XSSFCell cell = xssfRow.createCell(j);
                    Object cellData = row.get(j);
                    // Reference values are written as their name property; other non-null values
                    // are written as text cut to the Excel 2007 maximum text length, and null
                    // values leave the cell empty but still styled.
                    if (cellData instanceof DynamicObject) {
                        cell.setCellValue(((DynamicObject) cellData).getString(NAME));
                    } else if (cellData != null) {
                        cell.setCellValue(cellData.toString().substring(0,Math.min(SpreadsheetVersion.EXCEL2007.getMaxTextLength(),cellData.toString().length())));
                    }
                    cell.setCellStyle(style);
                }
                rowNum++;
            }
            // The workbook is saved under a localized file name, and the returned url is what
            // itemClick sends to the client as a download action.
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("查询结果", "InvSqlQueryResultPlugin_2", "fi-bcm-formplugin", new Object[0]));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
        }
    }
}

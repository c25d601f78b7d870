/*
 * Shows the extended-data sync log entries for one model and dimension string, both passed as form
 * parameters, in a read-only grid whose columns are built at runtime. afterCreateNewData queries
 * the logs and collects the columns: a fixed set, then the dimension and ext fields of the first
 * log's extension model. It then builds the entry's field metadata and fills one grid row per log
 * row. getExtDataModel puts the ExtendsModel into ThreadCache under "extendsModel" and
 * getAllColValues reads it back, so the column step must run before the data step on the same
 * thread. Each column is a tuple of field key, caption and a "text"/"num" tag.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 联查同步日志
 */
public class LinkQueryLogPanelPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    /**
     * Entry key shared by the metadata builder, the batch row creation and the final view refresh,
     * so all three must agree.
     */
    private static final String EXT_ENTRY_ENTITY = "entryentity";
    private static final String SPLIT = "-";

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection logs = getLogData();
        List<Tuple<String, String, String>> defaultCols = getDefaultCols();
        // Only the first log's extension model defines the extra columns, so this assumes the
        // query returned at least one row and that all rows share that model.
        defaultCols.addAll(getExtDataModel(logs.get(0).getLong("extendsmodel.id")));
        // 构建分录字段
        buildEntryMeta(defaultCols);
        // The metadata must be registered by buildEntryMeta first, because the rows set here are
        // keyed by the field keys it created.
        initExtEntryData(defaultCols, logs);// 分录填充数据
    }

    /**
     * 获取所有维度字段信息
     */
    private List<Tuple<String, String, String>> getExtDataModel(final long dataModelId) {
        // Dimension fields become text columns. Ext fields become "num" columns when their mapped
        // storage column contains "numext", and "text" columns otherwise.
        List<Tuple<String, String, String>> cols = new ArrayList<>(10);
        ExtendsModel extendsModel = new ExtendsModel(dataModelId);
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                cols.add(Tuple.create(fieldEntry.getDimension().getNumber(), fieldEntry.getDimension().getName(), "text"));
            } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                if (fieldEntry.getExtField().getMapped().contains("numext")) {
                    cols.add(Tuple.create(fieldEntry.getExtField().getNumber(), fieldEntry.getExtField().getName(), "num"));
                } else {
                    cols.add(Tuple.create(fieldEntry.getExtField().getNumber(), fieldEntry.getExtField().getName(), "text"));
                }

            }
        }
        // Cached for getAllColValues, which reads the model back from ThreadCache rather than
        // receiving it as a parameter.
        ThreadCache.put("extendsModel", extendsModel);
        return cols;
    }

    /**
     * 默认获取字段信息
     */
    private List<Tuple<String, String, String>> getDefaultCols() {
        // The fourteen fixed columns, in display order. Each key here must equal a key that
        // getAllColValues puts into the row map, or that column stays empty. The "org" column uses
        // the entity dimension caption, while the entity dimension key is captioned as the source
        // organization.
        List<Tuple<String, String, String>> cols = new ArrayList<>(10);
        cols.add(Tuple.create("bizrule", ResManager.loadKDString("规则", "LinkQueryLogPanelPlugin_0", "fi-bcm-formplugin", new Object[0]), "text"));
        cols.add(Tuple.create("extmodel", ResManager.loadKDString("拓展维模型", "LinkQueryLogPanelPlugin_1", "fi-bcm-formplugin", new Object[0]), "text"));
        cols.add(Tuple.create("extfield", ResManager.loadKDString("拓展数据字段", "LinkQueryLogPanelPlugin_2", "fi-bcm-formplugin", new Object[0]), "text"));
        cols.add(Tuple.create(DimEntityNumEnum.SCENARIO.getNumber().toLowerCase(), DimEntityNumEnum.SCENARIO.getName(), "text"));
        cols.add(Tuple.create(DimEntityNumEnum.YEAR.getNumber().toLowerCase(), DimEntityNumEnum.YEAR.getName(), "text"));
        cols.add(Tuple.create(DimEntityNumEnum.PERIOD.getNumber().toLowerCase(), DimEntityNumEnum.PERIOD.getName(), "text"));
        cols.add(Tuple.create("org", DimEntityNumEnum.ENTITY.getName(), "text"));
        cols.add(Tuple.create(DimEntityNumEnum.CURRENCY.getNumber().toLowerCase(), DimEntityNumEnum.CURRENCY.getName(), "text"));
        cols.add(Tuple.create(DimEntityNumEnum.PROCESS.getNumber().toLowerCase(), DimEntityNumEnum.PROCESS.getName(), "text"));
        cols.add(Tuple.create(DimEntityNumEnum.AUDITTRIAL.getNumber().toLowerCase(), DimEntityNumEnum.AUDITTRIAL.getName(), "text"));
        cols.add(Tuple.create(DimEntityNumEnum.ENTITY.getNumber().toLowerCase(), ResManager.loadKDString("来源组织", "LinkQueryLogPanelPlugin_3", "fi-bcm-formplugin", new Object[0]), "text"));
        cols.add(Tuple.create("creator", ResManager.loadKDString("同步人", "LinkQueryLogPanelPlugin_4", "fi-bcm-formplugin", new Object[0]), "text"));
        cols.add(Tuple.create("createdate", ResManager.loadKDString("同步时间", "LinkQueryLogPanelPlugin_5", "fi-bcm-formplugin", new Object[0]), "text"));
        cols.add(Tuple.create("money", ResManager.loadKDString("金额", "LinkQueryLogPanelPlugin_6", "fi-bcm-formplugin", new Object[0]), "text"));
        return cols;
    }

    /**
     * 获取日志数据
     */
    private DynamicObjectCollection getLogData() {
        // Both filters come from form custom parameters, so the form must be opened with "modelD"
        // and "dimStr" set.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getFormCustomParam("modelD")));
        qfBuilder.add(new QFilter("dimstr", "=", getFormCustomParam("dimStr")));
        // Entry-level fields are selected alongside header fields, so each result row carries one
        // entry's scenario, year, period, org, currency, process, audit trail, entity, money and
        // data/databus ids, which getAllColValues reads per row.
        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_extendsynlog", "bizrule.number,bizrule.name,"
                        + "extendsmodel.id,extendsmodel.number,extendsmodel.name,"
                        + "creater.name,createdate,"
                        + "extendmember.number,extendmember.name,"
                        + "entryentity.scenario, entryentity.year, entryentity.period,entryentity.org,entryentity.currency,entryentity.process,entryentity.audittrail,entryentity.entity,"
                        + "entryentity.money,entryentity.databus,entryentity.data",
                qfBuilder.toArray());
        return logs;
    }

    /**
     * 构建分录字段模型数据
     */
    private void buildEntryMeta(final List<Tuple<String, String, String>> cols) {
        Page page = new Page();
        DynamicEntry entry = new DynamicEntry(EXT_ENTRY_ENTITY);
        LocaleString wl = new LocaleString(90 / cols.size() + "%");
        for (Tuple<String, String, String> col : cols) {
            String number = col.p1;
            String name = col.p2;
            String type = col.p3;
            // The field key is lowercased, matching the lowercased keys used when registering and
            // setting values in initExtEntryData and fillSetter.
            TextEditElement element = new TextEditElement(name, number.toLowerCase(), "");
            // Every column is a text editor locked in the new, edit and view states, so numeric
            // ext values are also shown as formatted strings.
            element.setEditStyle(1);
            element.setWidth(new LocaleString("10%"));
            element.setLock("new,edit,view");
            entry.addElement(element);
        }
        page.addEntry(entry);
        // The page is attached to the view first and then pushed to the client, so the new entry
        // fields exist before any rows are created.
        setPage(getView(), page);
        page.updatePage(getView());
    }

    private TextEditElement buildColEditElement(String number, String name, String type) {
        TextEditElement textEditElement = new TextEditElement(name, number, "");
        textEditElement.setEditStyle(1);
        return textEditElement;
    }

    /**
     * 表格填充数据
     */
    private void initExtEntryData(final List<Tuple<String, String, String>> cols, final DynamicObjectCollection logs) {
        // The batch insert runs between beginInit and endInit, and the entry is refreshed only
        // after the data model leaves init mode.
        getModel().beginInit();
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) getModel();
        TableValueSetter vs = new TableValueSetter();
        List<Map<String, String>> values = getAllColValues(logs);

        for (Tuple<String, String, String> col : cols) {
            // Fields are registered in the same order and with the same lowercased keys as the
            // metadata columns.
            vs.addField(col.p1.toLowerCase());
        }
        vs = fillSetter(cols, values, vs);
        abstractFormDataModel.batchCreateNewEntryRow(EXT_ENTRY_ENTITY, vs);
        abstractFormDataModel.endInit();
        getView().updateView(EXT_ENTRY_ENTITY);
    }

    /**
     * 获取表格所有字段的值
     */
    private List<Map<String, String>> getAllColValues(final DynamicObjectCollection logs) {
        List<Map<String, String>> res = new ArrayList<>(10);
        // Set by getExtDataModel earlier in afterCreateNewData. If the thread cache lacks it, the
        // later calls on extendsModel fail.
        ExtendsModel extendsModel = (ExtendsModel) ThreadCache.get("extendsModel");

        // 根据日志的 DATA(BUSIID)和扩展维模型查询拓展数据信息
        Map<Long, Map<String, Object>> extDataMap = this.getExtDataResultByLogs(logs, extendsModel);

        for (DynamicObject dyn : logs) {
            Map<String, String> values = new HashMap<>(16);
            values.put("bizrule", dyn.getString("bizrule.number") + SPLIT + dyn.getString("bizrule.name"));
            values.put("extmodel", dyn.getString("extendsmodel.number") + SPLIT + dyn.getString("extendsmodel.name"));
            values.put("extfield", dyn.getString("extendmember.number") + SPLIT + dyn.getString("extendmember.name"));
            // Member ids from the log row are resolved to number-name pairs, for example
            // "S1-Actual". Scenario, year, period, entity and audit trail lookups take the model
            // id, while process and currency take the model number.
            IDNumberTreeNode scenarioNode = MemberReader.findScenaMemberById(getModelId(), dyn.getLong("entryentity.scenario"));
            values.put(DimEntityNumEnum.SCENARIO.getNumber().toLowerCase(), scenarioNode.getNumber() + SPLIT + scenarioNode.getName());
            IDNumberTreeNode yearNode = MemberReader.findFyMemberById(getModelId(), dyn.getLong("entryentity.year"));
            values.put(DimEntityNumEnum.YEAR.getNumber().toLowerCase(), yearNode.getNumber() + SPLIT + yearNode.getName());
            IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(getModelId(), dyn.getLong("entryentity.period"));
            values.put(DimEntityNumEnum.PERIOD.getNumber().toLowerCase(), periodNode.getNumber() + SPLIT + periodNode.getName());

            IDNumberTreeNode processNode = MemberReader.findProcessMemberById(MemberReader.findModelNumberById(getModelId()), dyn.getLong("entryentity.process"));
            values.put(DimEntityNumEnum.PROCESS.getNumber().toLowerCase(), processNode.getNumber() + SPLIT + processNode.getName());

            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), dyn.getLong("entryentity.org"));
            String orgName = orgNode.getName();
            String orgNum = orgNode.getNumber();
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(), dyn.getLong("entryentity.entity"));
            String entityName = entityNode.getName();
            String entityNum = entityNode.getNumber();
            // For relation processes the org cell joins both parties with an underscore. For
            // example, org "A1-Parent" and entity "B2-Child" give "A1-Parent_B2-Child". Otherwise
            // only the org is shown.
            if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                values.put("org", orgNum + SPLIT + orgName + '_' + entityNum + SPLIT + entityName);
            } else {
                values.put("org", orgNum + SPLIT + orgName);
            }

            values.put(DimEntityNumEnum.ENTITY.getNumber().toLowerCase(), entityNum + SPLIT + entityName);

            IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelId()), dyn.getLong("entryentity.currency"));
            values.put(DimEntityNumEnum.CURRENCY.getNumber().toLowerCase(), currencyNode.getNumber() + SPLIT + currencyNode.getName());

            IDNumberTreeNode auditNode = MemberReader.findMemberById(getModelId(), "bcm_audittrialmembertree", dyn.getLong("entryentity.audittrail"));
            values.put(DimEntityNumEnum.AUDITTRIAL.getNumber().toLowerCase(), auditNode.getNumber() + SPLIT + auditNode.getName());

            // Read from "creater.name", the spelling selected in getLogData.
            values.put("creator", dyn.getString("creater.name"));
            // The sync time is formatted as a date-time, while ext Date values in getValueStr use
            // the date-only format.
            values.put("createdate", DateTimeUtils.format(dyn.getDate("createdate")));
            values.put("money", dyn.getString("entryentity.money"));

            long dataId = dyn.getLong("entryentity.data");
            long dataBusId = dyn.getLong("entryentity.databus");
            // The data id is tried first, then the databus id, because getExtDataResultByLogs keys
            // results by only one of them depending on group type. With no match the map is empty
            // and all extension columns of this row stay unset.
            Map<String, Object> extData = extDataMap.getOrDefault(dataId, extDataMap.getOrDefault(dataBusId, new HashMap<>(0)));

            if (!extData.isEmpty()) {
                for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
                    if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                        // Stored dimension values are member numbers, looked up in the model's
                        // dimension. If no member matches, the column is left unset instead of
                        // showing the raw value.
                        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), fieldEntry.getDimension().getNumber(), this.getValueStr(extData.get(fieldEntry.getDimension().getNumber())));
                        if (node != IDNumberTreeNode.NotFoundTreeNode) {
                            // The key is the dimension number in its original case, which is the
                            // same key getExtDataModel used for the column, so fillSetter finds
                            // it.
                            values.put(fieldEntry.getDimension().getNumber(), node.getNumber() + SPLIT + node.getName());
                        }
                    } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                        values.put(fieldEntry.getExtField().getNumber(), this.getValueStr(extData.get(fieldEntry.getExtField().getNumber())));
                    }
                }
            }
            res.add(values);
        }
        return res;
    }

    private Map<Long, Map<String, Object>> getExtDataResultByLogs(final DynamicObjectCollection logs, final ExtendsModel extendsModel) {
        // The group type decides which log id keys the extended data. COMMON models use
        // entryentity.data, and every other group type uses entryentity.databus. The lookup in
        // getAllColValues tries both ids, so either key resolves.
        String field = ExtendDimGroupType.COMMON.getIndex().equals(extendsModel.getExtendsGroupType()) ? "entryentity.data" : "entryentity.databus";

        // Ids of zero are dropped. Repeated ids are harmless in the "in" filter, and each row's
        // values land in one map entry.
        List<Long> ids = logs.stream().filter(log -> log.getLong(field) != 0).map(dyn -> dyn.getLong(field)).collect(Collectors.toList());
        // With no usable ids the query is skipped, and every row later falls back to an empty ext
        // map.
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Long, Map<String, Object>> resultMap = new HashMap<>(16);

        // Scoped by the model's short number, the extension group number and the model number. It
        // selects every dimension and ext field of the model, filtered to the collected record
        // ids.
        EdQueryComInfo queryComInfo = new EdQueryComInfo(MemberReader.findModelSNumberById(getModelId()), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        queryComInfo.setDimselects(extendsModel.getDimFieldEntry().stream()
                .map(ext -> ext.getDimension().getNumber()).toArray(String[]::new));
        queryComInfo.setExtselects(extendsModel.getExtFieldEntry().stream()
                .map(ext -> ext.getExtField().getNumber()).toArray(String[]::new));
        // Together with getOriginalValue below, values come back in their stored form, which
        // getValueStr formats afterward.
        queryComInfo.setQueryOriData(true);
        queryComInfo.setCustomFilter(new QFilter("id", "in", ids));
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryComInfo);
        while (edResultSet.next()) {
            EDRow row = edResultSet.getRow();
            List<EDColumn> colMetaDatas = edResultSet.getMetaData().getColMetaDatas();
            long pkId = row.getPkId();
            Map<String, Object> valueMap = new HashMap<>(16);
            for (EDColumn colMetaData : colMetaDatas) {
                // Values are keyed by the column metadata name. getAllColValues reads them back by
                // dimension number and ext field number, so these names must match.
                valueMap.put(colMetaData.getMdName(), row.getOriginalValue(colMetaData.getMdName()));
            }
            // The map is keyed by record primary key, matching the data or databus id read from
            // each log row. A repeated key would keep the last row read.
            resultMap.put(pkId, valueMap);
        }
        return resultMap;
    }

    /**
     * 添加行
     */
    private TableValueSetter fillSetter(final List<Tuple<String, String, String>> cols, final List<Map<String, String>> values, TableValueSetter vs) {
        // The row index grows once per value map, so n logs produce rows 0 to n-1 in query order.
        // Keys absent from a map set that cell to null.
        int index = 0;
        for (Map<String, String> value : values) {
            for (Tuple<String, String, String> col : cols) {
                // Values are read with the column key in its original case but written under the
                // lowercased field key. This is why the row maps and the column tuples must use
                // identical keys.
                vs.set(col.p1.toLowerCase(), value.get(col.p1), index);
            }
            index++;
        }
        return vs;
    }

    /**
     * 获取模型id
     *
     * @return 模型id
     */
    @Override
    public long getModelId() {
        // The "modelD" parameter must hold a Long. The cast unboxes it, so a missing parameter or
        // another numeric type makes this call fail.
        return (long) getFormCustomParam("modelD");
    }


    /**
     * Converts a raw extended-data value to display text, returning "" for null. BigDecimal drops
     * trailing zeros without exponent notation, so 12.500 gives "12.5" and 1E+3 gives "1000".
     * Dates use the date-only format, and everything else uses toString.
     */
    private String getValueStr(Object value) {
        String str = "";
        if (value == null) {
            return str;
        }
        if (value instanceof BigDecimal) {
            str = ((BigDecimal) value).stripTrailingZeros().toPlainString();
        } else if (value instanceof Date) {
            str = DateTimeUtils.formatDate((Date) value);
        } else {
            str = value.toString();
        }
        return str;
    }

}

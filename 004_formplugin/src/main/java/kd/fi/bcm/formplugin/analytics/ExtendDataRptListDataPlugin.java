/*
 * Builds the extended-data analytics report from the report filter and the custom parameters
 * extendDataEntity and extendsModel, both of which must be present. query collects the selected
 * members and calls buildQueryCommand. That method turns entity ids into numbers, translates
 * currencies per entity and picks which dimension and extended columns to select, leaving out
 * those hidden in the saved grid configuration; getDimFieldMapped maps dimension numbers to grid
 * field keys for that. query then runs the command, stores the row count in ThreadCache under
 * "amount" and renames columns so they match the grid's field keys.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.ExtDataQueryFactory;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @desc:扩展数据报表
 **/
public class ExtendDataRptListDataPlugin extends AbstractReportListDataPlugin {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtendDataRptListDataPlugin.class);
    public static final String MODEL = "model";
    public static final String MUL_ENTITY = "mulentity";
    public static final String MUL_SCENARIO = "mulscenario";
    public static final String MUL_YEAR = "mulyear";
    public static final String MUL_PERIOD = "mulperiod";
    public static final String MUL_CURRENCY = "mulcurrency";
    /**
     * Suffix given to the aliases in DIM_KEYS when query renames columns; buildQueryCommand checks
     * hidden field keys with the same suffix, so both places must change together.
     */
    protected static final String FIX = "_fix";
    /**
     * Signs of the four system dimensions that are always candidates for selection and whose
     * output columns get the FIX suffix.
     */
    private static final List<String> DIM_KEYS = Lists.newArrayList(
            SysDimensionEnum.Scenario.getSign(),
            SysDimensionEnum.Year.getSign(),
            SysDimensionEnum.Period.getSign(),
            SysDimensionEnum.Currency.getSign()
    );

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        //自定义参数(扩展数据实体)
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        // Throws NullPointerException when the caller did not put extendDataEntity into the custom
        // parameters.
        String extendDataEntity = customParam.get("extendDataEntity").toString();
        // The common filter is looked up by the extended data entity name and may be null, in
        // which case no custom filter is applied.
        QFilter commonFilter = reportQueryParam.getFilter().getCommFilter().get(extendDataEntity);
        //模型
        String modelNumber = reportQueryParam.getFilter().getDynamicObject("model").getString("shownumber");
        // The model's show number names the query command, while its id is used for member lookups
        // and currency translation.
        long modelId = reportQueryParam.getFilter().getDynamicObject(MODEL).getLong("id");
        //实体
        List<String> entities = new ArrayList<>(10);
        // Groups selected entity ids by number, since several selected members can share one
        // number; the map is handed to the command as the multi-org mapping.
        Map<String, List<Long>> entityNumMap = new HashMap<>(16);
        reportQueryParam.getFilter().getDynamicObjectCollection(MUL_ENTITY).forEach(ent -> {
            entities.add(ent.getString("id"));
            List<Long> ids = entityNumMap.computeIfAbsent(ent.getString("number"), v -> new ArrayList<>(10));
            ids.add(ent.getLong("id"));
        });
        //场景
        List<String> scenarios = reportQueryParam.getFilter().getDynamicObjectCollection(MUL_SCENARIO).stream().map(ent -> ent.getString("number")).collect(Collectors.toList());
        //年
        List<String> years = reportQueryParam.getFilter().getDynamicObjectCollection(MUL_YEAR).stream().map(ent -> ent.getString("number")).collect(Collectors.toList());
        //期间
        List<String> periods = reportQueryParam.getFilter().getDynamicObjectCollection(MUL_PERIOD).stream().map(ent -> ent.getString("number")).collect(Collectors.toList());
        //币种
        List<String> currencies = reportQueryParam.getFilter().getDynamicObjectCollection(MUL_CURRENCY).stream().map(ent -> ent.getString("number")).collect(Collectors.toList());
        //流程
        String processNumber = reportQueryParam.getFilter().getDynamicObject("process_new").getString("number");
        //审计调整数
        String auditNumber = reportQueryParam.getFilter().getDynamicObject("audittrail").getString("number");
        // Process and audit trail filter items must be set, otherwise getDynamicObject returns
        // null and getString fails.
        EdQueryComInfo edQueryComInfo = buildQueryCommand(modelId, modelNumber, entities, processNumber, scenarios, years, periods, currencies, auditNumber, entityNumMap);
        // With no entity, or with neither dimension nor extended columns selected, an always-false
        // filter (1 != 1) returns an empty DataSet with only an id column, read from the common or
        // business extended-data entity depending on the group type.
        if (entities.isEmpty() || (edQueryComInfo.getDimselects() == null && edQueryComInfo.getExtselects() == null)) {
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(edQueryComInfo.getGrouptype()) ? "bcm_extenddata" :
                    "bcm_extenddata_bus";
            return QueryServiceHelper.queryDataSet("bcm_ext", extendEntity,
                    "id", new QFilter("1", "!=", 1).toArray(), null);
        }
        if (commonFilter != null) {
            edQueryComInfo.setCustomFilter(commonFilter);
        }
        edQueryComInfo.setMultiOrg(true);
        // The query result is left open here, since the returned select is derived from it and
        // is read by the caller.
        try {
            DataSet rows = ExtDataQueryFactory.getQueryService(edQueryComInfo).queryNewDataSet(edQueryComInfo);
            // Counting iterates the copy, so the rows used by the final select below are not
            // consumed.
            DataSet res = rows.copy();
            RowMeta rowMeta = res.getRowMeta();
            // Clears any count left on this thread by an earlier query before storing the new one.
            ThreadCache.remove("amount");
            if (rowMeta.getFields().length <= 0 || res.isEmpty()) {
                ThreadCache.put("amount", 0);
            } else {
                // Row count is found by a full pass over the copy; an empty or column-less result
                // stores 0 instead.
                int count = 0;
                for (Row re : res) {
                    count++;
                }
                ThreadCache.put("amount", count);
            }
            // Builds the select list; for example fields entity, org and X (X in DIM_KEYS) become
            // "entity src_entity,org,X X_fix", and any other alias passes through unchanged.
            StringJoiner stringJoiner = new StringJoiner(",");
            for (Field field : rowMeta.getFields()) {
                if (field.getAlias().equals("entity")) {
                    stringJoiner.add("entity src_entity");
                }else if (field.getAlias().equals("org")){
                    stringJoiner.add("org");
                } else if (DIM_KEYS.contains(field.getAlias())) {
                    stringJoiner.add(field.getAlias() + " " + field.getAlias() + FIX);
                } else {
                    stringJoiner.add(field.getAlias());
                }
            }
            return rows.select(stringJoiner.toString());
        } catch (Exception e) {
            // Any failure is logged and rethrown as a business exception with a localized message.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("模型查询出现异常。", "ExtendDataRptListDataPlugin_1", "fi-bcm-formplugin",
                    new Object[0]));
        }
    }

    /**
     * Fills an EdQueryComInfo with the dimension filters and the select lists; entities holds
     * member ids as strings.
     */
    private EdQueryComInfo buildQueryCommand(long modelId, String modelShowNum, List<String> entities, String processNumber,
                                             List<String> scenarios, List<String> years, List<String> periods, List<String> currencies,
                                             String auditNumber, Map<String, List<Long>> entityNumMap) {
        // The extendsModel custom parameter must be an ExtendsModel; it supplies the group number,
        // the model number and the dimension and extended field entries.
        ExtendsModel extendsModel = (ExtendsModel) this.getQueryParam().getCustomParam().get("extendsModel");
        EdQueryComInfo queryComInfo = new EdQueryComInfo(modelShowNum, extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        Set<String> newCurrencies = new HashSet<>(16);
        List<String> entityNums = new ArrayList(16);
        for (String entity : entities) {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(entity));
            entityNums.add(entityNode.getNumber());
            // Each selected currency is translated for each entity under the chosen process, and
            // the set removes repeats; two entities and two currencies give at most four filter
            // values. The untranslated list is kept through setOriginCur.
            for (String currency : currencies) {
                newCurrencies.add(TransMemberUtil.transOrgAndCurbyOrgId(modelId, entityNode.getId(), processNumber, currency, 0L, 0L).p2);
            }
        }
        queryComInfo.addDimFilter(DimTypesEnum.ENTITY.getNumber(), entityNums.toArray(new String[0]));
        queryComInfo.addDimFilter(DimTypesEnum.SCENARIO.getNumber(), scenarios.toArray(new String[0]));
        queryComInfo.addDimFilter(DimTypesEnum.YEAR.getNumber(), years.toArray(new String[0]));
        queryComInfo.addDimFilter(DimTypesEnum.PERIOD.getNumber(), periods.toArray(new String[0]));
        queryComInfo.addDimFilter(DimTypesEnum.PROCESS.getNumber(), new String[]{processNumber});
        queryComInfo.addDimFilter(DimTypesEnum.CURRENCY.getNumber(), newCurrencies.toArray(new String[0]));
        queryComInfo.setOriginCur(currencies);
        queryComInfo.addDimFilter(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{auditNumber});
        queryComInfo.setMulOrgNumMap(entityNumMap);
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // Hidden columns come from the user's saved grid settings for the report list control of
        // this form.
        List<GridConfigurationRow> gridConfigs = gridConfigDAO.getGridConfig("bcm_analyticsextendata", "reportlistap");
        Set<String> hideFields = new HashSet<>();
        if (CollectionUtils.isNotEmpty(gridConfigs)) {
            for (GridConfigurationRow gridConfig : gridConfigs) {
                String fieldKey = gridConfig.getFieldKey();
                boolean hide = gridConfig.isHide();
                if (hide) {
                    hideFields.add(fieldKey);
                }
            }
        }
        if (!hideFields.isEmpty()) {
            // Hiding any column at all, dimension or extended, turns on the sum flag of the
            // command.
            queryComInfo.setNeedSum(true);
        }
        Map<String, String> fieldToColumn =  new HashMap<>(8);
        // Maps each extended field number to its mapped column; a repeated number keeps the last
        // mapping.
        extendsModel.getExtFieldEntry().stream().forEach(ext->{
            String s = fieldToColumn.put(ext.getExtField().getNumber(), ext.getExtField().getMapped());
        });
        if (!fieldToColumn.isEmpty()) {
            List<String> extList = new ArrayList<>(fieldToColumn.keySet());
            if (!hideFields.isEmpty()) {
                // Hidden checks compare the mapped column name, not the field number, with the
                // grid field keys.
                extList.removeIf(ext-> hideFields.contains(fieldToColumn.get(ext)));
            }
            // When every extended column is hidden, extselects stays unset, which together with
            // unset dimselects makes query return the empty result.
            if (!extList.isEmpty()) {
                queryComInfo.setExtselects(extList.toArray(new String[0]));
            }
        }
        List<String> dimList = extendsModel.getDimFieldEntry().stream().map(ext -> ext.getDimension().getNumber()).collect(Collectors.toList());
        for (String dimKey : DIM_KEYS) {
            // A system dimension is kept only when its renamed column (sign plus FIX) is not
            // hidden, matching the aliases query produces.
            if (!hideFields.contains(dimKey + FIX)) {
                SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByLowerCaseNumber(dimKey);
                if (dimEnum != null) {
                    dimList.add(dimEnum.getNumber());
                }
            }
        }
        // "org" and "src_entity" are the output names query gives the org and entity columns, so
        // they are checked here under those names.
        if (!hideFields.contains("org")) {
            dimList.add("org");
        }
        if (!hideFields.contains("src_entity") ) {
            dimList.add(DimTypesEnum.ENTITY.getNumber());
        }
        if (CollectionUtils.isNotEmpty(dimList)) {
            Map<String, String> dimFieldMapped = this.getDimFieldMapped();
            // Second pass drops dimensions whose mapped field key is hidden; a dimension with no
            // entry in the mapping gets null and is kept.
            dimList.removeIf(dim-> hideFields.contains(dimFieldMapped.get(dim)));
            if (!dimList.isEmpty()) {
                queryComInfo.setDimselects(dimList.toArray(new String[0]));
            }
        }
        return queryComInfo;
    }

    /**
     * Columns are left exactly as the parent class builds them.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return super.getColumns(columns);
    }

    /**
     * Loads every dimension of the filter's model from bcm_dimension and returns number to mapped
     * field, falling back to the system dimension sign when fieldmapped is empty.
     */
    private Map<String, String> getDimFieldMapped() {
        long modelId = ((DynamicObject) this.getQueryParam().getFilter().getFilterItem(MODEL).getValue()).getLong("id");
        // number, fieldmapped
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        QFilter filter = new QFilter("model", "=", modelId);
        // Collectors.toMap throws IllegalStateException if two dimensions of one model share a
        // number.
        Map<String, String> dimsLoadMap = Arrays.stream(
                BusinessDataServiceHelper.load("bcm_dimension", "number, fieldmapped", new QFilter[] {filter}))
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
                        dynamicObject -> dynamicObject.getString("fieldmapped")));
        dimsLoadMap.forEach((k, v) -> {
            String mapped = v;
            if (StringUtils.isEmpty(v)) {
                // Throws NullPointerException when a dimension without fieldmapped is not a known
                // system dimension.
                mapped = Objects.requireNonNull(SysDimensionEnum.getEnumByNumber(k)).getSign();
            }
            fieldMapped.put(k, mapped);
        });
        return fieldMapped;
    }
}

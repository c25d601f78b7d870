/*
 * Copies one execution's source rows into the import table for a scheme, year and period, then
 * runs the derive rules on them. importData loads the scheme and its mapping filters and runs the
 * service flow. It then resolves the import table and the year and period specific source table,
 * and turns the filters into a parameterised WHERE clause. Rows already stored under the executeId
 * are deleted before a single insert-select runs. The counts of imported and derived rows go back
 * in a result map whose message also carries the filter text, its parameters and the timing text.
 */
package kd.fi.bcm.business.integration.di.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.DiDeriveRuleHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.service.DIServiceFlowService;
import kd.fi.bcm.business.integration.di.util.DIImportDataUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;

public class DIMidImportDataService implements IDIImportDataService {
    private static final Log log = LogFactory.getLog(DIMidImportDataService.class);

    /**
     * Side effects run in a fixed order: service flow, deletion of old rows, insert, count, derive
     * rules. The derive step reads the import table, so it must follow the insert.
     */
    @Override
    public Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId, Long periodId, Long currencyId, Long orgId, String serviceParam) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        // filterMap is keyed by target dimension, plus the special key "schemeparam" for
        // scheme-level parameters. Its entries drive both the choice of source table and the WHERE
        // clause.
        Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getParamMap(scheme, modelId, scenarioId, yearId, periodId, currencyId, orgId);
        DIServiceFlowService service = new DIServiceFlowService(scheme, filterMap, serviceParam);
        // spendTime is timing text from the service flow; the derive timing is appended to it
        // later.
        String spendTime = service.callServiceFlow();
        //查询表名称
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        // p2.p1 is the import table that receives the rows; p2.p2 is a second level table that is
        // only cleared below.
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
        String importTable = levelTable.p2.p1;
        //数据来源表
        String srcTable = scheme.getString("extendstable");
        // The source year and period come from the first Year and Period filter members and pick
        // the concrete source table.
        Pair<String, String> srcFyAndPeriod = getSrcFyAndPeriod(filterMap);
        srcTable = DIIntegrationUtil.getExtendsTable(srcTable, srcFyAndPeriod.p1, srcFyAndPeriod.p2);

        //获取所有字段
        List<FieldInfo> fields = DB.getFieldInfo(BCMConstant.DBROUTE, srcTable);
        // Each insert row starts with the executeId as a literal and '0' as fdatafrom, followed by
        // every source column. For source fields [a, b] and executeId 7 this gives "7,'0',a,b"
        // against "fexecuteid,fdatafrom,fa,fb".
        StringBuilder srcTemp = new StringBuilder(executeId.toString()).append(",").append("'0',");
        StringBuilder impTemp = new StringBuilder("fexecuteid,fdatafrom,");
        // Import columns are the source column names with an "f" prefix, matched by position, so
        // the import table must hold an f-column for every source column.
        for (FieldInfo field : fields) {
            srcTemp.append(field.getFieldName()).append(",");
            impTemp.append("f").append(field.getFieldName()).append(",");
        }
        // Dropping the last character removes the trailing comma left by the loop.
        String srcColumns = srcTemp.substring(0, srcTemp.length() - 1);
        String importColumns = impTemp.substring(0, impTemp.length() - 1);
        //组装插入SQL
        StringBuilder sql = new StringBuilder();
        // Before it runs, the statement is lowercased with the English locale, including any
        // literal text in the filter SQL. Bound parameters are passed separately and keep their
        // case.
        sql.append("insert into ").append(importTable).append("(").append(importColumns).append(") select ")
                .append(srcColumns).append(" from ").append(srcTable).append(" where ");

        StringBuilder filter = new StringBuilder();
        // Parameters are added in the same order as their placeholders are appended to the filter
        // text, so both must grow together.
        List<Object> params = new ArrayList<>(10);
        // targetDimCount counts the entries already handled, so the code can tell when it is on
        // the last entry.
        int targetDimCount = 0;
        for (Map.Entry<String, List<DimMappingFilter>> entry : filterMap.entrySet()) {
            List<DimMappingFilter> oneTargetFilters = entry.getValue();
            // Each scheme parameter cell becomes "(dim sql) and ". Cells without a source
            // dimension are skipped, and so are their parameters.
            if ("schemeparam".equals(entry.getKey())) {
                //方案参数
                for (DimMappingFilter dimMapFilter : oneTargetFilters) {
                    for (CellFilterInfo cellFilter : dimMapFilter.getCellInfo()) {
                        if (StringUtils.isEmpty(cellFilter.getSrcDim())) {
                            continue;
                        }
                        filter.append("(");
                        filter.append(cellFilter.getSrcDim()).append(cellFilter.getSql());
                        filter.append(")");
                        filter.append(" and ");
                        params.addAll(cellFilter.getSqlParam());
                    }
                }
                // The trailing " and " is removed only when this is the last entry. Otherwise it
                // joins the next entry's group.
                if (targetDimCount == filterMap.size() - 1) {
                    //最后一轮处理完成之后去掉最后的and
                    if (filter.length() >= 5 && " and ".equals(filter.substring(filter.length() - 5, filter.length()))) {
                        filter.delete(filter.length() - 5, filter.length());
                    }
                }
                targetDimCount++;
                continue;
            }

            // An entry with no filters adds no condition. If it is last, it still strips the " and
            // " left by the entry before it.
            if (oneTargetFilters.isEmpty()) {
                if (targetDimCount == filterMap.size() - 1 && filter.toString().endsWith(" and ")) {
                    filter.delete(filter.length() - 5, filter.length());
                }
                targetDimCount++;
                continue;
            }

            int dimMapCount = 0;
            // All cells of all mapping filters of one target dimension are ORed inside one
            // parenthesised group. For filters [[A, B], [C]] this gives "(A or B or C)".
            filter.append("(");
            for (DimMappingFilter dimMapFilter : oneTargetFilters) {
                int count = 0;
                for (CellFilterInfo cellFilter : dimMapFilter.getCellInfo()) {
                    filter.append(cellFilter.getSrcDim()).append(cellFilter.getSql());
                    params.addAll(cellFilter.getSqlParam());
                    // Cells are separated by " or " within a mapping filter, and mapping filters
                    // by the check below, so no separator trails the group.
                    if (count != dimMapFilter.getCellInfo().size() - 1) {
                        filter.append(" or ");
                    }
                    count++;
                }
                if (dimMapCount != oneTargetFilters.size() - 1) {
                    filter.append(" or ");
                }
                dimMapCount++;
            }
            filter.append(")");
            // Groups of different target dimensions are ANDed, and the last group gets no " and ".
            if (targetDimCount != filterMap.size() - 1) {
                filter.append(" and ");
            }
            targetDimCount++;
        }
        //拼接完整sql
        // Without any filter text the where clause holds no condition, so every source row is taken.
        sql.append(filter.length() == 0 ? "1 = 1" : filter);
        //删除原有数据
        deleteByExecuteId(importTable, executeId);
        // Rows stored under this executeId are cleared from both level tables and the mapping
        // trace before the insert, so running the same execution again replaces its data instead
        // of adding to it.
        deleteByExecuteId(levelTable.p2.p2, executeId);
        deleteMappingDataByExeId(executeId, yearNum, periodNum);
        //执行插入语句
        DB.execute(BCMConstant.DBROUTE, sql.toString().toLowerCase(Locale.ENGLISH), params.toArray());
        // importCount stays 0 when the query returns no DataSet.
        int importCount = 0;
        // The executeId is concatenated into the SQL, not bound. It is a Long, so only digits can
        // reach the query text.
        String queryData = "select count(*) as num from " + importTable + " where fexecuteid = " + executeId;
        DataSet allCount = DB.queryDataSet("midImportData", BCMConstant.DBROUTE, queryData);
        if (allCount != null) {
            try {
                // count(*) always returns exactly one row, so one next() call reads the total.
                String count = allCount.next().getString("num");
                importCount = Integer.parseInt(count);
            } finally {
                allCount.close();
            }
        }
        // Only the derive-rule step is timed here; the service flow supplies its own timing text.
        Long start = System.currentTimeMillis();
        //执行数据拓展规则
        int deriveCount = DiDeriveRuleHelper.generateDeriveRuleData(schemeId, executeId, importTable);
        Long end = System.currentTimeMillis() - start;
        String extendsTime = ResManager.loadKDString("数据拓展耗时:%s;",
                "XExtendIntegrationService_5", "fi-bcm-business", end);
        spendTime = spendTime + extendsTime;
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        result.put("import_count", importCount);
        result.put("derive_count", deriveCount);
        // total_count is the sum of inserted rows and rows created by the derive rules.
        result.put("total_count", importCount + deriveCount);
        // The message holds the filter text, then the parameter list, then both timing texts. The
        // filter builder is changed here, so this must be its last use.
        result.put("msg", filter.append(" ").append(params).append(spendTime).toString());
        return result;
    }

    /**
     * The table name is concatenated and the executeId is bound as a parameter.
     */
    private void deleteByExecuteId(String tableName, Long executeId) {
        Object[] paramObjs = {executeId};
        String sb = "delete from " + tableName + " where fexecuteid = ?";
        DB.execute(BCMConstant.DBROUTE, sb, paramObjs);
    }

    /**
     * Trace rows are matched on execution, year number and period number together, on the "bcm"
     * route.
     */
    public void deleteMappingDataByExeId(Long executeId, String yearNum, String periodNum) {
        Object[] paramObjs = {executeId, yearNum, periodNum};
        String deleteSql = "delete from t_di_mappingtrace where fexeid = ? and fyearnum = ? and fperiodnum = ?";
        DB.execute(new DBRoute("bcm"), deleteSql, paramObjs);
    }


    /**
     * 获取数据来源的源年度和期间
     */
    private Pair<String, String> getSrcFyAndPeriod(Map<String, List<DimMappingFilter>> filterMap) {
        // Either key may be missing from the map, which leaves that value null.
        List<DimMappingFilter> yearFilter = filterMap.get("Year");
        List<DimMappingFilter> periodFilter = filterMap.get("Period");
        String srcYear = null;
        String srcPeriod = null;
        if (yearFilter != null) {
            // The labelled break leaves both loops at the first cell found, so only the first cell
            // of the first non-empty mapping filter counts. Filters with no cells are passed over.
            yearLoop:
            for (DimMappingFilter dimMapFilter : yearFilter) {
                for (CellFilterInfo cellFilter : dimMapFilter.getCellInfo()) {
                    srcYear = cellFilter.getMember();
                    break yearLoop;
                }
            }
        }
        if (periodFilter != null) {
            periodLoop:
            for (DimMappingFilter dimMapFilter : periodFilter) {
                for (CellFilterInfo cellFilter : dimMapFilter.getCellInfo()) {
                    srcPeriod = cellFilter.getMember();
                    break periodLoop;
                }
            }
        }
        // Logging both values shows which source table suffix was chosen, or that a value was
        // null.
        log.info("DIImportDataService getSrcFyAndPeriod: " + srcYear + "#" + srcPeriod);
        return Pair.onePair(srcYear, srcPeriod);
    }

}

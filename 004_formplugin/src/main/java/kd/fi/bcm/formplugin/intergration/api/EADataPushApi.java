/*
 * Runs a data-push scheme that copies OLAP cube data into a database table. sendOlapDataToDb
 * checks the task parameters, the user's model permission and the scheme, then builds member
 * selections per dimension (f7data, keyed by lowercase dimension number) and can replace the year
 * and period with computed ones. exportDataToDB turns those selections into OLAP filters, drops
 * and recreates the target table, and runs one query per entity in a thread pool; each task
 * inserts its own rows and returns a count, and the counts are summed. An app-cache entry keyed by
 * table name marks a push in progress and is removed in finally. An operation log is saved
 * asynchronously on success and on KDBizException failure.
 */
package kd.fi.bcm.formplugin.intergration.api;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.model.ModelOlapDataOpeLogEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.intergration.util.EADataPushUtil;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * @description: 提供提取OLAP数据到数据库
 */
public class EADataPushApi {

    /**
     * Used by dealWithApiExp and the per-entity query tasks to log the generated SQL, totals,
     * elapsed time and query errors.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(EADataPushApi.class);
    /**
     * Key inside each f7data member map that holds the lowercase dimension number; assemOlapSql
     * uses only maps whose value matches the dimension being processed.
     */
    private static final String DIM_KEY = "dimKey";
    /**
     * Key of the selection range in a member map. "10" keeps the member itself, and any other
     * value is parsed as an int and expanded through QueryMemberDetailsHelper.
     */
    private static final String FIELD_SCOPE = "scope";
    private static final String FIELD_NUMBER = "number";
    /**
     * Money column name. It is appended after the dimension columns, so it is the last value of
     * every inserted row.
     */
    private static final String FIELD_FMONEY = "FMONEY";
    /**
     * Prefix for the app-cache key that marks a push in progress. It is combined with the scheme's
     * table name, so two schemes writing the same table block each other.
     */
    private static final String EA_TABLE_KEY_PREFIX = "EA_TABLE_KEY_PREFIX_";

    /**
     * 直接调用，将Olap数据入库
     * @param planParam 正常定时任务的相关input参数
     */
    public static Map<String,Object> sendOlapDataToDb(PlanParam planParam) {

        // Every failure path returns early with only a "msg" entry. The same localized "result:
        // %1$s, detail: %2$s" template is filled with the fail text and a reason.
        Map<String,Object> result = new HashMap<>(16);
        String opeSucess = ResManager.loadKDString("成功", "EADataPushApi_8", "fi-bcm-formplugin");
        String opeFail = ResManager.loadKDString("失败", "EADataPushApi_7","fi-bcm-formplugin");
        // The plan's parameter setting is a JSON object. Its "appid", "datapushscheme" and
        // "iscover" string entries drive this method.
        Map<String,String> dimMap = (Map<String,String>) SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        Long executor = planParam.getExecutor();
        String curAppId = StringUtils.isEmpty(dimMap.get("appid")) ? ApplicationTypeEnum.CM.getAppnum() : dimMap.get("appid");
        String pushScheme = dimMap.get("datapushscheme");
        // A scheme id of "0" is treated the same as a missing one.
        if (org.apache.commons.lang.StringUtils.isEmpty(pushScheme) || "0".equals(pushScheme)) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s","EADataPushApi_5", "fi-bcm-formplugin"), opeFail, "pushScheme is null"));
            return result;
        }
        // An executor id of 0 is rejected. The executor is later written as the creator of the
        // operation log.
        if (executor.longValue() == 0L) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, "executor is null"));
            return result;
        }
        if (org.apache.commons.lang.StringUtils.isEmpty(curAppId)) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, "curAppId is null"));
            return result;
        }

        // 1.获取intp参数
        long schemeId = Long.parseLong(pushScheme);
        DynamicObject scheDy = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_ea_datapushschemdata");
        if (scheDy == null) {
            // scheDy is known to be null here, so checkScheDy returns its "scheme not found"
            // message.
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, checkScheDy(scheDy)));
            return result;
        }
        Object model = scheDy.get("model");
        // The model field may come back as a loaded reference object or as a bare id, and both
        // forms are reduced to a long id.
        long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : (Long) model;

        // 2. 判断用户是否有权限
        ApplicationTypeEnum appEnum = getAppById(curAppId);
        if (appEnum == null) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, String.format(ResManager.loadKDString("应用标识无法识别 %s","EADataPushApi_10", "fi-bcm-formplugin"),curAppId)));
            return result;
        }
        // Only models in the user's permitted list for the resolved application (CM or RPT) may be
        // pushed.
        List<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(appEnum);
        if (!modelIds.contains(modelId)) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, ResManager.loadKDString("您没有当前体系的管理权，请授权后重试", "EADataPushApi_9", "fi-bcm-formplugin")));
            return result;
        }

        // 3. 校验方案是否正确
        String msg = checkScheDy(scheDy);
        if (org.apache.commons.lang.StringUtils.isNotEmpty(msg)) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, msg));
            return result;
        }

        // 4. 判断是否重复执行
        String tablename = scheDy.getString("tablename");
        Object key = AppCacheServiceHelper.get(EA_TABLE_KEY_PREFIX + tablename);
        // Any non-empty cached value for this table means another push has set the marker and not
        // yet cleared it.
        if (key != null && !"".equals(key.toString())) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, ResManager.loadKDString("该方案数据正在推送中，请稍后再试。", "EADataPushDBTask_2", "fi-bcm-formplugin")));
            return result;
        }

        // 5.构建缺省值f7
        Map<String, List<Map<String, String>>> f7data = EADataPushUtil.buildDefaultF7Data(scheDy,modelId);

        //6. 处理年份与期间
        String checkMsg = coverFyAndPeriod(f7data, planParam, dimMap.get("iscover"), modelId);
        if (org.apache.commons.lang.StringUtils.isNotEmpty(checkMsg)) {
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s", "EADataPushApi_5", "fi-bcm-formplugin"), opeFail, checkMsg));
            return result;
        }

        // 7.构建日志提示
        String dimF7Logs = EADataPushUtil.buildLogOfDimension(f7data, MemberReader.findModelNumberById(modelId));

        // 8.开始执行入库
        try {
            // The in-progress marker is set only after all checks pass. The finally block removes
            // it whether the export succeeds or throws, and 1200 is passed as the third argument
            // of the put.
            AppCacheServiceHelper.put(EA_TABLE_KEY_PREFIX + tablename, "1", 1200);
            Map<String, Object> opeResult = exportDataToDB(modelId, f7data, scheDy);
            result.put("msg", String.format(ResManager.loadKDString("执行结果：%1$s，详情：%2$s","EADataPushApi_5", "fi-bcm-formplugin"), opeSucess, dimF7Logs));
            // 9. 异步存入操作日志
            saveOpeLogOfOlaoData("true", "", opeResult.size() > 0 ?  (int) opeResult.get("totalData") : 0, scheDy, modelId, f7data,executor);
        } catch (KDBizException e) {
            result.put("msg", e.getMessage());
            saveOpeLogOfOlaoData("false", e.getMessage(), 0, scheDy, modelId, f7data,executor);
            return result;
        } finally {
            AppCacheServiceHelper.remove(EA_TABLE_KEY_PREFIX + tablename);
        }
        return result;
    }

    /**
     * 处理 年份与期间
     */
    private static String coverFyAndPeriod(Map<String, List<Map<String, String>>> f7data, PlanParam planParam, String isCover, long modelId) {
        // Any value other than the string "true" leaves f7data unchanged and returns the empty
        // string, meaning success.
        if ("true".equals(isCover)) {
            Pair<Long, Long> yearAndPeriod;
            try {
                // p1 is used as a year member id and p2 as a period member id. An exception from
                // the calculation becomes the returned error message instead of being thrown.
                yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, "", 0L, 0L);
            } catch (Exception e) {
                return e.getMessage();
            }

            // 修改年份
            IDNumberTreeNode yearNode = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearAndPeriod.p1);
            Map<String, String> yearMap = new HashMap<>(16);
            yearMap.put(FIELD_NUMBER, yearNode.getNumber());
            yearMap.put(FIELD_SCOPE, "10");
            yearMap.put("name", yearNode.getName());
            yearMap.put(DIM_KEY, SysDimensionEnum.Year.getNumber().toLowerCase(Locale.ENGLISH));
            yearMap.put("pid", "");
            yearMap.put("id", String.valueOf(yearNode.getId()));
            f7data.put(SysDimensionEnum.Year.getNumber().toLowerCase(Locale.ENGLISH), Collections.singletonList(yearMap));

            // 修改期间
            IDNumberTreeNode periodNode = MemberReader.findMemberById(modelId, "bcm_periodmembertree", yearAndPeriod.p2);
            Map<String, String> periodMap = new HashMap<>(16);
            periodMap.put(FIELD_NUMBER, periodNode.getNumber());
            periodMap.put(FIELD_SCOPE, "10");
            periodMap.put("name", periodNode.getName());
            periodMap.put(DIM_KEY, SysDimensionEnum.Period.getNumber().toLowerCase(Locale.ENGLISH));
            periodMap.put("pid", "");
            periodMap.put("id", String.valueOf(periodNode.getId()));
            f7data.put(SysDimensionEnum.Period.getNumber().toLowerCase(Locale.ENGLISH), Collections.singletonList(periodMap));
        }
        return "";
    }

    /**
     * Maps an application number to its enum. Only CM and RPT are recognised, and anything else
     * gives null, which the caller reports as an unrecognised application.
     */
    private static ApplicationTypeEnum getAppById(String curAppId) {
        if (ApplicationTypeEnum.CM.getAppnum().equals(curAppId)) {
            return ApplicationTypeEnum.CM;
        }
        if (ApplicationTypeEnum.RPT.getAppnum().equals(curAppId)) {
            return ApplicationTypeEnum.RPT;
        }
        return null;
    }

    /**
     * 保存数据推送操作日志
     */
    private static void saveOpeLogOfOlaoData(String opeResult, String reason, Integer totalnum, DynamicObject scheDy, long modelId, Map<String, List<Map<String, String>>> f7data, long executor ) {
        // 开异步保存操作日志
        BatchProcessHelper.handleAsync(() -> {
        // This body runs inside BatchProcessHelper.handleAsync, so the caller does not wait for
        // the log to be saved. It records the scheme, table, dimension summary, row count and
        // executor.
        DynamicObject dyLog = BusinessDataServiceHelper.newDynamicObject("bcm_olapdata_opelog");
        dyLog.set("model", modelId);
        boolean isSuccess = Boolean.TRUE.toString().equals(opeResult);
        // operesult is "1" when opeResult is the string "true" and "2" otherwise.
        dyLog.set("operesult", isSuccess ? "1" : "2");
        dyLog.set("opetype", ModelOlapDataOpeLogEnum.OPE_TASK.getCode());
        dyLog.set("reason", reason);
        dyLog.set("scheme", scheDy.getLong("id"));
        dyLog.set("dimcombs", compDims(f7data, modelId));
        dyLog.set("tablename", scheDy.getString("tablename"));
        dyLog.set("iscontaindydata", scheDy.getBoolean("iscontaindydata") ? "1" : "0");
        dyLog.set("totalnum", totalnum);
        dyLog.set("traceid", RequestContext.get().getTraceId());
        dyLog.set("creator", executor);
        dyLog.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dyLog});
    });
    }

    private static String compDims(Map<String, List<Map<String, String>>> f7data, long modelId) {
        // Dimension name entries look like "number;name" and are split into a map from lowercase
        // number to name. For example "Entity;Org" gives entity → Org. On a duplicate key the
        // first name is kept.
        Map<String, String> dimNum2Names = MemberReader.getDimensionNumber2nameMap(MemberReader.findModelNumberById(modelId)).values().stream().map(x -> x.split(";")).collect(Collectors.toMap(k -> k[0].toLowerCase(Locale.ENGLISH), v -> v[1], (k, v) -> k));
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = f7data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Map<String, String>>> next = iterator.next();
            List<Map<String, String>> members = next.getValue();
            // Dimensions with an empty selection list are left out. A kept one adds text such as
            // "entity Org:E01 HQ;E02 Branch; " to the log summary.
            if (members.size() > 0) {
                String dimNum = next.getKey();
                String dimName = dimNum2Names.get(dimNum);
                sb.append(dimNum).append(" ").append(dimName).append(":");
                members.forEach(x -> sb.append(x.get(FIELD_NUMBER)).append(" ").append(x.get("name")).append(";"));
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * 校验插件方案
     */
    private static String checkScheDy(DynamicObject scheDy) {
        // Checks run in a fixed order and the first failure's message is returned. An empty string
        // means the scheme passed every check.
        if (scheDy == null) {
            return ResManager.loadKDString("提取方案未找到，请检查对应方案是否存在", "EADataPushApi_0", "fi-bcm-formplugin");
        }
        Object model = scheDy.get("model");
        if (model == null) {
            return ResManager.loadKDString("提取方案的体系为空，请联系管理员", "EADataPushApi_1", "fi-bcm-formplugin");
        }
        // Here the model field is read as a loaded reference object to get its id, which is then
        // checked against bcm_model.
        long modelId = ((DynamicObject) model).getLong("id");
        if (!QueryServiceHelper.exists("bcm_model", new QFilter("id", "=", modelId).toArray())) {
            return ResManager.loadKDString("提取方案对应的体系未找到，请检查对应体系是否存在", "EADataPushApi_2", "fi-bcm-formplugin");
        }
        // Only schemes whose export type is "0", meaning database, can be pushed by this API.
        if (!"0".equals(scheDy.get("exprtype"))) {
            return ResManager.loadKDString("提取类型必须是“数据库”，请检查对应提取方案", "EADataPushApi_3", "fi-bcm-formplugin");
        }
        if (org.apache.commons.lang.StringUtils.isEmpty(scheDy.getString("tablename"))) {
            return ResManager.loadKDString("表名未找到，请连续管理员", "EADataPushApi_4", "fi-bcm-formplugin");
        }
        // 校验方案的成员是否有被删除
        DynamicObjectCollection entryDys = scheDy.getDynamicObjectCollection("commembentry");
        for (DynamicObject entry : entryDys) {
            DynamicObject dimension = entry.getDynamicObject("comdimension");
            String dimNumber = dimension.getString(FIELD_NUMBER);
            String memberModel = dimension.getString("membermodel");
            long pid = entry.getLong("pid");
            Long mid = entry.getLong("commembid");
            DynamicObject memOrPro = EADataPushUtil.queryMemberById(memberModel, mid, pid, modelId);
            if (memOrPro == null) {
                return String.format(ResManager.loadKDString("方案中的“%s”维度有成员已被删除，请重新设置方案。", "EADataPushBillPlugin_14", "fi-bcm-formplugin"),dimNumber);
            }

        }
        return "";
    }

    /**
     * 按方案条件导出OLAP数据到数据库表
     */
    private static Map<String, Object> dealWithApiExp(SQLBuilder sql, long modelId, DynamicObject scheme, Set<String> entityIdNodeSet, Set<String> processNumNodeSet) {
        // Adds select fields and data-type options to the filtered SQL, resolves currencies per
        // entity, and hands off to runInThread. The returned map holds only the total inserted row
        // count.
        LOG.info("dealWithApiExp生成动态sql:" + JSON.toJSONString(sql));

        // 1. 获取所有维度，sql加上select分组字段
        List<String> tableFieIdList = getDims(modelId).get("dimsUpperCase");

        // selectFieldList is the same list object as tableFieIdList. FMONEY is appended after
        // addSelectField has already been called, so the OLAP select fields exclude it, while the
        // table columns and the row values both end with it.
        List<String> selectFieldList = tableFieIdList;
        sql.addSelectField(selectFieldList.toArray(new String[0]));
        // Dynamic data is excluded from the query unless the scheme's iscontaindydata flag is set.
        sql.setExcludeDynaData(!scheme.getBoolean("iscontaindydata"));
        selectFieldList.add(FIELD_FMONEY);

        // 2. 查询组织部门与组织部门的币种
        List<Long> entityIdList = entityIdNodeSet.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
        // 2.1 查询组织默认币种和组织部门币种
        Map<String, Set<String>> DCCurrencyMap = EADataPushUtil.getDCCurrency(modelId, entityIdList, Lists.newArrayList(processNumNodeSet.iterator()));
        Map<String, List<String>> DC2CurrencyMap = new HashMap<>(16);
        // The currency sets are copied into lists keyed the same way, for use by the per-entity
        // SQL transformation.
        DCCurrencyMap.forEach((k, v) -> DC2CurrencyMap.put(k, new ArrayList<>(v)));
        // 节点组织本位币map
        Map<String, String> nodeCurrMap = EADataPushUtil.addNodeCurrency(sql.getCubecatalog(), entityIdList);

        // 3. 拥有组织树权限的组织
        List<String> orgEntityList =  EADataPushUtil.queryDataByDime(sql, modelId, "Entity", "bcm_entitymembertree");

        // 4. 数据导出
        // 4.1 所有条件筛选完后，进行SQL分组查询
        String tableName = scheme.getString("tablename");
        Gson gson = new Gson();
        // The builder is serialized once to JSON, and each task deserializes its own instance. A
        // task can then swap its Entity filter without touching the others.
        String sqlStr = gson.toJson(sql);
        long startTime = System.currentTimeMillis();
        int totalData = runInThread(sqlStr, orgEntityList, selectFieldList, tableName, tableFieIdList, modelId, DC2CurrencyMap, nodeCurrMap);
        long timeConsuming = System.currentTimeMillis() - startTime;
        LOG.info("数据导出成功,总数据:" + totalData);
        LOG.info("总共耗时:" + timeConsuming);
        Map<String, Object> result = new ConcurrentHashMap<>();
        result.put("totalData", totalData);
        return result;
    }

    /**
     * The target table is dropped and recreated on every run, so it holds only this run's rows.
     * Its columns come from the dimension numbers plus FMONEY, passed through addFToFieId.
     */
    private static int runInThread(String sqlStr, List<String> orgEntityList, List<String> selectFieldList, String tableName, List<String> tableFieIdList, long modelId, Map<String, List<String>> DC2CurrencyMap, Map<String, String> nodeCurrMap) {
        // 建表
        EADataPushUtil.dropTable(tableName);
        EADataPushUtil.createTable(EADataPushUtil.addFToFieId(tableFieIdList), tableName);

        // 查数并插入数据表
        return queryOlapDataAndInsert(sqlStr, orgEntityList, selectFieldList, tableName, modelId, DC2CurrencyMap, nodeCurrMap);
    }

    /**
     * 查询OLAP数据并入表
     */
    public static int queryOlapDataAndInsert(String sqlStr, List<String> entities, List<String> selectFieldList, String table, Long modelId, Map<String, List<String>> DC2CurrencyMap, Map<String, String> nodeCurrMap) {
        // Builds one Callable per entity and runs them all through ThreadPoolService. The per-task
        // inserted counts are summed, and an empty entity list yields 0.
        List<Callable<Integer>> runners = new ArrayList<>(entities.size());
        for (String entity : entities) {
            runners.add(() -> {
                Gson gson = new Gson();
                SQLBuilder sql = gson.fromJson(sqlStr, SQLBuilder.class);

                // Any Entity filter from the shared SQL is removed and replaced by this task's
                // single entity, so each task reads a disjoint slice of the cube.
                sql.getFilters().removeIf(pair -> "Entity".equalsIgnoreCase(pair.p1));
                sql.getFilters().add(new Pair("Entity", new String[] {entity}));
                List<Object[]> resultList = new ArrayList<>(1024);
                List<Object> sqlParams = new ArrayList<>(16);
                int totalCount = 0;
                // Keys present in the returned map act as flags: isContainsEIRpt and
                // isContainsERAdj turn on the process relabelling below.
                Map<String, String> dataMap = EADataPushUtil.dealWithDataByProcess(sql, modelId);

                boolean isContainsEIRpt = dataMap.containsKey("isContainsEIRpt");
                boolean isContainsERAdj = dataMap.containsKey("isContainsERAdj");
                // Rewrites this task's SQL for the entity's currencies, using the per-entity
                // currency lists and node currency map.
                EADataPushUtil.transformSqlByECOrDC(sql, DC2CurrencyMap, nodeCurrMap, entity);
                // Shifted by one because slot 0 of each row holds the generated id. For example,
                // if "process" sits at index 3 of selectFieldList, its value is at sqlParams index
                // 4.
                int processIndex = EADataPushUtil.getSelectFieldIndex(selectFieldList, "process") + 1;
                MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql);
                try {
                    while (resultSet.next()) {
                        sqlParams.clear();
                        // 生成主键ID
                        sqlParams.add(GlobalIdUtil.genGlobalLongId());
                        Row row = resultSet.getRow();
                        // Values are added in selectFieldList order, dimension columns followed by
                        // FMONEY, matching the column list used for the insert.
                        selectFieldList.forEach(e -> {
                            Object value = row.getString(e);
                            sqlParams.add(value);
                        });
                        String currency = row.getString("Currency");
                        String process = row.getString("Process");
                        // A row whose process is IRpt and whose currency equals the entity's node
                        // currency (case-insensitive) is written as EIRpt when that flag is on.
                        // RAdj rows are relabelled ERAdj the same way.
                        if (isContainsEIRpt && "IRpt".equals(process) && currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                            sqlParams.set(processIndex, "EIRpt");
                        } else if (isContainsERAdj && "RAdj".equals(process) && currency.equalsIgnoreCase(nodeCurrMap.get(entity))) {
                            sqlParams.set(processIndex, "ERAdj");
                        }
                        // toArray takes a new array copy, which is needed because sqlParams is
                        // cleared and reused for the next row.
                        resultList.add(sqlParams.toArray());
                    }
                } catch (Exception e) {
                    LOG.error("异常报错：" + e);
                    // Any read error is logged and rethrown unchecked, so this entity's task
                    // fails. The finally block still closes the reader.
                    throw new RuntimeException(e);
                } finally {
                    resultSet.close();
                }
                // All rows of the entity are buffered in memory and inserted in one call after the
                // reader is closed. The call starts from a count of 0 and returns the number
                // inserted.
                totalCount = EADataPushUtil.pollAndInsertData(resultList, totalCount, EADataPushUtil.addFToFieId(selectFieldList), table);
                return totalCount;
            });
        }

        List<Integer> countList = ThreadPoolService.runInWaiting4Thread(runners.toArray(new Callable[0]));
        int totalData = 0;
        for (int i = 0; i < countList.size(); i++) {
            totalData += countList.get(i);
        }
        return totalData;
    }

    /**
     * Builds the SQL for the model's cube and collects entity ids and process numbers while
     * filters are added. Both sets are then passed to dealWithApiExp for the currency lookups.
     */
    private static Map<String, Object> exportDataToDB(long modelId, Map<String, List<Map<String, String>>> f7data, DynamicObject scheme) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        SQLBuilder sql = new SQLBuilder(modelNumber);
        Set<String> entityIdNodeSet = new HashSet<>(16);
        Set<String> processNumNodeSet = new HashSet<>(16);
        assemOlapSql(modelId, f7data, sql, entityIdNodeSet, processNumNodeSet);
        return dealWithApiExp(sql, modelId, scheme, entityIdNodeSet, processNumNodeSet);
    }

    /**
     * The three lists from getDims are index-aligned: lowercase number (the f7data key),
     * original-case number (the SQL field) and member model for each dimension.
     */
    private static void assemOlapSql(long modelId, Map<String, List<Map<String, String>>> f7data, SQLBuilder sql, Set<String> entityIdNodeSet, Set<String> processNumNodeSet) {
        Map<String, List<String>> mapData = getDims(modelId);
        List<String> dims = mapData.get("dims");
        List<String> tableFieIdList = mapData.get("dimsUpperCase");
        List<String> dimsMemberModelList = mapData.get("dimsMemberModelList");
        for (int i = 0; i < dims.size(); i++) {
            String tableFieId = tableFieIdList.get(i);
            String actionId = dims.get(i);
            String memberModel = dimsMemberModelList.get(i);
            List<Map<String, String>> filterList = f7data.get(actionId);
            List<String> filterValueList = new ArrayList<>(10);
            if (CollectionUtils.isEmpty(filterList)) {
                // Dimensions with no selections get no filter, so the query is not restricted on
                // them.
                continue;
            }
            for (Map<String, String> dataMap : filterList) {
                // Only selection maps whose dimKey equals this dimension's lowercase number are
                // used.
                if (actionId.equals(dataMap.get(DIM_KEY))) {
                    // 选择范围为10时只取成员本身，其余按范围展开
                    String range = dataMap.get(FIELD_SCOPE);
                    if ("10".equals(range)) {
                        filterValueList.add(dataMap.get(FIELD_NUMBER));
                        if ("Entity".equalsIgnoreCase(actionId)) {
                            entityIdNodeSet.add(dataMap.get("id"));
                        }
                        if ("Process".equalsIgnoreCase(actionId)) {
                            processNumNodeSet.add(dataMap.get(FIELD_NUMBER));
                        }
                        continue;
                    }
                    // For a range scope, the member's number is looked up by id and the range is
                    // expanded. The result map's "ids" and "numbers" sets feed the entity and
                    // process sets and the filter.
                    String member = MemberReader.findMemberById(modelId, memberModel, Long.parseLong(dataMap.get("id"))).getNumber();
                    Map<String, Set<String>> result = QueryMemberDetailsHelper.getMemberIdsByRange(memberModel, Long.parseLong(dataMap.get("id")), member, Integer.parseInt(range), String.valueOf(modelId), DetailTypeEnum.OTHERS);
                    if ("Entity".equalsIgnoreCase(actionId)) {
                        entityIdNodeSet.addAll(result.get("ids"));
                    }
                    if ("Process".equalsIgnoreCase(actionId)) {
                        processNumNodeSet.addAll(result.get("numbers"));
                    }
                    result.get("numbers").forEach(data -> filterValueList.add(data));
                }
            }
            if (CollectionUtils.isNotEmpty(filterValueList)) {
                // The filter is keyed by the dimension's original-case number, with every selected
                // or expanded member number as a value.
                sql.addFilter(tableFieId, filterValueList.toArray(new String[0]));
            }
        // If the Process dimension contributed no process numbers, all Process values from
        // queryDataByDime are used instead. This check is reached only for a Process dimension
        // with a non-empty selection list, because empty lists skip ahead at the earlier continue.
        if ("Process".equalsIgnoreCase(actionId) && CollectionUtils.isEmpty(processNumNodeSet)) {
            processNumNodeSet.addAll(EADataPushUtil.queryDataByDime(sql, modelId, "Process", "bcm_processmembertree"));
        }
        }
    }

    /**
     * 获取对应体系下的维度信息
     */
    private static Map<String, List<String>> getDims(long modelId) {
        // Returns three parallel lists in the order given by sortDims, under the keys "dims",
        // "dimsUpperCase" and "dimsMemberModelList". Callers rely on the same index meaning the
        // same dimension.
        Map<String, List<String>> mapData = new HashMap<>(16);
        List<String> dims = new ArrayList<>(10);
        List<String> dimsUpperCase = new ArrayList<>(10);
        List<String> dimsMemberModelList = new ArrayList<>(10);

        // 1. 根据 模型ID查询所有的维度并排序
        DynamicObjectCollection dyObjectList = getAllDimsInfo(modelId);
        List<DynamicObject> dynamicObjects = EADataPushUtil.sortDims(dyObjectList);
        dynamicObjects.forEach(dyObj -> {
            // The lowercased number matches the f7data keys. The unmodified number is kept
            // separately for SQL fields and table columns.
            dims.add(dyObj.getString(FIELD_NUMBER).toLowerCase(Locale.ENGLISH));
            dimsUpperCase.add(dyObj.getString(FIELD_NUMBER));
            dimsMemberModelList.add(dyObj.getString("membermodel"));
        });
        mapData.put("dims", dims);
        mapData.put("dimsUpperCase", dimsUpperCase);
        mapData.put("dimsMemberModelList", dimsMemberModelList);
        return mapData;
    }

    /**
     * Loads every dimension row of the model, including the number and member model that getDims
     * needs.
     */
    private static DynamicObjectCollection getAllDimsInfo(long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        return QueryServiceHelper.query("bcm_dimension", "id,name,number,shortnumber,issysdimension,membermodel,dseq", qf.toArray());
    }
}

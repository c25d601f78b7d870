/*
 * Produces print outputs for a set of organizations and report templates in one model, year,
 * scenario, period and currency, and returns a map from keys to download URLs with a "type_0"
 * entry naming the format. getPrintUrls first loads the dimension members into instance fields
 * through initParam. It then narrows the organizations by range, closed period, permission,
 * versioning and merge submission. Model parameter CM061 decides the next step: either a bulk
 * Excel export service does the work, or each org and template pair has its spreadsheet model
 * refreshed, its values written into the stored spread JSON, and the result turned into a PDF URL.
 */
package kd.fi.bcm.formplugin.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.model.ReportExportParam;
import kd.fi.bcm.business.export.util.ExportUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.api.dto.PrintInfoDTO;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FixRangeAdjustService;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Holds one print request's member objects, data unit and scale in instance fields that most
 * methods read. cyNumber2Dy and membCache are never cleared, so entries added during one call on
 * an instance stay in place for later calls on the same instance.
 */
@SuppressWarnings("unchecked")

public class ReflectionReportPrintMsServiceImpl {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, ReflectionReportPrintMsServiceImpl.class);
    private static final String SEPARATOR = "_";
    /**
     * Lifetime passed to TempFileCache.saveAsUrl for each generated PDF: 2 * 60 * 60 = 7200.
     */
    private int timeout = 2 * 60 * 60;  
    private Long modelId;
    private String modelNumber;
    private Long fyId;
    private DynamicObject fyDy;
    private Long scenarioId;
    private DynamicObject scene;
    private Long periodId;
    private DynamicObject periodDy;
    private Long currencyId;
    private DynamicObject currencyDy;
    /**
     * Maps a currency number to its currency member. initCurrencyDy fills it with every currency
     * of the model, and getCommonFilter adds any number it has to query separately. isEffectReport
     * and getOlapValue look up org currencies here and use the result directly.
     */
    private Map<String, DynamicObject> cyNumber2Dy = new HashMap(16);
    /**
     * Audit trail member, set only by initAuditMember to the model's ATTotal member. Its number
     * replaces audit trail page members in initSpreadFilter and goes into the Excel export
     * parameters.
     */
    private DynamicObject audittrial;   
    /**
     * Process member chosen from the requested currency by initProcessMember. Its number is used
     * for currency translation in buildResult and isEffectReport, and as the process page member.
     */
    private DynamicObject process;      
    /**
     * Data unit requested by the caller. tmpDataunit is the unit used for the report currently
     * being processed, which getOlapValue can take from the sheet instead.
     */
    int viewDataunit = 0;
    int tmpDataunit = 0;
    /**
     * Ten to the power of the data unit; for example, a data unit of 4 gives 10000. getOlapValue
     * recomputes it when the requested unit is 1, and the new value stays for later reports.
     */
    private BigDecimal divisor = BigDecimal.ONE;
    /**
     * Decimal places handed to the export services. initDealScale sets it to the caller's scale,
     * or to -1 when scale handling is off.
     */
    private Integer scale = 2;
    /**
     * Service configured by initReportMultiExportService and used only in the PDF path, for cell
     * period and year setup, formula text and data unit adjustment.
     */
    ReportMultiExportService reportMultiExportService;

    private static final String ID = "id";
    private static final String MODEL = "model";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String LONG_NUMBER = "longnumber";
    private static final String FORMULA = "formula";
    private static final String VALUE = "value";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Columns read for the dimension members. dimension.membermodel is the key
     * collectDimensionInfo uses to match template page dimensions.
     */
    private static final String commonSelectProperties = "id,number,name,dimension,dimension.membermodel";
    // 参数CM061的datatype为该值时，需检查组织数据期间是否已关闭
    private static final String CHECK_PERIOD = "2";
    // 参数CM061的filetype为该值时导出excel文件
    private static final String EXCEL = "1";

    /**
     * Reads these keys from reportParamObject: modelId, fyId, scenarioId, periodId, currencyId,
     * dataUnit, orgs (org id to range code), templateIds and isOnlyReport, plus the optional
     * permCheck, isDealScale and scale. Each early exit returns an empty map. On success the map
     * holds one URL per printed entry plus "type_0" set to "pdf" or "xlsx".
     */
    public Map<String, String> getPrintUrls(Map<String, Object> reportParamObject) {
        // Must run first: it loads the members and the helper service that the rest of the method
        // reads, and it throws KDBizException when a requested member is not found.
        initParam(reportParamObject);

        // Each value is a range code for MembRangeItem, so a single entry can expand to many
        // organizations.
        Map<Long, Integer> orgs = (Map<Long, Integer>) reportParamObject.get("orgs");
        List<Long> templateIds = (ArrayList<Long>) reportParamObject.get("templateIds");
        Boolean isOnlyReport = (Boolean) reportParamObject.get("isOnlyReport");

        Map<String, String> urlMap = Maps.newHashMap();

        // getLogInitParam reads the member objects, which exist only after initParam has run.
        logger.info("打印接口 " + getLogInitParam());

        // 1.根据组织及范围获取范围内所有组织成员
        List<Pair<Long, String>> orgPairs = getAllOrgByIdsAndRange(modelId, orgs);
        if (CollectionUtils.isEmpty(orgPairs)) {
            logger.info("打印接口 -- 未找到任何有效组织");
            return urlMap;
        }

        // With model parameter CM061, datatype "2" turns on the closed-period check and filetype
        // "1" switches the output to Excel. When the parameter is absent both stay off and PDF
        // output is produced.
        JSONObject json = ParamSettingServiceHelper.getJSON(modelId, "CM061");
        boolean needcheckPeriod = false;
        boolean isExcel = false;

        if (json != null) {
            String datatype = json.getString("datatype");
            needcheckPeriod = CHECK_PERIOD.equals(datatype);
            isExcel = EXCEL.equals(json.getString("filetype"));
        }

        if (needcheckPeriod) {
            // 需检查数据期间时，只保留数据期间已关闭的组织
            Set<String> orgNums = orgPairs.stream().map(p -> p.p2).collect(Collectors.toSet());
            // The filter below keeps an org only when its number appears as a key in the returned
            // map. It never reads the Boolean values.
            Map<String, Boolean> datastatus = PeriodSettingHelper.batchQueryOrgPeriodStatusOnlyClose(modelId, orgNums, scenarioId, fyId, periodId,"datastatus");
            orgPairs = orgPairs.stream().filter(org -> datastatus.containsKey(org.p2)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(orgPairs)) {
                logger.info("打印接口 -- 组织数据期间未关闭，无法进行操作。");
                return urlMap;
            }
        }

        boolean needCheckOrgPerm;
        Object permCheck = reportParamObject.get("permCheck");
        // The permission check turns on only for an actual Boolean true. A missing value, or a
        // string such as "true", leaves it off.
        needCheckOrgPerm = (permCheck instanceof Boolean) && (Boolean) permCheck;

        if (needCheckOrgPerm) {
            // 非管理员时过滤掉无权限的组织
            PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
            // Administrators keep every org. For other users, the ids returned by
            // matchNoPermMembers for the Entity dimension are removed.
            boolean admin = permissionService.isAdmin();
            if (!admin) {
                Long dimensionIdByNum = MemberReader.getDimensionIdByNum(modelId, "Entity");
                Set<Long> orgIds = orgPairs.stream().map(p -> p.p1).collect(Collectors.toSet());
                Set<Long> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(dimensionIdByNum, "bcm_entitymembertree", orgIds);
                orgPairs = orgPairs.stream().filter(org -> !noPermMembers.contains(org.p1)).collect(Collectors.toList());

                if (CollectionUtils.isEmpty(orgPairs)) {
                    logger.info("打印接口 -- 期间数据期间已关闭或未开启或者组织无权，无法进行操作。");
                    return urlMap;
                }
            }
        }

        // 2.根据维度参数查询组织版本化后的组织
        Map<Object, DynamicObject> effectOrgMap = getEffectOrgMap(orgPairs);

        // effectOrgMap keys are Long ids. The id set is built separately so the merge-submission
        // filter can shrink it while the map keeps every org record for later lookups.
        Set<Long> effectOrgIds = effectOrgMap.keySet().stream().map(LongUtil::toLong).collect(Collectors.toSet());
        // Merge-submission filtering applies only to CM models, and only when the closed-period
        // check is off.
        if (!needcheckPeriod && isCM(modelId)) {
            effectOrgIds = getOrgIdsFromMergeCommit(effectOrgIds);
        }

        if (CollectionUtils.isEmpty(effectOrgIds)) {
            logger.info("打印接口 -- 组织版本化后未找到任何有效组织");
            return urlMap;
        }

        // The Excel branch skips template versioning and distribution here. It exports the
        // original template ids and the numbers of the effective orgs.
        if (isExcel) {
            return exportExcel(templateIds, urlMap, effectOrgMap, effectOrgIds, needCheckOrgPerm);
        }

        // Maps each requested template id to the id of the version valid for this year and period.
        // The values are the ids used from here on.
        Map<Long, Long> templateIdsVersion = TemplateUtil.getRightTplIdByVersioned(modelId, fyId, periodId, templateIds.stream().collect(Collectors.toSet()), true);

        if (MapUtils.isEmpty(templateIdsVersion)) {
            logger.info("打印接口 -- 模板版本化后未找到任何有效模板");
            return urlMap;
        }

        // 3.发布组织可见模板
        Map<Long, Set<Long>> template2OrgMapOfDispense = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(LongUtil.toLong(modelId), Sets.newHashSet(templateIdsVersion.values()), effectOrgIds);
        // Template ids come from the distribution map's keys, so a template missing from that map
        // is neither queried nor printed.
        List<Long> effectTemplateIds = template2OrgMapOfDispense.keySet().stream().collect(Collectors.toList());

        // 4.查询报表，获取打印路径
        List<Pair<Long, Long>> orgTemplatePairs = Lists.newArrayList();
        // Flattens the distribution into (orgId, templateId) pairs; for example, {T1:[O1,O2]}
        // yields (O1,T1) and (O2,T1), one candidate print each.
        template2OrgMapOfDispense.forEach((templateId, orgIds) -> {
            orgIds.forEach(orgId -> {
                orgTemplatePairs.add(Pair.onePair(orgId, templateId));
            });
        });
        if (CollectionUtils.isEmpty(orgTemplatePairs)) {
            logger.info("打印接口 -- 未找到有效模板分配组织记录");
            return urlMap;
        }
        // Reports are grouped under "orgId_templateId", the same key getReports builds from each
        // pair.
        Map<String, List<DynamicObject>> queryReports = queryReports(modelId, fyId, scenarioId, periodId, effectOrgIds, effectTemplateIds, isOnlyReport);
        Map<Long, DynamicObject> queryTemplates = queryTemplates(effectTemplateIds);
        if (MapUtils.isEmpty(queryTemplates)) {
            logger.info("打印接口 -- 未找到任何有效模板或报表");
            return urlMap;
        }
        // Pairs that have saved reports become report entries. The other pairs become template
        // entries unless isOnlyReport is true.
        List<PrintInfoDTO> printInfoDTOS = getReports(effectOrgMap, orgTemplatePairs, queryReports, queryTemplates, isOnlyReport);
        if(CollectionUtils.isEmpty(printInfoDTOS)){
            logger.info("打印接口 -- 未生成需要打印的有效对象DTOs");
            return urlMap;
        }
        // Each entry yields the workbook JSON bytes with values filled in. Entries whose bytes are
        // null are missing from outMaps.
        Map<String, byte[]> outMaps = printReports(queryTemplates, printInfoDTOS, effectOrgMap);
        logger.info("打印接口 -- 需要打印的有效字节数组outMaps:" + outMaps.toString());
        if (MapUtils.isEmpty(outMaps)) {
            logger.info("打印接口 -- 未生成需要打印的有效字节数组");
            return urlMap;
        }
        // Output keys are the entry keys of printReports, and each value is a temp-file PDF URL.
        urlMap = getPDFUrls(outMaps);
        logger.info("打印接口 -- 出参：" + urlMap.toString());
        return urlMap;
    }

    /**
     * Builds number-to-id maps for orgs and templates and runs NewReportMultiExportService
     * configured by buildService. It then rewrites the returned file-name map into
     * "orgId_templateId_reportId" keys through buildResult.
     */
    private Map<String, String> exportExcel(List<Long> templateIds, Map<String, String> urlMap,
                                            Map<Object, DynamicObject> effectOrgMap, Set<Long> effectOrgIds, boolean needCheckOrgPerm) {
        // 组织、模板的编码与id映射
        Map<String, Long> orgNum2Id = new HashMap<>(16);
        // Only orgs still in effectOrgIds are exported, because effectOrgMap can still hold orgs
        // that the merge-submission filter removed.
        for(DynamicObject org:effectOrgMap.values()){
            if(effectOrgIds.contains(org.getLong("id"))){
                orgNum2Id.put(org.getString("number"), org.getLong("id"));
            }
        }
        // Templates are looked up by the ids the caller sent, with no version mapping.
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number", new QFBuilder("id", "in", templateIds).toArray());
        if(templateIds.isEmpty()){
            return urlMap;
        }
        Map<String, Long> templateNum2Id = new HashMap<>(16);
        for(DynamicObject template:templates){
            templateNum2Id.put(template.getString("number"), template.getLong("id"));
        }
        // A fresh export service is used per Excel export. It is separate from the
        // reportMultiExportService field used by the PDF path.
        ReportMultiExportService service = new NewReportMultiExportService();
        ReportExportParam param = buildReportExportParam(orgNum2Id, templateNum2Id);
        // Always passes fromAEF as true and the caller's data unit. initService and
        // doExport_Excels are then called in that order on the configured service.
        buildService(service, param, viewDataunit, modelNumber, modelId, needCheckOrgPerm, true);
        service.initService();
        service.doExport_Excels();
        HashMap<String,String> fileNameMap = service.getFileNm2UrlMap();
        logger.info("打印接口 --excel：" + fileNameMap.toString());
        buildResult(urlMap, fileNameMap);
        // The "type_0" marker is added only when at least one file was mapped, so an empty result
        // stays empty.
        if(!urlMap.isEmpty()){
            urlMap.put("type_0","xlsx");
        }
        logger.info("打印接口 -- 出参：" + urlMap.toString());
        return urlMap;
    }

    /**
     * Each file name, such as "1001_2002.xlsx", is cut at its first dot and split on "_". Names
     * that do not give exactly two parts are logged and dropped. For currency EC or DC, the org's
     * actual currency comes from TransMemberUtil, computed once per org. The key
     * "org_template_currency" then finds the report id, or "0" when none matches. Example: org
     * 1001, template 2002, currency USD and report 3003 give "1001_2002_3003", mapped to the file
     * URL.
     */
    private void buildResult(Map<String, String> urlMap, HashMap<String, String> fileNameMap) {
        //获取报表id
        Map<String, String> orgTemcurrency2Report = collectOrgTem2Report(fileNameMap);
        // Row is the org id, column the requested EC or DC number, value the translated currency
        // number, so TransMemberUtil runs at most once per org and currency.
        HashBasedTable<Long, String, String> orgCurrency2target = HashBasedTable.create();
        for(Map.Entry<String, String> entry: fileNameMap.entrySet()){
            String org2tem = entry.getKey();
            //去掉文件名后缀
            String[] orgtem = new String[0];
            if(org2tem.contains(".")){
                orgtem = org2tem.substring(0, org2tem.indexOf(".")).split(SEPARATOR);
            }else {
                orgtem = org2tem.split(SEPARATOR);
            }
            if(orgtem.length==2){
                Long org = LongUtil.toLong(orgtem[0]);
                String cyNumberStr = currencyDy.getString("number");
                if("DC".equals(cyNumberStr) || "EC".equals(cyNumberStr) ){
                    if(!orgCurrency2target.contains(org, cyNumberStr)){
                        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, org, process.getString("number"), cyNumberStr, 0L, 0L);
                        orgCurrency2target.put(org, cyNumberStr, pair.p2);
                        cyNumberStr = pair.p2;
                    }else{
                        cyNumberStr =  orgCurrency2target.get(org, cyNumberStr);
                    }
                }
                String template = orgtem[1];
                String orgStr = orgtem[0];
                // Must match the key collectOrgTem2Report builds from entity id, template id and
                // currency number.
                String key = String.join("_",orgStr,template,cyNumberStr);
                // A file with no matching report still appears in the result, with report id "0".
                String reportId = orgTemcurrency2Report.containsKey(key) ? orgTemcurrency2Report.get(key): "0";
                urlMap.put(String.join("_",orgStr,template,reportId),entry.getValue());
            }else{
                logger.info("打印接口 -- 无效返回值：" + org2tem);
            }
        }
    }

    /**
     * Parses the file names the same way as buildResult to gather org and template ids. It then
     * loads the reports of the model, scenario, year and period for those ids. The ids are
     * collected independently, so reports for any combination of them are loaded; buildResult only
     * looks up the combinations it saw. Each key joins entity id, template id and currency number
     * with "_", so one org and template can map to several reports, one per currency.
     */
    private Map<String, String> collectOrgTem2Report(HashMap<String, String> fileNameMap) {
        ArrayList<Long> orgIds = new ArrayList<>(16);
        ArrayList<Long> temIds = new ArrayList<>(16);
        for(String key: fileNameMap.keySet()){
            String[] orgtem = new String[0];
            if(key.contains(".")){
                orgtem = key.substring(0, key.indexOf(".")).split(SEPARATOR);
            }else {
                orgtem = key.split(SEPARATOR);
            }
            if(orgtem.length==2 ){
                orgIds.add(LongUtil.toLong(orgtem[0]));
                temIds.add(LongUtil.toLong(orgtem[1]));
            }
        }
        QFilter qFilter = new QFilter(MODEL, "=", modelId).and("scene", "=", scenarioId).and("fyear", "=", fyId)
                .and("period", "=", periodId).and("entity.id", "in",orgIds).and("template.id","in",temIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,entity.id,template.id,currency.number", qFilter.toArray());
        Map<String, String> orgtemcurrency2report = new HashMap<>(16);
        for(DynamicObject report:reports){
            orgtemcurrency2report.put(String.join("_",report.getString("entity.id"),
                    report.getString("template.id"),report.getString("currency.number") ),report.getString("id") );
        }
        return orgtemcurrency2report;
    }

    /**
     * Everything is passed as member numbers. The process and audit trail numbers go into dim2mems
     * under their dimension numbers, where buildService reads them back.
     */
    private ReportExportParam buildReportExportParam(Map<String, Long> orgNum2Id, Map<String, Long> templateNum2Id) {
        ReportExportParam param = new ReportExportParam();
        param.setModelNum(modelNumber);
        param.setSceneNum(scene.getString("number"));
        param.setYear(fyDy.getString("number"));
        param.setPeriod(periodDy.getString("number"));
        param.setCurrency(currencyDy.getString("number"));
        param.setOrgs(new ArrayList<>(orgNum2Id.keySet()));
        param.setTmps(new ArrayList<>(templateNum2Id.keySet()));
        Map<String,String>dim2mems = new HashMap<>(16);
        dim2mems.put(DimTypesEnum.PROCESS.getNumber(),process.getString("number"));
        dim2mems.put(DimTypesEnum.AUDITTRIAL.getNumber(), audittrial.getString("number"));
        param.setDim2Mems(dim2mems);
        return param;
    }

    // 判断是否为合并报表   合并应用类型=CM
    private boolean isCM(Long modelId){
        // reporttype holds the application type index and is compared with the OIndex string of
        // ApplicationTypeEnum.CM.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_model", "id,reporttype", new QFilter("id", "=", modelId).toArray());
        return ApplicationTypeEnum.CM.getOIndex().equals(dynamicObject.getString("reporttype"));
    }
    // 初始化参数
    private void initParam(Map<String, Object> reportParamObject) {
        // Scalar ids are read first because each init method queries by them. initCurrencyDy must
        // run before initProcessMember, which picks the process member from the currency number.
        // initDealScale must run before initReportMultiExportService, which copies scale and
        // divisor. Any exception is logged and rethrown unchanged.
        try {
            modelId = LongUtil.toLong(reportParamObject.get("modelId"));
            modelNumber = MemberReader.findModelNumberById(modelId);
            fyId = LongUtil.toLong(reportParamObject.get("fyId"));
            scenarioId = LongUtil.toLong(reportParamObject.get("scenarioId"));
            periodId = LongUtil.toLong(reportParamObject.get("periodId"));
            currencyId = LongUtil.toLong(reportParamObject.get("currencyId"));
            // dataUnit goes through String.valueOf, so a missing value becomes the text "null" and
            // parseInt throws NumberFormatException.
            viewDataunit = Integer.parseInt(String.valueOf(reportParamObject.get("dataUnit")));
            Map<Long, Integer> orgs = (Map<Long, Integer>) reportParamObject.get("orgs");
            List<Long> templateIds = (ArrayList<Long>) reportParamObject.get("templateIds");
            Boolean isOnlyReport = (Boolean) reportParamObject.get("isOnlyReport");
            logger.info("打印接口 " + getLogEnterParam(orgs, templateIds, isOnlyReport));
            // Each init below ends in isParamNotNull, so the first member not found stops the
            // request with a message naming its dimension.
            initYear();
            initSceneDy();
            initPeriod();
            initCurrencyDy();
            initAuditMember();
            initProcessMember();
            initDealScale(reportParamObject);
            initReportMultiExportService();
        } catch (Exception e) {
            logger.info("打印接口 -- 初始化参数异常");
            throw e;
        }
    }

    private void initYear() {
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        QFilter filter2 = new QFilter(ID, "=", fyId);
        // Loads the year member by id within the model. A foreign or unknown id leaves fyDy null,
        // and isParamNotNull then throws.
        fyDy = QueryServiceHelper.queryOne("bcm_fymembertree", commonSelectProperties,
                new QFilter[]{filter1, filter2});
        isParamNotNull(fyDy, DimTypesEnum.YEAR.getName());
    }

    public void initPeriod() {
        // Also loads the effective and expiry month and day columns with the period member.
        String selectProperties = commonSelectProperties + ",effmonth,effday,expmonth,expday";
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        QFilter filter2 = new QFilter(ID, "=", periodId);
        periodDy = QueryServiceHelper.queryOne("bcm_periodmembertree", selectProperties,
                new QFilter[]{filter1, filter2});
        isParamNotNull(periodDy, DimTypesEnum.PERIOD.getName());
    }

    /**
     * 初始化情景
     */
    private void initSceneDy() {
        // Unlike year and period, the scenario query has no model filter; the id alone selects the
        // row.
        scene = QueryServiceHelper.queryOne("bcm_scenemembertree", commonSelectProperties,
                new QFilter[]{new QFilter(ID, "=", scenarioId)});
        isParamNotNull(scene, DimTypesEnum.SCENARIO.getName());
    }

    /**
     * 初始化币别对象，币别缓存到本地
     */
    private void initCurrencyDy() {
        // Loads every currency of the model once. The requested currency is picked out by id while
        // the cache is being filled, and an id that is not found ends in KDBizException.
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        QueryServiceHelper.query("bcm_currencymembertree", commonSelectProperties,
                new QFilter[]{filter1}).forEach(value -> {
            cyNumber2Dy.put(value.getString(NUMBER), value);
            // getLong returns a primitive long, so this compares numbers with the unboxed
            // currencyId, not object identity.
            if (value.getLong(ID) == currencyId) {
                currencyDy = value;
            }
        });
        isParamNotNull(currencyDy, DimTypesEnum.CURRENCY.getName());
    }

    /**
     * 初始化审计线索成员（ATTotal）
     */
    public void initAuditMember() {
        // The audit trail member is always the model's ATTotal member; the request does not choose
        // it.
        String number = "ATTotal";
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        QFilter filter2 = new QFilter(NUMBER, "=", number);
        DynamicObject memDy = QueryServiceHelper.queryOne("bcm_audittrialmembertree", commonSelectProperties,
                new QFilter[]{filter1, filter2});
        isParamNotNull(memDy, DimTypesEnum.AUDITTRIAL.getName());
        audittrial = memDy;
    }

    /**
     * 根据币别初始化过程成员
     */
    private void initProcessMember() {
        // Both EC and DC map to process member ERpt, and any other currency number maps to Rpt.
        String number;
        String cyNum = currencyDy.getString("number");
        if ("EC".equals(cyNum)) {
            number = "ERpt";
        } else if ("DC".equals(cyNum)) {
            number = "ERpt";
        } else {
            number = "Rpt";
        }
        QFilter filter1 = new QFilter(MODEL, "=", modelId);
        QFilter filter2 = new QFilter(NUMBER, "=", number);
        DynamicObject memDy = QueryServiceHelper.queryOne("bcm_processmembertree", commonSelectProperties,
                new QFilter[]{filter1, filter2});
        isParamNotNull(memDy, DimTypesEnum.PROCESS.getName());
        process = memDy;
    }

    private void initDealScale(Map<String, Object> reportParamObject) {
        Boolean isDealScale = (Boolean) reportParamObject.get("isDealScale");
        // scale comes from the request only when isDealScale is true, otherwise -1. The divisor
        // follows the data unit; for example, dataUnit 3 gives Math.pow(10, 3) = 1000.0.
        scale = isDealScale != null && isDealScale ? (Integer) reportParamObject.get("scale") : -1;
        divisor = BigDecimal.valueOf(Math.pow(10, viewDataunit));
    }

    /**
     * Throws KDBizException naming the dimension when the member is null. Otherwise it returns
     * true, so callers rely only on the throw.
     */
    private boolean isParamNotNull(DynamicObject object, String paramName) {
        if (object == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("请求维度参数 %1$s 未匹配到记录，请确认参数是否正确。",
                            "ReportPrintMsServiceImpl_0", FI_BCM_FORMPLUGIN, new Object[0]), paramName));
        } else {
            return true;
        }
    }

    /**
     * Copies model, cube, data unit, scale, divisor and view currency into the PDF-path service,
     * using the values they hold at this point.
     */
    private void initReportMultiExportService() {
        reportMultiExportService = new ReportMultiExportService();
        reportMultiExportService.setModelId(modelId);
        reportMultiExportService.setCube(modelNumber);
        reportMultiExportService.setViewDataunit(viewDataunit);
        reportMultiExportService.setScale(scale);
        reportMultiExportService.setDivisor(divisor);
        reportMultiExportService.setCyObj_view(currencyDy);
    }

    // 根据组织编码，单位条件，查询模型下所有的子集组织编码信息
    private List<Pair<Long, String>> getAllOrgByIdsAndRange(Long modelId, Map<Long, Integer> orgs) {
        // Expands each org id by its range code through MembRangeItem.matchItems, whose callback
        // adds one pair per matched member; unknown ids are logged and skipped. Overlapping ranges
        // can repeat an org in the list, and later steps turn the ids into sets or query them with
        // in-filters.
        List<Pair<Long, String>> orgPairs = Lists.newArrayList();
        orgs.forEach((orgId, rangeId) -> {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, "bcm_entitymembertree", orgId);
            if (member != null) {
                // 根据组织Id去查询匹配范围内的所有成员信息
                MembRangeItem item = new MembRangeItem("bcm_entitymembertree", orgId, member.getNumber(), rangeId, false, modelId);
                item.matchItems(c -> {
                    orgPairs.add(Pair.onePair(LongUtil.toLong(c.id), c.number));
                });
            } else {
                logger.info("未找到组织:" + orgId);
            }
        });
        return orgPairs;
    }

    // 根据组织编码获取到对应的组织树信息
    private List<DynamicObject> getOrgThree(Long modelId, Collection<String> orgNumbers) {
        // Looks up entity members of the model by number. The result is copied into a mutable list
        // because the versioning filter is applied to it afterward.
        QFBuilder qb = new QFBuilder();
        qb.add(new QFilter(MODEL, "=", modelId));
        qb.and(new QFilter(NUMBER, "in", orgNumbers));
        DynamicObjectCollection orgThree = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number", qb.toArray());
        return Lists.newArrayList(orgThree);
    }

    /**
     * For a pair with saved reports, only the reports that pass isEffectReport become entries;
     * when all of them fail the currency check, the pair gets no template entry either. A pair
     * without saved reports gets a template entry unless isOnlyReport is true.
     */
    private List<PrintInfoDTO> getReports(Map<Object, DynamicObject> effectOrgMap, List<Pair<Long, Long>> orgTemplatePairs,
                                          Map<String, List<DynamicObject>> queryReports, Map<Long, DynamicObject> queryTemplates, Boolean isOnlyReport) {
        List<PrintInfoDTO> reports = Lists.newArrayList();
        orgTemplatePairs.forEach(pair -> {
            String key = pair.p1 + SEPARATOR + pair.p2;
            if (MapUtils.isNotEmpty(queryReports) && queryReports.containsKey(key)) {
                queryReports.get(key).forEach(dynamicObject -> {
                    if (isEffectReport(dynamicObject, effectOrgMap) != null) {
                        reports.add(new PrintInfoDTO(pair.p1, pair.p2, dynamicObject.getLong(ID), true, dynamicObject));
                    }
                });
            } else if (!isOnlyReport && queryTemplates.containsKey(pair.p2)) {
                reports.add(new PrintInfoDTO(pair.p1, pair.p2, false, queryTemplates.get(pair.p2)));
            }
        });
        return reports;
    }

    /**
     * Accepts a report only when its currency matches the one expected for the org. For EC that is
     * the org's own currency, for DC the currency TransMemberUtil returns for the process member,
     * and otherwise the requested currency id. Returns the report itself, or null.
     */
    private DynamicObject isEffectReport(DynamicObject exitReport, Map<Object, DynamicObject> effectOrgMap) {
        long cyId;
        String cyNumberStr = currencyDy.getString("number");
        if ("EC".equals(cyNumberStr)) {
            // effectOrgMap has Long keys, and the long from getLong is boxed to Long, so the
            // lookup matches.
            DynamicObject orgObject = effectOrgMap.get(exitReport.getLong("entity.id"));
            if (orgObject == null) {
                return null;
            } else {
                String cynumber = orgObject.getString("currency.number");
                cyId = cyNumber2Dy.get(cynumber).getLong("id");
                if (exitReport.getLong("currency.id") == cyId) {
                    return exitReport;
                }
            }
        } else if ("DC".equals(cyNumberStr)) {
            // pair.p2 is the translated currency number, looked up in the model currency cache to
            // get its id.
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, exitReport.getLong("entity.id"),
                    process.getString("number"), cyNumberStr, 0L, 0L);
            cyId = cyNumber2Dy.get(pair.p2).getLong("id");
            if (exitReport.getLong("currency.id") == cyId) {
                return exitReport;
            }
        } else {
            if (exitReport.getLong("currency.id") == currencyId) {
                return exitReport;
            }
        }
        return null;
    }

    /**
     * 获取到期间版本后的有效组织
     */
    private Map<Object, DynamicObject> getEffectOrgMap(List<Pair<Long, String>> orgPairs) {
        // 根据组织编码获取到对应的组织树信息
        List<Long> orgIds = orgPairs.stream().map(p -> p.p1).collect(Collectors.toList());
        // The list is passed to filterVersionOrgTree and read again afterward, so versioning takes
        // effect only through changes made to this same list.
        List<DynamicObject> orgThree = getOrgThree(modelId, orgPairs.stream().map(p -> p.p2).collect(Collectors.toList()));

        // 增加组织版本化逻辑
        EntityVersioningUtil.filterVersionOrgTree(orgThree, modelId, fyId, periodId, scenarioId);

        // 获取到期间版本后的有效组织
        List<Long> effectOrgIds = orgThree.stream().filter(dynamicObject -> orgIds.contains(dynamicObject.getLong("id")) && !dynamicObject.getString("number").equals(DimTypesEnum.ENTITY.getNumber()))
                .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        // Keeps the ids that came from the range expansion and survived versioning, leaving out
        // the member whose number equals the Entity dimension's own number. It then reloads those
        // orgs with currency and name columns. Map keys are Long ids, so lookups must use Long
        // values.
        Map<Object, DynamicObject> effectOrgMap = QueryServiceHelper
                .query("bcm_entitymembertree", "id,number,orgcode,name,isleaf,currency.number,simplename", new QFilter[]{new QFilter("id", "in", effectOrgIds)})
                .stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        return effectOrgMap;
    }

    /**
     * 合并应用下只保留合并流程已提交的组织
     */
    private Set<Long> getOrgIdsFromMergeCommit(Set<Long> effectOrgIds) {
        // Returns a new set holding only the orgs whose merge flow is submitted. An empty input
        // returns an empty set without querying.
        Set<Long> orgIds = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(effectOrgIds)) {
            // 合并应用类型查询提交状态
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, effectOrgIds, scenarioId, fyId, periodId);
            for (Map.Entry<Long, McStatus> entry : mcStatusMap.entrySet()) {
                if (entry.getValue().getFlow().isSubmit())
                    orgIds.add(entry.getKey());
            }
        }
        return orgIds;
    }

    /**
     * 获取报表相关数据（表以org&template为key，值为表记录）
     *
     * @param modelId
     * @param fyId
     * @param scenarioId
     * @param periodId
     * @param orgIds
     * @param templateIds
     * @param isOnlyReport
     * @return Map( key=orgId_templateId)
     */
    private Map<String, List<DynamicObject>> queryReports(Long modelId, Long fyId, Long scenarioId, Long periodId,
                                                          Set<Long> orgIds, List<Long> templateIds, Boolean isOnlyReport) {
        // Every report column needed later, including data and spreadjson, is read in this single
        // query.
        QFilter qFilter = new QFilter(MODEL, "=", modelId).and("scene", "=", scenarioId)
                .and("fyear", "=", fyId).and("period", "=", periodId).and("entity", "in", orgIds)
                .and("template", "in", templateIds);
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,entity.id,template.id,currency.id,modifier,modifytime,data,spreadjson",
                qFilter.toArray());
        logger.info("打印接口 -- 查询报表记录数： " + reports.size());
        // Reports are grouped in a list per key because one org and template can have several
        // reports, for example in different currencies.
        Map<String, List<DynamicObject>> reportMap = reports.stream()
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("entity.id") + SEPARATOR + dynamicObject.getLong("template.id")));
        return reportMap;
    }

    /**
     * 获取报表模板相关数据 （表以templateId为key，值为DynamicObject对象）
     *
     * @param templateIds
     * @return
     */
    private Map<Long, DynamicObject> queryTemplates(List<Long> templateIds) {
        // Templates are loaded as full business objects because TemplateModel.genImmutableModel
        // needs them. The map is keyed by template id.
        DynamicObject[] templates = BusinessDataServiceHelper.load(templateIds.toArray(),
                EntityMetadataCache.getDataEntityType("bcm_templateentity"));
        logger.info("打印接口 -- 查询报表模板记录数： " + templates.length);
        Map<Long, DynamicObject> templateMap = Lists.newArrayList(templates).stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong(ID), Function.identity()));
        return templateMap;
    }

    /**
     * Builds the workbook bytes for each entry and keys them by the entry's getKey. Entries whose
     * bytes come back null are left out.
     */
    private Map<String, byte[]> printReports(Map<Long, DynamicObject> queryTemplates, List<PrintInfoDTO> printInfoDTOS,
                                             Map<Object, DynamicObject> effectOrgMap) {
        Map<String, byte[]> outsMap = Maps.newHashMapWithExpectedSize(printInfoDTOS.size());
        for (PrintInfoDTO printInfoDTO : printInfoDTOS) {
            String key = printInfoDTO.getKey();
            long effectTemplateId = printInfoDTO.getTemplateId();
            DynamicObject effectTemplate = queryTemplates.get(effectTemplateId);
            TemplateModel templateModel = TemplateModel.genImmutableModel(effectTemplate);
            // Copied onto the entry before the bytes are built, because clearMdDataDomainValue,
            // createClientValuesConfig and setSheetValue read it from the entry.
            printInfoDTO.setIsSaveByDim(templateModel.isSaveByDim());
            byte[] bytes = getReportsBytes(printInfoDTO, templateModel, effectOrgMap);
            logger.info("打印接口 -- 需要打印的有效字节数组：" + Arrays.toString(bytes));
            if (bytes != null) {
                outsMap.put(key, bytes);
            }
        }
        return outsMap;
    }

    /**
     * 获取打印文件字节流
     *
     * @param printInfoDTO
     * @param templateModel
     * @param effectOrgMap
     * @return
     */
    private byte[] getReportsBytes(PrintInfoDTO printInfoDTO, TemplateModel templateModel,
                                   Map<Object, DynamicObject> effectOrgMap) {

        // The entity member supplies the org number for auto float, the relation suppliers and the
        // formula context.
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber, printInfoDTO.getOrgId());
        DynamicObject effectOrg = effectOrgMap.get(printInfoDTO.getOrgId());
        DynamicObject report = printInfoDTO.getDynamicObject();
        // Falls back to the template's spread JSON when the report has none.
        String spreadjson = report.getString("spreadjson");
        if (spreadjson == null || StringUtils.isEmpty(spreadjson)) {
            spreadjson = templateModel.getRptSpreadJson();
        }
        // The first six characters are dropped before addSheet2JSONWorkBook Base64-decodes and
        // unzips the text.
        if (spreadjson != null && !StringUtils.isEmpty(spreadjson)) {
            spreadjson = spreadjson.substring(6);
        }
        Pair<List<Map<String, Object>>, List<Map<String, Object>>> olapValue = getOlapValue(printInfoDTO, templateModel, report, effectOrg, entityMember);

        return addSheet2JSONWorkBook(printInfoDTO, spreadjson, olapValue);
    }

    /**
     * 计算组织报表的单元格值，返回（需清空的单元格, 单元格值）
     *
     * @param printInfoDTO
     * @param templateModel
     * @param report
     * @param currentOrg
     * @param entityMember
     * @return
     */
    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(PrintInfoDTO printInfoDTO,
                                                                                      TemplateModel templateModel, DynamicObject report, DynamicObject currentOrg,
                                                                                      IDNumberTreeNode entityMember) {
        // Starts from the report's stored data when the entry is a saved report with non-empty
        // data, otherwise from the template's data.
        SpreadManager spreadModel = null;
        if (printInfoDTO.isReport() && report.getString("data") != null && !StringUtils.isEmpty(report.getString("data"))) {
            spreadModel = JsonSerializerUtil.toSpreadManager(report.getString("data"));
        } else {
            spreadModel = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
        }

        // 注意顺序
        initSpreadFilter(spreadModel, templateModel, currentOrg);
        // 初始化单元格期间和年份
        reportMultiExportService.initCellPeriod(spreadModel, periodDy.getString("number"));
        // Year and period numbers come from the members loaded by initParam, so every entry in a
        // request prints the same year and period.
        reportMultiExportService.initCellYear(spreadModel, fyDy.getString("number"));
        //清空自动浮动后的标记
        AutoFloatUtil.clearOldSeqInfo(spreadModel);
        // 自动浮动处理
        autoFloat(printInfoDTO, entityMember.getNumber(), spreadModel, templateModel);

        // The blanking list is collected here, after auto float and before the data refresh.
        List<Map<String, Object>> clearValues = clearMdDataDomainValue(printInfoDTO, spreadModel);
        // tmpDataunit starts as the requested unit. When that unit is 1, the sheet's own dataunit
        // user object takes over and divisor is recomputed; a sheet unit of 4 gives 10000.
        tmpDataunit = viewDataunit;
        if (reportMultiExportService.getViewDataunit() == 1) {
            // 数据单位为1时，优先取报表本身的数据单位
            tmpDataunit = (int) spreadModel.getBook().getSheet(0).getUserObject("dataunit");
            divisor = BigDecimal.valueOf(Math.pow(10, tmpDataunit));
        }
        CellDimFilterUtil.cellDimFilterBuild(spreadModel);

        // Fills the cells with data using relation suppliers bound to this org and to the
        // request's year, period and scenario.
        new ReportDataRefleshService().reflesh(spreadModel, modelNumber,
                getOrgRelaMembSupplier(printInfoDTO.getOrgId(), entityMember.getNumber(), modelId),
                new PeriodRelaMembSupplier(modelNumber, fyDy.getString("number"),
                        periodDy.getString(NUMBER), scene.getString(NUMBER)));
        // After the refresh, rows without data are cleared and the sequence column used for
        // printing is regenerated.
        TemplateFloatUtil.clearNoDataRC(spreadModel);
        //最后生成排序的参数列用作打印
        AutoFloatUtil.reGenerateSeqCol(spreadModel);
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);

        // 发布的组织需要获取默认币别
        ICalContext ctx = new CalContext(modelNumber, entityMember.getNumber(), fyDy.getString("number"),
                periodDy.getString(NUMBER), scene.getString(NUMBER),
                cyNumber2Dy.get(currentOrg.getString("currency.number")).getString(NUMBER));
        // The formula context uses the org's own currency from its record, looked up in
        // cyNumber2Dy, rather than the requested currency.
        reportMultiExportService.initRptInfoFormulaV2Model(effectiveSheet, ctx, tmpDataunit);
        Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = createClientValuesConfig(printInfoDTO,
                templateModel, effectiveSheet, fyDy, periodDy, report, currentOrg);
        // The returned pair is (entries written only into existing cells, entries that may create
        // cells). The second list is the sheet's client values plus the formula text from
        // createClientValuesConfig. The acct formula cells join the first list. Values of the
        // cells named by getNeedChangeUnitCells are adjusted by dealDataUnit before the pair is
        // returned.
        List<Map<String, Object>> cellValues = effectiveSheet.createClientValues_All(true);
        cellValues.addAll(pair.p1);
        clearValues.addAll(pair.p2);
        //打印过程，进行数量度量的数值调整
        Set<String> needChangeUnitCells = reportMultiExportService.getNeedChangeUnitCells(spreadModel, effectiveSheet);
        //数量度量直接改值
        reportMultiExportService.dealDataUnit(cellValues, needChangeUnitCells);
        return Pair.onePair(clearValues, cellValues);
    }

    /**
     * 自动浮动
     *
     * @param printInfoDTO
     * @param orgNum
     * @param sm
     * @param templateModel
     */
    protected void autoFloat(PrintInfoDTO printInfoDTO, String orgNum, SpreadManager sm, TemplateModel templateModel) {
        // Builds an auto-float handler with org and period relation suppliers and calls
        // autoFloat(false, orgNum) only after both are set.
        AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm, templateModel);
        impl.setModelId(modelId);
        IRelaMembSupplier supplier = getOrgRelaMembSupplier(printInfoDTO.getOrgId(), orgNum, modelId);
        impl.setRelaMembSupplier(supplier);
        // 存在浮动基点时标记为浮动，并缓存浮动方向
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            // Any base point in any position marks the entry as float, which later makes
            // setSheetValue rebuild the table from the float areas. The direction of each base
            // point is cached through cacheFloatType.
            if (positionInfo.getBasePoints() != null && positionInfo.getBasePoints().size() > 0) {
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    printInfoDTO.setFloat(true);
                    AutoFloatWithoutViewHandle.cacheFloatType(basePointInfo.isDirectHoriz());
                }
            }
        }
        impl.setPeriodSupplier(new PeriodRelaMembSupplier(modelNumber, fyDy.getString("number"),
                periodDy.getString(NUMBER), scene.getString(NUMBER)));
        impl.autoFloat(false, orgNum);
    }

    /**
     * Walks every cell that has a formula. rpt and currency formulas are evaluated by
     * reportMultiExportService. Unit and date formulas keep the text between the fifth character
     * and the last one and append the org name, or the year and period names. Cells whose formula
     * contains acct go to the second list, carrying their value only when they are MdDataDomain
     * cells. Returns (derived values, acct cells).
     */
    private Pair<List<Map<String, Object>>, List<Map<String, Object>>> createClientValuesConfig(
            PrintInfoDTO printInfoDTO, TemplateModel tmplModel, Sheet sheet, DynamicObject year, DynamicObject period,
            DynamicObject report, DynamicObject currentOrg) {
        List<Map<String, Object>> cellValues = new ArrayList(10);
        List<Map<String, Object>> cellFValues = new ArrayList(10);
        sheet.iteratorCells((cell) -> {
            if (cell.getFormula() != null) {
                Map<String, Object> e = new HashMap(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                String cellValue = "";
                if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {
                    cellValue = reportMultiExportService.dealRPTFormula(tmplModel, year, period, report, currentOrg, cell, cellValue);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                    // For example, a formula "abcd(Label)" has length 11, so substring(5, 10) is
                    // "Label", and the result is "Label" followed by a space and the org name.
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    cellValue = ss + " " + currentOrg.getString("name");
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    cellValue = ss + " " + year.getString("name") + period.getString("name");
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                    cellValue = reportMultiExportService.dealCurrencyFormula(year, period, currentOrg, cell);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).contains("acct")) {//只处理acct函数公式，其他已经另外处理或者无需处理
                    // The acct entry goes to the list that setSheetValue writes only into existing
                    // cells. It has no "v" key unless the cell is an MdDataDomain cell.
                    cellFValues.add(e);
                    if (cell.isMdDataDomain()) {
                        e.put("v", cell.getValue());
                    }
                }
                // Only non-empty text is emitted, so an acct cell, or an evaluation that returns
                // "", adds nothing here.
                if (!cellValue.isEmpty()) {
                    e.put("v", cellValue);
                    cellValues.add(e);
                }
                // When the template is not saved by dimension, each formula cell also gets its
                // current value as a second entry after the derived text. In setSheetValue that
                // later entry replaces the earlier one whenever its value is not null.
                if (!printInfoDTO.isSaveByDim()) { // saveBydim为true不采集其他单元格值
                    e = new HashMap(3);
                    e.put("r", cell.getRow());
                    e.put("c", cell.getCol());
                    e.put("v", cell.getValue());
                    cellValues.add(e);
                }
            }
        });
        return Pair.onePair(cellValues, cellFValues);
    }

    /**
     * Returns entries whose value is null. When the template is saved by dimension, these are its
     * MdDataDomain cells. In every case they also include each column of every row of sheet 0 that
     * exists but is empty. setSheetValue writes these entries into existing cells only.
     */
    private List<Map<String, Object>> clearMdDataDomainValue(PrintInfoDTO printInfoDTO, SpreadManager spreadModel) {
        List<Map<String, Object>> eValues = new ArrayList(10);
        for (int i = 0; i < spreadModel.getBook().getSheetCount(); i++) {
            spreadModel.getBook().getSheet(i).iteratorCells((cell) -> {
                if (printInfoDTO.isSaveByDim() && cell.isMdDataDomain()) {
                    Map<String, Object> e = new HashMap(3);
                    e.put("r", cell.getRow());
                    e.put("c", cell.getCol());
                    e.put("v", null);//清空对应单元格数值
                    eValues.add(e);
                }
            });
            //打印时，清除空行数据
            Sheet sheet = spreadModel.getBook().getSheet(0);
            for (int row = 0; row < sheet.getMaxRowCount(); row++) {
                if (sheet.getRow(row) != null && sheet.getRow(row).isEmpty()) {
                    for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
                        Map<String, Object> e = new HashMap(3);
                        e.put("r", row);
                        e.put("c", col);
                        e.put("v", null);
                        eValues.add(e);
                    }
                }
            }
        }
        return eValues;
    }

    /**
     * 组织关联成员取值器
     *
     * @param orgId
     * @param orgNum
     * @param modelId
     * @return
     */
    protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long orgId, String orgNum, Long modelId) {
        // Wraps an OrgRelaMembSupplier for this org. The raw cast only adapts its generic type.
        IRelaMembSupplier<String, String> supplier = (IRelaMembSupplier) new OrgRelaMembSupplier(orgId, orgNum, modelId);
        return supplier;
    }

    /**
     * 将单元格值写入spreadjson，返回工作簿json的字节数组
     *
     * @param printInfoDTO
     * @param spreadjson
     * @param cellValues
     * @return
     */
    public byte[] addSheet2JSONWorkBook(PrintInfoDTO printInfoDTO, String spreadjson,
                                        Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) {
        // Returns null when there is no spread JSON or no values, and printReports then drops the
        // entry. Feature.OrderedField keeps the stored key order of rows and columns, which
        // floatSpreadJson walks in sequence. Any failure, including bad Base64 or GZIP data, is
        // rethrown as a KDException with systemError.
        try {
            if (spreadjson == null || StringUtils.isEmpty(spreadjson) || cellValues == null) {
                return null;
            }
            String reportJson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
            JSONObject reportObject = JSON.parseObject(reportJson, Feature.OrderedField);
            JSONObject sheets = (JSONObject) reportObject.get("sheets");
            for (Map.Entry<String, Object> k : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) k.getValue();
                setSheetValue(printInfoDTO, sheet, cellValues);
            }
            // The whole workbook JSON is returned as UTF-8 bytes, and generatePDFUrl reads it back
            // as UTF-8 text.
            return reportObject.toJSONString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);  //打印错误，请联系开发人员
        }
    }

    /**
     * Applies the values to one sheet's data.dataTable, whose rows and cells are keyed by index
     * strings; a sheet without a data table is left unchanged. The steps run in this order: the
     * float rebuild, then the first list written into existing cells only, then the second list,
     * which creates rows and cells as needed, and finally formula cleanup.
     */
    private void setSheetValue(PrintInfoDTO printInfoDTO, JSONObject sheet,
                               Pair<List<Map<String, Object>>, List<Map<String, Object>>> values) {
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data.getJSONObject("dataTable");
        if (dataTable == null)
            return;

        // 浮动报表需按浮动区域重排数据表
        if(printInfoDTO.isFloat()){
            // When the float rebuild reports deleted rows or columns, every stored value is
            // removed first, so only the values written below remain.
            Map<String, List<String>> deleteData = floatSpreadJson(dataTable, sheet);
            if (deleteData != null && !deleteData.isEmpty()) {
                for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                    for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                        ((JSONObject) cellEntry.getValue()).remove(VALUE);
                    }
                }
            }
        }

        // With save-by-dimension, an entry without a "v" key is skipped unless the audit trail
        // number is ADJE. Entries from clearMdDataDomainValue always carry "v", even when it is
        // null.
        boolean isADJE = audittrial.getString(NUMBER).equals("ADJE");
        for (Map<String, Object> val : values.p1) {
            int rowIndex = (Integer) val.get("r");
            int colIndex = (Integer) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null)
                continue;
            String colKey = String.valueOf(colIndex);
            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null)
                continue;
            // 表格保存方式勾选表体维度时，仅在审计线索为ADJE时才直接替换值，其余情况维持原有逻辑
            if (printInfoDTO.isSaveByDim()) {
                if(isADJE){
                    cell.put(VALUE, val.get("v"));
                }else{
                    if(val.containsKey("v")){
                        cell.put(VALUE, val.get("v"));
                    }
                }
            } else {
                cell.put(VALUE, val.get("v"));
            }
        }
        // Entries in the second list may point at cells the stored JSON lacks, so rows and cells
        // are created on demand.
        for (Map<String, Object> val : values.p2) {
            int rowIndex = (Integer) val.get("r");
            int colIndex = (Integer) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) {
                row = new JSONObject();
                dataTable.put(rowKey, row);
            }

            String colKey = String.valueOf(colIndex);
            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                cell = new JSONObject();
                row.put(colKey, cell);
            }
            // 字符串值未变化时不更新
            if(val.get("v") != null && cell.get(VALUE) instanceof String && val.get("v") instanceof String
                    && cell.get(VALUE).toString().trim().equals(val.get("v").toString().trim())){
                // For example, a stored "Total " and a new "Total" are equal after trimming, so
                // the stored text is kept as it is.
                continue;
            }
            // With save-by-dimension a null value is written too, which clears the cell. Otherwise
            // null values are skipped and the stored value stays.
            if (printInfoDTO.isSaveByDim()) {
                cell.put(VALUE, val.get("v"));
            } else {
                if (val.get("v") != null) {
                    cell.put(VALUE, val.get("v"));
                }
            }
        }

        // Any cell formula whose lowercased text contains one of the registered formula numbers is
        // removed from the cell, which keeps only its value.
        Set<String> numbers = FormulaConfig.getInstance().getFormulaNumberSet();
        Predicate<String> testIsFormula = (s) -> {
            for (String number : numbers) {
                if (s.contains(number))
                    return true;
            }
            return false;
        };
        dataTable.forEach((r, p) -> {
            if (p != null) {
                ((JSONObject) p).forEach((c, v) -> {
                    if (v != null) {
                        Object formula = ((JSONObject) v).get(FORMULA);
                        Object value = ((JSONObject) v).get(VALUE);
                        if (formula != null && testIsFormula.test(formula.toString().toLowerCase(Locale.ENGLISH))) {
                            ((JSONObject) v).remove(FORMULA);
                        }
                        // For template-only prints, an Integer zero value is removed from the
                        // cell.
                        if (!printInfoDTO.isReport() && (value instanceof Integer) && (Integer) value == 0) {
                            ((JSONObject) v).remove(VALUE);
                        }
                    }
                });
            }
        });
        // floatSpreadJson changes the same dataTable object in place, so putting it back leaves
        // data pointing at the rebuilt table.
        if (printInfoDTO.isFloat()) {
            data.put("dataTable", dataTable);
        }
        // The float areas are removed from the thread cache after each sheet, so a later sheet or
        // report in the same thread finds none unless they are cached again.
        ThreadCache.remove("floatarea");
    }

    /**
     * Reads the float areas from ThreadCache key "floatarea"; when none are cached it returns an
     * empty map and leaves the table alone. Areas marked hasFloat only add their deleted indexes
     * under "r" or "c". For the other areas the table is rebuilt into copydataTable, renumbering
     * the fixed rows before each area and writing floatSize rows from its start. The rows after
     * the last area follow, and the result replaces the table's content in place.
     */
    protected Map<String, List<String>> floatSpreadJson(JSONObject dataTable, JSONObject sheet) {
        Object serialStr = ThreadCache.get("floatarea");
        Map<String, List<String>> deleteDatas = new HashMap(16);
        if (serialStr == null) {
            return deleteDatas;
        }
        List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) serialStr;

        // For column floats the table is transposed, so the row logic below also handles columns;
        // it is transposed back before the result is written.
        dataTable = transposeTable(dataTable, floatAreas);

        JSONObject copydataTable = new JSONObject(new LinkedHashMap(2000));
        int allFloatSize = 0;
        int anti_lastEndIndex = 0;
        int lastEndIndex = 0;
        int anti_row;
        int index;
        String key;
        for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
            if (floatArea.isHasFloat()) {
                List<String> deleteData = new ArrayList(16);
                for (Integer i : floatArea.getDeledata()) {
                    deleteData.add(String.valueOf(i));
                }
                key = floatArea.isCol() ? "c" : "r";
                if (deleteDatas.get(key) != null) {
                    deleteDatas.get(key).addAll(deleteData);
                } else {
                    deleteDatas.put(key, deleteData);
                }
            } else {
                JSONObject copyRow = dataTable
                        .getJSONObject(String.valueOf(floatArea.getOriginalendIndex()));
                // If the area's last original row is absent, rebuilding stops here and the table
                // keeps its current content.
                if (copyRow == null) {
                    return deleteDatas;
                }

                String copyRowJson = copyRow.toJSONString();
                int floatfixIndex = 0;
                int fixIndex = 0;
                for (Map.Entry<String, Object> entry : dataTable.entrySet()) {
                    anti_row = Integer.parseInt(entry.getKey());

                    //处理浮动区间前面非浮动部分
                    if ((anti_row < floatArea.getOriginalStartIndex() && anti_row > anti_lastEndIndex)
                            || (anti_row == 0 && anti_lastEndIndex == 0)) {
                        copydataTable.put(String.valueOf(lastEndIndex + fixIndex), entry.getValue());
                        fixIndex++;
                    } else if (anti_row == floatArea.getOriginalStartIndex()) {
                        // Worked example: area rows 3 to 4, floatSize 4, nothing before it. Rows 0
                        // to 2 keep their indexes (fixIndex becomes 3). Rows 3 and 4 go to 3 and
                        // 4, and row 4 is cloned into 5 and 6. lastEndIndex becomes 0 + 3 + 4 + 0
                        // = 7, so the original rows 5 and 6 later land at 7 and 8.
                        for (int i = 0; i < floatArea.getFloatSize(); i++) {
                            index = lastEndIndex + fixIndex + floatfixIndex + i;

                            if (anti_row < floatArea.getOriginalStartIndex() || anti_row > floatArea.getOriginalendIndex()) {
                                // Each clone is parsed from the saved JSON text, so the copies
                                // share no objects with the original row or with each other.
                                JSONObject value = JSON.parseObject(copyRowJson, Feature.OrderedField);
                                copydataTable.put(String.valueOf(index), value);
                            } else {
                                copydataTable.put(String.valueOf(index), dataTable.get(anti_row));
                                anti_row++;
                            }
                        }
                    }
                }
                anti_lastEndIndex = floatArea.getOriginalendIndex();
                allFloatSize = allFloatSize + floatArea.getFloatSize();
                lastEndIndex = lastEndIndex + fixIndex + floatArea.getFloatSize() + floatfixIndex;
            }
        }

        // The sheet's spans object is passed to FixRangeAdjustService.doAdjust together with the
        // same float areas.
        FixRangeAdjustService fservice = new FixRangeAdjustService(floatAreas);
        Object spansObj = sheet.get("spans");
        fservice.doAdjust(spansObj);

        int endFixIndex = 0;
        for (Map.Entry<String, Object> entry : dataTable.entrySet()) {
            anti_row = Integer.parseInt(entry.getKey());

            //处理浮动区间后面非浮动部分
            if (anti_row <= anti_lastEndIndex && anti_lastEndIndex != 0) {
                continue;
            }

            copydataTable.put(String.valueOf(lastEndIndex + endFixIndex), entry.getValue());
            endFixIndex++;
        }

        copydataTable = transposeTable(copydataTable, floatAreas);
        dataTable.clear();
        dataTable.putAll(copydataTable);
        return deleteDatas;
    }

    /**
     * Acts only when the first float area is a column float, and otherwise returns the table
     * untouched. It swaps row and column keys, then orders the new row keys numerically; for
     * example, "10", "2", "1" become "1", "2", "10". The result is written back into the same
     * object, which is also returned.
     */
    private JSONObject transposeTable(JSONObject dataTable, List<AutoFloatLogicImpl.FloatArea> floatAreas) {
        // 列浮动时行列转置
        if (floatAreas != null && !floatAreas.isEmpty() && floatAreas.get(0).isCol()) {
            JSONObject transPoseTable = new JSONObject(new LinkedHashMap(2000));
            for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                for (Map.Entry<String, Object> colEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                    Object o = transPoseTable.get(colEntry.getKey());
                    if (o != null) {
                        ((JSONObject) o).put(rowEntry.getKey(), colEntry.getValue());
                    } else {
                        JSONObject transPoseRowTable = new JSONObject(new LinkedHashMap(2000));
                        transPoseRowTable.put(rowEntry.getKey(), colEntry.getValue());
                        transPoseTable.put(colEntry.getKey(), transPoseRowTable);
                    }
                }
            }
            //转置后的序号需要按照正常顺序来排列
            ArrayList<String> keys = new ArrayList(16);
            keys.addAll(transPoseTable.keySet());
            keys.sort(Comparator.comparing(Integer::valueOf));
            JSONObject sortdataTable = new JSONObject(true);
            for (String key : keys) {
                sortdataTable.put(key, transPoseTable.get(key));
            }
            dataTable.clear();
            dataTable.putAll(sortdataTable);
        }
        return dataTable;
    }

    // 生成pdf文件的url
    private String generatePDFUrl(String fileName, byte[] bytes) {
        // Reads the workbook bytes back as UTF-8 JSON, converts them with
        // SpreadUtils.getByteArrayOutputStream, and stores the output in the temp file cache as
        // fileName plus ".pdf". A conversion or storage error is logged and yields an empty
        // string, and both streams are closed in finally.
        InputStream excelStream = new ByteArrayInputStream(bytes);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String json = SpreadUtils.getStrFromInsByCode(excelStream, StandardCharsets.UTF_8);
        logger.info("打印接口 -- 生成打印报表url:json:" + json);
        String pdfURL = "";
        ByteArrayOutputStream out = null;
        try {
            out = SpreadUtils.getByteArrayOutputStream(json);
            logger.info("打印接口 -- 生成打印报表url:out:" + out.toString());
            pdfURL = cache.saveAsUrl(fileName + ".pdf", out.toByteArray(), timeout);
            logger.info("打印接口 -- 生成打印报表url:pdfURL:" + pdfURL);
        } catch (Exception e) {
            logger.error(e);
        } finally {
            try {
                if (out != null)
                    out.close();
                excelStream.close();
            } catch (IOException e) {
                logger.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
        return pdfURL;
    }

    // 批量生成pdf文件的url
    private Map<String, String> getPDFUrls(Map<String, byte[]> outMaps) {
        // Keeps the keys from printReports. Entries with empty bytes or an empty URL are left out,
        // and "type_0" = "pdf" is added only when at least one URL was made.
        Map<String, String> urlMap = Maps.newHashMap();
        outMaps.forEach((key, bytes) -> {
            if (bytes.length == 0) {
                return;
            }
            String url = generatePDFUrl(key, bytes);
            if (StringUtils.isEmpty(url)) {
                return;
            }
            urlMap.put(key, url);
        });
        if(!urlMap.isEmpty()){
            urlMap.put("type_0","pdf");
        }
        return urlMap;
    }

    /**
     * Dimension members keyed by "memberId#scope". initSpreadFilter fills it and getMember reads
     * it, and entries stay for the life of the instance. getMember returns the cached object
     * itself, so later setNumber calls in initSpreadFilter change the cached member.
     */
    Map<String, IDimMember> membCache = new HashMap(16);

    /**
     * When the model has no filter, builds one from the template; when it already has one, only
     * the page audit trail and process members are replaced with the current ones. isViewEntity
     * becomes true when any viewpoint, page or page property dimension uses the entity tree, and
     * it decides which currency getCommonFilter supplies.
     */
    protected void initSpreadFilter(SpreadManager spm, TemplateModel template, DynamicObject orgDy) {
        FilterView spmFilter = spm.getFilter();

        if (spmFilter == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            IDimension dim = null;
            IDimMember member = null;
            boolean isViewEntity = false;

            Predicate<String> testEntity = s -> s.equals("bcm_entitymembertree");
            // These three loops only set the flag; the members are resolved in the passes below.
            for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber))
                    isViewEntity = true;
            }
            for (PageDimensionEntry v : template.getPageDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber))
                    isViewEntity = true;
            }
            for (PageDimPropEntry v : template.getPagePropEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber))
                    isViewEntity = true;
            }

            // ViewPointDimension
            for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
                // Viewpoint members are taken from the template as they are, with no request
                // values applied.
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                logger.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                dim.addMember(member);
                view.addDimension(dim);
            }
            // PageDimension
            JSONObject dims = collectDimensionInfo(orgDy, isViewEntity);
            // A page dimension whose member model matches a collected entry (scenario, year,
            // period, currency or entity) takes the request's member. Any other dimension falls
            // back to the template's first default member.
            for (PageDimensionEntry v : template.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString(NAME));
                    m.setNumber(item.getString(NUMBER));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber))
                        throw new KDBizException(ResManager.loadKDString("组织成员默认成员未设置。",
                                "ReportPrintMsServiceImpl_1", FI_BCM_FORMPLUGIN, new Object[0]));
                    Member vMemb = v.getMembers().get(0);
                    Member m;
                    if ("bcm_processmembertree".equals(entityNumber)) {
                        m = vMemb;
                        member = getMember(m, dim);

                        // The process and audit trail page members keep the member resolved from
                        // the template but take the number of the member chosen for this request.
                        member.setNumber(process.getString(NUMBER));
                        logger.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                    } else if ("bcm_audittrialmembertree".equals(entityNumber)) {
                        m = vMemb;
                        member = getMember(m, dim);
                        member.setNumber(audittrial.getString(NUMBER));
                    } else {
                        m = vMemb;
                        member = getMember(m, dim);
                    }
                    // Caches the result under the template member's id and scope, so the next
                    // report that uses the same template member gets it from membCache.
                    membCache.put(vMemb.getId() + "#" + vMemb.getScope(), member);
                }

                dim.addMember(member);
                page.addDimension(dim);
            }
            // PagePropDimension
            for (PageDimPropEntry v : template.getPagePropEntries()) {
                // Page property dimensions take the collected member when one matches. Otherwise
                // they use the first member found by the property query, and when that finds
                // nothing the dimension is added without a member.
                dim = ObjectConvertUtils.toIDimension(v.getDimension());

                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
                    Member m = new Member();
                    m.setName(item.getString(NAME));
                    m.setNumber(item.getString(NUMBER));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils
                            .queryMemberByMembProperty(v.getCustomProperties(), v.getAllMembProperties(),
                                    v.getDimension());
                    if (members != null && members.size() > 0) {
                        Member m = new Member();
                        m.setName(((DynamicObject) members.get(0)).getString(NAME));
                        m.setNumber(((DynamicObject) members.get(0)).getString(NUMBER));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                page.addDimension(dim);

            }
            // FilterView
            spm.setFilter(new FilterView(view, page));
        } else {
            // 已有过滤视图时，页面维的审计线索和过程成员替换为当前参数
            for (IDimension dimension : spmFilter.getPageDomain().getDimensions()) {
                // Only the audit trail and process page members are cleared and replaced. The
                // other page and viewpoint members keep what the model stored.
                if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(audittrial.getString(NAME), audittrial.getString(NUMBER), null,
                            dimension);
                    dimension.addMember(dimMember);
                } else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(process.getString(NAME), process.getString(NUMBER), null,
                            dimension);
                    dimension.addMember(dimMember);
                }
            }
        }
    }

    /**
     * Resolves a template member by its scope and returns the cached member when "id#scope" is
     * already in membCache; this method itself never writes to the cache. Scopes VALUE_20 and
     * VALUE_40 take the first child, and VALUE_60 the first other child of the same parent.
     * VALUE_90 and VALUE_110 take the first leaf, or first non-leaf, member at or below it by long
     * number. Any other scope uses the member as given. Returns null when a query finds nothing.
     */
    protected IDimMember getMember(Member m, IDimension dim) {
        int scope = m.getScope();
        long memberid = m.getId();

        IDimMember member = null;
        String key = memberid + "#" + scope;
        if (membCache.containsKey(key)) {
            return membCache.get(key);
        }

        DynamicObject dot;
        if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) {
            QFilter qf = new QFilter("parent", "=", memberid);
            dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf});
            if (dot != null)
                member = new DimMember(dot.getString(NAME), dot.getString(NUMBER),
                        dot.getString(NAME), dim);

        } else if (scope == RangeEnum.VALUE_60.getValue()) {
            QFilter qf = new QFilter(ID, "=", memberid);
            dot = queryOne(m.getDataEntityNumber(), "parent", new QFilter[]{qf});
            if (dot != null) {
                long parentid = dot.getLong("parent");
                QFilter qf1 = new QFilter("parent", "=", parentid);
                QFilter qf2 = new QFilter(ID, "!=", memberid);
                dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf1, qf2});
            }
            if (dot != null)
                member = new DimMember(dot.getString(NAME), dot.getString(NUMBER), dot.getString("simpleName"), dim);
        } else {
            if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {
                String pLongNum = QueryServiceHelper.queryOne(m.getDataEntityNumber(), LONG_NUMBER, new QFilter[]{new QFilter(ID, "=", m.getId())}).getString(LONG_NUMBER);
                // For example, long number A!B matches A!B itself and any long number starting
                // with A!B!, such as A!B!C.
                QFilter qf = new QFilter(LONG_NUMBER, "like", pLongNum + "!" + "%").or(LONG_NUMBER, "=", pLongNum);
                QFilter qf2 = new QFilter(MODEL, "=", modelId);
                QFilter qf3 = new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue());
                dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf, qf2, qf3});
                if (dot != null)
                    member = new DimMember(dot.getString(NAME), dot.getString(NUMBER), dot.getString("simpleName"), dim);
            } else {
                member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
            }
        }
        return member;
    }

    /**
     * Returns the first row ordered by level and then dseq, or null when no row matches; the query
     * is limited to one row.
     */
    private DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection list = QueryServiceHelper.query(this.getClass().getName(), entityName, selectFields,
                filters, "level, dseq", 1);
        return list.size() == 0 ? null : (DynamicObject) list.get(0);
    }

    /**
     * Maps each common member under its dimension's member model entity name to name, number and
     * id. The entity tree entry is always added last from the org record, so initSpreadFilter
     * always finds a value for the entity dimension.
     */
    private JSONObject collectDimensionInfo(DynamicObject orgDy, boolean isViewEntity) {
        List<DynamicObject> dims = getCommonFilter(orgDy, isViewEntity);

        JSONObject dimInfoMap = new JSONObject();
        for (DynamicObject dy : dims) {
            Map<String, Object> dimItem = new HashMap(16);

            dimItem.put(NAME, dy.getString(NAME));
            dimItem.put(NUMBER, dy.getString(NUMBER));
            dimItem.put(ID, dy.getLong(ID));
            dimInfoMap.put(dy.getString("dimension.membermodel"), JSON.toJSON(dimItem));
        }
        String orgName = orgDy.getString(NAME);
        String orgNumber = orgDy.getString(NUMBER);
        long orgId = orgDy.getLong(ID);
        Map<String, Object> dimItem = new HashMap(16);
        dimItem.put(NAME, orgName);
        dimItem.put(NUMBER, orgNumber);
        dimItem.put(ID, orgId);

        dimInfoMap.put("bcm_entitymembertree", JSON.toJSON(dimItem));
        return dimInfoMap;
    }

    /**
     * Returns scenario, year, period and currency, in that order. For EC or DC, the currency is
     * the org's own currency when the template uses the entity dimension, and the EC or DC member
     * itself otherwise. Other currencies use the requested member. Numbers not in cyNumber2Dy are
     * queried and added to it.
     */
    private List<DynamicObject> getCommonFilter(DynamicObject orgDy, boolean isViewEntity) {
        DynamicObject year = fyDy;
        DynamicObject period = periodDy;
        DynamicObject currency;
        if (currencyDy.getString(NUMBER).equals("EC") || currencyDy.getString(NUMBER).equals("DC")) {
            String cyNumber = isViewEntity ? orgDy.getString("currency.number") : currencyDy.getString(NUMBER);
            if (cyNumber2Dy.get(cyNumber) == null) {
                QFilter f = new QFilter(NUMBER, "=", cyNumber);
                f.and(new QFilter(MODEL, "=", modelId));
                currency = QueryServiceHelper.queryOne("bcm_currencymembertree", commonSelectProperties,
                        new QFilter[]{f});
                cyNumber2Dy.put(cyNumber, currency);
            } else {
                currency = cyNumber2Dy.get(cyNumber);
            }
        } else {
            String cyNumber = currencyDy.getString(NUMBER);
            if (cyNumber2Dy.get(cyNumber) == null) {
                currency = QueryServiceHelper.queryOne("bcm_currencymembertree", commonSelectProperties,
                        new QFilter[]{new QFilter(ID, "=", currencyDy.getLong(ID))});
                cyNumber2Dy.put(cyNumber, currency);
            } else {
                currency = cyNumber2Dy.get(cyNumber);
            }

        }
        List<DynamicObject> dys = new ArrayList(10);
        dys.add(scene);
        dys.add(year);
        dys.add(period);
        dys.add(currency);
        return dys;
    }

    /**
     * Reads the loaded member objects, so it works only after initParam has set them.
     */
    private String getLogInitParam() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("--- initParam ---").append(System.lineSeparator())
                .append("fyId:").append(fyDy.getLong(ID)).append(" ")
                .append("scenarioId:").append(scene.getLong(ID)).append(" ")
                .append("periodId:").append(periodDy.getLong(ID)).append(" ")
                .append("currencyId").append(currencyDy.getLong(ID)).append(" ")
                .append("audittrial").append(audittrial.getLong(ID)).append(" ")
                .append("process").append(process.getLong(ID));
        return stringBuilder.toString();
    }

    private String getLogEnterParam(Map<Long, Integer> orgs, List<Long> templateIds, Boolean isOnlyReport) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("--- enterParam ---").append(System.lineSeparator())
                .append("modelId:").append(modelId).append(" ")
                .append("fyId:").append(fyId).append(" ")
                .append("scenarioId:").append(scenarioId).append(" ")
                .append("periodId:").append(periodId).append(" ")
                .append("currencyId").append(currencyId).append(" ")
                .append("viewDataunit").append(viewDataunit).append(" ")
                .append("isOnlyReport").append(isOnlyReport).append(" ")
                .append("templateIds").append(templateIds.toArray())
                .append("orgs").append(orgs.toString());
        return stringBuilder.toString();
    }

    /**
     * 构建导出服务参数
     *
     * @param service
     * @param param
     * @param viewDataunit
     * @param cube
     * @param modelId
     * @param needCheckOrgPerm
     * @param fromAEF
     */
    public void buildService(ReportMultiExportService service, ReportExportParam param,
                             int viewDataunit, String cube, Long modelId, boolean needCheckOrgPerm, boolean fromAEF) {
        // Configures the export for a single year and period, with the start and end year and
        // period set to the same members. Audit trail, process, year, period and scene members are
        // looked up from the parameter numbers through ExportUtils, and the org and template
        // records from the number lists.
        service.setKeepSomeSetting(false);
        String atNum = param.getDim2Mems().get(DimTypesEnum.AUDITTRIAL.getNumber());
        DynamicObject atDy = ExportUtils.getMemberDy(modelId, atNum, "bcm_audittrialmembertree");
        Map<String, DynamicObject> auditMap = new HashMap(16);
        auditMap.put(atNum, atDy);
        service.setAuditMap(auditMap);
        service.setAudittrial(atDy);
        service.setCube(cube);
        // The service gets its own map of every model currency, and the view currency is looked up
        // in it by the requested number.
        service.setCyNumber2Dy(ExportUtils.getModelCyDys(modelId));
        String cyNum = param.getCurrency();
        DynamicObject cyDy = service.getCyNumber2Dy().get(cyNum);
        service.setCyObj_view(cyDy);
        service.setViewDataunit(viewDataunit);
        // divisor is the instance field, set by initDealScale from the requested data unit.
        service.setDivisor(divisor);

        service.setExcelfiletype("2");
        service.setSchemeName("");
        // buildResult splits each returned file name into org id and template id at "_", so this
        // naming rule and that parsing must change together.
        service.setFileruleStr("ORGID_TEMID");
        service.setFiletxt("");
        service.setFloat(false);
        service.setScale(scale);
        String fyNum = param.getYear();
        String periodNum = param.getPeriod();
        DynamicObject fyDy = ExportUtils.getMemberDy(modelId, fyNum, "bcm_fymembertree");
        DynamicObject periodDy = ExportUtils.getMemberDy(modelId, periodNum, "bcm_periodmembertree");
        // The year and period pair is keyed by the year number and period number joined with "|".
        FYPeriodPair fyPeriodPair = new FYPeriodPair(fyNum + "|" + periodNum, fyDy, periodDy);
        service.setFyPeriodPairs(Lists.newArrayList(fyPeriodPair));
        service.setModelId(modelId);
        String bpNum = param.getDim2Mems().get(DimTypesEnum.PROCESS.getNumber());
        DynamicObject bpDy = ExportUtils.getMemberDy(modelId, bpNum, "bcm_processmembertree");
        Map<String, DynamicObject> bpMap = new HashMap(16);
        bpMap.put(bpNum, bpDy);
        service.setProcess(bpDy);
        service.setProcessMap(bpMap);
        service.setReport(false);
        service.setSaveByDim(false);
        // This call follows setScale(scale) above, so the service ends with scale -1.
        service.setScale(-1);
        service.setScaleStr("");
        String sceneNum = param.getSceneNum();

        DynamicObject sceneDy = ExportUtils.getMemberDy(modelId, sceneNum, "bcm_scenemembertree");
        service.setScene(sceneDy);
        service.setScene_view(sceneDy);
        service.setCslscheme_view(null);
        service.setSheetruleStr("reportname");
        service.setSheettxt("");
        service.setUnweave(true);
        // The report status filter is the fixed list B, C, D, E.
        service.setReportStatus(Lists.newArrayList("B", "C", "D", "E"));
        service.setStartYear(fyDy);
        service.setStartPeriod(periodDy);
        service.setEndYear(fyDy);
        service.setEndPeriod(periodDy);
        service.setFilterEfftiveOrg(false);
        // Template records are resolved by template number within the model.
        DynamicObjectCollection tempDoc = ExportUtils.getTempDoc4AEF(param.getTmps(), modelId);
        service.setTempDoc(tempDoc);
        DynamicObjectCollection orgDoc = ExportUtils.getOrgDoc(param.getOrgs(), modelId);
        service.setOrgDoc(orgDoc);
        service.setPageSourceEnum(ExportPageSourceEnum.DEFAULT);
        service.setSchemeId(0L);
        service.setPackDownload(false);
        service.setSourcestyle("1");
        service.setFloatdispay("3");
        service.setFiletype("3");
        service.setCsl(false);
        Map<String, DynamicObject> dimNum2Items = ExportUtils.getDimNum2Items(param.getDim2Mems(), modelId);
        service.setDimNum2Items(dimNum2Items);
        // The zip file name carries the current time formatted as yyyyMMddHHmmss.
        service.setZipFileName(String.format(ResManager.loadKDString("批量导出报表文件%s", "ExportServiceConstructor_0", FI_BCM_FORMPLUGIN, new Object[0]), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
        service.setrNumbers(param.getTmps());
        service.setNeedCheckOrgPerm(needCheckOrgPerm);
        service.setFromAEF(fromAEF);
    }


}

/*
 * Converts extended-model rows for one org, scenario, year and period from a source currency to a
 * target currency, and also converts inner-trade merge data. convertExtModels and
 * convertExtModelsForMerge choose the orgs, currencies, processes and model lists. They skip orgs
 * that fail the period status check or whose flow is submitted, call convertExtModel with lists of
 * ExtConvertBaseUnit, then run IRpt business rules. convertExtModel runs executeConvertExtendModel
 * for each unlocked model in a thread pool, then deletes the old target rows and saves the new
 * ones in one new transaction. Model lists, field metadata, the audit trail and rate maps are
 * cached, and the clear methods invalidate some of those entries.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.extend.ExtConvertBaseUnit;
import kd.fi.bcm.business.convert.extend.ExtConvertUnitsUtil;
import kd.fi.bcm.business.convert.extend.ExtendDataModelInfo;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.ROUNDFormula;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 扩展模型折算业务类
 */
public class ExtConvertServiceHelper {

    /**
     * Prefix for cache keys: the thread-cache keys of both getConvertExtModels overloads and the
     * common-cache key of generateExtDataInfo begin with it, and clearExtModelCache rebuilds that
     * same key to invalidate it, so the two must stay in step.
     */
    private static final String PREFIX = "extConvert";
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtConvertServiceHelper.class);
    /**
     * One parser instance shared by every call of formatData, which parses field formulas with it.
     */
    private static final ExpressParser parser = new ExpressParser();
    /**
     * 执行扩展模型折算
     *
     * @param ctx            执行上下文
     * @param isExecChildNode 是否递归执行子节点（入口团队节点 = true；递归执行子节点 = false）
     * @return result
     */
    public static ResultBox convertExtModels(ExecuteContext ctx, boolean isExecChildNode) {
        // Handles three cases. The root member numbered Entity returns an empty result. A leaf or
        // CSTE-sourced org converts its own data once. Any other org first converts each
        // qualifying child when isExecChildNode is true, then converts itself. Every conversion is
        // followed by IRpt business rules for the target currency, because
        // executeConvertExtendModel writes all converted rows with process IRpt.
        ResultBox result = ResultBox.of();
        Long modelId = ctx.getModel().getId();
        Long orgId = ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);

        // 特殊处理 默认组织 不处理
        if ("Entity".equals(orgNode.getNumber())) {
            return result;
        }

        SimpleItem model = ctx.getModel();
        SimpleItem scenario = ctx.getScenario();
        SimpleItem year = ctx.getFy();
        SimpleItem period = ctx.getPeriod();
        SimpleItem org = ctx.getOrg();
        List<Pair<Long, String>> cvtPaths = ctx.getNowPaths();

        // The current path is read by position: entry 0 holds the source currency and entry 1 the
        // target, each with the currency number in p2. A path with fewer than two entries throws
        // IndexOutOfBoundsException.
        Pair<Long, String> sourceCurrencyPair = cvtPaths.get(0);
        String sourceCurrency = sourceCurrencyPair.p2;
        Pair<Long, String> targetCurrencyPair = cvtPaths.get(1);
        String targetCurrency = targetCurrencyPair.p2;

        // Shared by every unit built below, so all conversions in this call use the same model,
        // scenario, year and period when rates are looked up.
        BaseData baseData = new BaseData(model.getId(), scenario, year, period);

        // 是否是明细或者抵消节点
        Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(modelId, scenario.getId(), year.getId(), period.getId());
        // An org with no merge-source entry gets null from the map, which the CSTE index never
        // equals. So only leaves and orgs explicitly sourced as CSTE take this branch.
        if (orgNode.isLeaf() || (!mdsMap.isEmpty() && MergeDataSourceEnum.CSTE.getIndex().equals(mdsMap.get(orgId)))) {
            // 非合并计算 不校验汇总状态
            if (!PeriodSettingHelper.checkPeriodStatus(model.getId(), org.getNumber(), scenario.getId(), year.getId(), period.getId(), "datastatus")) {
                return result;
            }

            // 是否已经提交 提交后就不能折算
            McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(model.getId(), scenario.getId(), year.getId(), period.getId(), org.getId(), targetCurrency);
            if (mcStatus.getPcFlow().isSubmit()) {
                return result;
            }

            // 获取所有折算扩展模型并执行折算
            // 扩展模型折算：过程[ERpt] 组织[orgNum] 源币[sourceCurrency] 目标币[targetCurrency]
            List<SimpleVo> extModels = getConvertExtModels(model.getId());
            // A single ERpt unit that carries every convertible model of the system, not split by
            // the part-merge flag, and converts from the path's source currency.
            ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "ERpt", sourceCurrency, targetCurrency, extModels);
            List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
            baseUnits.add(baseUnit);
            result.append(convertExtModel(baseUnits));

            // 执行业务规则
            BizRuleExecuteService bizRuleExecuteService = getBizRuleExecuteService(model, SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()), year, period, scenario);
            // Rules run only after the conversion has returned, so they see the freshly saved IRpt
            // rows in the target currency.
            bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), targetCurrency, BizRuleExecuteTypeEnum.EXTCONV_ONLY);

        } else {
            // 1.若递归执行子节点 (入口组织节点，处理子节点当前币种合并规则)
            if (isExecChildNode) {
                // 获取数据源不是 下级折算合并的所有子节点 按照币种分类
                Map<String, String> canCvtOrgAndECMap = getCanCvtOrgAndECMap(model, scenario, year, period, org, targetCurrency, true);
                // 获取一次部分合并的扩展折算模型
                List<SimpleVo> partMergeExtModels = getConvertExtModels(model.getId(), true);

                // Each child converts from its own currency (the map value) rather than the path's
                // source currency, and uses only part-merge models. A failed period or submit
                // check skips just that child.
                for (Map.Entry<String, String> entry : canCvtOrgAndECMap.entrySet()) {
                    String orgEc = entry.getValue();
                    // 是否监控期间状态
                    IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberByNum(model.getNumber(), entry.getKey());
                    if (!PeriodSettingHelper.checkPeriodStatus(model.getId(), orgTreeNode.getNumber(), scenario.getId(), year.getId(), period.getId(), "datastatus")) {
                        continue;
                    }
                    // 是否提交 提交后就不能折算
                    McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(model.getId(), scenario.getId(), year.getId(), period.getId(), orgTreeNode.getId(), targetCurrency);
                    if (mcStatus.getPcFlow().isSubmit()) {
                        continue;
                    }
                    // 经过一次部分合并折算，结果放在部分扩展模型里
                    // 扩展模型折算：过程[ERpt] 组织[orgNum] 源币[orgEc] 目标币[targetCurrency]
                    List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
                    ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgTreeNode), "ERpt", orgEc, targetCurrency, partMergeExtModels);
                    baseUnits.add(baseUnit);
                    convertExtModel(baseUnits);
                    // 执行业务规则
                    BizRuleExecuteService bizRuleExecuteService = getBizRuleExecuteService(model, SimpleItem.newOne(orgTreeNode.getId(), orgTreeNode.getNumber()), year, period, scenario);
                    bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), targetCurrency, BizRuleExecuteTypeEnum.EXTCONV_ONLY);
                }
            }

            // 2.处理入口组织 子节点合并当前币种 规则

            // 是否监控期间状态
            if (!PeriodSettingHelper.checkPeriodStatus(model.getId(), orgNode.getNumber(), scenario.getId(), year.getId(), period.getId(), "datastatus")) {
                return result;
            }
            // 是否提交 提交后就不能折算
            McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(model.getId(), scenario.getId(), year.getId(), period.getId(), orgNode.getId(), targetCurrency);
            if (mcStatus.getPcFlow().isSubmit()) {
                return result;
            }

            // Both units go into one convertExtModel call, so their tasks share the thread pool
            // and their delete and save run in one transaction. ERpt uses the non-part-merge
            // models and RAdj the part-merge models, both from the path's source currency.
            List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();

            // 1.该组织按照原币折算 不执行合并币种合并折算 入口组织 按照非部分合并地点
            // 团队数据源折算原币到目标币
            List<SimpleVo> notPartMergeExtModels = getConvertExtModels(model.getId(), false);
            ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "ERpt", sourceCurrency, targetCurrency, notPartMergeExtModels);
            baseUnits.add(baseUnit);

            // 2.该组织按照原币折算 不执行合并币种合并折算 入口组织 按照部分合并地点
            // 调整数据源折算原币到目标币
            List<SimpleVo> partMergeExtModels = getConvertExtModels(model.getId(), true);
            ExtConvertBaseUnit onebaseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "RAdj", sourceCurrency, targetCurrency, partMergeExtModels);
            baseUnits.add(onebaseUnit);
            result.append(convertExtModel(baseUnits));

            // 执行业务规则
            BizRuleExecuteService bizRuleExecuteService = getBizRuleExecuteService(model, SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()), year, period, scenario);
            bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), targetCurrency, BizRuleExecuteTypeEnum.EXTCONV_ONLY);
        }
        return result;
    }

    /**
     * 执行扩展模型折算-合并规则时用
     *
     * @param ctx
     * @return
     */
    public static ResultBox convertExtModelsForMerge(ExecuteContext ctx) {
        // Unlike convertExtModels, the source currency is the org's own currency, and the targets
        // are the differing currencies of its ancestors up to the entry org, so one org may be
        // converted into several currencies. Each currency runs in its own try block: a failure is
        // logged and added as an error while the remaining currencies still run.
        ResultBox result = ResultBox.of();
        Long modelId = ctx.getModel().getId();
        Long orgId = ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);

        // 特殊处理 默认组织 不处理
        if ("Entity".equals(orgNode.getNumber())) {
            return result;
        }

        Long startMergeOrgId = ctx.getEntryOrgId();
        // 1. 找到以sourceCurrency币种为储备币种的所有成员及其 币种
        Set<String> needConvertCurrencyNumber = findNeedConvertCurrencyNumber(modelId, orgId, startMergeOrgId);
        log.info(String.format("%s ExtCvtCurrency: %s", orgNode.getNumber(), String.join(";", needConvertCurrencyNumber)));
        if (needConvertCurrencyNumber.isEmpty()) {
            return result;
        }

        SimpleItem model = ctx.getModel();
        SimpleItem scenario = ctx.getScenario();
        SimpleItem year = ctx.getFy();
        SimpleItem period = ctx.getPeriod();
        SimpleItem org = ctx.getOrg();
        BaseData baseData = new BaseData(model.getId(), scenario, year, period);

        String orcEc = orgNode.getCurrency();
        // Leaf and CSTE orgs use this full list; merge orgs further down use the two split lists
        // instead.
        List<SimpleVo> allConvertExtModels = getConvertExtModels(modelId);

        // 是否是明细或者抵消节点
        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, scenario.getId(), year.getId(), period.getId(), orgNode.getId());
        boolean isCSTE = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.CSTE.getIndex());
        if (orgNode.isLeaf() || isCSTE) {
            // 是否已提交 提交后不支持分币种汇总折算
            // 是否监控期间状态
            // 分币种合并 按照目标币种折算（所有扩展模型）
            for (String convertTargetCurrencyNumber : needConvertCurrencyNumber) {
                // The period and submit checks are repeated for each target currency. Submit
                // status is read per currency, so an org can be converted into one currency and
                // skipped for another whose flow is submitted.
                try {
                    if (!PeriodSettingHelper.checkPeriodStatus(model.getId(), org.getNumber(), scenario.getId(), year.getId(), period.getId(), "datastatus")) {
                        // Skips are recorded as tips, while exceptions caught below are recorded
                        // as errors.
                        result.addTip(String.format(ResManager.loadKDString("组织 %1$s 在财年 %2$s 期间 %3$s 的期间状态已关闭", "ExtConvertServiceHelper_4", "fi-bcm-business"), org.getNumber(), year.getNumber(), period.getNumber()));
                        continue;
                    }
                    // 是否提交 提交后就不能折算
                    McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(model.getId(), scenario.getId(), year.getId(), period.getId(), org.getId(), convertTargetCurrencyNumber);
                    if (mcStatus.getPcFlow().isSubmit()) {
                        result.addTip(String.format(ResManager.loadKDString("组织 %1$s 在币种 %2$s 上的流程已提交", "ExtConvertServiceHelper_5", "fi-bcm-business"), org.getNumber(), convertTargetCurrencyNumber));
                        continue;
                    }
                    // Each unit starts from the org's own currency and targets the currency of
                    // this iteration.
                    ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(org.getNumber(), org.getId()), "ERpt", orcEc, convertTargetCurrencyNumber, allConvertExtModels);
                    List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
                    baseUnits.add(baseUnit);
                    result.append(convertExtModel(baseUnits));
                    // 执行业务规则
                    BizRuleExecuteService bizRuleExecuteService = getBizRuleExecuteService(model, org, year, period, scenario);
                    bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), convertTargetCurrencyNumber, BizRuleExecuteTypeEnum.EXTCONV_ONLY);
                } catch (Exception e) {
                    // The exception is not rethrown; its message goes into the result and the loop
                    // moves on to the next currency.
                    log.error(String.format("%s:%s->%sExtCvtForMerge error:", org.getNumber(), orcEc, convertTargetCurrencyNumber), e);
                    result.addError(e.getMessage());
                }
            }

        } else {
            // 合并（包括：抵消、调整）节点处理
            /**
             * 1.该组织按照原币折算 不执行合并币种合并折算 入口组织 按照部分合并地点
             * 调整数据源折算原币到目标币
             */
            List<SimpleVo> partMergeConvertExtModels = getConvertExtModels(model.getId(), true);
            /**
             * 2.该组织按照原币折算 不执行合并币种合并折算 入口组织 按照非部分合并地点
             * 团队数据源折算原币到目标币
             */
            List<SimpleVo> notPartMergeExtModels = getConvertExtModels(model.getId(), false);
            // 分币种合并 按照目标币种折算 &
            // 合并节点 按照（部分合并 + 非部分合并 扩展模型）部分合并执行一次 RAdj 流程折算，再执行一次 ERpt 流程折算

            // 需要执行折算的扩展模型
            for (String convertTargetCurrencyNumber : needConvertCurrencyNumber) {
                try {
                    // Both steps share this list. When part-merge models exist, the RAdj unit is
                    // added and converted first; the ERpt unit is then appended to the same list
                    // before the second convertExtModel call.
                    List<ExtConvertBaseUnit> extConvertBaseUnits = new ArrayList<>(10);
                    // RAdj流程
                    if (!partMergeConvertExtModels.isEmpty()) {
                        ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(org.getNumber(), org.getId()), "RAdj", orcEc, convertTargetCurrencyNumber, partMergeConvertExtModels);
                        extConvertBaseUnits.add(baseUnit);
                        result.append(convertExtModel(extConvertBaseUnits));
                    }
                    // ERpt流程
                    if (!notPartMergeExtModels.isEmpty()) {
                        ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(org.getNumber(), org.getId()), "ERpt", orcEc, convertTargetCurrencyNumber, notPartMergeExtModels);
                        extConvertBaseUnits.add(baseUnit);
                    }
                    result.append(convertExtModel(extConvertBaseUnits));
                    // 执行业务规则
                    BizRuleExecuteService bizRuleExecuteService = getBizRuleExecuteService(model, org, year, period, scenario);
                    bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), convertTargetCurrencyNumber, BizRuleExecuteTypeEnum.EXTCONV_ONLY);
                } catch (Exception e) {
                    log.error(String.format("%s:%s->%sExtCvtForMerge error:", org.getNumber(), orcEc, convertTargetCurrencyNumber), e);
                    result.addError(e.getMessage());
                }
            }
        }
        return result;
    }

    /***
     * 获取需要执行折算的目标币种
     *
     * @param modelId           体系id
     * @param currentOrgId      当前组织id
     * @param entryMergeOrgId   入口合并组织id
     * @return
     */
    private static Set<String> findNeedConvertCurrencyNumber(long modelId, long currentOrgId, long entryMergeOrgId) {
        // Walks upward from the current org's parent and collects each ancestor currency that
        // differs from the current org's own currency. The walk stops at a missing node, at the
        // root numbered Entity, at an ancestor with no currency, or on reaching the entry org's
        // parent, so the entry org itself is still examined. The set drops repeats, so two CNY
        // ancestors give one entry.
        IDNumberTreeNode currentOrgNode = MemberReader.findEntityMemberById(modelId, currentOrgId);
        IDNumberTreeNode parentOrgNode = currentOrgNode.getParent();

        IDNumberTreeNode entryMergeOrgNode = MemberReader.findEntityMemberById(modelId, entryMergeOrgId);
        // Stays fixed for the whole walk; only parentOrgNode advances.
        IDNumberTreeNode entryMergeOrgParentNode = entryMergeOrgNode.getParent();
        Set<String> cvtCurrencyNumberSet = new HashSet<>(16);
        while (true) {
            if (parentOrgNode == null
                    || parentOrgNode == IDNumberTreeNode.NotFoundTreeNode
                    || entryMergeOrgParentNode == null
                    || entryMergeOrgParentNode == IDNumberTreeNode.NotFoundTreeNode) {
                break;
            }
            if (parentOrgNode.getNumber().equals("Entity")
                    || parentOrgNode.getCurrency() == null
                    || parentOrgNode.getId().equals(entryMergeOrgParentNode.getId())) {
                break;
            }


            // The comparison is with the starting org's currency, not the previous ancestor's. So
            // a USD org under an EUR parent and then a USD grandparent yields only EUR.
            if (!currentOrgNode.getCurrency().equals(parentOrgNode.getCurrency())) {
                cvtCurrencyNumberSet.add(parentOrgNode.getCurrency());
            }
            parentOrgNode = parentOrgNode.getParent();
        }
        return cvtCurrencyNumberSet;
    }

    /***
     * 查找合并折算审计追踪值
     * @param modelId
     * @return
     */
    private static String findStandardCvtPlanAuditTrail(long modelId) {
        // Cached in the common cache under CvtAfterAuditTrail plus the model id. A null audit
        // trail is stored as an empty string, and an empty value makes executeConvertExtendModel
        // take the flat path. The scheme is read with 0L as its second argument.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("CvtAfterAuditTrail" + modelId, () -> {
            BaseConvertFormula baseConvertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId, 0L);
            return baseConvertFormula.getConvertAudittrial() == null ? "" : baseConvertFormula.getConvertAudittrial();
        });
    }

    /**
     * 清除合并折算分录追踪值缓存
     *
     * @param modelId
     */
    public static void clearStandardCvtPlanAuditTrail(long modelId) {
        // Must build the same key as findStandardCvtPlanAuditTrail; the next lookup then reloads
        // the value from the scheme.
        CacheGenFactory.getCommonCache().invalidateByKey("CvtAfterAuditTrail" + modelId);
    }

    /**
     * 获取 数据源非 下级折算合并 按照币种分组的 组织Number 和 币种Number Map
     *
     * @param model
     * @param scene
     * @param year
     * @param period
     * @param org          选择组织节点
     * @param targetCurrency          目标币
     * @param isLeaf       true=取入口组织，false=处理团队子节点
     * @return result
     */
    public static Map<String, String> getCanCvtOrgAndECMap(SimpleItem model, SimpleItem scene, SimpleItem year, SimpleItem period, SimpleItem org,String targetCurrency, boolean isLeaf) {
        Long modelId = model.getId();
        Long orgId = org.getId();

        // Selects candidate orgs for child-level conversion and returns org number to currency. If
        // the org itself is CSTE-sourced the result is empty. Otherwise each direct child sourced
        // as CSTE is excluded together with all its descendants, and the rest go through
        // getAllOrgNums. Example: with a CSTE child A that has a child A1, and another child B, A
        // and A1 are removed and B stays.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        /**
         * 选择团队有效组织
         */
        Map<String, List<Long>> effectiveOrg = InvestServiceHelper.queryEffectiveOrgMapCache(modelId, scene.getId(), year.getId(), period.getId(), org.getId());

        /**
         * 入口组织节点: 获取当前组织节点明细节点,并剔除非有效组织
         * 团队组织节点: 获取当前组织节点子节点，并剔除非有效组织
         */
        List<IDNumberTreeNode> allChildren = orgNode.getAllChildren(isLeaf ? 2 : 1);

        // 获取数据源不是 下级折算合并 的所有 子节点 （按照币种分类）
        // 1. 判断自己是否是下级折算合并。如果是，不处理。
        // 2. 如果二级混合是二级下级折算合并。不处理它与它后代节点都是下级折算合并
        // 做完上面两件事，那么剩下的节点的都是其他数据源的（也包括叶子和混合）。
        Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(modelId, scene.getId(), year.getId(), period.getId());
        // With no merge-source settings at all, no child is excluded.
        if (!mdsMap.isEmpty()) {
            // 抵消行范围之一
            Set<Long> excludesOrg = new HashSet<>(16);
            // 自己是不是下级折算合并
            String ownType = mdsMap.get(orgId);
            if (MergeDataSourceEnum.CSTE.getIndex().equals(ownType)) {
                return Collections.emptyMap();
            } else {
                // 自己不是下级折算合并，它的子节点是不是下级折算合并
                orgNode.getAllChildren(1).forEach(child -> {
                    String type = mdsMap.get(child.getId());
                    if (MergeDataSourceEnum.CSTE.getIndex().equals(type)) {
                        excludesOrg.add(child.getId());
                        // 自己是下级折算合并，那它本身和它的后代都应该排查
                        excludesOrg.add(child.getId());
                        excludesOrg.addAll(child.getAllChildrenIds());
                    }
                });
            }
            // The exclusions are applied to a copy, so the list returned by getAllChildren is left
            // unchanged.
            List<IDNumberTreeNode> temp = new ArrayList<>(allChildren);
            // 去除是下级折算  抵消的组织
            temp.removeIf(child -> excludesOrg.contains(child.getId()));
            allChildren = temp;
        }

        // Effective orgs are matched against node numbers, so the keys of the effective-org map
        // must be org numbers.
        return getAllOrgNums(allChildren,targetCurrency, effectiveOrg.keySet());
    }

    /**
     * 筛选有效且币种与目标币不同的组织节点
     * @param allLeafChildren
     * @param targetCurrency
     * @param effectiveOrg 有效组织集合
     * @return
     */
    private static Map<String, String> getAllOrgNums(List<IDNumberTreeNode> allLeafChildren, String targetCurrency, Set<String> effectiveOrg) {
        /**组织-参与折算币种map*/
        Map<String, String> orgCurrencyMap = new HashMap<>(16);
        // Keeps an org only if its number is in the effective set and its currency differs from
        // the target. The comparison uses Objects.equals, so null values do not throw; a node with
        // a null currency and a non-null target is kept with a null value. A repeated number
        // overwrites its earlier entry.
        for (IDNumberTreeNode idNumberTreeNode : allLeafChildren) {
            String number = idNumberTreeNode.getNumber();
            // 非有效组织,不执行合并币种合并折算
            if (!effectiveOrg.contains(number)) {
                continue;
            }
            // 组织折算后币种对应原币是目标币,不执行合并币种合并折算
            if (Objects.equals(targetCurrency, idNumberTreeNode.getCurrency())) {
                continue;
            }
            orgCurrencyMap.put(number, idNumberTreeNode.getCurrency());
        }
        return orgCurrencyMap;
    }

    /**
     * 获得该体系下按是否参与扩展维度合并筛选的折算扩展模型
     *
     * @param modelId
     * @param isPartMerge 是否参与扩展维度合并
     * @return
     */
    public static List<SimpleVo> getConvertExtModels(Long modelId, boolean isPartMerge) {

        // The part-merge and non-part-merge lists use separate key suffixes under PREFIX and the
        // model id, so each is queried apart and never mixed with the unsplit list of the
        // one-argument overload.
        String cacheKey = isPartMerge ? "partExtModels" : "notPartMergeExtModels";
        return ThreadCache.get(PREFIX + modelId + cacheKey, () -> {
            // 扩展模型中 启用 为是，是否折算 为是，是否参与扩展维度合并 为 isPartMerge，扩展组类型 不为3，
            // 数据实体bcm_extendsmodel 体系modelId
            QFilter qFilter = new QFilter("model", "=", modelId)
                    .and("enable", "=", '1')
                    .and("isconvert", "=", '1')
                    .and("extendsgroup.isparticipmerge", "=", isPartMerge)
                    .and("extendsgroup.grouptype", "!=", "3");
            // Selects enabled, convertible models of the system whose group matches the part-merge
            // flag and whose group type is not 3. Each row becomes a SimpleVo of number and id.
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel", "id,number,extendsgroup.number", qFilter.toArray());
            return collection.stream().map(s -> SimpleVo.newOne(s.getString("number"), s.getLong("id"))).collect(Collectors.toList());
        });

    }

    /**
     * 获得该体系下所有折算扩展模型
     *
     * @param modelId
     * @return
     */
    public static List<SimpleVo> getConvertExtModels(Long modelId) {

        // Same filter as the two-argument overload without the part-merge condition, so the list
        // covers models of either part-merge setting. It has its own key suffix.
        return ThreadCache.get(PREFIX + modelId + "allCvtExtModels", () -> {
            // 扩展模型中 启用 为是，是否折算 为是，扩展组类型 不为3，
            // 数据实体bcm_extendsmodel 体系modelId
            QFilter qFilter = new QFilter("model", "=", modelId)
                    .and("enable", "=", '1')
                    .and("isconvert", "=", '1')
                    .and("extendsgroup.grouptype", "!=", "3");
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel", "id,number,extendsgroup.number", qFilter.toArray());
            return collection.stream().map(s -> SimpleVo.newOne(s.getString("number"), s.getLong("id"))).collect(Collectors.toList());
        });

    }

    private static ExtendDataModelInfo generateExtDataInfo(ExtendsModel extModel) {
        // Built once per extended model and kept in the common cache under PREFIX, the model id
        // and ExtendDataModelInfo. clearExtModelCache invalidates that key; until then, changes to
        // the model's fields are not seen here.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(PREFIX + extModel.getId() + "ExtendDataModelInfo", () -> {
            ExtendDataModelInfo extendDataModelInfo = new ExtendDataModelInfo();
            String groupType = extModel.getExtendsGroupType();
            extendDataModelInfo.setGroupType(groupType);
            extendDataModelInfo.setGroupNumber(extModel.getExtendsGroupNumber());

            // Common-type groups store rows in bcm_extenddata and every other type in
            // bcm_extenddata_bus. executeConvertExtendModel puts its rows on the matching side of
            // the result pair, and clearTargetData checks the same group type to pick the table to
            // delete from.
            extendDataModelInfo.setDataTableEntity(ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus");
            // 扩展字段
            Set<String> extFeilds = extModel.getExtFieldEntry().stream().map(s -> s.getExtField().getNumber()).collect(Collectors.toSet());
            // 维度字段
            Set<String> dimFeilds = extModel.getDimFieldEntry().stream().map(s -> s.getDimension().getNumber()).collect(Collectors.toSet());

            extendDataModelInfo.setExtendField(extFeilds);
            extendDataModelInfo.setOlapDimField(dimFeilds);

            ExtFieldMappedService mapService = new ExtFieldMappedService(extModel.getModelId(), extendDataModelInfo.getGroupNumber());
            // Maps extension field numbers and dimension numbers to the entity columns that store
            // them. executeConvertExtendModel iterates these maps to fill each new row.
            extendDataModelInfo.setFieldMap(mapService.getColsFieldMapped(extendDataModelInfo.getExtendField().toArray(new String[0])));
            extendDataModelInfo.setFieldDimMap(mapService.getDimsFieldMapped(extendDataModelInfo.getOlapDimField().toArray(new String[0])));
            // Maps extension field number to a rate type index. Only fields in this map are
            // converted; every other mapped column is copied unchanged.
            Map<String, String> cvtFieldToRateTypeMap = ExtDimensionHelper.getExtMemberForNumberType(extModel.getModelId(), extendDataModelInfo.getGroupNumber(), extendDataModelInfo.getExtendField());
            extendDataModelInfo.setCvtFieldToRateTypeMap(cvtFieldToRateTypeMap);
            return extendDataModelInfo;
        });
    }

    /**
     * @param extConvertBaseUnits 扩展维 模型 折算下发
     * @return
     */
    public static ResultBox convertExtModel(List<ExtConvertBaseUnit> extConvertBaseUnits) {
        // Builds one task for each unlocked model of each unit that has a rate, runs the tasks in
        // the convert thread pool, then replaces the target rows in one new transaction. Returns
        // the collected errors; nothing is thrown from the save step.
        List<Callable<ResultBox>> tasks = new ArrayList<>();
        ResultBox resultBox = ResultBox.of();

        ExtConvertUnitsUtil util = new ExtConvertUnitsUtil(extConvertBaseUnits);
        // 组装多线程任务
        // 1.过滤 源币 ==目标币的任务
        extConvertBaseUnits = util.getEffectiveExtConvertBaseUnit();
        // 2.校验完备后
        List<ExtConvertBaseUnit> clearUnits = new ArrayList<>();
        for (ExtConvertBaseUnit unit : extConvertBaseUnits) {
            // Looked up from the util's base data on every pass, so all units use the same model,
            // scenario, year and period; only the org and the currency pair differ per unit.
            ModelRate modelRate = ExchangeQueryHelper.getModeRate(util.getBaseData());
            RateSchema rateSchema = modelRate.getRateSchema(unit.getOrg().id);
            RateModel rateModel = rateSchema.getRateModelBySrcTgt(unit.getOrginCurrency(), unit.getTargetCurrency());
            // A unit without a rate is skipped entirely: no task is made and it is not added to
            // clearUnits, so its old target rows stay in place.
            if (rateModel == RateModel.EMPTY_RATE_MODEL) {
                resultBox.addError(String.format(ResManager.loadKDString("组织 %1$s 在原币 %2$s -> 目标币 %3$s的汇率不存在，不执行折算，请查询“汇率管理”配置。", "ExtConvertServiceHelper_3", "fi-bcm-business"), unit.getOrg().number, unit.getOrginCurrency(), unit.getTargetCurrency()));
                continue;
            }
            BaseData unitBase = unit.getBaseData();
            IDNumberTreeNode targetCurrencyNode = MemberReader.findCurrencyMemberByNum(unitBase.getModel().number, unit.getTargetCurrency());
            List<SimpleVo> unlockedModels = new ArrayList<>();
            for (SimpleVo extModel : unit.getExtModels()) {
                // A model locked for this org and target currency gets no task and is left out of
                // clearUnits, so its saved target rows are neither deleted nor replaced.
                if (ExtDataLockServiceHelper.isLocked(unitBase.getModel().id, extModel.id, unit.getOrg().id, unitBase.getScene().id, unitBase.getYear().id, unitBase.getPeriod().id, targetCurrencyNode.getId())) {
                    continue;
                }
                unlockedModels.add(extModel);
                ExtendsModel extendsModel = util.getExtModelById(extModel.id);
                // Each task captures its own unit and model, and repeats the lock check itself
                // before it queries.
                tasks.add((Callable<ResultBox>) () -> executeConvertExtendModel(unit.getBaseData(), unit.getOrg(), unit.getProcess(), unit.getOrginCurrency(), unit.getTargetCurrency(), extendsModel));
            }
            // clearUnits lists exactly the models that got tasks, so a model whose task finds no
            // source rows still has its old target rows deleted.
            clearUnits.add(new ExtConvertBaseUnit(unitBase, unit.getOrg(), unit.getProcess(), unit.getOrginCurrency(), unit.getTargetCurrency(), unlockedModels));
        }
        // With no task at all, nothing is deleted or saved.
        if (tasks.size() > 0) {
            List<ResultBox> results = ThreadPoolService.runInConvertWaiting4Thread(tasks.toArray(new Callable[0]));
            DynamicObjectCollection convertedData = new DynamicObjectCollection();
            DynamicObjectCollection convertedBusData = new DynamicObjectCollection();

            // An error result adds its message. A success carries a Pair with rows for
            // bcm_extenddata in p1 or for bcm_extenddata_bus in p2. A result without data, as from
            // a locked model or a model with no source rows, adds nothing.
            results.stream().forEach(s -> {
                if (s.isError()) {
                    resultBox.addError(s.getMessageText());
                } else if (s.getData() != null && s.getData() instanceof Pair) {
                    Pair<DynamicObjectCollection, DynamicObjectCollection> data = (Pair<DynamicObjectCollection, DynamicObjectCollection>) s.getData();
                    if (data.p1 != null) {
                        convertedData.addAll(data.p1);
                    } else if (data.p2 != null) {
                        convertedBusData.addAll(data.p2);
                    }

                }
            });

            // requiresNew runs the delete and both saves in a transaction of their own, so they
            // commit or roll back together. On failure the rollback restores the deleted rows, and
            // the error is returned in the result rather than thrown.
            try (TXHandle tx = TX.requiresNew("insertExtConvertDataBatch")) {
                try {
                    clearTargetData(new ExtConvertUnitsUtil(clearUnits));
                    SaveServiceHelper.save(convertedData.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(convertedBusData.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    tx.markRollback();
                    log.error(String.format("%s ExtCvt error:", util.getBaseData()), e);
                    resultBox.addError(e.getMessage());
                }
            }
        }
        return resultBox;
    }

    /**
     * 执行前清理下扩展模型下游目标币的数据 避免数据错误
     * @param util
     */
    public static void clearTargetData(ExtConvertUnitsUtil util) {
        // For each extended model, deletes the target rows that executeConvertExtendModel would
        // produce: process IRpt and the util's target currency, for all orgs grouped under that
        // model, in the current scenario, year and period.
        BaseData baseData = util.getBaseData();
        Map<SimpleVo, Collection<SimpleVo>>  collectionMap = util.groupByExtModelOrgs();
        String targetCurrency = util.getTargetCurrency();
        Long modelId = baseData.getModel().id;
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        collectionMap.forEach((k,v) -> {
            ExtendsModel extendsModel = util.getExtModelById(k.id);
            Set<String> orgNums = v.stream().map(s -> s.number).collect(Collectors.toSet());
            if(CollectionUtils.isEmpty(orgNums)) {
                return;
            }
            // 参数化的删除条件
            String orgPlaceholders = Joiner.on(",").join(Collections.nCopies(orgNums.size(), "?"));
            List<Object> params = new ArrayList<>();
            params.add(modelShowNumber);
            params.add(extendsModel.getExtendsGroupNumber());
            params.add(k.number);
            params.addAll(orgNums);
            params.add(baseData.getScene().number);
            params.add(baseData.getYear().number);
            params.add(baseData.getPeriod().number);
            // The process is fixed to IRpt whatever the unit's process, since converted rows are
            // always written as IRpt. RAdj and ERpt units for the same model and org therefore
            // clear the same rows.
            params.add("IRpt");
            params.add(targetCurrency);

            String baseSql = new StringBuilder()
                    .append("delete from ").append("t_bcm_extenddata")
                    .append(" where fmodelnumber = ?")
                    .append(" and fextendsgroup = ?")
                    .append(" and fdatamodel = ?")
                    .append(" and forg in  ( ").append(orgPlaceholders)
                    .append(" ) and fscene = ?")
                    .append(" and fyear = ?")
                    .append(" and fperiod = ?")
                    .append(" and fprocess = ?")
                    .append(" and fcurrency = ?")
                    .toString();

            String baseBusSql = new StringBuilder()
                    .append("delete from ").append("t_bcm_extenddata_bus")
                    .append(" where fmodelnumber = ?")
                    .append(" and fextendsgroup = ?")
                    .append(" and fdatamodel = ?")
                    .append(" and forg in  ( ").append(orgPlaceholders)
                    .append(" ) and fscene = ?")
                    .append(" and fyear = ?")
                    .append(" and fperiod = ?")
                    .append(" and fprocess = ?")
                    .append(" and fcurrency = ?")
                    .toString();
            // Picks the table by group type, the same rule generateExtDataInfo used to choose the
            // entity the rows were built in.
            if (ExtendDimGroupType.COMMON.getIndex().equals(extendsModel.getExtendsGroupType())) {
                DB.execute(DBRoute.of("bcm"), baseSql, params.toArray());
            } else {
                DB.execute(DBRoute.of("bcm"), baseBusSql, params.toArray());
            }
        });
    }



    /**
     * 扩展维模型 折算
     *
     * @param baseData      体系、情景、财年、期间 找折算公式
     * @param org           折算组织
     * @param process       流程（RAdj、ERpt、IRpt、AdjA）
     * @param orginCurrency 原币（含核算方式）
     * @param targetCurrency 目标币（含核算方式）
     * @param extendsModel  扩展维模型或者扩展维组 - 用于找出基础数据维度
     * @return
     */
    public static ResultBox executeConvertExtendModel(BaseData baseData, SimpleVo org, String process, String orginCurrency,
                                                      String targetCurrency, ExtendsModel extendsModel) {
        // Converts one extended model's source rows for one org into new target-currency rows and
        // returns them in the result's data without saving. Returns an empty result when the
        // target is locked or the query yields no rows.
        Long modelId = baseData.getModel().id;
        Long sceneId = baseData.getScene().id;
        Long fyId = baseData.getYear().id;
        Long periodId = baseData.getPeriod().id;
        Long extModelId = extendsModel.getId();
        String extModelNum = extendsModel.getNumber();

        ResultBox resultBox = ResultBox.of();
        IDNumberTreeNode targetCurrencyNode = MemberReader.findCurrencyMemberByNum(baseData.getModel().number, targetCurrency);
        // A locked target returns a result with no data, which convertExtModel treats as nothing
        // to save.
        boolean locked = ExtDataLockServiceHelper.isLocked(modelId, extModelId, org.id, sceneId, fyId, periodId, targetCurrencyNode.getId());
        if (locked) {
            return resultBox;
        }


        // 1. 找到目标币的汇率列
        ModelRate modelRate = ExchangeQueryHelper.getModeRate(baseData);
        RateSchema rateSchema = modelRate.getRateSchema(org.id);
        // convertExtModel has already skipped units whose rate model is empty, so on that path a
        // rate model is present here.
        RateModel rateModel = rateSchema.getRateModelBySrcTgt(orginCurrency, targetCurrency);
        ExtendDataModelInfo extendDataModelInfo = generateExtDataInfo(extendsModel);
        // 扩展实体
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        String extendGroupNumber = extendDataModelInfo.getGroupNumber();
        String extendModelNumber = extModelNum;
        // 是否走平账逻辑
        // 找出该体系下该组织的合并方案 定义的审计轨迹
        String targetAuditTrail = findStandardCvtPlanAuditTrail(modelId);
        // An empty configured audit trail selects the flat path. There, source rows keep their own
        // audit trail, ERpt reads both IRpt and RAdj rows, and the AuditTrail dimension is always
        // selected. Otherwise only ATTotal rows of the given process are read, and each output row
        // gets the configured audit trail.
        boolean isFlatTurn = StringUtil.isEmptyString(targetAuditTrail);

        // 获取源扩展表数据
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(modelShowNumber, extendGroupNumber, extendModelNumber);

        // 分录生成维过滤
        edQueryComInfo.addDimFilter("Entity", org.number);
        edQueryComInfo.addDimFilter("Scenario", baseData.getScene().number);
        edQueryComInfo.addDimFilter("Year", baseData.getYear().number);
        edQueryComInfo.addDimFilter("Period", baseData.getPeriod().number);
        // ERpt 流程且走平账时查询 IRpt、RAdj，否则按传入流程过滤
        if ("ERpt".equals(process) && isFlatTurn) {
            // Example: an ERpt unit on the flat path reads IRpt and RAdj rows of the source
            // currency and writes them as IRpt rows in the target currency.
            edQueryComInfo.addDimFilter("Process", "IRpt", "RAdj");
        } else {
            edQueryComInfo.addDimFilter("Process", process);
        }
        // 维度过滤：
        // 走审计轨迹(即为非平账)，则需要把原始账户过滤掉
        if (!isFlatTurn) {
            edQueryComInfo.addDimFilter("AuditTrail", "ATTotal");
        }
        // 还要过滤币种
        edQueryComInfo.addDimFilter("Currency", orginCurrency);

        // A copy, so adding AuditTrail on the flat path does not change the cached metadata set.
        Set<String> olapDimField = new HashSet<>(extendDataModelInfo.getOlapDimField());
        // 走平账架构，维度必须选择审计轨迹（避免和ETL接受数据一样以原始账户默认查询所有明细数据导致多币种数据错误）
        if (isFlatTurn) {
            if (!extendDataModelInfo.getOlapDimField().contains(DimTypesEnum.AUDITTRIAL.getNumber())) {
                olapDimField.add(DimTypesEnum.AUDITTRIAL.getNumber());
            }
            edQueryComInfo.setQueryOriData(true);
        }
        edQueryComInfo.setDimselects(olapDimField.toArray(new String[0]));

        edQueryComInfo.setExtselects(extendDataModelInfo.getExtendField().toArray(new String[0]));
        edQueryComInfo.setNeedSum(true);
        EDRow[] rows;
        // The result set is closed by try-with-resources once its rows have been copied out.
        try (EDResultSet sourceEDSet = ExtDataServiceHelper.queryData(edQueryComInfo)) {
            rows = sourceEDSet.getRows();
        }
        if (rows.length > 0) {
            // 折算结果
            DynamicObjectCollection cvtDataResult = new DynamicObjectCollection();
            // 执行折算
            Map<String, String> cvtFieldToRateTypeMap = extendDataModelInfo.getCvtFieldToRateTypeMap();
            // Rate pairs are shared through the thread cache per extended model and rate model
            // tag.
            Map<String, Pair<Boolean, BigDecimal>> cvtExtFieldRateMap = getCvtExtFieldRateMapPair(extModelId, cvtFieldToRateTypeMap,rateModel);
            Set<String> cvtFieldSet = cvtFieldToRateTypeMap.keySet();
            // Ids for all rows are drawn in one batch; the sid reuses the id with a TRA_ prefix.
            long[] idArray = GlobalIdUtil.genGlobalLongIds(rows.length);
            for (int i = 0; i < rows.length; i++) {
                DynamicObject cvtData = BusinessDataServiceHelper.newDynamicObject(extendDataModelInfo.getDataTableEntity());
                EDRow row = rows[i];
                cvtData.set("modelnumber", modelShowNumber);
                cvtData.set("datamodel", extendModelNumber);
                cvtData.set("extendsgroup", extendGroupNumber);
                cvtData.set("id", idArray[i]);
                cvtData.set("sid", "TRA_" + idArray[i]);
                cvtData.set("org", org.number);
                cvtData.set("entity", org.number);
                cvtData.set("scenario", baseData.getScene().number);
                cvtData.set("year", baseData.getYear().number);
                cvtData.set("period", baseData.getPeriod().number);
                // 在合并计算中，如果是走审计轨迹架构，就是合并不折算和合并折算者连个过程的汇总，其他逻辑一样
                String targetProcess = "IRpt";
                cvtData.set("process", targetProcess);
                cvtData.set("auditTrail", isFlatTurn ? row.getString("AuditTrail") : targetAuditTrail);
                cvtData.set("currency", targetCurrency);
                // 折算值赋值和其他数据赋值
                Map<String, String> fieldMappedForCols = extendDataModelInfo.getFieldMap();
                // A convertible field gets a rate-converted value. A null or zero value, a field
                // with no rate pair, or a zero rate is skipped, which leaves that column unset on
                // the new row.
                fieldMappedForCols.forEach((key, value) -> {
                    // value列
                    if (cvtFieldSet.contains(key)) {
                        Pair<Boolean, BigDecimal> ratePair = cvtExtFieldRateMap.get(key);
                        if (ratePair == null) {
                            return;
                        }
                        BigDecimal data = row.getBigDecimal(key);
                        if(Objects.isNull(data) || BigDecimal.ZERO.compareTo(data) == 0) {
                            return;
                        }
                        if(BigDecimal.ZERO.compareTo(ratePair.p2) == 0) {
                            return;
                        }
                        // 获取最低精度
                        Integer scale = ConvertUtil.getCurrencyScale(baseData.getCube(), baseData.getScene().number, targetCurrency, row.getString(DimTypesEnum.ACCOUNT.getNumber()));
                        // Multiplies when the rate model says so; otherwise divides with 15
                        // decimals, HALF_UP. The result is then rounded to the target currency's
                        // scale for the row's account. Example: 100 at rate 6.5 gives 650 when
                        // multiplying and 15.384615384615385 when dividing, before scaling.
                        BigDecimal realvalue = ratePair.p1 ? data.multiply(ratePair.p2) : data.divide(ratePair.p2, 15, RoundingMode.HALF_UP);
                        cvtData.set(value,CurrencyScaleHandler.handleByScaleEnum(realvalue, scale));
                    } else {
                        // 非value列 直接帖 未做币种格式化 (CurrencyScale)
                        cvtData.set(value, row.getOriginalValue(key));
                    }
                });
                // 多维度字段赋值
                Map<String, String> fieldMapForDims = extendDataModelInfo.getFieldDimMap();
                fieldMapForDims.forEach((key, value) -> cvtData.set(value, row.getOriginalValue(key)));

                cvtDataResult.add(cvtData);
            }
            // Exactly one side of the Pair is filled, chosen by the table; convertExtModel relies
            // on this when it splits rows between the two saves.
            if (cvtDataResult.size() > 0) {
                if (extendDataModelInfo.getDataTableEntity().equals("bcm_extenddata")) {
                    resultBox.setData(new Pair(cvtDataResult, null));
                } else {
                    resultBox.setData(new Pair(null, cvtDataResult));
                }

            }
        }

        return resultBox;
    }

    /**
     * 获取扩展字段对应的折算汇率（是否相乘，汇率值）
     * @param extModelId
     * @param cvtFieldToRateTypeMap
     * @param rateModel
     * @return
     */
    private static Map<String, Pair<Boolean, BigDecimal>> getCvtExtFieldRateMapPair(long extModelId, Map<String, String> cvtFieldToRateTypeMap,RateModel rateModel) {
        // Keyed by extended model id and rate model tag only, so on the same thread the field map
        // given first for that key is the one reused. Fields whose rate type has no ExchangeEnum,
        // or whose rate is null or zero, are left out, and callers treat a missing entry as no
        // conversion. Each entry holds the rate model's multiply flag and the rate.
        return ThreadCache.get("ExtFieldToRateMapPair" + extModelId + rateModel.getTag(), () -> {
            Map<String, Pair<Boolean, BigDecimal>> fieldToRateMap = new HashMap<>(cvtFieldToRateTypeMap.size());
            for (Map.Entry<String, String> entry : cvtFieldToRateTypeMap.entrySet()) {
                String field = entry.getKey();
                String rateType = entry.getValue();
                ExchangeEnum realExchange = ExchangeEnum.getExchangeEnumByIndex(rateType);
                if (realExchange == null) {
                    continue;
                }
                BigDecimal rate = ConvertUtil.getRate(rateModel, realExchange);
                if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                fieldToRateMap.put(field, Pair.onePair(rateModel.isMultiply(), rate));
            }
            return fieldToRateMap;
        });

    }



    /**
     * 内部交易合并汇总节点 不同币种汇总折算处理逻辑
     *
     * @param srcCurrency    原币
     * @param targetCurrency 目标币
     * @param param          基本参数
     */
    public static void convertIntrMergeData(Pair<Long, String> srcCurrency, Pair<Long, String> targetCurrency, IntrMergeParam param) {
        // 1. 获取原币到目标币的汇率
        BaseData baseData = new BaseData(param.getModel().p1, param.getScenario(), param.getYear(), param.getPeriod());
        // Unlike the extended-model path, a missing rate here is logged and thrown as
        // KDBizException, which stops the caller.
        RateModel rateModel = ExchangeQueryHelper.getRateData(baseData, SimpleVo.newOne(param.getEntity().p2, param.getEntity().p1), srcCurrency.p2, targetCurrency.p2);
        if (rateModel == null || RateModel.EMPTY_RATE_MODEL == rateModel) {
            log.error(String.format("找不到对应的汇率，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s", param.getModel().p2, param.getScenario().p2, param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
            throw new KDBizException(String.format(ResManager.loadKDString("找不到对应的汇率，请查询“汇率管理”配置，组织编码：%1$s，财年：%2$s，期间：%3$s，原币：%4$s，目标币：%5$s", "ExtConvertServiceHelper_1", "fi-bcm-business")
                    , param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
        }
        // 2. 查询内部交易合并表数据数据 源币
        DynamicObject templateInfo = IntrTemplateHelper.getTemplateInfo(param.getModel().p1, param.getTemplateId());
        // The template's merge node names the extended model that holds the merge data. Its number
        // drives the query and the delete, and its id the field metadata.
        String mergeExtNum = templateInfo.getString("mergenode.number");
        long mergeExtModelId = templateInfo.getLong("mergenode.id");
        DynamicObjectCollection srcDyns = QueryIntrDataHelper.queryMergeData(param.getModel().p2, mergeExtNum, param.getEntity().p2, param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2);

        // With no source rows the method returns before the delete, so earlier target-currency
        // rows remain.
        if (srcDyns == null || srcDyns.size() == 0) {
            return;
        }
        // Every field of bcm_extenddata_bus is copied, converted or replaced on each new row.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_extenddata_bus").getAllFields().keySet();
        ExtendsModel extendsModel = new ExtendsModel(mergeExtModelId);
        ExtendDataModelInfo extendDataModelInfo = generateExtDataInfo(extendsModel);
        // 执行折算
        Map<String, String> cvtFieldToRateTypeMap = extendDataModelInfo.getCvtFieldToRateTypeMap();
        Map<String, Pair<Boolean, BigDecimal>> cvtExtFieldRateMap = getCvtExtFieldRateMapPair(mergeExtModelId, cvtFieldToRateTypeMap, rateModel);
        // key：内部交易表需要折算的字段  value：扩展字段
        Map<String, String> mappedNumMap = cvtFieldToRateTypeMap.keySet().stream().collect(Collectors.toMap(k -> extendDataModelInfo.getFieldMap().get(k), v -> v, (e1, e2) -> e1));
        List<DynamicObject> targetDyns = new ArrayList<>(srcDyns.size());
        for (DynamicObject srcDyn : srcDyns) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
            for (String field : fields) {
                // 第一步解析模板跟扩展模型的关系，需要折算的 mappedNumMap中有值，且折算汇率类型不为无
                if (mappedNumMap.containsKey(field) && mappedNumMap.get(field) != null && !ExchangeEnum.NONE.getOIndex().equals(cvtFieldToRateTypeMap.get(mappedNumMap.get(field)))) {
                    String fieldNum = mappedNumMap.get(field);
                    Pair<Boolean, BigDecimal> rate = cvtExtFieldRateMap.get(fieldNum);
                    if (rate == null) {
                        continue;
                    }
                    BigDecimal data = srcDyn.getBigDecimal(field);
                    if(Objects.isNull(data) || BigDecimal.ZERO.compareTo(data) == 0) {
                        continue;
                    }
                    if(BigDecimal.ZERO.compareTo(rate.p2) == 0) {
                        continue;
                    }
                    // Example: 200 at rate 0.5 gives 100 when multiplying and 400 when dividing.
                    obj.set(field, rate.p1 ? srcDyn.getBigDecimal(field).multiply(rate.p2) : srcDyn.getBigDecimal(field).divide(rate.p2, 15, RoundingMode.HALF_UP));
                } else if ("Currency".equalsIgnoreCase(field)) {
                    // The Currency column, matched ignoring case, takes the target currency
                    // number; every other unconverted column keeps the source value.
                    obj.set(field, targetCurrency.p2);
                } else {
                    obj.set(field, srcDyn.get(field));
                }
            }
            targetDyns.add(obj);
        }

        // 3. 结果保存
        try (TXHandle tx = TX.required()) {
            try {
                // 3.1 删除汇总数据
                IntrReportHelper.deleteExtData(param.getModel().p2, param.getEntity().p2, param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, targetCurrency.p2, mergeExtNum);

                // 3.2 保存数据
                SaveServiceHelper.save(targetDyns.toArray(new DynamicObject[0]));
            } catch (Throwable t) {
                tx.markRollback();
                log.error("--内部交易合并节点折算出现问题--:\n" + ThrowableHelper.toString(t));
                throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
            }
        }
    }


    /**
     * 格式化输出
     *
     * @param intrField intrField
     * @param result    result
     * @return bigdecimal
     */
    private static BigDecimal formatData(IntrField intrField, BigDecimal result) {

        // Rounds the value HALF_UP to the digit count of a ROUND formula that is the last parsed
        // part of the field's formula. A blank formula, a different last formula, or any parse
        // error returns the value unchanged. Example: a second parameter of 2 turns 3.14159 into
        // 3.14.
        if (StringUtils.isBlank(intrField.getFormula())) {
            return result;
        }
        EncoderService coder = new EncoderService();
        try {
            Pair<String, List<IFormula>> pair = parser.parse(intrField.getFormula(), coder);
            IFormula formula = pair.p2.get(pair.p2.size() - 1);
            if (!(formula instanceof ROUNDFormula)) {
                return result;
            }
            ROUNDFormula roundFormula = (ROUNDFormula) formula;
            // The second parameter is the digit count; text that is not an integer throws
            // NumberFormatException, which the catch below handles.
            int round = Integer.parseInt(roundFormula.getParamList().get(1).getParam().toString());
            return result.setScale(round, RoundingMode.HALF_UP);
        } catch (Exception e) {
            log.error("内部交易底稿折算，解释公式保留小数位数发生异常。intrField：" + intrField + " 计算数值：" + result, e);
            return result;
        }
    }

    /**
     * 清除扩展模型分组相关缓存
     *
     * @param modelId 体系id
     * @param groupId 分组id
     */
    public static void clearExtGroupCache(Long modelId, Long groupId) {
        // 按照模型批量刷新
        QFBuilder qfBuilder = new QFBuilder("extendsgroup.id", "=", groupId);
        // Finds the enabled, convertible models of the group whose group type is not 3, and
        // invalidates the ExtendDataModelInfo entry of each one. Thread-cached model lists and
        // rate maps are not touched here.
        qfBuilder.add(new QFilter("isconvert", "=", '1'));
        qfBuilder.add(new QFilter("enable", "=", '1'));
        qfBuilder.add(new QFilter("extendsgroup.grouptype", "!=", "3"));
        DynamicObjectCollection extmodels = QueryServiceHelper.query("bcm_extendsmodel", "id",  qfBuilder.toArray());
        extmodels.forEach(s -> {
            Long extModelId = s.getLong("id");
            clearExtModelCache(extModelId);
        });
    }

    /**
     * 清除扩展模型相关缓存
     *
     * @param extModelId extModelId
     */
    public static void clearExtModelCache(Long extModelId) {
        // Removes every common-cache key that begins with the key generateExtDataInfo uses for
        // this model.
        CacheGenFactory.getCommonCache().invalidateStartsWithKey(PREFIX + extModelId + "ExtendDataModelInfo");
    }


    /**
     * 获取业务规则执行服务
     *
     * @param model  体系
     * @param org    组织
     * @param year   财年
     * @param period 期间
     * @param scene  场景
     * @return 业务规则执行服务
     */
    private static BizRuleExecuteService getBizRuleExecuteService(SimpleItem model, SimpleItem org, SimpleItem year, SimpleItem period, SimpleItem scene) {
        // Builds a fresh context for the given org on each call, with the last constructor flag
        // set to false, so rules run for that org rather than for the caller's context org.
        ExecuteContext exeCtx = new ExecuteContext(model, org, year, period, scene, false);
        return new BizRuleExecuteService(exeCtx);
    }
}

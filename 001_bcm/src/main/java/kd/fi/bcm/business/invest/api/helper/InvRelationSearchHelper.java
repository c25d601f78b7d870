/*
 * Handles API requests on shareholding relations. Copying a period, recalculating ratios and
 * adding static-ratio and dynamic-change rows each validate their DTO through
 * InvMsCheckHelper.checkDto, call the domain services, save an operation log and return an
 * InvMsResult; any exception becomes a business-exception failure carrying its message. Adding
 * rows splits them by category, rounds ratios to the model accuracy, matches stored rows by key,
 * and saves each batch only after all its rows pass. The remaining public helpers encode
 * applicable templates as text, parse that text back, refill template rows in two batched phases
 * and split stored template entries by kind.
 */
package kd.fi.bcm.business.invest.api.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.dto.InvCopyRatioRelationDTO;
import kd.fi.bcm.business.invest.api.dto.InvMsResult;
import kd.fi.bcm.business.invest.api.dto.InvRecalculateRatioRelationDTO;
import kd.fi.bcm.business.invest.api.validator.InvMsCheckHelper;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.function.VoidFunction;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.helper.InvStaticStockRatioHelper;
import kd.fi.bcm.business.invest.invratio.InvDynamicStockRadioService;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.invratio.InvStaticRadioService;
import kd.fi.bcm.business.invest.invratio.model.InvRelationRadioDTO;
import kd.fi.bcm.business.invest.invratio.model.InvRelationRadioInfo;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * 查询类操作
 **/
public class InvRelationSearchHelper {

    /**
     * Shared logger. Each of the three API methods writes its caught exception here before
     * converting it into a failure result.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvRelationSearchHelper.class);

    /**
     * 从其他期间复制
     */
    public static InvMsResult copyFromAnotherPeriod(InvCopyRatioRelationDTO dto) {
        // Any exception below ends in the catch, whether from the member lookups, the copy or the
        // logging. The caller then gets a BUSINESS_EXCEPTION result holding the message instead of
        // an exception. Success is returned only after the log has been saved.
        try {
            // 0.  检查传参
            Long modelId = dto.getModelId();
            Long scenarioId = dto.getScenarioId();
            Long periodId = dto.getPeriodId();
            Long yearId = dto.getYearId();
            Long tarSceneId = dto.getTarScenarioId();
            Long targetPeriodId = dto.getTargetPeriodId();
            Long tarYearId = dto.getTarYearId();

            // 0.1 检查校参
            String menuName = ResManager.loadKDString("无【合并所有权设置】-【从其他期间复制】体系功能权限。",
                    "InvRelationSearchHelper_1", "fi-bcm-business", new Object[0]);
            // The lambda receives a map from field name to error text and adds its own errors to
            // it. When checkDto returns a non-null result, that result is handed back as is and no
            // copy runs. The permission code and localized message are passed through together.
            InvMsResult invMsResult = InvMsCheckHelper.checkDto(dto, modelId, "4730fc9f000020ae", menuName, maps -> {
                // The period rules need all these ids. If any of them is null, the lambda returns
                // without adding anything, so the scenario and period lookups never run on null
                // ids.
                if (Objects.isNull(maps)
                        || Objects.isNull(modelId)
                        || Objects.isNull(scenarioId)
                        || Objects.isNull(periodId)
                        || Objects.isNull(tarSceneId)
                        || Objects.isNull(targetPeriodId)) {
                    return;
                }
                // 校验此期间是否为源情景的适用期间
                IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, scenarioId);
                String sceneNumber = sceneMember.getNumber();
                // Only periods listed for the source scenario's number count. getOrDefault turns
                // an unlisted scenario number into an empty list, and then every source period
                // fails the check.
                List<Long> periodIds = ScenePeriodServiceHelper
                        .getScenePeriodByModel(modelId, Collections.singletonList(sceneNumber))
                        .getOrDefault(sceneNumber, Collections.emptyList());
                if (!periodIds.contains(periodId)) {
                    String msg = String.format(ResManager.loadKDString("源期间%1$s不存在于“源情景%2$s”的适用期间。",
                            "InvRelationSearchHelper_2", "fi-bcm-business", new Object[0]),
                            periodId, scenarioId);
                    // compute appends to an error already recorded for the same field instead of
                    // replacing it. An existing "A" plus this message becomes "A <message>",
                    // joined by one space; an absent entry simply becomes the message. Every field
                    // error in this class is merged this way.
                    maps.compute("periodId",
                            (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                }

                // 校验此目标期间是否为目标情景的适用期间
                if (!tarSceneId.equals(scenarioId)) {
                    // Reached only when the scenarios differ. When they are equal, periodIds still
                    // holds the source scenario's periods, and the target period is checked
                    // against that same list.
                    IDNumberTreeNode targetSceneMember = MemberReader.findScenaMemberById(modelId, tarSceneId);
                    String targetSceneNumber = targetSceneMember.getNumber();
                    periodIds = ScenePeriodServiceHelper
                            .getScenePeriodByModel(modelId, Collections.singletonList(targetSceneNumber))
                            .getOrDefault(targetSceneNumber, Collections.emptyList());
                }

                if (!periodIds.contains(targetPeriodId)) {
                    String msg = String.format(ResManager.loadKDString("目标期间%1$s不存在于“目标情景%2$s”的适用期间。",
                            "InvRelationSearchHelper_3", "fi-bcm-business", new Object[0]),
                            targetPeriodId, tarSceneId);
                    maps.compute("targetPeriodId",
                            (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                }
                // 目标情景、财年、期间不能和源情景、财年、期间完全相同。
                if (Objects.isNull(yearId) || Objects.isNull(tarYearId)) {
                    // Without both years the identical-target rule cannot be judged, so it is
                    // skipped. Period errors already written to the map stay there.
                    return;
                }
                // Only a full match of scenario, year and period is refused. Copying to another
                // period of the same scenario and year passes, and so does copying to the same
                // period of another year. The error is written on all three target fields so each
                // one shows it.
                if (scenarioId.equals(tarSceneId)
                        && yearId.equals(tarYearId)
                        && periodId.equals(targetPeriodId)) {
                    String msg = ResManager.loadKDString("目标情景、财年、期间不能和源情景、财年、期间完全相同。",
                            "InvRelationSearchHelper_15", "fi-bcm-business", new Object[0]);
                    maps.compute("tarScenarioId",
                            (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                    maps.compute("tarYearId",
                            (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                    maps.compute("targetPeriodId",
                            (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                }

            });
            if (Objects.nonNull(invMsResult)) {
                return invMsResult;
            }

            // The entity comes from orgId. Its base tree node id, not the member id, is what loads
            // the entity tree row below and what keys the log context.
            Long orgId = dto.getOrgId();
            IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, orgId);
            IDNumberTreeNode baseTreeNode = entityMember.getBaseTreeNode();
            // returnData carries the source coordinates and the copy switches, while the target
            // coordinates are passed to periodCopy as separate arguments. The same map is then
            // given to logCopy, so the log records exactly the switches that were requested.
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("yearId", yearId);
            returnData.put("periodId", periodId);
            returnData.put("sceneId", scenarioId);
            // The copy way is stored as its string form; the five boolean switches keep their
            // Boolean values.
            returnData.put("copyway", String.valueOf(dto.getCopyWay()));
            returnData.put("mergenode", dto.isCopyMergeNode());
            returnData.put("mergestruct", dto.isCopyMergeStruct());
            returnData.put("investref", dto.isCopyStaticStock());
            returnData.put("dynamictype", dto.isCopyDynamicStock());
            returnData.put("copyallstruct", dto.isCopyAllStruct());
            DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(
                    baseTreeNode.getId(), "bcm_entitymembertree");
            // The copy runs before any logging. If the log steps below throw, the catch still
            // returns a failure even though periodCopy has already finished.
            InvestServiceHelper.periodCopy(returnData, orgDy, modelId, tarSceneId, tarYearId, targetPeriodId);
            // 操作日志
            InvRelationLogContext logContext = new InvRelationLogContext(modelId, tarSceneId, tarYearId,
                    targetPeriodId,
                    entityMember.getBaseTreeNode().getId());
            // The log is built on the target scenario, year and period, where the copied data
            // lands, not on the source coordinates.
            InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
            invRelationLogService.logCopy(returnData);
            invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.MS_API_COPY);

        } catch (Exception e) {
            log.error(e);
            return InvMsResult.fail(InvMsResult.ResultEnum.BUSINESS_EXCEPTION).setData(e.getMessage());
        }
        return InvMsResult.success();
    }

    /**
     * 股权重算
     */
    public static InvMsResult recalculateRatioRelation(InvRecalculateRatioRelationDTO dto) {
        // As in the copy method, any exception reaches the catch. This includes the KDBizException
        // made from doCheck messages, so callers get those messages back as the data of a
        // BUSINESS_EXCEPTION result.
        try {

            Long modelId = dto.getModelId();
            Long scenarioId = dto.getScenarioId();
            Long periodId = dto.getPeriodId();

            //  检查校参
            String menuName = ResManager.loadKDString("无【合并所有权设置】-【股权重算】体系功能权限。",
                    "InvRelationSearchHelper_4", "fi-bcm-business", new Object[0]);
            // Only the period-in-scenario rule is added here, since there is no target side. A
            // null model, scenario or period id again skips the check.
            InvMsResult invMsResult = InvMsCheckHelper.checkDto(dto, modelId, "1GL+56M159N1", menuName, maps -> {
                if (Objects.isNull(maps)
                        || Objects.isNull(modelId)
                        || Objects.isNull(scenarioId)
                        || Objects.isNull(periodId)) {
                    return;
                }
                // 检查传参中的期间是否为该情景的适用期间
                IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, scenarioId);
                String sceneNumber = sceneMember.getNumber();
                List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId,
                        Collections.singletonList(sceneNumber)).getOrDefault(sceneNumber, Collections.emptyList());
                if (!periodIds.contains(periodId)) {
                    String msg = String.format(ResManager.loadKDString("期间%1$s不存在于“情景%2$s”的适用期间。",
                    "InvRelationSearchHelper_5", "fi-bcm-business", new Object[0]),
                            periodId, scenarioId);
                    maps.compute("periodId",
                            (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                }

            });
            if (Objects.nonNull(invMsResult)) {
                return invMsResult;
            }

            Long orgId = dto.getOrgId();
            IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, orgId);

            // orgSet is the set of org nodes handed to the calculation service. dealNoPermOrg and
            // getEffectiveEntity below return nothing that is used, so whatever they change
            // reaches the calculation only through orgSet, and they must run before the service is
            // built.
            Set<Long> orgSet;
            // 包下级时，取所有非叶子下级成员和本级
            if (dto.getCalcRange() == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
                // getAllChildren covers every descendant. Leaf nodes are filtered out, and orgId
                // itself is added back even when it is a leaf. Example: a parent with a non-leaf
                // child X and a leaf child Y gives {X, parent}.
                orgSet = entityMember.getAllChildren().stream().filter(node -> !node.isLeaf())
                        .map(IDNumberTreeNode::getId).collect(Collectors.toSet());
                orgSet.add(orgId);
            } else {
                orgSet = Sets.newHashSet(orgId);
            }
            // 非自己管理
            InvRelationSearchService.dealNoPermOrg(orgSet, modelId);
            // 非被合并节点
            InvRelationSearchService.getEffectiveEntity(orgSet, modelId, scenarioId, dto.getYearId(), periodId);

            // 计算实际合并权
            InvRelationSearchConfig config = new InvRelationSearchConfig(modelId, scenarioId,
                    dto.getYearId(), periodId, orgId);
            // config is anchored on the requested org even when orgSet holds more nodes. The
            // static and dynamic switches, calc type and calc range decide what doCalculate
            // recomputes.
            InvCalculateShareRelaService reCalService = new InvCalculateShareRelaService(config,
                    dto.isCalcStaticStock(), dto.isCalcDynamicStock(), dto.getCalcType(),
                    dto.getCalcRange(), orgSet);
            // doCheck has to run before doCalculate. If it returns any message, nothing is
            // calculated: all messages are joined with newlines into one exception.
            List<String> checkRs = reCalService.doCheck();
            if (!checkRs.isEmpty()) {
                throw new KDBizException(String.join("\n", checkRs));
            }
            reCalService.doCalculate();

            // 操作日志
            InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenarioId,
                    dto.getYearId(), periodId,
                    MemberReader.findEntityMemberById(modelId, orgId).getBaseTreeNode().getId());
            // The entity member was looked up again above only to reach its base tree node id for
            // the log. logReCalculate records the same switches that drove the calculation, plus
            // the service's rule-exception support flag.
            InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
            invRelationLogService.logReCalculate(dto.isCalcStaticStock(), dto.isCalcDynamicStock(),
                    dto.getCalcType(), dto.getCalcRange(), reCalService.isSupportRuleExc());
            invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.MS_API_CALCULATE);

        } catch (Exception e) {
            log.error(e);
            return InvMsResult.fail(InvMsResult.ResultEnum.BUSINESS_EXCEPTION).setData(e.getMessage());
        }
        return InvMsResult.success();
    }

    /**
     * 新增持股关系数据
     */
    public static InvMsResult addInvRelation(InvRelationRadioDTO dto) {
        try {

            // 1.校参
            Long modelId = dto.getModel();
            Long scenarioId = dto.getScenario();
            Long periodId = dto.getPeriod();
            Long yearId = dto.getYear();
            String orgUnit = dto.getOrgUnit();

            // Unlike the other two methods, the org arrives as a number. It is resolved through
            // the model number to an entity member before validation, and the member id is written
            // back into the DTO as orgUnitId. So this lookup runs even for input that checkDto
            // then refuses.
            String modelNumber = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode memberById = MemberReader.findEntityMemberByNum(modelNumber, orgUnit);
            Long baseId = memberById.getId();
            dto.setOrgUnitId(baseId);

            // Empty permission arguments are passed for this operation. The lambda adds only the
            // period-in-scenario rule, skipped as before when an id is null.
            InvMsResult invMsResult = InvMsCheckHelper.checkDto(dto, modelId, "", "", maps -> {
                if (Objects.isNull(maps)
                        || Objects.isNull(modelId)
                        || Objects.isNull(scenarioId)
                        || Objects.isNull(periodId)) {
                    return;
                }
                // 检查传参中的期间是否为该情景的适用期间
                IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, scenarioId);
                String sceneNumber = sceneMember.getNumber();
                List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId,
                        Collections.singletonList(sceneNumber)).getOrDefault(sceneNumber, Collections.emptyList());
                if (!periodIds.contains(periodId)) {
                    String msg1 = String.format(ResManager.loadKDString("期间%1$s不存在于“情景%2$s”的适用期间。",
                            "InvRelationSearchHelper_5", "fi-bcm-business", new Object[0]),
                            periodId, scenarioId);
                    maps.compute("periodId",
                            (k, v) -> Objects.isNull(v) ? msg1 : new StringJoiner(" ").add(v).add(msg1).toString());
                }
            });
            if (Objects.nonNull(invMsResult)) {
                return invMsResult;
            }

            // 检查之前存在的合并节点在当前期间是否开启
            if (StringUtils.isNotEmpty(orgUnit)
                    && !PeriodSettingHelper.checkPeriodStatus(modelId, orgUnit, scenarioId, yearId, periodId,
                    "datastatus")){
                // Reached when orgUnit is not blank and the org's "datastatus" period check fails
                // for this scenario, year and period. The call then fails with the org number in
                // the message before any row is read or written.
                String msg = ResManager.loadKDString("合并节点【%1$s】在当前期间未开启。", "InvRelationSearchHelper_17",
                        "fi-bcm-business", new Object[0]);
                return InvMsResult.fail(InvMsResult.ResultEnum.BUSINESS_EXCEPTION)
                            .setData(String.format(msg, orgUnit));
            }

            // 操作日志
            InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenarioId,
                    yearId, periodId,
                    baseId);
            // Two log services share one context. The static batch needs one that tracks static
            // changes, the dynamic batch one that does not, and each batch saves its own service's
            // logs when it finishes.
            InvRelationLogService invRelationLogService = InvRelationLogService.logWithStaticChange(logContext);
            InvRelationLogService invRelationDyLogService = InvRelationLogService.logWithoutStaticChange(logContext);
            List<InvRelationRadioInfo> invRelationRadioInfos = dto.getInvRelationRadioInfos();
            // 持股比例与动态变动分组
            Map<String, List<InvRelationRadioInfo>> relationInfosGroup = invRelationRadioInfos.stream()
                    .collect(Collectors.groupingBy(e -> e.getCategorized()));
            // Rows are grouped by their categorized code, which must not be null because
            // groupingBy rejects null keys. Only the relation group and the change-type group are
            // processed; rows with any other code are left out without an error.
            List<InvRelationRadioInfo> staticInvRelationRadioInfos = relationInfosGroup
                    .getOrDefault(InvRelationTypeConstant.CatalogEnum.relation.getCode(), Collections.emptyList());
            List<InvRelationRadioInfo> dynamicInvRelationRadioInfos = relationInfosGroup
                    .getOrDefault(InvRelationTypeConstant.CatalogEnum.change_type.getCode(), Collections.emptyList());
            // 精度
            Integer accuracy = Integer.parseInt(InvRelationSetHelper.queryAccuracy(modelId.longValue()));
            // The model accuracy is stored as text and parsed into the scale used for every ratio;
            // non-numeric text throws NumberFormatException, which the catch turns into a failure.
            // Static rows are then normalised in place. For example, confirmscale 33.335 at
            // accuracy 2 rounds half-up to 33.34.
            staticInvRelationRadioInfos.forEach(info -> {
                String relationType = info.getRelationType();
                // The external relation type code is translated to the internal type stored as
                // invrelatype. addStaticRelaitons later reads that mapped value, not the original
                // code.
                info.setInvrelatype(InvRelationTypeConstant.getCode2InvRelaTypeEnum().get(relationType).getType());
                BigDecimal confirmscale = info.getConfirmscale();
                confirmscale = confirmscale.setScale(accuracy, RoundingMode.HALF_UP);
                info.setConfirmscale(confirmscale);
                info.setOrgunit(orgUnit);
            });
            // Dynamic rows keep their relation type as the change type number. Each of the three
            // ratios is rounded only when present, so a missing ratio stays null instead of
            // failing.
            dynamicInvRelationRadioInfos.forEach(info -> {
                String relationType = info.getRelationType();
                info.setInvchangetype(relationType);
                info.setOrgunit(orgUnit);
                // 按精度四舍五入
                BigDecimal confirmopenscale = info.getConfirmopenscale();
                BigDecimal confirmchangescale = info.getConfirmchangescale();
                BigDecimal confirmsharescale = info.getConfirmsharescale();
                if (Objects.nonNull(confirmopenscale)) {
                    confirmopenscale = confirmopenscale.setScale(accuracy, RoundingMode.HALF_UP);
                    info.setConfirmopenscale(confirmopenscale);
                }
                if (Objects.nonNull(confirmchangescale)) {
                    confirmchangescale = confirmchangescale.setScale(accuracy, RoundingMode.HALF_UP);
                    info.setConfirmchangescale(confirmchangescale);
                }
                if (Objects.nonNull(confirmsharescale)) {
                    confirmsharescale = confirmsharescale.setScale(accuracy, RoundingMode.HALF_UP);
                    info.setConfirmsharescale(confirmsharescale);
                }
            });

            // 2. 持股比例关系
            addStaticRelaitons(modelId, scenarioId, periodId, yearId, baseId, invRelationLogService,
                    staticInvRelationRadioInfos);

            // 3. 动态变动关系
            addDynamicRelaitons(modelId, scenarioId, periodId, yearId, baseId, invRelationDyLogService,
                    dynamicInvRelationRadioInfos);
        } catch (Exception e) {
            // The static batch runs its save calls before the dynamic batch starts. An exception
            // raised in the dynamic batch therefore lands here after static rows were already
            // handed to save.
            log.error(e);
            return InvMsResult.fail(InvMsResult.ResultEnum.BUSINESS_EXCEPTION).setData(e.getMessage());
        }
        return InvMsResult.success();
    }

    /**
     * 新增动态变动数据
     */
    private static void addDynamicRelaitons(Long modelId, Long scenarioId, Long periodId, Long yearId, Long baseId, InvRelationLogService invRelationLogService, List<InvRelationRadioInfo> dynamicInvRelationRadioInfos) {
        // Upserts the dynamic change rows of one merge node. Each incoming row is checked, matched
        // against stored rows by the key from generateKey, and built into a fresh
        // bcm_dynamicstockratio object. The new and updated sets are saved, and the logs written,
        // only after the loop ends. A failing row throws first, so then nothing of this batch is
        // saved.
        InvDynamicStockRadioService invDynamicStockRadioService = new InvDynamicStockRadioService();
        // 查询已有数据
        Map<String, DynamicObject> collect = invDynamicStockRadioService.collectRelation(modelId, yearId,
                scenarioId, periodId, Collections.singletonList(baseId));
        // 当前最大序号
        int seq = invDynamicStockRadioService.getSeq();
        // 只包含模型的变动类型
        DynamicObjectCollection changeTypes = InvChangeTypeServiceHelper.findChangeType(modelId);
        // Change types are indexed by number. If two share a number the first one is kept. An
        // unknown number simply finds nothing here.
        Map<String, DynamicObject> changeTypeNumber2Id = changeTypes.stream()
                .collect(Collectors.toMap(e -> e.getString("number"), e -> e, (v1, v2) -> v1));
        String modelNum = MemberReader.findModelNumberById(modelId);
        // Objects that passed every check are collected here. New objects go to one set and
        // objects that already have a stored id go to the other, because the two are saved through
        // different helpers.
        Set<DynamicObject> needUpdateData = new HashSet<>(16);
        Set<DynamicObject> needNewSaveData = new HashSet<>(16);
        // New ids are drawn only for rows with no stored match; matched rows keep their stored id.
        GlobalIdDistributer idDistributor = new GlobalIdDistributer();
        // One timestamp and one user for the whole call, so every row saved here gets the same
        // modifier and modify time.
        Date now = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        InvValidateHelper<JSONObject> jsonValidateHelper = InvDynamicStockRadioService.jsonObjectValidateHelper(modelId);
        InvValidateHelper<DynamicObject> dynamicValidateHelper = InvDynamicStockRadioService.dynObjectValidateHelper(modelId);
        for (InvRelationRadioInfo invRelationRadioInfo : dynamicInvRelationRadioInfos) {
            // 3.1 提取json
            JSONObject data = (JSONObject) JSONObject.toJSON(invRelationRadioInfo);
            String key = InvDynamicStockRadioService.generateKey(data);
            // A key hit means the row already exists for this node and period, including disabled
            // rows, which are handled below.
            DynamicObject dynamicObject = collect.get(key);
            // 3.2 基础校验
            List<String> validateRs = jsonValidateHelper.doValidate(data);
            // Basic field checks run on the raw JSON before anything is built. Any message stops
            // the whole batch with all messages joined by spaces.
            if (CollectionUtils.isNotEmpty(validateRs)) {
                String msg = String.join(" ", validateRs);
                throw new KDBizException(msg);
            }
            // 3.3 提取变动类型
            DynamicObject changeTypeDy = changeTypeNumber2Id.get(data.getString("invchangetype"));
            // 3.4 新建动态股权
            DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
            // The save target and the log call are chosen per row but run only after the template
            // checks pass. This keeps a refused row out of both the save sets and the log.
            Consumer<DynamicObject> renderDataCompute;
            Runnable runLog;
            if (Objects.nonNull(dynamicObject)) {
                // 更新
                DynamicObjectUtils.copy(dynamicObject, newDynObject);
                // Copying takes over every stored field, and resetting the id makes the save an
                // update of the stored row instead of an insert of a new one.
                newDynObject.set("id", dynamicObject.getLong("id"));
                renderDataCompute = needUpdateData::add;
                // 已禁用的认为是新增
                if (InvDynamicStockRatioConstant.StatusEnum.DISABLE.getCode().equals(dynamicObject.getString("status"))) {
                    // A disabled row comes back as new. It gets the next sequence number and is
                    // logged as an addition, yet stays in the update set because its id exists.
                    // Example: if getSeq returned 7, this row gets 8 and the next new row gets 9.
                    seq++;
                    newDynObject.set("seqnum", seq);
                    // 记录日志
                    runLog = () -> invRelationLogService.logDynamicAddNew(newDynObject, changeTypeDy);
                } else {
                    runLog = () -> invRelationLogService.logDynamicModify(newDynObject, dynamicObject, changeTypeDy);
                }
            } else {
                // A brand-new row gets a fresh id and the next sequence number, sharing the same
                // counter as revived rows.
                newDynObject.set("id", idDistributor.getLongId());
                // 序号为最大值+1
                seq++;
                newDynObject.set("seqnum", seq);
                renderDataCompute = needNewSaveData::add;
                // 记录日志
                runLog = () -> invRelationLogService.logDynamicAddNew(newDynObject, changeTypeDy);
            }
            // Coordinates and members are written after the copy, so they overwrite the stored
            // values. The shareholder is looked up by number in the intercompany dimension, and
            // the investee in the entity dimension.
            newDynObject.set("model", modelId);
            newDynObject.set("scenario", scenarioId);
            newDynObject.set("year", yearId);
            newDynObject.set("period", periodId);
            newDynObject.set("merge", baseId);
            newDynObject.set("shareholder", getMemberId(modelNum, data,
                    DimTypesEnum.INTERCOMPANY.getNumber(), "shareholder"));
            newDynObject.set("investeecompany", getMemberId(modelNum, data,
                    DimTypesEnum.ENTITY.getNumber(), "investeecompany"));
            // 找不到变动类型不报错，变动类型也不会新增
            Long changTypeId = (changeTypeDy == null) ? 0L : changeTypeDy.getLong("id");
            // An unknown change type number is stored as 0.
            newDynObject.set("invchangetype", changTypeId);
            newDynObject.set("confirmopenscale", data.getBigDecimal("confirmopenscale"));
            newDynObject.set("confirmsharescale", data.getBigDecimal("confirmsharescale"));
            newDynObject.set("confirmchangescale", data.getBigDecimal("confirmchangescale"));
            // 分组变动类型级别
            newDynObject.set("level", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
            // Every row saved here is set to enabled, at the group change type level, with share
            // case 0, whatever the stored row had. Enabling is what revives a disabled match.
            newDynObject.set("status", InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode());
            newDynObject.set("modifierid", userId);
            newDynObject.set("modifytime", now);
            newDynObject.set("sharecase", 0L);
            // The template collections come from the copied row. The elimination templates are
            // emptied, and the applicable-template collection is passed to both importers.
            DynamicObjectCollection limTemplate = newDynObject.getDynamicObjectCollection("invelimtemplate");
            // 清空底稿
            limTemplate.clear();
            // 适用模板
            DynamicObjectCollection effectTemps = newDynObject.getDynamicObjectCollection("effecttemp");
            // Each importer returns a pair. The first set holds numbers it could not resolve; the
            // second holds exception flags outside 0 and 1. The two check methods below turn these
            // into messages.
            Pair<Set<String>, Set<String>> warringNumbers = invDynamicStockRadioService.importTemplate(data, effectTemps);
            Pair<Set<String>, Set<String>> warringNewNumbers = invDynamicStockRadioService.importNewTemplate(data, effectTemps);
            // 模板校验提示
            List<String> dyCheckRs = dynamicValidateHelper.doValidate(newDynObject);
            // Example: the object validator reports two messages, so validateCount is 2. One
            // unknown template then adds a third, the size 3 exceeds 2, and only that third
            // message is thrown; the first two are dropped.
            int validateCount = dyCheckRs.size();
            addTemplateCheckMsg(warringNumbers, dyCheckRs);
            addNewTemplateCheckMsg(warringNewNumbers, dyCheckRs);
            // A change type that is not found is no error (see above), so only the template checks
            // refuse the entry.
            if (dyCheckRs.size() > validateCount) {
                throw new KDBizException(String.join(" ", dyCheckRs.subList(validateCount, dyCheckRs.size())));
            }

            // Only a fully checked object reaches its save set and the log. Logging runs before
            // the batch is saved.
            renderDataCompute.accept(newDynObject);
            runLog.run();
        }
        // 新增保存
        InvDynamicStockRatioHelper.newAddSave(needNewSaveData);
        // 更新数据
        InvDynamicStockRatioHelper.updateDynStockRadioInfo(needUpdateData);
        // 保存日志
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.MS_API_ADDRELATION);

    }

    /**
     * 新增持股比例数据
     */
    private static void addStaticRelaitons(Long modelId, Long scenarioId, Long periodId, Long yearId, Long baseId, InvRelationLogService invRelationLogService, List<InvRelationRadioInfo> staticInvRelationRadioInfos) {
        // Upserts static ratio rows of one merge node in the same shape as the dynamic method,
        // with three differences. Every validator message refuses the row. The relation type must
        // be one that is configured. Sequence numbers are kept per relation type, not by one
        // counter.
        InvStaticRadioService invStaticRadioService = new InvStaticRadioService();
        // 查询数据
        Map<String, DynamicObject> collect = invStaticRadioService.collectRelation(modelId, yearId,
                scenarioId, periodId, Collections.singletonList(baseId));
        // 依据系统内的数据继续
        Map<String, Integer> relationType2Seq = invStaticRadioService.getRelationType2Seq();
        // 只有存在的持股关系类型才可导入
        Map<String, String> relationTypeNumber2Name = invStaticRadioService.getRelationTypeNumber2Name();
        String modelNum = MemberReader.findModelNumberById(modelId);
        Set<DynamicObject> needUpdateData = new HashSet<>(16);
        Set<DynamicObject> needNewSaveData = new HashSet<>(16);
        GlobalIdDistributer idDistributor = new GlobalIdDistributer();
        Date now = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        InvValidateHelper<JSONObject> jsonValidateHelper = InvStaticRadioService.jsonObjectValidateHelper(modelId);
        InvValidateHelper<DynamicObject> dynamicValidateHelper = InvStaticRadioService.dynObjectValidateHelper(modelId);
        for (InvRelationRadioInfo invRelationRadioInfo : staticInvRelationRadioInfos) {
            JSONObject data = (JSONObject) JSONObject.toJSON(invRelationRadioInfo);
            // 保证唯一时使用
            String key = InvStaticRadioService.generateKey(data);
            DynamicObject dynamicObject = collect.get(key);
            // 基础校验
            List<String> validateRs = jsonValidateHelper.doValidate(data);
            // 是否存在所填的持股关系类型
            if (!relationTypeNumber2Name.containsKey(data.getString("invrelatype"))) {
                // The type check uses the mapped invrelatype. Its message joins the basic messages
                // so they are all thrown together.
                String msg = ResManager.loadKDString("不存在股比类型【%1$s】。",
                        "InvRelationSearchHelper_18", "fi-bcm-business", new Object[0]);
                validateRs.add(String.format(msg, data.getString("invrelatype")));
            }
            if (CollectionUtils.isNotEmpty(validateRs)) {
                String msg = String.join(" ", validateRs);
                throw new KDBizException(msg);
            }

            // The mapped relation type drives the per-type sequence, the stored invrelatype and
            // the rule for the minimum confirmed scale.
            String relationType = data.getString("invrelatype");
            DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
            Consumer<DynamicObject> renderDataCompute;
            Runnable runLog;
            if (Objects.nonNull(dynamicObject)) {
                // 更新
                DynamicObjectUtils.copy(dynamicObject, newDynObject);
                // As in the dynamic method, the stored row is copied and keeps its id, so it is
                // saved as an update.
                newDynObject.set("id", dynamicObject.getLong("id"));
                renderDataCompute = needUpdateData::add;
                // 已删除的认为是新增
                if (InvStaticStockRatioConstant.DeleteStatus.DELETE.getCode().equals(dynamicObject.getString("isdelete"))) {
                    // A deleted row comes back as new and is logged against an empty old list.
                    // relationType2Seq hands out per-type numbers: if it holds 5 for this type,
                    // the row gets relaseq 5 and the map moves to 6. A type with no entry gives 0
                    // each time and the map stays unchanged.
                    Integer seq = relationType2Seq.get(relationType);
                    if (seq != null) {
                        relationType2Seq.put(relationType, seq + 1);
                    }
                    newDynObject.set("relaseq", seq == null ? 0 : seq);
                    // 记录日志
                    runLog = () -> invRelationLogService.collectStaticChange(newDynObject, Collections.emptyList());
                } else {
                    // 记录日志
                    runLog = () -> invRelationLogService.collectStaticChange(newDynObject, Lists.newArrayList(dynamicObject));
                }
            } else {
                // New rows draw a fresh id and take their relaseq from the same per-type map as
                // revived rows, so the two share one running sequence per type.
                newDynObject.set("id", idDistributor.getLongId());
                Integer seq = relationType2Seq.get(relationType);
                if (seq != null) {
                    relationType2Seq.put(relationType, seq + 1);
                }
                newDynObject.set("relaseq", seq == null ? 0 : seq);
                renderDataCompute = needNewSaveData::add;
                // 记录日志
                runLog = () -> invRelationLogService.collectStaticChange(newDynObject, Collections.emptyList());
            }
            newDynObject.set("model", modelId);
            newDynObject.set("scenario", scenarioId);
            newDynObject.set("year", yearId);
            newDynObject.set("period", periodId);
            newDynObject.set("orgunit", baseId);
            newDynObject.set("shareholder", getMemberId(modelNum, data,
                    DimTypesEnum.INTERCOMPANY.getNumber(), "shareholder"));
            newDynObject.set("investeecompany", getMemberId(modelNum, data,
                    DimTypesEnum.ENTITY.getNumber(), "investeecompany"));
            newDynObject.set("invrelatype", relationType);
            // confirmscale was already rounded in addInvRelation. It is stored as is, and the
            // minimum confirmed scale is derived from it below.
            BigDecimal confirmscale = data.getBigDecimal("confirmscale");
            newDynObject.set("confirmscale", confirmscale);
            // 同级关系和最小有效关系的最小确认比例等于确认比例
            if (InvRelaTypeEnum.MinRelaType.getType().equals(relationType)
                    || InvRelaTypeEnum.SameLevelRelaType.getType().equals(relationType)) {
                // Worked numbers: for the minimum-effective and same-level types, confirmscale 60
                // gives minconfirmscale 60. For any other type it gives 100 − 60 = 40.
                newDynObject.set("minconfirmscale", confirmscale);
            } else {
                // 否则 最小确认比例等于 100 - 确认比例
                newDynObject.set("minconfirmscale", BigDecimal.valueOf(100).subtract(confirmscale));
            }
            // Saving always marks the row as not deleted. That is how a deleted match is brought
            // back.
            newDynObject.set("isdelete", InvStaticStockRatioConstant.DeleteStatus.SAVE.getCode());
            newDynObject.set("modifier", userId);
            newDynObject.set("modifytime", now);
            DynamicObjectCollection limTemplate = newDynObject.getDynamicObjectCollection("invelimtemplate");
            // 清空底稿
            limTemplate.clear();
            // 适用模板
            DynamicObjectCollection effectTemps = newDynObject.getDynamicObjectCollection("effecttemp");
            Pair<Set<String>, Set<String>> warringNumbers = invStaticRadioService.importTemplate(data, effectTemps);
            Pair<Set<String>, Set<String>> warringNewNumbers = invStaticRadioService.importNewTemplate(data, effectTemps);
            // Unlike the dynamic method, every message here refuses the row, whether it comes from
            // the object validator or from either template check.
            List<String> dyCheckRs = dynamicValidateHelper.doValidate(newDynObject);
            addTemplateCheckMsg(warringNumbers, dyCheckRs);
            addNewTemplateCheckMsg(warringNewNumbers, dyCheckRs);
            if (CollectionUtils.isNotEmpty(dyCheckRs)) {
                throw new KDBizException(String.join(" ", dyCheckRs));
            }
            // Saves and the log write run only after the loop, so one bad row leaves the whole
            // static batch unsaved.
            renderDataCompute.accept(newDynObject);
            runLog.run();
        }
        // 新增保存
        InvStaticStockRatioHelper.newAddSave(needNewSaveData);
        // 更新数据
        InvStaticStockRatioHelper.updateStockRadioInfo(needUpdateData);
        // 保存日志
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.MS_API_ADDRELATION);
    }

    /**
     * Turns an importer's pair into messages appended to dyCheckRs. p1 holds template numbers that
     * do not exist in the model, and p2 holds applicability values outside 0 and 1. Each non-empty
     * set becomes one message listing its items joined by "、", so dyCheckRs must accept additions.
     */
    private static void addTemplateCheckMsg(Pair<Set<String>, Set<String>> setSetPair, List<String> dyCheckRs) {
        // 是否存在模板编码
        Set<String> noThisTempNumbers = setSetPair.p1;
        if (!noThisTempNumbers.isEmpty()) {
            String msg = ResManager.loadKDString("当前体系不存在编码为%1$s的权益模板。", "InvDynamicStockRadioImportPlugin_8", "fi-bcm-formplugin", new Object[0]);
            dyCheckRs.add(String.format(msg, String.join("、", noThisTempNumbers)));
        }
        // 是否适用状态 数值0-1的校验
        Set<String> isExceptOutOfEnum = setSetPair.p2;
        if (!isExceptOutOfEnum.isEmpty()) {
            String msg = ResManager.loadKDString("%1$s超出是否适用取值范围{0：适用，1：例外}", "InvDynamicStockRadioImportPlugin_7", "fi-bcm-formplugin", new Object[0]);
            dyCheckRs.add(String.format(msg, String.join("、", isExceptOutOfEnum)));
        }
    }

    /**
     * Same shape for the new-sheet template importer. Here the unresolved items are sheet-template
     * number and entry number pairs.
     */
    private static void addNewTemplateCheckMsg(Pair<Set<String>, Set<String>> warringNewNumbers, List<String> dyCheckRs) {
        // 是否存在模板编码
        Set<String> noThisTempNumbers = warringNewNumbers.p1;
        if (!noThisTempNumbers.isEmpty()) {
            String msg = ResManager.loadKDString("当前体系不存在模板编码|分录编码为%1$s的底稿模板分录配置。",
                    "InvDynamicStockRadioImportPlugin_6", "fi-bcm-formplugin", new Object[0]);
            dyCheckRs.add(String.format(msg, String.join("、", noThisTempNumbers)));
        }
        // 是否适用状态 数值0-1的校验
        Set<String> isExceptOutOfEnum = warringNewNumbers.p2;
        if (!isExceptOutOfEnum.isEmpty()) {
            String msg = ResManager.loadKDString("%1$s超出是否适用取值范围{0：适用，1：例外}",
                    "InvDynamicStockRadioImportPlugin_7", "fi-bcm-formplugin", new Object[0]);
            dyCheckRs.add(String.format(msg, String.join("、", isExceptOutOfEnum)));
        }
    }

    /**
     * Reads the number stored under key in data and finds the member with that number in the given
     * dimension of the model. The caller chooses the dimension, for example intercompany for
     * shareholders.
     */
    private static Long getMemberId(String modelNum, JSONObject data,
                                    String dimNum,
                                    String key) {
        String number = data.getString(key);
        IDNumberTreeNode mc = MemberReader.findMemberByNumber(modelNum, dimNum, number);
        return mc.getId();
    }
    /**
     * Encodes applicable standard templates into three strings, passed to the consumer as display
     * text, id config, number config. Each kept entry is one comma-separated row of two "@"-joined
     * fields. Example: temp id 101, number T1, isexcept 0 gives config "101@0" and numbers "T1@0".
     * A null or empty collection gives three empty strings; a null consumer does nothing.
     */
    public static void buildShowTxtAndConfig(Collection<DynamicObject> effectTemp,
                                             TripleConsumer<String, String, String> showTxtAndConfigConsumer) {
        if (showTxtAndConfigConsumer == null) {
            return;
        }
        if (effectTemp == null) {
            showTxtAndConfigConsumer.accept("", "", "");
            return;
        }
        // config
        StringJoiner configRowJoiner = new StringJoiner(",");
        // config Number
        StringJoiner configRowNumberJoiner = new StringJoiner(",");
        // show txt
        StringJoiner showTxtRowJoiner = new StringJoiner(",");
        for (DynamicObject dy : effectTemp) {
            DynamicObject dynamicObject = dy.getDynamicObject("temp");
            String isExcept = dy.getString("isexcept");
            // 以防数据脏，也做一层校验
            InvStaticStockRatioConstant.ExceptEnum exceptEnum = InvStaticStockRatioConstant.ExceptEnum.getExceptByCode(isExcept);
            // An entry whose isexcept code matches no ExceptEnum value, or whose temp is unset, is
            // left out of all three strings. So the three outputs always have the same number of
            // rows.
            if (exceptEnum == null || dynamicObject == null) {
                continue;
            }
            // 拼接行内 显示txt 并 行拼接进总体
            // @ 分隔
            StringJoiner showTxtJoiner = new StringJoiner("@");

            // @ 分隔
            StringJoiner configNumberJoiner = new StringJoiner("@");
            // @ 分隔
            StringJoiner configJoiner = new StringJoiner("@");
            long id = dynamicObject.getLong("id");
            String name = dynamicObject.getString("name");
            String number = dynamicObject.getString("number");
            showTxtJoiner.add(name)
                    .add(exceptEnum.getName());

            configNumberJoiner.add(number)
                    .add(isExcept);
            configJoiner.add(String.valueOf(id))
                    .add(isExcept);
            // The row is added to all three outputs at once, which keeps row i of the display text
            // aligned with row i of both configs.
            showTxtRowJoiner.add(showTxtJoiner.toString());
            configRowNumberJoiner.add(configNumberJoiner.toString());
            configRowJoiner.add(configJoiner.toString());
        }
        showTxtAndConfigConsumer.accept(showTxtRowJoiner.toString(), configRowJoiner.toString(),
                configRowNumberJoiner.toString());
    }

    /**
     * 新底稿模板的显示文字和值
     */
    public static void buildShowTxtAndConfigNew(Collection<DynamicObject> effectTempNew,
                                                TripleConsumer<String, String, String> showTxtAndConfigConsumer) {
        // Same encoding for new-sheet template entries, with the sheet template added. Display
        // rows read "sheetName|entryName@exception" and number rows
        // "sheetNumber|entryNumber@isexcept". Each config row gains a third field, as in
        // "entryId@isexcept@sheetId".
        if (showTxtAndConfigConsumer == null) {
            return;
        }
        if (effectTempNew == null) {
            showTxtAndConfigConsumer.accept("", "", "");
            return;
        }
        // config
        StringJoiner configRowJoiner = new StringJoiner(",");
        // config Number
        StringJoiner configRowNumberJoiner = new StringJoiner(",");
        // show txt
        StringJoiner showTxtRowJoiner = new StringJoiner(",");
        for (DynamicObject dy : effectTempNew) {
            DynamicObject dynamicObject = dy.getDynamicObject("temp");
            String isExcept = dy.getString("isexcept");
            // 以防数据脏，也做一层校验
            InvStaticStockRatioConstant.ExceptEnum exceptEnum = InvStaticStockRatioConstant.ExceptEnum.getExceptByCode(isExcept);
            if (exceptEnum == null || dynamicObject == null) {
                continue;
            }
            // 拼接行内 显示txt 并 行拼接进总体
            // @ 分隔
            StringJoiner showTxtJoiner = new StringJoiner("@");

            // @ 分隔
            StringJoiner configNumberJoiner = new StringJoiner("@");
            // @ 分隔
            StringJoiner configJoiner = new StringJoiner("@");
            long id = dynamicObject.getLong("id");
            String name = dynamicObject.getString("name");
            String number = dynamicObject.getString("number");

            // Every kept entry needs its sheet template set, because its id, name and number are
            // read without a null check.
            DynamicObject sheetTemplate = dynamicObject.getDynamicObject("sheettemplate");
            String tempId = sheetTemplate.getString("id");
            String tempName = sheetTemplate.getString("name");
            String tempNumber = sheetTemplate.getString("number");

            showTxtJoiner.add(tempName + "|" + name)
                    .add(exceptEnum.getName());

            configNumberJoiner.add(tempNumber + "|" + number)
                    .add(isExcept);
            // analysisEachRow reads only the first two fields of a config row, so the trailing
            // sheet id does not change how this text parses back.
            configJoiner.add(String.valueOf(id))
                    .add(isExcept)
                    .add(tempId);
            showTxtRowJoiner.add(showTxtJoiner.toString());
            configRowNumberJoiner.add(configNumberJoiner.toString());
            configRowJoiner.add(configJoiner.toString());
        }
        showTxtAndConfigConsumer.accept(showTxtRowJoiner.toString(), configRowJoiner.toString(),
                configRowNumberJoiner.toString());

    }
    /**
     * Parses config text into a table of row index → template id → isexcept. Rows split on "," and
     * fields on "@"; any field after the second is ignored. Example: "101@0,202@1@55" gives (0,
     * 101, "0") and (1, 202, "1"). Blank input yields an empty table.
     */
    public static Table<Integer, Long, String> analysisEachRow(String rowData) {
        Table<Integer, Long, String> config = HashBasedTable.create();
        if (kd.fi.bcm.fel.common.StringUtils.isBlank(rowData)) {
            return config;
        }
        String[] rowsNew = rowData.split(",");

        for (int i = 0; i < rowsNew.length; i++) {
            String row = rowsNew[i];
            String[] rowSplit = row.split("@");
            // A row with fewer than two fields has no isexcept value, so it is skipped.
            if (rowSplit.length <= 1) {
                continue;
            }
            String id = rowSplit[0];
            Long idLong = LongUtil.toLong(id);
            String isExcept = rowSplit[1];
            config.put(i, idLong, isExcept);
        }
        return config;

    }
    /**
     * Loads each template id named in the config, from the cache for the given entity, and then
     * fills rows through fillToRow. clearEntity runs only when at least one id loads, so if none
     * load the existing rows stay. It runs before filling so the new rows replace the old ones.
     */
    public static void loadTemp(Table<Integer, Long, String> config, String entityName,
                                VoidFunction clearEntity, TripleConsumer<Integer, DynamicObject, String> consumerEachRowTemp) {
        if (config == null) {
            return;
        }
        Set<Long> tempIds = config.columnKeySet();
        Map<Object, DynamicObject> id2Dy = BusinessDataServiceHelper
                .loadFromCache(tempIds.toArray(), entityName);
        if (!id2Dy.isEmpty() && clearEntity != null) {
            clearEntity.doAction();
        }
        fillToRow(config, id2Dy, consumerEachRowTemp);

    }
    /**
     * Walks row indexes from 0 up to the table's cell count and passes each row's entries to the
     * consumer. Each call gets a running output index, the loaded object and the isexcept value.
     * An id missing from id2Dy is skipped without advancing the index: with ids 101 and 202 where
     * only 202 loads, 202 is passed as row 0.
     */
    public static void fillToRow(Table<Integer, Long, String> config, Map<Object, DynamicObject> id2Dy,
                                 TripleConsumer<Integer, DynamicObject, String> consumerEachRowTemp) {
        if (config == null || id2Dy == null || consumerEachRowTemp == null) {
            return;
        }
        // 行数
        int rowNum = 0;

        for (int i = 0; i < config.size(); i++) {
            Map<Long, String> row = config.row(i);
            for (Map.Entry<Long, String> entry : row.entrySet()) {
                Long tempId = entry.getKey();
                DynamicObject dynamicObject = id2Dy.get(tempId);
                if (dynamicObject == null) {
                    continue;
                }
                consumerEachRowTemp.accept(rowNum, dynamicObject, entry.getValue());
                rowNum++;
            }
        }
    }
    /**
     * First phase of a batched fill. The config is parsed now and its ids are added to
     * tempIdCollector. A deferred action is stored that, once given the loaded templates by id,
     * appends one standard-template row to effectTemp per found id. Collect for many relations,
     * then call queryDataAndDoFillRowAction once.
     */
    public static void collectTempAndFillRowAction(String tmpConfig, DynamicObjectCollection effectTemp,
                                                   List<Long> tempIdCollector,
                                                   List<Consumer<Map<Object, DynamicObject>>> fillRowCollector) {
        if (effectTemp == null || tempIdCollector == null || fillRowCollector == null) {
            return;
        }
        Table<Integer, Long, String> temConfigMap = InvRelationSearchHelper.analysisEachRow(tmpConfig);
        fillRowCollector.add(id2Dy -> fillToRow(temConfigMap, id2Dy,
                (seq, tempDy, isExcept) -> {
            // 标准底稿
            DynamicObject rowDy = effectTemp.addNew();
            rowDy.set("temtype", "bcm_invelimtemplatebase");
            // temp
            rowDy.set("temp", tempDy.getLong("id"));
            rowDy.set("isexcept", isExcept);
        }));
        tempIdCollector.addAll(temConfigMap.columnKeySet());
    }

    /**
     * 底稿分录的收集器
     */
    public static void collectTempNewAndFillRowAction(String tmpConfig, DynamicObjectCollection effectTemp,
                                                      List<Long> tempIdCollector,
                                                      List<BiConsumer<Map<Object, DynamicObject>,
                                                              Map<Object, DynamicObject>>> fillRowCollector) {

        // New-sheet counterpart of the collector above. Its deferred action takes two maps: sheet
        // entries by id and sheet templates by id.
        if (effectTemp == null || tempIdCollector == null || fillRowCollector == null) {
            return;
        }
        // 分录id，isexcept
        Table<Integer, Long, String> temConfigMap = InvRelationSearchHelper.analysisEachRow(tmpConfig);
        fillRowCollector.add((id2Dy, sheet2Dy) -> fillToRow(temConfigMap, id2Dy,
                (seq, sheetEntryDy, isExcept) -> {
            // 新底稿
            DynamicObject rowDy = effectTemp.addNew();
            // temType
            rowDy.set("temtype", "bcm_invsheetttplentrys");
            // temp
            rowDy.set("temp", sheetEntryDy.getLong("id"));
            // isExcept
            rowDy.set("isexcept", isExcept);
            // number
            rowDy.set("number", sheetEntryDy.getString("number"));
            // group，底稿找不到，set 0
            long sheetId = sheetEntryDy.getLong("sheettemplate.id");
            // Each new row also stores the entry number and the group of the entry's sheet
            // template. When the sheet is absent from sheet2Dy, the group falls back to 0.
            Object group = Optional.ofNullable(sheet2Dy.get(sheetId))
                    .map(sheetTempDy -> sheetTempDy.get("group"))
                    .orElseGet(() -> 0L);
            rowDy.set("group", group);
        }));
        tempIdCollector.addAll(temConfigMap.columnKeySet());
    }
    /**
     * Second phase. Standard actions run first, then new-sheet actions. A side with no ids or no
     * actions is skipped entirely, so its actions never run and no rows are added for it.
     */
    public static void queryDataAndDoFillRowAction(List<Long> tempIds, List<Consumer<Map<Object, DynamicObject>>> fillRowActions,
                                                   List<Long> tempNewIds, List<BiConsumer<Map<Object, DynamicObject>,
                                                   Map<Object, DynamicObject>>> fillRowNewActions) {
        queryThenDoAction(tempIds, fillRowActions);
        queryNewThenDoAction(tempNewIds, fillRowNewActions);
    }
    private static void queryThenDoAction(List<Long> tempIds,
                                          List<Consumer<Map<Object, DynamicObject>>> fillRowActions) {
        if (CollectionUtil.isEmpty(tempIds) || CollectionUtil.isEmpty(fillRowActions)) {
            return;
        }
        // One query covers every collected id. Only the id column is fetched, because the fill
        // actions read nothing else from standard templates.
        QFBuilder qfTempBuilder = new QFBuilder("id", "in", tempIds);
        DynamicObjectCollection tempDys = QueryServiceHelper
                .query("bcm_invelimtemplatebase", "id", qfTempBuilder.toArray());
        Map<Object, DynamicObject> id2Dy = tempDys.stream()
                .collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy));
        fillRowActions.forEach(action -> action.accept(id2Dy));
    }
    private static void queryNewThenDoAction(List<Long> tempNewIds,
                                             List<BiConsumer<Map<Object, DynamicObject>,
                                                     Map<Object, DynamicObject>>> fillRowNewActions) {
        if (CollectionUtil.isEmpty(tempNewIds) || CollectionUtil.isEmpty(fillRowNewActions)) {
            return;
        }
        // Two queries. The first fetches entries with their number and sheet template id. The
        // second fetches the group of each distinct sheet template those entries point to. Both
        // maps are passed to every action.
        QFBuilder qfTempNewBuilder = new QFBuilder("id", "in", tempNewIds);
        String tempNewFields = String.join(",",
                "id",
                "number",
                "sheettemplate.id");
        DynamicObjectCollection tempNewDys = QueryServiceHelper
                .query("bcm_invsheetttplentrys", tempNewFields, qfTempNewBuilder.toArray());
        Map<Object, DynamicObject> id2DyNew = tempNewDys.stream()
                .collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy));

        // group数据
        Set<Long> sheetIds = tempNewDys.stream()
                .map(dy -> dy.getLong("sheettemplate.id"))
                .collect(Collectors.toSet());
        String selectFields = String.join(",", "id", "group");
        QFBuilder qfBuilder = new QFBuilder("id", "in", sheetIds);
        DynamicObjectCollection sheetDys = QueryServiceHelper
                .query("bcm_papertemplate", selectFields, qfBuilder.toArray());
        Map<Object, DynamicObject> sheet2Dy = sheetDys.stream()
                .collect(Collectors.toMap(dy -> dy.get("id"), dy -> dy));
        fillRowNewActions.forEach(action -> action.accept(id2DyNew, sheet2Dy));
    }

    /**
     * 依据不同的底稿数据获取不同类型底稿
     * @param temId2Dy 底稿分录id与数据
     * @param findNewTempAction 依据分组和分录编码获取底稿分录
     */
    public static Pair<DynamicObjectCollection, DynamicObjectCollection> getTempAndTempNewPair(
            DynamicObject dy, Map<Object, DynamicObject> temId2Dy,
            BiFunction<Long, String, DynamicObject> findNewTempAction) {
        // Splits a relation's applicable templates into standard entries, returned unchanged, and
        // new-sheet entries. A new-sheet entry is kept only if its entry resolves and that entry's
        // id is in temId2Dy. Its temp is then replaced by the loaded entry from that map; entries
        // failing either test are dropped. A null relation gives two empty collections.
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        DynamicObjectCollection dynamicObjectsNew = new DynamicObjectCollection();
        if (dy == null) {
            return Pair.onePair(dynamicObjects, dynamicObjectsNew);
        }
        DynamicObjectCollection effectTemp = dy.getDynamicObjectCollection("effecttemp");
        for (DynamicObject dynamicObject : effectTemp) {
            // 底稿类型
            String tempType = dynamicObject.getString("temtype");
            if ("bcm_invelimtemplatebase".equals(tempType)) {
                dynamicObjects.add(dynamicObject);
            } else {
                // 获取底稿分录
                DynamicObject tempDy = getSheetTempDy(dynamicObject, findNewTempAction);
                DynamicObject sheet;
                if (tempDy != null && (sheet = temId2Dy.get(tempDy.getLong("id"))) != null) {
                    // 底稿分录
                    dynamicObject.set("temp", sheet);
                    dynamicObjectsNew.add(dynamicObject);
                }
            }
        }
        return Pair.onePair(dynamicObjects, dynamicObjectsNew);
    }

    /**
     * Returns the stored entry reference. When it is missing and a finder is given, the entry is
     * looked up by the row's group id and number, and the result, possibly null, is written back
     * into temp. Without a finder a missing reference stays null.
     */
    private static DynamicObject getSheetTempDy(DynamicObject dynamicObject,
                                                BiFunction<Long, String, DynamicObject> findNewTempAction) {
        DynamicObject tempDy = dynamicObject.getDynamicObject("temp");
        if (tempDy == null && findNewTempAction != null) {
            long  groupId = dynamicObject.getLong("group");
            String tempNumber = dynamicObject.getString("number");
            DynamicObject tempByNumberAndGroupId = findNewTempAction.apply(groupId, tempNumber);
            dynamicObject.set("temp", tempByNumberAndGroupId);
            tempDy = tempByNumberAndGroupId;
        }
        return tempDy;
    }
    /**
     * Builds the temId2Dy map for getTempAndTempNewPair. It collects the ids of new-sheet entries
     * referenced by the given static or dynamic rows and loads them in one cache call. Entries
     * whose temp is unset add no id.
     */
    public static Map<Object, DynamicObject> getNewTempId2Dy(Collection<DynamicObject> staticOrDynStockRatios) {
        Object[] pkArray = staticOrDynStockRatios.stream()
                .map(dy -> dy.getDynamicObjectCollection("effecttemp"))
                .flatMap(dys -> dys.stream()
                        .filter(dy -> "bcm_invsheetttplentrys".equals(dy.get("temtype")))
                        .map(dy -> dy.getDynamicObject("temp"))
                        .filter(Objects::nonNull)
                        .map(dy -> dy.getLong("id"))
                ).toArray();
        return BusinessDataServiceHelper.loadFromCache(pkArray,
                EntityMetadataCache.getDataEntityType("bcm_invsheetttplentrys"));
    }
}

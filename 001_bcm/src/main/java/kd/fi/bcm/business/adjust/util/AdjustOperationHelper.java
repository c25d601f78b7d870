/*
 * Static helpers for report adjustment documents (entity "bcm_rptadjust" with rows in
 * "bcm_rptadjustdata"). They build share copies of an adjustment for a common parent org, reset or
 * clone headers and rows for copying, fill derived row fields such as olaporg, mycompany and
 * amount precision, check debit/credit balance, and validate and save heads with their rows. Each
 * share builder runs initCloneAdjust on the header and then transformMyCompanyVar and
 * fillAdjustDataOfOlapOrg on every row it clones. saveDataWithCheck runs a validator chain, then
 * saveData expands multi-currency rows and writes heads and rows inside PlatUtil.executeWithTX.
 * Member lookups go through BcmThreadCache, MemberReader and ThreadCache.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustDataCheckBM;
import kd.fi.bcm.business.adjust.model.IAdjustDataModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.model.SingleAdjustFunction;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustBaseInfoCheckValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.OrgPathNode;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.DataSetDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.NewDynamicModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

public class AdjustOperationHelper {

    /**
     * Written to only by the fillAdjustDataOfOlapOrg overloads, and only when the debug flag of
     * WatchLoggerUtil is on.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustOperationHelper.class);

    /**
     * Looks the parameter up in BcmThreadCache under the scene, year and period ids plus the
     * literal method name. The supplier builds a new VersionParam from all four ids. modelId is
     * passed to the constructor but is not part of the key.
     */
    public static VersionParam createVersionParam(long modelId, long sceneId,long yearId, long periodId) {
        return (VersionParam) BcmThreadCache.get(sceneId, yearId, periodId,"createVersionParam",() -> {
            return new VersionParam(modelId, sceneId, yearId, periodId);
        });
    }
    
    /**
     * Returns true when the internal-company member numbered icItemNum lies under parent pNum and
     * is not in the invalid set for the version. The member itself is tested first. Then any of
     * its shared nodes is tested, because a shared node has its own long number and may sit under
     * a different parent.
     */
    public static boolean isMatchIcItem(VersionParam param, String pNum, String icItemNum) {
            IDNumberTreeNode icNode = BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(param.getModelId()),
                    "InternalCompany", icItemNum);
            // An unknown member number never matches.
            if (icNode == IDNumberTreeNode.NotFoundTreeNode) {
                return false;
            }
            // Passing the dimension root "InternalCompany" disables the parent test (null means
            // any position). Any other parent must appear as a "!"-delimited inner segment of the
            // long number. For example, "IC!P1!C3" matches pNum "P1". It does not match "C3",
            // because no "!" follows "C3".
            final String newPNum = "InternalCompany".equals(pNum) ? null : "!" + pNum + "!";
            
            // Ids that ICVersionServiceHelper reports as invalid for this version are excluded,
            // even when the parent test passes.
            Set<Long> invalidIC = ICVersionServiceHelper.getInvalidIdByParent(param);
            
            Predicate<IDNumberTreeNode> test = ic -> (newPNum == null || ic.getLongNumber().contains(newPNum))
                    && !invalidIC.contains(ic.getId());
            
            return test.test(icNode)
                    || Optional.ofNullable(icNode.getShareNodes()).orElseGet(Collections::emptyList).stream().anyMatch(test);
    }

    /** 通过成员编码，获取范围内子成员【编码】列表，有缓存控制 */
    public static Set<String> queryIcMemberNumbersByRange(VersionParam param, String memNum, RangeEnum rangeEnum) {
        // Cached in BcmThreadCache by method name, version, member number and range, so the same
        // query in one thread reuses the first result set. The supplier resolves the member in the
        // model's InternalCompany tree. It then lets MembRangeItem.matchItem4Ic call back once per
        // member in range, and each callback adds that member's number.
        return (Set<String>) BcmThreadCache.get("queryIcMemberNumbersByRange", param, memNum, rangeEnum, () -> {
            String modelNum = MemberReader.findModelNumberById(param.getModelId());
            IDNumberTreeNode icNode = BcmThreadCache.findMemberByNum(modelNum, "InternalCompany", memNum);
            Set<String> result = Sets.newHashSet();
            new MembRangeItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(), icNode.getNumber(),
                    rangeEnum.getValue(), false, param.getModelId()).matchItem4Ic(param, item -> result.add(item.number));
            return result;
        });
    }

    /** 通过成员id，获取范围内子成员id列表，有缓存控制 */
    public static Set<Long> queryIcMemberIdsByRange(VersionParam param, long memId, RangeEnum rangeEnum) {
        // Same as queryIcMemberNumbersByRange, except the member is found by id and the callback
        // collects ids. It uses a separate cache key prefix, so the two result types never
        // collide.
        return (Set<Long>) BcmThreadCache.get("queryIcMemberIdsByRange", param, memId, rangeEnum, () -> {
            String modelNum = MemberReader.findModelNumberById(param.getModelId());
            IDNumberTreeNode icNode = BcmThreadCache.findNodeById(modelNum, "InternalCompany", memId);
            Set<Long> result = Sets.newHashSet();
            new MembRangeItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(), icNode.getNumber(),
                    rangeEnum.getValue(), false, param.getModelId()).matchItem4Ic(param, item -> result.add((Long) item.id));
            return result;
        });
    }

    /**
     * Builds a share copy in which the header and every row belong to the common parent org
     * itself. Each row's entity and merge are both set to that org, and olaporg is filled with
     * isMerge false, so olaporg becomes the org's own number. The returned pair is the new header
     * plus one copy per input row, in input order.
     */
    public static Pair<IDynamicObjectModel, List<IDynamicObjectModel>> createShareSingleEntries(AdjustOperationContext _ctx, IDynamicObjectModel oldAdjust, List<IDynamicObjectModel> adjustDatas, IDNumberTreeNode comParentNode) {
        DynamicObject detailOrg = AdjustQueryServiceHelper.loadSingle(_ctx.getModelNum(), "bcm_entitymembertree", comParentNode.getId());
        IDynamicObjectModel adjustClone = oldAdjust.copy(true);
        // Runs before the header fields below, so audit fields and origin links are set on an
        // already reset header.
        initCloneAdjust(adjustClone);

        adjustClone.set("creator", _ctx.getUser());
        adjustClone.set("createtime", _ctx.getNowTime());
        adjustClone.set("modifier", _ctx.getUser());
        adjustClone.set("modifytime", _ctx.getNowTime());
        // allshareorg and extendfrom point the copy back at the source adjustment's entity number
        // and document number.
        adjustClone.set("allshareorg", oldAdjust.getString("entity.number"));
        adjustClone.set("extendfrom", oldAdjust.getString("number"));

        adjustClone.set("belongorg", detailOrg);
        adjustClone.set("entity", detailOrg);

        List<IDynamicObjectModel> resultList = new ArrayList<>(adjustDatas.size());
        // Read from oldAdjust rather than the clone, because initCloneAdjust has already
        // overwritten the clone's entrysource with "1".
        boolean isLinkPage = ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equalsIgnoreCase(oldAdjust.getString("entrysource"));

        for (IDynamicObjectModel adjustData : adjustDatas) {
            IDynamicObjectModel adjustDataClone = adjustData.copy(true);
            adjustDataClone.set("adjust", adjustClone);
            adjustDataClone.set("merge", detailOrg);
            // The copy is always a single-currency row, so it is flagged as the default currency.
            adjustDataClone.set("isdefaultcurrency", "1");
            adjustDataClone.set("entity", detailOrg);
            if (isLinkPage) {
                adjustDataClone.set("entrysource", 3);
            }
            // Run after entity is set, because fillAdjustDataOfOlapOrg reads the row's entity and
            // merge ids.
            transformMyCompanyVar(_ctx.getModelNum(), oldAdjust, comParentNode.getId(), adjustDataClone);
            fillAdjustDataOfOlapOrg(_ctx.getModelNum(), adjustDataClone, false);
            resultList.add(adjustDataClone);
        }
        return Pair.onePair(adjustClone, resultList);
    }

    /**
     * Share copy for relational processes. The header and each row's merge point at the common
     * parent org, but each row keeps a detail org. That org is found again under the parent
     * through InvestServiceHelper.queryEffectiveOrgNode, using the row's old entity number.
     * olaporg is then filled with isMerge true, i.e. the direct child of the merge org on the
     * entity's path.
     */
    public static Pair<IDynamicObjectModel, List<IDynamicObjectModel>> createShareOrgRelaEntries(AdjustOperationContext _ctx, IDynamicObjectModel oldAdjust, List<IDynamicObjectModel> adjustDatas, IDNumberTreeNode comParentNode) {
        DynamicObject mergeDy = AdjustQueryServiceHelper.loadSingle(_ctx.getModelNum(), "bcm_entitymembertree", comParentNode.getId());
        IDynamicObjectModel adjustClone = oldAdjust.copy(true);
        initCloneAdjust(adjustClone);

        adjustClone.set("creator", _ctx.getUser());
        adjustClone.set("createtime", _ctx.getNowTime());
        adjustClone.set("modifier", _ctx.getUser());
        adjustClone.set("modifytime", _ctx.getNowTime());
        adjustClone.set("allshareorg", oldAdjust.getString("entity.number"));
        adjustClone.set("extendfrom", oldAdjust.getString("number"));

        adjustClone.set("belongorg", mergeDy);
        adjustClone.set("entity", mergeDy);

        List<IDynamicObjectModel> resultList = new ArrayList<>(adjustDatas.size());
        boolean isLinkPage = ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equalsIgnoreCase(oldAdjust.getString("entrysource"));

        for (IDynamicObjectModel adjustData : adjustDatas) {
            IDynamicObjectModel adjustDataClone = adjustData.copy(true);
            adjustDataClone.set("adjust", adjustClone);
            adjustDataClone.set("merge", mergeDy);
            adjustDataClone.set("isdefaultcurrency", "1");

            // Resolves the org that is effective under the new parent for the row's old entity
            // number, so rows move with the org structure of the parent.
            IDNumberTreeNode newDetailOrgNode = InvestServiceHelper.queryEffectiveOrgNode(_ctx, comParentNode.getId(), adjustDataClone.getString("entity.number"));
            adjustDataClone.set("entity", AdjustQueryServiceHelper.loadSingle(_ctx.getModelNum(), "bcm_entitymembertree", newDetailOrgNode.getId()));
            if (isLinkPage) {
                adjustDataClone.set("entrysource", 3);
            }
            transformMyCompanyVar(_ctx.getModelNum(), oldAdjust, newDetailOrgNode.getId(), adjustDataClone);
            fillAdjustDataOfOlapOrg(_ctx.getModelNum(), adjustDataClone, true);
            resultList.add(adjustDataClone);
        }
        return Pair.onePair(adjustClone, resultList);
    }

    /**
     * Share copy that reduces a possibly multi-currency adjustment to the parent org's single
     * currency. Rows of the parent currency are copied as they are. Default-currency rows of any
     * other currency are zeroed and retagged to the target currency, and reConvertFunc is expected
     * to recompute their amounts. Other rows are dropped. When reCreateRateDiffFunc is given, its
     * output replaces the final row list.
     */
    public static Pair<IDynamicObjectModel, List<IDynamicObjectModel>> createShareMultiEntries(AdjustOperationContext _ctx, IDynamicObjectModel oldAdjust, List<IDynamicObjectModel> adjustDatas, IDNumberTreeNode comParentNode,SingleAdjustFunction<IDynamicObjectModel, List<IDynamicObjectModel>, List<IDynamicObjectModel>> reConvertFunc,SingleAdjustFunction<IDynamicObjectModel, List<IDynamicObjectModel>, List<IDynamicObjectModel>> reCreateRateDiffFunc){
        IDynamicObjectModel adjustClone = oldAdjust.copy(true);
        initCloneAdjust(adjustClone);
        adjustClone.set("allshareorg", oldAdjust.getString("entity.number"));
        adjustClone.set("extendfrom", oldAdjust.getString("number"));
        adjustClone.set("belongorg", AdjustQueryServiceHelper.loadSingle(_ctx.getModelNum(), "bcm_entitymembertree",comParentNode.getId()));
        adjustClone.set("entity", AdjustQueryServiceHelper.loadSingle(_ctx.getModelNum(), "bcm_entitymembertree",comParentNode.getId()));

        // Forced to single currency because every surviving row ends up in the parent's currency.
        adjustClone.set("multiplecurrency", "0");
        IDNumberTreeNode tarCurrencyNode = MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(), comParentNode.getCurrency());
        // The Currency common member is switched to the parent's currency. Other common members
        // are left as copied.
        adjustClone.getDynamicObjectCollection("commembentry").forEach(c ->{
            if ("Currency".equals(c.getDynamicObject("comdimension").getString("number"))) {
                c.set("commembid", tarCurrencyNode.getId());
            }
        });
        // Loaded from the currency tree and then given the number from the cached node, so later
        // reads of "currency.number" on rows holding this object return the target number.
        DynamicObject tarCurrency = AdjustQueryServiceHelper.loadSingle(_ctx.getModelNum(), "bcm_currencymembertree", MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(), comParentNode.getCurrency()).getId());
        tarCurrency.set("number", tarCurrencyNode.getNumber());

        
        
        IDynamicObjectModel adjustDataClone = null;
        Map<String, IDynamicObjectModel> resultMap = new HashMap<>(16);
        Map<String, IDynamicObjectModel> needConvertEntrys = new HashMap<>(16);
        boolean isLinkPage = ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equalsIgnoreCase(oldAdjust.getString("entrysource"));

        for (IDynamicObjectModel adjustData : adjustDatas) {
            //调整类型为差额调整的不往下分录
            String entryRowType = adjustData.getString("entryrowtype");
            // Rows whose entryrowtype is "1" or "2" are skipped. In the non-share path
            // (isCalcCurrentRow) these typed rows are also kept out of the balance check.
            if ("2".equals(entryRowType) || "1".equals(entryRowType)) {
                continue;
            }
            // Rows are matched by group number and sequence, e.g. "1_2". One key can appear on
            // several currency rows of the same line.
            String specKey = adjustData.getString("groupnum") + "_" + adjustData.getString("dseq");
            //如果当前分录货币为同单一货币，直接复制
            if (StringUtil.equals(adjustData.getString("currency.number"), comParentNode.getCurrency())) {
                adjustDataClone = adjustData.copy(true);
                resultMap.put(specKey, adjustDataClone);
            } else {
                // Non-default currency rows of another currency are derived rows. They are dropped
                // here, since the target row is rebuilt from the default row by conversion.
                if (!adjustData.getBoolean("isdefaultcurrency")) {
                    continue;
                } else {
                    adjustDataClone = adjustData.copy(true);
                    //非同单一货币金额清0，后续需要全部重转
                    adjustDataClone.set("debit", BigDecimal.ZERO);
                    adjustDataClone.set("credit", BigDecimal.ZERO);
                    adjustDataClone.set("summoney", BigDecimal.ZERO);
                    adjustDataClone.set("rate",BigDecimal.ZERO);
                    adjustDataClone.set("currency", tarCurrency);
                    //记录需要转换货币的分录
                    needConvertEntrys.put(specKey, adjustDataClone);
                }
            }
            // Reached only by rows just cloned in one of the two branches above, because both skip
            // paths continue before this point.
            adjustDataClone.set("isdefaultcurrency", "1");
            adjustDataClone.set("adjust", adjustClone);
            adjustDataClone.set("merge", AdjustQueryServiceHelper.loadSingle(_ctx.getModelNum(), "bcm_entitymembertree", comParentNode.getId()));
            // As in createShareOrgRelaEntries, the row's detail org is re-resolved under the
            // parent so it stays valid in the new structure.
            IDNumberTreeNode newDetailNode = InvestServiceHelper.queryEffectiveOrgNode(_ctx, comParentNode.getId(), adjustDataClone.getString("entity.number"));
            adjustDataClone.set("entity", AdjustQueryServiceHelper.loadSingle(_ctx.getModelNum(), "bcm_entitymembertree", newDetailNode.getId()));
            if (isLinkPage) {
                adjustDataClone.set("entrysource", 3);
            }
            transformMyCompanyVar(_ctx.getModelNum(), oldAdjust, newDetailNode.getId(), adjustDataClone);
            fillAdjustDataOfOlapOrg(_ctx.getModelNum(), adjustDataClone, Boolean.TRUE);
        }
        
        // A line that already has a real row in the parent currency is not converted. For example,
        // if group "1" seq "2" has a CNY default row and a USD row and the parent currency is USD,
        // the USD copy is kept and the zeroed CNY-derived copy is discarded.
        needConvertEntrys.keySet().removeAll(resultMap.keySet());
        if(reConvertFunc != null) {
            // The conversion function works in place on the listed rows; its return value is
            // ignored here.
            reConvertFunc.apply(adjustClone, new ArrayList<>(needConvertEntrys.values())) ;
        }
        resultMap.putAll(needConvertEntrys);
        
        return Pair.onePair(adjustClone,
                reCreateRateDiffFunc == null ? new ArrayList<>(resultMap.values())
                        : reCreateRateDiffFunc.apply(adjustClone, new ArrayList<>(resultMap.values())));
    }

    /**
     * Resets a copied header so it starts as an unsaved temporary share document. It clears the
     * spread layout and data, sets status TEMPSAVE, drops the linkage source, forces single
     * currency, marks the source type SHARE and empties the share entries.
     */
    public static void initCloneAdjust(IDynamicObjectModel adjustClone) {
        adjustClone.set("spreadjson", " ");
        adjustClone.set("data", " ");
        adjustClone.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        adjustClone.set("linkagelinksource", 0L);
        adjustClone.set("multiplecurrency", "0");
        adjustClone.set("sourcetype", ElimRptAdjSourceTypeEnum.SHARE.getValue());
        adjustClone.set("entrysource", "1");
        adjustClone.getDynamicObjectCollection("shareentry").clear();
    }

    /**
     * Rewrites a row's mycompany only when the header's MyCompany common member is the system
     * variable RELATE_ENTITY. The replacement is the MyCompany member whose number equals the
     * number of the given org. Relational processes are left untouched.
     */
    public static void transformMyCompanyVar(String modelNum, IDynamicObjectModel oldAdjustHeader, long orgId, IDynamicObjectModel newEntry){
        if (OrgRelaProcessMembPool.isRelaProcess(oldAdjustHeader.getString("process"))) {
            return;
        }
        for (DynamicObject e : oldAdjustHeader.getDynamicObjectCollection("commembentry")) {
            // 公司系统变量关联主体，转换为组织关联主体
            if (DimTypesEnum.MYCOMPANY.getNumber().equals(e.getString("comdimension.number"))) {
                // A MyCompany common entry with no member set means nothing to translate, so the
                // scan stops.
                long commembid = e.getLong("commembid");
                if (commembid == 0L) {
                    break;
                }

                IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, "bcm_mycompanymembertree", commembid);
                if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                    IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity", orgId);
                    IDNumberTreeNode mc = BcmThreadCache.findMemberByNum(modelNum, "MyCompany", orgNode.getNumber());
                    // If no MyCompany member shares the org's number, the row keeps its copied
                    // mycompany value.
                    if (IDNumberTreeNode.NotFoundTreeNode != mc) {
                        newEntry.set("mycompany", AdjustQueryServiceHelper.loadSingle(modelNum, "bcm_mycompanymembertree", mc.getId()));
                    }
                }

                // Only the first MyCompany common entry is considered.
                break;
            }
        }
    }

    /**
     * Copies the data-permission class of each source adjustment to its target, using
     * src2tarAdjustMap (source id to target id). One "bcm_permclass_entity" row is created per
     * target whose source has a class. Sources with id 0, or with no class, get nothing.
     */
    public static void clonePermClassFromSrcAdjust(long modelId, Map<Long, Long> src2tarAdjustMap) {
        // 查询源调整单数据权限方案
        Map<Long, Long> permClassMap = new HashMap<>(16);
        QFBuilder range = new QFBuilder("model", "=", modelId)
                .and("entityname", "=", "bcm_rptadjust")
                .add("entityid", "in", src2tarAdjustMap.keySet());
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_permclass_entity", "entityid,permclass.id",
                range.toArray(), null)) {
            ds.forEachRemaining(permclass -> {
                // If a source has several permission rows, the last one read wins.
                Long l = permClassMap.put(permclass.getLong("entityid"), permclass.getLong("permclass.id"));
            });
        }

        // 在目标调整单创建相同数据权限方案的分录
        List<DynamicObject> list = new ArrayList<>(src2tarAdjustMap.size());
        src2tarAdjustMap.forEach((src, tar) -> {
            if (src != 0L) {
                long permClassId = permClassMap.getOrDefault(src, 0L);
                if (permClassId != 0L) {
                    DynamicObject permClassDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                    permClassDy.set("entityname", "bcm_rptadjust");
                    permClassDy.set("entityid", tar);
                    permClassDy.set("model", modelId);
                    permClassDy.set("permclass", permClassId);
                    list.add(permClassDy);
                }
            }
        });
        // Saved in one call. When no source has a class, the array is empty.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * Returns a new empty table without reading entityIds or func, so callers see no locked cells.
     */
    public static HashBasedTable<Long, Long, String> batchCheckOlapDataLockByIds(Collection<Long> entityIds, Function<DynamicObject, String> func) {
        return HashBasedTable.create();
    }

    /**
     * Returns a new empty table without reading its arguments.
     */
    public static HashBasedTable<Long, Long, String> batchCheckOlapDataLock(Collection<DynamicObject> entityDataList, Function<DynamicObject, String> func) {
        return HashBasedTable.create();
    }

    public static boolean isMultipleCurrencyElim(IDynamicObjectModel elim) {
        // Multi-currency either by the explicit flag or by holding a loaded pre-conversion
        // currency object.
        return elim.getBoolean("multiplecurrency") || elim.get("cvtbeforecurrency") instanceof DynamicObject;
    }

    /**
     * Prepares a copied header as a brand new document. It drops share links, origin links and
     * every workflow user and timestamp, sets it unchecked, continuous and TEMPSAVE, and clears
     * the check record. With isNoKeepSpreadJson true it also drops the spread layout and its data.
     */
    public static void resetElim(IDynamicObjectModel newElim, boolean isNoKeepSpreadJson) {
        newElim.getDynamicObjectCollection("shareentry").clear();
        newElim.set("allshareorg", null);
        newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
        newElim.set("extend", null);
        newElim.set("extendfrom", null);
        newElim.set("submitter", null);
        newElim.set("submittime", null);
        newElim.set("cancelsubmitter", null);
        newElim.set("cancelsubmittime", null);
        newElim.set("ratifier", null);
        newElim.set("ratifytime", null);
        newElim.set("cancelratifier", null);
        newElim.set("cancelratifytime", null);
        newElim.set("reviewer", null);
        newElim.set("reviewtime", null);
        newElim.set("callbacker", null);
        newElim.set("callbacktime", null);
        newElim.set("modifier", null);
        newElim.set("modifytime", null);
        newElim.set("creator", null);
        newElim.set("createtime", null);
        newElim.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        newElim.set("iscontinuous", 1);
        // 来源单据字段清0
        newElim.set("linkagelinksource", 0L);
        // 单据状态
        newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        // 清除检查记录
        newElim.set("checkrecord", null);
        if (isNoKeepSpreadJson) {
            newElim.set("spreadjson", null);
            newElim.set("data", null);
        }
    }

    /**
     * Makes a copied header's child rows insertable by nulling their ids. It realigns the
     * Scenario, Year, Period and AuditTrail common members with the header's own base-data fields,
     * so a copy into another period carries consistent common members. Other dimensions keep their
     * member. A null header is a no-op.
     */
    public static void resetElimCommonEntries(IDynamicObjectModel newElim) {
        if(newElim == null) {
            return;
        }
        for (DynamicObject commembentry : newElim.getDynamicObjectCollection("commembentry")) {
            String dimNum = commembentry.getString("comdimension.number");
            commembentry.set("id", null);

            switch (dimNum) {
                case "Scenario":
                    commembentry.set("commembid", newElim.getBaseDataId("scenario"));
                    break;
                case "Year":
                    commembentry.set("commembid", newElim.getBaseDataId("year"));
                    break;
                case "Period":
                    commembentry.set("commembid", newElim.getBaseDataId("period"));
                    break;
                case "AuditTrail":
                    commembentry.set("commembid", newElim.getBaseDataId("audittrail"));
                    break;
                default:
                    break;
            }
        }
        newElim.getDynamicObjectCollection("spreadmembentry").forEach(spreadmemb -> {
            spreadmemb.set("id", null);
        });
    }

    /**
     * Produces a new, id-less row from either a loaded model (deep copy) or a DataSet-backed row.
     * For a DataSet-backed row, every field named in the row meta is copied into a fresh
     * "bcm_rptadjustdata" model. Any other model type yields null, so callers must handle that.
     */
    public static IDynamicObjectModel cloneNewEntry(IDynamicObjectModel tempEntry) {
        IDynamicObjectModel newEntry;
        if (tempEntry instanceof LoadDynamicModel) {
            newEntry = tempEntry.copy(true);
        } else if (tempEntry instanceof DataSetDynamicModel) {
            newEntry = new NewDynamicModel("cloneNewEntry", "bcm_rptadjustdata");
            for (String field : ((DataSetDynamicModel) tempEntry).getRowMeta().getFieldNames()) {
                newEntry.set(field, tempEntry.get(field));
            }
        } else {
            return null;
        }
        // Clearing the id makes the save treat the row as an insert rather than an update of the
        // template.
        newEntry.set("id", null);
        return newEntry;
    }

    /**
     * For relational-process rows, checks that the row's entity is still effective under its merge
     * org for the row's scenario, year and period. Returns a user message describing what changed,
     * or null. Non-relational rows are left untouched, and null is returned for them.
     */
    public static String dealEntryEffectEntity(IDynamicObjectModel entryClone) {
        long modelId = entryClone.getBaseDataId("model");
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode processNode = MemberReader.findProcessMemberById(modelNum, entryClone.getBaseDataId("process"));
        String msg = null;
        //关联类型的调整单
        if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
            //调整明细数据分录关联的组织，如果当前不是关联关系生效组织，去关联关系数据中查询生效组织，生效的组织仍有效，其他取第一个
            IDNumberTreeNode oldOrgNode = BcmThreadCache.findNodeById(modelNum, "Entity", entryClone.getBaseDataId("entity"));
            List<Long> effOrgList = InvestServiceHelper.queryEffectiveOrgList(modelId, entryClone.getBaseDataId("scenario"), entryClone.getBaseDataId("year"), entryClone.getBaseDataId("period"), entryClone.getBaseDataId("merge"), oldOrgNode.getNumber());

            // No effective org exists: the entity is cleared, and the message with resource key
            // AdjustCopyOperation_5 reports group, sequence and the old org.
            if (CollectionUtil.isEmpty(effOrgList)) {
                entryClone.set("entity", null);
                //分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s在当前组织架构找不到链路生效且参与合并的组织
                msg = String.format(ResManager.loadKDString("\u5206\u7ec4\u53f7%1$s\u5e8f\u53f7%2$s\u7684\u660e\u7ec6\u5206\u5f55\u7684\u7ec4\u7ec7%3$s|%4$s\u5728\u5f53\u524d\u7ec4\u7ec7\u67b6\u6784\u627e\u4e0d\u5230\u94fe\u8def\u751f\u6548\u4e14\u53c2\u4e0e\u5408\u5e76\u7684\u7ec4\u7ec7;", "AdjustCopyOperation_5", "fi-bcm-business", new Object[0]), entryClone.getString("groupnum"), entryClone.getString("dseq"), oldOrgNode.getNumber(), oldOrgNode.getName());
            } else {
                // The current org is no longer effective, so the first effective org replaces it.
                // The message with resource key AdjustCopyOperation_6 records old and new long
                // numbers. If the current org is still effective, nothing changes and the message
                // stays null.
                if (!effOrgList.contains(oldOrgNode.getId())) {
                    DynamicObject orgDy = AdjustQueryServiceHelper.loadSingle(modelNum, "bcm_entitymembertree", effOrgList.get(0));
                    entryClone.set("entity", orgDy);
                    msg = String.format(ResManager.loadKDString("\u5206\u7ec4\u53f7%1$s\u5e8f\u53f7%2$s\u7684\u660e\u7ec6\u5206\u5f55\u7684\u7ec4\u7ec7%3$s|%4$s\u8fdb\u884c\u4e86\u66ff\u6362,\uff08%5$s->%6$s\uff09;", "AdjustCopyOperation_6", "fi-bcm-business", new Object[0]), entryClone.getString("groupnum"), entryClone.getString("dseq"), oldOrgNode.getNumber(), oldOrgNode.getName(), oldOrgNode.getLongNumber(), orgDy.getString("longnumber"));
                }
            }
            // 给olaporg字段赋值 copy adjust 调整单的时候,明细分录关联的组织也会变化
            fillAdjustDataOfOlapOrg(modelNum, entryClone, Boolean.TRUE);
        }
        return msg;
    }

    /**
     * Builds a map from each loss-carry dimension's mapped field to a member number, then hands it
     * to AdjustmentServiceHelper.changeCarryYearAdjustElim together with the row's underlying
     * DynamicObject. With null or empty lossCarrySchemes nothing is done.
     */
    public static void changeCarryYearAdjustElim(VersionParam versionParam, IDynamicObjectModel entryClone, List<LossCarryScheme> lossCarrySchemes) {
        String modelNum = MemberReader.findModelNumberById(versionParam.getModelId());
        Map<String, String> dimComb = new HashMap<>(16);
        if (!CollectionUtil.isEmpty(lossCarrySchemes)) {
            long memId = 0L;
            for (Dimension dim : LossCarryScheme.getLossCarryDimCtx(versionParam.getModelId()).getDimensions()) {
                //维度
                if("Entity".equals(dim.getNumber())) {
                    // Relational processes use the merge org for the Entity dimension, and others
                    // use the row's entity.
                    String processNum = BcmThreadCache.findNodeById(modelNum, "Process", entryClone.getBaseDataId("process")).getNumber();
                    if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                        memId = entryClone.getBaseDataId("merge");
                    } else {
                        memId = entryClone.getBaseDataId("entity");
                    }
                } else if("Scenario".equals(dim.getNumber())) {
                    // Scenario, year and period come from versionParam, not from the row, so the
                    // carry is evaluated in the target version.
                    memId = versionParam.getSceneId();
                } else if("Year".equals(dim.getNumber())) {
                    memId = versionParam.getYearId();
                } else if("Period".equals(dim.getNumber())) {
                    memId = versionParam.getPeriodId();
                } else {
                    // Any other dimension reads the member id from the row field named by the
                    // dimension's mapped field.
                    memId = entryClone.getBaseDataId(dim.getFieldmapped());
                }
                dimComb.put(dim.getFieldmapped(), BcmThreadCache.findNodeById(modelNum, dim.getNumber(), memId).getNumber());
            }
            AdjustmentServiceHelper.changeCarryYearAdjustElim(versionParam, dimComb, lossCarrySchemes, (DynamicObject)entryClone.getData());
        }
    }

    /**
     * Rounds the six amount fields of a row to the scale that CurrencyScaleHandler gives for the
     * row's currency and account in the scene. The rounding is HALF_UP; for example, scale 2 turns
     * 10.005 into 10.01 and 10.004 into 10.00.
     */
    public static void dealEntryPrecision(long modelId, String sceneNum, IDynamicObjectModel entryClone) {
        String currencyNum = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), "Currency", entryClone.getBaseDataId("currency")).getNumber();
        String accountNum = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), "Account", entryClone.getBaseDataId("account")).getNumber();
        int precision = CurrencyScaleHandler.getNewCurrencyScale(modelId, sceneNum, currencyNum, accountNum);
        entryClone.set("debit", entryClone.getBigDecimal("debit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("credit", entryClone.getBigDecimal("credit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("summoney", entryClone.getBigDecimal("summoney").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforecredit", entryClone.getBigDecimal("cvtbeforecredit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforedebit", entryClone.getBigDecimal("cvtbeforedebit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforesummoney", entryClone.getBigDecimal("cvtbeforesummoney").setScale(precision, RoundingMode.HALF_UP));
    }

    /**
     * Writes numbers to the objects by position: object i gets number i. This depends on
     * batchGetNumbers returning at least as many numbers as objects, which it enforces by
     * throwing.
     */
    public static void batchSetNumbers(String entityId, List<DynamicObject> entityDataList) {
        List<String> batchNumberResult = batchGetNumbers(entityId, entityDataList);

        for (int i = 0; i < entityDataList.size(); i++) {
            entityDataList.get(i).set("number", batchNumberResult.get(i));
        }
    }

    /**
     * Draws one code-rule number per object in one batch. The first object is used to test whether
     * a code rule exists for the entity. Empty or null input returns an empty list without
     * touching the rule service. A missing rule, or fewer numbers than objects, throws
     * KDBizException.
     */
    public static List<String> batchGetNumbers(String entityId, List<DynamicObject> entityDataList) {
        if (CollectionUtil.isEmpty(entityDataList)) {
            return Collections.emptyList();
        }
        ICodeRuleService codeRuleService = CodeRuleUtil.getCodeRuleService();
        if (codeRuleService.isExist(entityId, entityDataList.get(0), null)) {
            List<String> batchNumberResult = CodeRuleUtil.getCodeRuleService().getNumbers(entityId, entityDataList);
            if (batchNumberResult.size() < entityDataList.size()) {
                throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7f16\u7801\u89c4\u5219\u6ca1\u6709\u8db3\u591f\u7684\u7f16\u7801\u53ef\u4ee5\u83b7\u53d6\uff0c\u8bf7\u68c0\u67e5\u7f16\u7801\u89c4\u5219\u914d\u7f6e\u3002", "AdjustOperationHelper_1",
                        "fi-bcm-business", new Object[0]));
            }
            return batchNumberResult;
        } else {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7f16\u7801\u89c4\u5219\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f16\u7801\u89c4\u5219\u914d\u7f6e\u3002", "AdjustOperationHelper_2", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Finds the org under which all rows' detail orgs meet. Each row's org is resolved under
     * mergeOrgNode, its ancestor set is built with OrgPathNode.initParentOrgsStatic, and the sets
     * are intersected. An org not found under the merge node throws KDBizException naming the
     * merge long number and the org.
     */
    public static IDNumberTreeNode resolveCommonParentNode(AbstractContext _ctx, List<DynamicObject> entrys, IDNumberTreeNode mergeOrgNode) {
        Set<String> detailOrgSet = new HashSet<>(entrys.size());
        Set<IDNumberTreeNode> temp = new HashSet<>();
        for (DynamicObject entry : entrys) {
            detailOrgSet.add(entry.getString("entity.number"));
            IDNumberTreeNode orgNode = InvestServiceHelper.queryEffectiveOrgNode(_ctx, mergeOrgNode.getId(), entry.getString("entity.number"));
            if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5408\u5e76\u8282\u70b9%1$s\u4e0b\u627e\u4e0d\u5230\u6709\u6548\u7684\u7ec4\u7ec7\u8282\u70b9%2$s\u3002", "AdjustOperationHelper_3", "fi-bcm-business", new Object[0]), mergeOrgNode.getLongNumber(), entry.getString("entity.number")));
            }
            if (temp.isEmpty()) {
                OrgPathNode.initParentOrgsStatic(orgNode, temp);
            } else {
                temp.retainAll(OrgPathNode.initParentOrgsStatic(orgNode, Sets.newHashSet()));
            }
        }
        // The first node returned by InvDynamicStockRatioHelper.findHighLevel for the shared
        // ancestors is taken.
        IDNumberTreeNode highLevelNode = InvDynamicStockRatioHelper.findHighLevel(new ArrayList<>(temp)).iterator().next();
        // If that node is one of the rows' own orgs, its parent is returned instead.
        if (detailOrgSet.contains(highLevelNode.getNumber())) {
            highLevelNode = highLevelNode.getParent();
        }
        return highLevelNode;
    }

    /**
     * Checks closed versions only for scenes that MergeControlHelper reports as quoted; otherwise
     * it returns (true, null). Relational processes check the header entity, the merge org. Other
     * processes check every row's entity and report all failing org numbers in one message. A
     * failure returns (false, message) built by AdjustSceneVersionValidator.packErrorMsg.
     */
    public static Pair<Boolean, String> validateSceneVersion(AdjustOperationContext ctx, IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
        long sceneId = adjust.getBaseDataId("scenario");
        long yearId = adjust.getBaseDataId("year");
        long periodId = adjust.getBaseDataId("period");

        if (MergeControlHelper.isQuoteScene(ctx.getModelId(), sceneId)) {
            if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {
                Long mergeId = adjust.getBaseDataId("entity");
                if (!MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, mergeId)) {
                    return Pair.onePair(Boolean.FALSE, AdjustSceneVersionValidator.packErrorMsg(
                            MemberReader.findEntityMemberById(ctx.getModelId(), mergeId).getNumber(),
                            MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
                            MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber())
                    );
                }
            } else {
                Set<String> closedVersionedOrgSet = adjustDataList.stream()
                        .map(adjustData -> adjustData.getBaseDataId("entity"))
                        .filter(entityId -> !MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, entityId))
                        .map(entityId -> MemberReader.findEntityMemberById(ctx.getModelId(), entityId).getNumber())
                        .collect(Collectors.toSet());

                if (CollectionUtils.isNotEmpty(closedVersionedOrgSet)) {
                    return Pair.onePair(Boolean.FALSE, AdjustSceneVersionValidator.packErrorMsg(
                            closedVersionedOrgSet,
                            MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
                            MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()
                    ));
                }
            }
        }
        return Pair.onePair(Boolean.TRUE, null);
    }

    /**
     * Fills a money node so that it holds at most one of debit or credit, and a credit wins when
     * both are non-zero. For example, debit 100 and credit 0 give debit 100, credit null. Debit
     * 100 and credit 50 give debit null, credit 50. A zero or null summoney is derived from the
     * kept side by AdjustOperationUtils.handleSummoney.
     */
    public static void resetMoneyNode(long modelId, String accNum, CurrencyMoneyNode moneyNode, BigDecimal credit, BigDecimal debit, BigDecimal summoney) {
        moneyNode.setAccNum(accNum);
        if (isZero(debit)) {
            moneyNode.setDebit(null);
        } else {
            moneyNode.setDebit(debit);
            moneyNode.setCredit(null);
        }
        if (isZero(credit)) {
            moneyNode.setCredit(null);
        } else {
            moneyNode.setDebit(null);
            moneyNode.setCredit(credit);
        }
        if (isZero(summoney)) {
            moneyNode.setSummoney(AdjustOperationUtils.handleSummoney(moneyNode.getDebit(), moneyNode.getCredit()));
        } else {
            moneyNode.setSummoney(summoney);
        }
    }

    /**
     * Null counts as zero. compareTo is used because BigDecimal.equals also compares scale, so
     * 0.00 would not equal ZERO under equals.
     */
    public static boolean isZero(BigDecimal value) {
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }
    
    
    public static DynamicObject copyDynamicObject(DynamicObject entry, boolean isOrmCopy) {
       return AdjustOperationUtils.copyDynamicObject(entry, isOrmCopy);
    }

    /**
     * Returns true when there are no grouped rows or when balanceType is "2". Otherwise it groups
     * the default-currency rows by balanceType ("1" by group number, anything else by entity) and
     * requires every group to balance within the model's configured tolerance.
     */
    @Deprecated
    public static boolean checkAdjustDataBalance(long model, String balanceType, Table<String, String, List<IAdjustDataModel>> adjustDatas, long cvtbeforecurrency, boolean isMultipleCurrency) {
        //无分组范围配置，或分组号（分组号，顺序号为空），不需校验
        if (adjustDatas == null || "2".equals(balanceType)) {
            return true;
        }

        Map<String, List<IAdjustDataModel>> balanceGroup = balanceGroupBy(balanceType, adjustDatas);

        return checkAllGroupBalance(model, balanceGroup, cvtbeforecurrency, isMultipleCurrency);
    }

    /**
     * Takes from each table cell only its default-currency row and files it under a key. For type
     * "1" the key is the group number, or "noGroupNum" when the group number is empty. For other
     * types it is the entity id from the spread-member entry, or "noOrgNum" when that is missing
     * or 0.
     */
    private static Map<String, List<IAdjustDataModel>> balanceGroupBy(String balanceType, Table<String, String, List<IAdjustDataModel>> adjustDatas) {
        Map<String, List<IAdjustDataModel>> group = new HashMap<>(16);

        for (Table.Cell<String, String, List<IAdjustDataModel>> cell : adjustDatas.cellSet()) {
            //取出基准货币的分录进行分组
            AdjustDataCheckBM defaultDataCheckBM = (AdjustDataCheckBM) cell.getValue().stream().filter(p -> p.isdefaultcurrency()).findFirst().get();
            //按照分组号分组
            String key;
            if ("1".equals(balanceType)) {
                key = defaultDataCheckBM.getGroumnum();
                if (StringUtils.isEmpty(key)) {
                    key = "noGroupNum";
                }
            } else {
                //按照单据（组织字段）分组
                if (defaultDataCheckBM.getSpreadMembEntry().get("entity") != null && (long) defaultDataCheckBM.getSpreadMembEntry().get("entity") != 0) {
                    key = Long.toString((long) defaultDataCheckBM.getSpreadMembEntry().get("entity"));
                } else {
                    key = "noOrgNum";
                }
            }
            setGroupMap(key, defaultDataCheckBM, group);
        }
        return group;
    }

    private static void setGroupMap(String groumnum, AdjustDataCheckBM defaultDataCheckBM, Map<String, List<IAdjustDataModel>> group) {
        group.computeIfAbsent(groumnum, k -> new ArrayList<>(10)).add(defaultDataCheckBM);
    }

    /**
     * Sums debits and credits per group and fails on the first group whose absolute difference
     * exceeds the configured tolerance. For example, with tolerance 0.01, debit 100 against credit
     * 99.995 passes (difference 0.005), but against 99.98 it fails (difference 0.02).
     */
    private static boolean checkAllGroupBalance(long model, Map<String, List<IAdjustDataModel>> balanceGroup, long cvtbeforecurrency, boolean isMultipleCurrency) {
        // Only a header with no multi-currency flag and no pre-conversion currency uses the plain
        // amounts. All other headers compare the pre-conversion amounts.
        boolean isSingleCurrency = !isMultipleCurrency && cvtbeforecurrency == 0;
        BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(model);
        for (List<IAdjustDataModel> groupnum : balanceGroup.values()) {
            BigDecimal debtor = BigDecimal.ZERO;
            BigDecimal lender = BigDecimal.ZERO;
            for (IAdjustDataModel iAdjustDataModel : groupnum) {
                if (!isCalcCurrentRow(iAdjustDataModel, isMultipleCurrency)) {
                    continue;
                }
                BigDecimal debit = isSingleCurrency ? iAdjustDataModel.getDebit() : iAdjustDataModel.getCvtbeforedebit();
                BigDecimal credit = isSingleCurrency ? iAdjustDataModel.getCredit() : iAdjustDataModel.getCvtbeforecredit();
                if (!isBigDecimalEmpty(debit)) {
                    debtor = debtor.add(debit);
                    // A row with a non-zero debit contributes only its debit, even if its credit
                    // is also set.
                    continue;
                } else if (!isBigDecimalEmpty(credit)) {
                    lender = lender.add(credit);
                }
            }
            if (debtor.subtract(lender).abs().compareTo(configBalance) > 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isBigDecimalEmpty(BigDecimal credit) {
        return credit == null || BigDecimal.ZERO.compareTo(credit) == 0;
    }

    /** 是否计入该行数据<br> 
     * 多币报表中，带行类型的分录行不计入平衡校验*/
    public static boolean isCalcCurrentRow(IAdjustDataModel iAdjustDataModel, boolean isMultipleCurrency) {
        return !isMultipleCurrency || kd.bos.dataentity.utils.StringUtils.isBlank(iAdjustDataModel.getEntryrowtype());
    }

    /**
     * Derives isMerge from whether the process is relational, then fills olaporg.
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, String process, DynamicObject adjustData) {
        boolean isMerge = OrgRelaProcessMembPool.isRelaProcess(process);
        fillAdjustDataOfOlapOrg(modelnum, adjustData, isMerge);
    }

    /**
     * Sets olaporg on a row with an entity. When isMerge is true it is the direct child of the
     * merge org on the entity's long-number path, found by
     * AdjustCheckServiceHelper.getParentDirectChild. Otherwise it is the entity's own number. A
     * row without entity (id 0) is left unchanged.
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, IDynamicObjectModel adjustData, boolean isMerge) {
        Long entityId = adjustData.getBaseDataId("entity");
        String olapOrg = null;
        if (entityId != 0L) {
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelnum, "Entity", entityId);

            IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelnum, "Entity", adjustData.getBaseDataId("merge"));
            olapOrg = isMerge ? AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(), orgNode.getLongNumber())
                    : orgNode.getNumber();
            // When no value can be derived, the existing olaporg is kept, and the ids, long
            // numbers and thread trace are logged only in debug mode.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(olapOrg)) {
                if (WatchLoggerUtil.isDebug()) {
                    LOG.error("fillAdjustDataOfOlapOrg.entityId : " + entityId);
                    LOG.error("fillAdjustDataOfOlapOrg.entityNode : " + orgNode.getProperty("cslscheme.number") + orgNode.getLongNumber());
                    LOG.error("fillAdjustDataOfOlapOrg.mergeNode : " + mergeNode.getProperty("cslscheme.number") + mergeNode.getLongNumber());
                    LOG.error(ThrowableHelper.getThreadTrace());
                }
            } else {
                adjustData.set("olaporg", olapOrg);
            }
        }
    }

    /**
     * Same rules as the model overload, reading base-data ids through DynUtils.getBaseId for a
     * plain DynamicObject.
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, DynamicObject adjustData, boolean isMerge) {
        Long entityId = DynUtils.getBaseId(adjustData, "entity");
        String olapOrg = null;
        if (entityId != 0L) {
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelnum, "Entity", entityId);

            IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelnum, "Entity", DynUtils.getBaseId(adjustData, "merge"));
            olapOrg = isMerge ? AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(), orgNode.getLongNumber())
                    : orgNode.getNumber();
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(olapOrg)) {
                if (WatchLoggerUtil.isDebug()) {
                    LOG.error("fillAdjustDataOfOlapOrg.entityId : " + entityId);
                    LOG.error("fillAdjustDataOfOlapOrg.entityNode : " + orgNode.getProperty("cslscheme.number") + orgNode.getLongNumber());
                    LOG.error("fillAdjustDataOfOlapOrg.mergeNode : " + mergeNode.getProperty("cslscheme.number") + mergeNode.getLongNumber());
                    LOG.error(ThrowableHelper.getThreadTrace());
                }
            } else {
                adjustData.set("olaporg", olapOrg);
            }
        }
    }

    /**
     * Works on a row that holds raw ids in its "mycompany" and "entity" fields. When mycompany is
     * the RELATE_ENTITY system variable, it is replaced by the id of the MyCompany member whose
     * number equals the entity's number. A row with no mycompany, no entity or an empty entity
     * number is left unchanged.
     */
    public static void transformMyCompanyVars(String modelNum, DynamicObject adjustData) {
        long mycompany = adjustData.getLong("mycompany");
        if (mycompany != 0L) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, "bcm_mycompanymembertree", mycompany);
            if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                long entity = adjustData.getLong("entity");
                String number = null;
                if (entity != 0L) {
                    number = MemberReader.findEntityMemberById(modelNum, entity).getNumber();
                }
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(number)) {
                    adjustData.set("mycompany", MemberReader.findMemberByNumber(modelNum, PresetConstant.MYCOMPANY_DIM, number).getId());
                }
            }
        }
    }

    /**
     * Validates and saves adjustment heads with their rows, keyed by head id. The result's bill
     * count is the number of heads passed in. An empty head list returns that result without
     * validation or saving. Any Throwable from validation or saving is caught: the success ids are
     * cleared and the message is set, so callers must inspect the result rather than expect an
     * exception.
     */
    public static OperationResult saveDataWithCheck(AdjustOperationContext _ctx, List<DynamicObject> adjustHeads, Map<Long, List<DynamicObject>> adjustDatas) {
        OperationResult op = new OperationResult();
        op.setBillCount(adjustHeads.size());
        if (!CollectionUtils.isEmpty(adjustHeads)) {
            try {
                Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pars = Pair.onePair(adjustHeads, adjustDatas);
                // The "isSysToMDD" user object (default false) adds the data-issue validator here,
                // and later triggers the issue step in saveData.
                boolean isSysToMDD = (Boolean) _ctx.getUserObject("isSysToMDD", () -> Boolean.FALSE);

                // Validators write into op and run in the order added, on the shared pair.
                AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute = new AdjustValidatorExecute<>(_ctx);
                validatorExecute.setValidateResult(op);
                validatorExecute.addValidator(new AdjustBaseInfoCheckValidator(isSysToMDD));
                validatorExecute.addValidator(new AdjustCheckDataNotNullValidator());
                validatorExecute.addValidator(new AdjustCheckDimMemValidator());
                validatorExecute.addValidator(new AdjustCheckArchiveStatusValidator());
                validatorExecute.addValidator(new AdjustSceneVersionValidator());
                if (isSysToMDD) {
                    validatorExecute.addValidator(new AdjustCheckDataSysToMDDValidator());
                }

                //执行校验
                validatorExecute.excute(pars);

                //保存数据
                if (!CollectionUtil.isEmpty(pars.p1)) {
                    // Saving happens only if heads remain in pars.p1 after the validators have
                    // run.
                    saveData(_ctx, pars);
                }
            } catch (Throwable t) {
                op.getSuccessPkIds().clear(); // 回调操作失败, 应该退回
                op.setMessage(AdjustmentServiceHelper.toString_Adj(t));
            }
        }
        return op;
    }

    /**
     * Expands multi-currency rows first. Then, in one transaction, it saves heads and all rows and
     * builds linkage documents for heads created automatically by linkage. When the "isSysToMDD"
     * flag is set, it runs the data-issue step for audited heads.
     */
    private static void saveData(AdjustOperationContext _ctx, Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair) {
        dealMutiCurrencyEntries(_ctx, pair);
        PlatUtil.executeWithTX(tx -> {
            if (!pair.p1.isEmpty()) {
                // All heads are written with the entity type of the first head, so the list must
                // hold heads of one type.
                BusinessDataWriter.save(pair.p1.get(0).getDataEntityType(), pair.p1.toArray());
                List<DynamicObject> dataList = new ArrayList<>(100);
                // Rows of all heads are flattened into one batch save.
                pair.p2.forEach((BiConsumer<Long, List<DynamicObject>>) (k, v) -> dataList.addAll(v));
                BusinessDataWriter.save(dataList.get(0).getDataEntityType(), dataList.toArray());

                List<Long> sourceIds = pair.p1.stream().filter(e -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e.getString("linkcreatetype")))
                        .map(e -> e.getLong("id")).collect(Collectors.toList());
                Set<Long> auditElimIds = pair.p1.stream().filter(e -> RptAdjustStatusEnum.AUDIT.status().equals(e.getString("status")))
                        .map(e -> e.getLong("id")).collect(Collectors.toSet());
                if (!sourceIds.isEmpty()) {
                    LinkageMappingService linkageMappingService = new LinkageMappingService(_ctx.getModelId(), _ctx.getFyId(), _ctx.getScenarioId(), _ctx.getPeriodId(), sourceIds, false);
                    LinkageDataCollector linkageDataCollector = linkageMappingService.buildAutoElimLinkage();
                    Map<Long, Long> sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
                    sourceId2LinkageIdMap.forEach((sourceId, linkageId) -> {
                        // A linkage created from an audited source is audited too, so it is
                        // released with it.
                        if (linkageId != 0L && auditElimIds.contains(sourceId)) {
                            auditElimIds.add(linkageId);
                        }
                    });
                }

                // 判断是否需要数据下达
                if (Boolean.TRUE.equals(_ctx.getUserObject("isSysToMDD", () -> Boolean.FALSE)) && !auditElimIds.isEmpty()) {
                    // Runs only when the flag is set and at least one saved head, or its linkage,
                    // is audited.
                    AdjustCheckServiceHelper.doSysToMdd(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), auditElimIds, true);
                }
            }
        });
    }

    /**
     * For each multi-currency head whose entity is a found, non-leaf org, the head's rows are
     * collected. For each row, one extra non-default copy is added per currency from
     * AdjustConvertUtil.getMultipleCurrency. All collected rows are batch converted, and each
     * affected head's row list in pair.p2 is replaced by the rate-difference service's output for
     * that head. Heads not touched keep their original rows.
     */
    private static void dealMutiCurrencyEntries(AdjustOperationContext _ctx, Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair) {
        List<DynamicObject> entries = new ArrayList<>(10);
        for (DynamicObject adjust : pair.p1) {
            if (adjust.getBoolean("multiplecurrency")) {
                IDNumberTreeNode entity = MemberReader.findEntityMemberById(_ctx.getModelId(), DynUtils.getBaseId(adjust, "entity"));
                if (entity != IDNumberTreeNode.NotFoundTreeNode && !entity.isLeaf()) {
                    List<DynamicObject> adjustdatas = pair.p2.getOrDefault(adjust.getLong("id"), Collections.emptyList());
                    for (DynamicObject dy : adjustdatas) {
                        entries.add(dy);
                        Set<Long> currencySet = AdjustConvertUtil.getMultipleCurrency(_ctx.getModelId(), entity.getId(), adjust.getString("bussnesstype"));
                        for (Long curId : currencySet) {
                            DynamicObject otherCurrDy = copyDynamicObject(dy, false);
                            otherCurrDy.set("currency", curId);
                            // Copies are marked non-default so that balance checks, which take
                            // only default-currency rows, ignore them.
                            otherCurrDy.set("isdefaultcurrency", 0);
                            entries.add(otherCurrDy);
                        }
                    }

                }
            }
        }

        //处理多币分录逻辑
        if (!entries.isEmpty()) {
            // 批量换算
            AdjustConvertService adjConvertSer = new AdjustConvertService(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId());
            adjConvertSer.batchConvert(entries);

            // 创建差额
            Map<Long, List<DynamicObject>> temps = new HashMap<>(16);
            // Rows are regrouped by their head id so rate differences are created per head.
            entries.stream().forEach(e -> temps.computeIfAbsent(DynUtils.getBaseId(e, "adjust"), v -> new ArrayList<>(10)).add(e));
            AdjustRateDiffCreateService createRateDiffSer = new AdjustRateDiffCreateService(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId());
            temps.keySet().iterator().forEachRemaining(e -> {
                pair.p2.put(e, createRateDiffSer.createRateDiffSingleElim(temps.get(e), true));
            });
        }
    }

    /**
     * Returns the non-system dimensions, plus the change-type dimension, whose balance direction
     * matters. The result is cached in ThreadCache per model. It is empty unless parameter CM048
     * is on and "closeAdjustBalanceSet" is off.
     */
    public static List<Dimension> getUseBalanceDims(long modelId) {
        return (List<Dimension>) ThreadCache.get("balanceDims_" + modelId, () -> {
            boolean isCM048 = ConfigServiceHelper.getBoolParam(modelId, "CM048");
            if (!ConfigServiceHelper.getBoolParam(modelId, "closeAdjustBalanceSet") && isCM048) {
                QFilter qf = new QFilter("model", "=", modelId);
                QFilter qFilter = new QFilter("issysdimension", "=", false).or("number", "=", PresetConstant.CHANGETYPE_DIM);
                qf.and(qFilter);
                //查维度和配置
                return QueryServiceHelper.query("bcm_dimension", "shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped", qf.toArray(), null).stream().map(dy -> new Dimension(dy)).collect(Collectors.toList());
            } else {
                return Collections.emptyList();
            }
        });
    }
    
    /**
     * Decides whether a row's amount direction is reversed by counting members with baldirection
     * true over the balance dimensions. Each such member flips balanceVal between 0 and -1 via
     * XOR, so an odd count returns true. For example, one flagged member gives -1 (reverse), and
     * two give 0 (no reverse). A member not found in its dimension returns false at once.
     */
    public static boolean isRedirectNegate(long modelId, Map<String, Long> dimDataMap) {
        // 每个带借贷方向的维度成员翻转一次，奇数次时需要反向
        int balanceVal = 0;
        String modelNum = MemberReader.findModelNumberById(modelId);
        for (Dimension dim : getUseBalanceDims(modelId)) {
            Long baseId = dimDataMap.get(dim.getNumber());
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dim.getEntity(), baseId);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return false;
            }
            Boolean baldirection = (Boolean) node.getProperty("baldirection");
            if (baldirection != null && baldirection) {
                balanceVal ^= -1;
            }
        }
        return balanceVal == -1;
    }

}

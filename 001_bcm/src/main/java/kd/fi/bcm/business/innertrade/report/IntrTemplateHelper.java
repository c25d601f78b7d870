/*
 * Provides static lookups for internal-trade paper templates. It works out which templates are
 * assigned to which organizations, using assignment and exception ranges from
 * bcm_templateassignrecord. It picks the version of a template group that is in effect for a year
 * and period, and reads template rows from bcm_papertemplate. It also builds per-dimension member
 * scopes that are filtered by read/write permission and widened with share sources. Version
 * resolution flows from getRightTplIdByVersioned through getVerionTemplateId into
 * getRightVerionTemplate and getVerionTemplateInfo. The methods share no state apart from the
 * logger.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.LinkedHashMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.innertrade.model.ExtTemplateDto;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class IntrTemplateHelper {

    /**
     * Used only by getExtTemplate, to warn when several extension templates are in effect at once.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrTemplateHelper.class);

    /**
     * Column list shared by getTemplateInfo, getTemplateByGroup and getGroupTmplIds;
     * getAllTemplateInfo appends spreadjson and data to it.
     */
    public static final String BASE_INFO =
            "id,number,name," + "areapoint,group," + "seller.id,purchaser.id,mergenode.id," +
                    "seller.number,purchaser.number,mergenode.number," + "seller.name,purchaser.name,mergenode.name," +
                    "usage";

    /**
     * Returns organization id to template ids for the given templates, keeping only organizations
     * in the selected set. Exception ranges are expanded first and keyed by template, then
     * assignment ranges are expanded and any organization in that template's exception set is
     * dropped. For example, if template 7 assigns a range matching orgs 11 and 12, the selection
     * is {11, 12} and 12 is an exception for 7, the result holds only 11→7. Insertion order
     * follows record and match order.
     */
    public static LinkedHashMultimap<Long, Long> queryDispensedTmpls(Long modelId, Set<Long> selectOrgIdSet,
                                                                     Set<Long> tempIds) {
        LinkedHashMultimap<Long, Long> listMultimap = LinkedHashMultimap.create();
        // An empty organization or template set returns the empty multimap without querying.
        if (CollectionUtils.isEmpty(selectOrgIdSet) || CollectionUtils.isEmpty(tempIds)) {
            return listMultimap;
        }
        // Membership checks below compare against these converted ids, not the raw selection.
        Set<Long> orgids = QueryMemberDetailsHelper.change2BaseMember(selectOrgIdSet);
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, modelId);
        qf.and(new QFilter("template", QCP.in, tempIds));
        String selectFields =
                "entity.id, entity.number, template.id, " + "template.number, property.id, property.number, " +
                        "propertyvalue.id, propertyvalue.number, range,isexcept";
        DynamicObjectCollection doc =
                QueryServiceHelper.query("bcm_templateassignrecord", selectFields, qf.toArray());
        // 区分分配范围与例外范围
        List<DynamicObject> fitList = new ArrayList<>(16);
        List<DynamicObject> exceptList = new ArrayList<>(16);
        for (DynamicObject dyn : doc) {
            String isexcept = dyn.getString("isexcept");
            // A blank or "0" isexcept marks an assignment range; any other value marks an
            // exception range.
            if (StringUtils.isBlank(isexcept) || "0".equals(isexcept)) {
                fitList.add(dyn);
            } else {
                exceptList.add(dyn);
            }
        }
        // 按模板分组的例外范围
        Map<Long, List<MembRangeItem>> exceptItems = getMemMembRangeItem(modelId, exceptList);
        // 匹配例外组织
        LinkedHashMultimap<Long, Long> exceptMap = LinkedHashMultimap.create();
        for (Map.Entry<Long, List<MembRangeItem>> kv : exceptItems.entrySet()) {
            for (MembRangeItem exceptItem : kv.getValue()) {
                exceptItem.matchItems(e -> {
                    exceptMap.put(kv.getKey(), e.getId());
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, e.getId());
                    // When a shared member is excluded, its base organization is also excluded for
                    // the same template.
                    if (node.isShare()) { //共享组织,列出基础组织的
                        exceptMap.put(kv.getKey(), node.getBaseTreeNode().getId());
                    }
                });
            }
        }
        // 匹配分配范围，排除例外组织
        Map<Long, List<MembRangeItem>> fitItems = getMemMembRangeItem(modelId, fitList);
        for (Map.Entry<Long, List<MembRangeItem>> kv : fitItems.entrySet()) {
            // exceptMap is keyed by template id, so each template is checked only against its own
            // exceptions.
            Set<Long> exceptOrgIds = exceptMap.get(kv.getKey());
            if (exceptOrgIds == null) {
                exceptOrgIds = new HashSet<>(16);
            }
            for (MembRangeItem exceptItem : kv.getValue()) {
                // exceptOrgIds is reassigned above, so the lambda needs an effectively final copy
                // to capture it.
                Set<Long> finalExceptOrgIds = exceptOrgIds;
                exceptItem.matchItems(e -> {
                    // Both conditions must hold: the matched id was selected and is not an
                    // exception for this template.
                    if (orgids.contains(e.getId()) && !finalExceptOrgIds.contains(e.getId())) {
                        listMultimap.put(LongUtil.toLong(e.getId()), kv.getKey());
                    }
                    //共享组织，匹配基础组织对应的共享组织。
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, e.getId());
                    // A match on a shared member also assigns the template to the member's base
                    // organization, under the same selection and exception checks.
                    if (node.isShare()) {
                        Long baseId = node.getBaseTreeNode().getId();
                        if (orgids.contains(baseId) && !finalExceptOrgIds.contains(baseId)) {
                            listMultimap.put(LongUtil.toLong(baseId), kv.getKey());
                        }
                    }
                });
            }
        }
        return listMultimap;
    }

    /**
     * Turns assignment records into MembRangeItem objects over the entity member tree, grouped by
     * template.id in record order. When propertyvalue.id is non-zero, the range is built from that
     * property value and flagged custom. Otherwise it is built from the entity member. The stored
     * range integer is mapped through RangeEnum.getRangeByVal.
     */
    private static Map<Long, List<MembRangeItem>> getMemMembRangeItem(Long modelId, List<DynamicObject> fitList) {
        Map<Long, List<MembRangeItem>> result = new HashMap<>(16);
        for (DynamicObject d : fitList) {
            boolean isCustom;
            long mId;
            String mnumber;
            if (d.getLong("propertyvalue.id") != 0) {
                isCustom = true;
                mId = d.getLong("propertyvalue.id");
                mnumber = d.getString("propertyvalue.number");
            } else {
                isCustom = false;
                mId = d.getLong("entity.id");
                mnumber = d.getString("entity.number");
            }
            MembRangeItem rangeItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                    RangeEnum.getRangeByVal(d.getInt("range")), isCustom, modelId);
            result.computeIfAbsent(d.getLong("template.id"), k -> new ArrayList<>(16)).add(rangeItem);
        }
        return result;
    }

    /**
     * Reads the layout columns of one template, matched by both id and model.
     */
    public static DynamicObject getTemplateSpread(Long modelId, Long templateId) {
        String selectFileds = "id,areapoint,spreadjson,data";
        QFBuilder qf = new QFBuilder();
        qf.add("id", QCP.equals, templateId);
        qf.add("model", QCP.equals, modelId);
        return QueryServiceHelper.queryOne("bcm_papertemplate", selectFileds, qf.toArray());
    }

    /**
     * 获取基本信息
     */
    public static DynamicObject getTemplateInfo(Long modelId, Long templateId) {
        // The model filter means an id belonging to another model finds no row.
        QFBuilder qf = new QFBuilder();
        qf.add("id", QCP.equals, templateId);
        qf.add("model", QCP.equals, modelId);
        return QueryServiceHelper.queryOne("bcm_papertemplate", BASE_INFO, qf.toArray());
    }

    /**
     * 获取所有基础信息
     */
    public static DynamicObject getAllTemplateInfo(Long modelId, Long templateId) {
        // Same lookup as getTemplateInfo, plus the spread layout and data columns.
        String selectFileds = BASE_INFO + ",spreadjson,data";
        QFBuilder qf = new QFBuilder();
        qf.add("id", QCP.equals, templateId);
        qf.add("model", QCP.equals, modelId);
        return QueryServiceHelper.queryOne("bcm_papertemplate", selectFileds, qf.toArray());
    }


    /**
     * 获取 原始版本 和 有效版本 组合
     *
     * @param modelId 模型id
     * @param yearId 年度id
     * @param periodId 期间id
     * @param templateIds 需取得有效版本模板id
     * @return 原始模板id与有效版本模板id的映射
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId,
                                                           Set<Long> templateIds) {
        // The result is keyed by the source template id, so it holds at most one entry per
        // template group.
        Map<Long, Long> source2Right = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateIds)) {
            return source2Right;
        }
        // The period window's first and last dates come from the model, the year's number and the
        // period.
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // If either boundary cannot be derived, no version is chosen and the map is empty.
        if (firstDate == null || lastDate == null) {
            return source2Right;
        }
        // Only one source id is kept per group; if two given ids share a group, the later row
        // returned wins.
        Map<Long, Long> group2SourceId = new HashMap<>();
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("id", "in", templateIds);
        QueryServiceHelper.query("bcm_papertemplate", "id,group", qfBuilder.toArray())
                .forEach(e -> group2SourceId.put(e.getLong("group"), e.getLong("id")));
        // Every version of those groups is loaded, sorted by group then versionnumber. groupingBy
        // keeps that order inside each list.
        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper
                .query("bcm_papertemplate", "id, group, effectivedate, " + "expiringdate,versionnumber",
                        new QFBuilder("model", "=", modelId).and("group", "in", group2SourceId.keySet())
                                .toArray(), "group, versionnumber")
                .stream().collect(Collectors.groupingBy(e -> e.getLong("group")));
        // Versions are scanned in ascending version number and each match overwrites the previous
        // one, so the highest matching version wins. For example, with a window of Mar 1–31, v1
        // effective Jan 1 with no expiry matches the first rule. v2 effective Mar 15 then matches
        // the second rule and overwrites it, so the source maps to v2.
        templateGroups.forEach((group, tpls) -> {
            for (DynamicObject t : tpls) {
                Date effectivedate = t.getDate("effectivedate");
                // A version without an effective date can never be selected.
                if (effectivedate == null) {
                    continue;
                }
                Date expiringdate = t.getDate("expiringdate");
                // 生效区间覆盖期间起始日
                if (effectivedate.getTime() <= firstDate.getTime()
                        && (expiringdate == null || expiringdate.getTime() >= firstDate.getTime())) {
                    source2Right.put(group2SourceId.get(group), t.getLong("id"));
                    continue;
                }
                // 生效日期在时间区间内
                if (effectivedate.getTime() >= firstDate.getTime() && effectivedate.getTime() <= lastDate.getTime()) {
                    source2Right.put(group2SourceId.get(group), t.getLong("id"));
                }
            }
        });
        return source2Right;
    }

    /**
     * 根据模板id，获取当前时期有效版本的模板表页
     *
     * @param modelId 模型id
     * @param yearId 年度id
     * @param periodId 期间id
     * @param templateId 当前模板id
     * @return 有效版本的模板表页
     */
    public static DynamicObject getRightVerionTemplate(Long modelId, Long yearId, Long periodId, Long templateId) {
        // Resolves the version in effect, then reads that version's layout columns; exceptions
        // from the resolution propagate.
        return getTemplateSpread(modelId, getVerionTemplateId(modelId, yearId, periodId, templateId));
    }

    /**
     * 根据模板id，获取当前时期有效版本的模板基本信息
     *
     * @param modelId 模型id
     * @param yearId 年度id
     * @param periodId 期间id
     * @param templateId 当前模板id
     * @return 有效版本的模板基本信息
     */
    public static DynamicObject getVerionTemplateInfo(Long modelId, Long yearId, Long periodId, Long templateId) {
        // Same resolution as getRightVerionTemplate, but returns the base-information columns of
        // the effective version.
        return getTemplateInfo(modelId, getVerionTemplateId(modelId, yearId, periodId, templateId));
    }


    /**
     * 获取当前时期有效模板
     *
     * @param modelId 模型id
     * @param yearId 年度id
     * @param periodId 期间id
     * @param templateId 当前模板id
     * @return 有效版本的模板id
     */
    public static Long getVerionTemplateId(Long modelId, Long yearId, Long periodId, Long templateId) {
        // The template is looked up by id only; its group then drives the version search within
        // the model.
        DynamicObject tem = QueryServiceHelper.queryOne("bcm_papertemplate", "id, group", new QFilter[] {
                new QFilter("id", QCP.equals, templateId)
        });
        // Every version of the group is passed in, so the ids collapse under one group key in
        // getRightTplIdByVersioned.
        DynamicObjectCollection templates = getTemplateByGroup(modelId, tem.getLong("group"));
        Set<Long> tmplIds = templates.stream().map(t -> {
            return t.getLong("id");
        }).collect(Collectors.toSet());
        Map<Long, Long> tplIdByVersioned = IntrTemplateHelper.getRightTplIdByVersioned(modelId, yearId, periodId, tmplIds);
        // No effective version raises a KDBizException with a localized message, instead of
        // returning null.
        if (tplIdByVersioned == null || tplIdByVersioned.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("找不到有效版本的模板，请检查模板的版本的生效日期。", "IntrReportHelper_0", "fi-bcm-business", new Object[0]));
        } else if (tplIdByVersioned.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("找到多个有效版本的模板，请检查模板的版本的生效日期。", "IntrReportHelper_1", "fi-bcm-business", new Object[0]));
        } else {
            // The map's value is the effective version's id; the key is only the source id that
            // group lookup kept.
            return tplIdByVersioned.entrySet().stream().findFirst().get().getValue();
        }
    }

    /**
     * 获取同组的模板
     *
     * @param modelId 模型ID
     * @param group 同版本模板组
     */
    public static DynamicObjectCollection getTemplateByGroup(Long modelId, Long group) {
        // Returns every version in the group within the model, with the base-information columns.
        QFBuilder qf = new QFBuilder();
        qf.add("group", QCP.equals, group);
        qf.add("model", QCP.equals, modelId);
        return QueryServiceHelper.query("bcm_papertemplate", BASE_INFO, qf.toArray());
    }

    /**
     * 获取生效拓展模板
     *
     * @param modelId 模型id
     * @param extModelId 拓展模型Id
     * @param yearId 年度id
     * @param periodId 期间id
     */
    public static DynamicObject getExtTemplate(Long modelId, Long extModelId, Long yearId, Long periodId) {
        // Collects the templates linked to the extension model through bcm_extmodelref records for
        // this model.
        QFilter tempQFilter = new QFilter("model", QCP.equals, modelId);
        tempQFilter.and("extmodel", QCP.equals, extModelId);
        Set<Long> refTemplates = QueryServiceHelper
                .query("bcm_extmodelref", "id,template.id", tempQFilter.toArray()).stream()
                .map(e -> e.getLong("template.id")).collect(Collectors.toSet());
        Map<Long, Long> id2Right =
                TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, refTemplates, true);
        // No linked template in effect for the period yields null rather than an exception.
        if (id2Right == null || id2Right.isEmpty()) {
            return null;
        }
        // Several matches are not an error: a warning is logged and the first entry in the map's
        // iteration order is used.
        if (id2Right.size() > 1) {
            log.warn(String.format("拓展维ID：%s，财年：%s，期间：%s，找到多个拓展维模板，随机取第一个。", extModelId, yearId, periodId));
        }
        Long tmplId = id2Right.entrySet().stream().findFirst().get().getValue();
        // The chosen id is then read from bcm_templateentity, returning only id, name and number.
        return QueryServiceHelper.queryOne("bcm_templateentity", "id,name,number", new QFilter[] {
                new QFilter("id", QCP.equals, tmplId)
        });
    }

    /**
     * Pads the first sheet up to IntrConstant.TMP_INIT_ROW_COUNT rows and never removes rows. For
     * example, a sheet of 30 rows with a target of 50 gets 20 rows appended.
     */
    public static void repairTableRow(SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        int maxRowCount = sheet.getMaxRowCount();
        if (maxRowCount < IntrConstant.TMP_INIT_ROW_COUNT) {
            sheet.addRows(IntrConstant.TMP_INIT_ROW_COUNT - maxRowCount);
        }
    }

    /**
     * 获取穿透维度数据
     *
     * @param templateId 模板id
     * @return 维度与值的map
     */
    public static Map<String, IntrTplDimScope> getDimScope(Long templateId) {
        // Builds a scope per dimension or field number in three passes: template dimension rows,
        // extended-field rows, then linked dynamic dimensions. The last pass replaces any scope
        // with the same number. The query returns one row per dimscope entry, so a template with
        // no entries still yields one row whose ids are zero.
        Map<String, IntrTplDimScope> result = new HashMap<>(16);
        String selectFields =
                "id,model,dimscope.extendfield.id," + "dimscope.extendfield.number,dimscope.dimension.id," +
                        "dimscope.dimension.membermodel,dimscope.dimension.number," +
                        "dimscope.memberid,dimscope.propertyid," + "dimscope.scope,dimscope.isfix,dimscope.fixvalueid"
                        + ",dimscope.displaymode";
        DynamicObjectCollection dimScopeDoc =
                QueryServiceHelper.query("bcm_papertemplate", selectFields, new QFilter[] {
                        new QFilter("id", QCP.equals, templateId)
                });
        if (dimScopeDoc != null && !dimScopeDoc.isEmpty()) {
            // The model is read from the template itself, so callers pass only the template id.
            long modelId = dimScopeDoc.get(0).getLong("model");
            PermissionService permService = PermissionServiceImpl.getInstance(modelId);

            // Rows are split by which reference is set: a dimension or an extended field.
            // Extended-field rows are grouped by field number.
            List<DynamicObject> dimScopes = dimScopeDoc.stream().filter(e -> e.getLong("dimscope.dimension.id") != 0)
                    .collect(Collectors.toList());
            Map<String, List<DynamicObject>> extfieldScopeMap =
                    dimScopeDoc.stream().filter(e -> e.getLong("dimscope.extendfield.id") != 0)
                            .collect(Collectors.groupingBy(t -> t.getString("dimscope.extendfield.number")));

            // 读取维度
            for (DynamicObject dimScope : dimScopes) {
                String dimModelNum = dimScope.getString("dimscope.dimension.membermodel");
                String dimNum = dimScope.getString("dimscope.dimension.number");
                // Rows without a dimension number are skipped entirely, including their display
                // mode.
                if (StringUtils.isBlank(dimNum)) {
                    continue;
                }
                // Several rows for the same dimension merge into one scope. Display mode and fix
                // flag take the last row's values, and member ids accumulate.
                IntrTplDimScope intrTplDimScope = result.get(dimNum);
                if (intrTplDimScope == null) {
                    intrTplDimScope = new IntrTplDimScope();
                    result.put(dimNum, intrTplDimScope);
                }
                intrTplDimScope.setDisplayMode(IntrDimDisplayModeEnum.getEnumByValue(dimScope.getString("dimscope.displaymode")));
                // Organization and IC dimensions get only a display mode here; no member set is
                // computed for them.
                if (IntrConstant.FIELD_ORG_NUMBER.equalsIgnoreCase(dimNum)
                        || IntrConstant.FIELD_IC_NUMBER.equalsIgnoreCase(dimNum)) {
                    continue;
                }
                // Rows with neither a fixed value nor a range contribute no members.
                if (dimScope.getLong("dimscope.fixvalueid") != 0 || dimScope.getInt("dimscope.scope") != 0) {
                    intrTplDimScope.setFix(dimScope.getBoolean("dimscope.isfix"));
                    Set<Long> dimMemberIds = new HashSet<>(16);
                    if (dimScope.getBoolean("dimscope.isfix")) {
                        // A fixed row contributes exactly its fixed value id, ignoring any range.
                        dimMemberIds.add(dimScope.getLong("dimscope.fixvalueid"));
                    } else {
                        if (dimScope.getInt("dimscope.scope") != 0) {
                            boolean isCustom;
                            long mId;
                            String mnumber;
                            // A non-zero property id means the range is built on a custom property
                            // value rather than on a dimension member.
                            if (dimScope.getLong("dimscope.propertyid") != 0) {
                                isCustom = true;
                                mId = dimScope.getLong("dimscope.propertyid");
                                IDNumberTreeNode propertyNode = MemberReader.findMemberById(modelId, "bcm_definedpropertyvalue", mId);
                                mnumber = propertyNode.getNumber();
                            } else {
                                isCustom = false;
                                mId = dimScope.getLong("dimscope.memberid");
                                IDNumberTreeNode node = MemberReader.findMemberById(modelId, dimModelNum, mId);
                                mnumber = node.getNumber();
                            }
                            Set<Long> finalMemberIds = new HashSet<>();
                            // The range is expanded to every member it covers in the dimension's
                            // member model.
                            new MembRangeItem(dimModelNum, mId, mnumber,
                                    RangeEnum.getRangeByVal(dimScope.getInt("dimscope.scope")), isCustom, modelId)
                                    .matchItems(e -> finalMemberIds.add(e.getId()));
                            dimMemberIds.addAll(finalMemberIds);
                        }
                    }
                    // 维度信息 DynamicObject
                    DynamicObject dimDyn =
                            MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, dimNum));

                    // 匹配权限
                    dimMemberIds = permService.matchReadOrWritePermMembers((Long)dimDyn.getLong("id"),
                            dimDyn.getString("membermodel"), dimMemberIds);
                    Set<Long> memberIds = intrTplDimScope.getMemberIds();
                    if (memberIds == null) {
                        memberIds = new HashSet<>(16);
                        intrTplDimScope.setMemberIds(memberIds);
                    }
                    // The permitted members are added to any members collected from earlier rows
                    // of the same dimension.
                    memberIds.addAll(dimMemberIds);

                    // 共享组织 填充共享源
                    Set<Long> allMemberIds = intrTplDimScope.getAllMemberIds();
                    if (allMemberIds == null) {
                        allMemberIds = new HashSet<>(16);
                        intrTplDimScope.setAllMemberIds(allMemberIds);
                    }
                    // allMemberIds holds the permitted ids plus, for each shared member, the id it
                    // was copied from. For example, a permitted share member 21 copied from 5 adds
                    // both 21 and 5, while memberIds gets only 21.
                    for (Long memId : dimMemberIds) {
                        allMemberIds.add(memId);
                        IDNumberTreeNode node = MemberReader.findMemberById(modelId, dimModelNum, memId);
                        if (node.isShare()) {
                            allMemberIds.add(node.getCopyfromId());
                        }
                    }
                }
            }

            // 读取拓展维
            for (Map.Entry<String, List<DynamicObject>> entry : extfieldScopeMap.entrySet()) {
                String extendFieldNum = entry.getKey();
                IntrTplDimScope intrTplDimScope = result.get(extendFieldNum);
                if (intrTplDimScope == null) {
                    intrTplDimScope = new IntrTplDimScope();
                    result.put(extendFieldNum, intrTplDimScope);
                }
                // Fixed rows contribute fixvalueid and others contribute memberid; both are enum
                // value ids.
                Set<Long> enumIds = new HashSet<>(16);
                for (DynamicObject scope : entry.getValue()) {
                    intrTplDimScope.setDisplayMode(IntrDimDisplayModeEnum.getEnumByValue(scope.getString("dimscope.displaymode")));
                    intrTplDimScope.setFix(scope.getBoolean("dimscope.isfix"));
                    if (scope.getBoolean("dimscope.isfix")) {
                        enumIds.add(scope.getLong("dimscope.fixvalueid"));
                    } else {
                        enumIds.add(scope.getLong("dimscope.memberid"));
                    }
                }
                DynamicObjectCollection enumCol = EnumItemServiceHelper.queryEnumValueByValueId(enumIds);
                // If no enum value is found, the scope keeps only its display mode and fix flag.
                if (enumCol != null && !enumCol.isEmpty()) {
                    intrTplDimScope
                            .setEnumList(enumCol.stream().map(e -> e.getString("enumvalue")).collect(Collectors.toList()));
                    // allMemberIds keeps the requested ids, while memberIds holds the ids of the
                    // enum records that were returned.
                    intrTplDimScope.setAllMemberIds(enumIds);
                    intrTplDimScope
                            .setMemberIds(enumCol.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
                }
            }
        }
        // 穿透 动态维度， 回填
        DynamicObjectCollection mergeFieldList =
                QueryServiceHelper.query("bcm_papertemplate", "id,model.id," + "papertemplatefield.extmodelfield"
                        + ".extfield.id," + "papertemplatefield.extmodelfield.extfield.number", new QFilter[] {
                        new QFilter("id", QCP.equals, templateId)
                });
        // A template with no linked fields returns the scopes built so far.
        if (CollectionUtils.isEmpty(mergeFieldList)) {
            return result;
        }
        long modelId1 = mergeFieldList.get(0).getLong("model.id");
        // Rows are keyed by extension field id. Rows without a field are dropped, and a repeated
        // id keeps the later row.
        Map<Long, DynamicObject> fieldMap = mergeFieldList.stream()
                .filter(item -> item.getLong("papertemplatefield.extmodelfield.extfield.id") != 0)
                .collect(Collectors.toMap(k -> k.getLong("papertemplatefield.extmodelfield.extfield.id"), v -> v,
                        (e1, e2) -> e2));
        Map<Long, MultiF7Results> linkDimMap =
                ExtDataUtil.getMultiF7ValueByExtMemIds(new ArrayList<>(fieldMap.keySet()), modelId1);
        if (!linkDimMap.isEmpty()) {
            for (Map.Entry<Long, MultiF7Results> kv : linkDimMap.entrySet()) {
                String fieldNum =
                        fieldMap.get(kv.getKey()).getString("papertemplatefield.extmodelfield.extfield.number");
                // The linked scope replaces any scope already stored under that field number,
                // carrying over only its display mode.
                result.put(fieldNum, explainLinkRange(modelId1, kv.getValue(), fieldNum, result));
            }
        }
        return result;
    }

    /**
     * Builds a non-fixed scope for one linked field. Each range in the multi-F7 result is
     * expanded, a non-zero pid marks it as custom, and the members are filtered by permission and
     * widened with share sources as in getDimScope. The display mode comes from the existing
     * scope, or NUMBERANDNAME if there is none.
     */
    private static IntrTplDimScope explainLinkRange(long modelId, MultiF7Results res, String fieldNum,
                                                    Map<String, IntrTplDimScope> result) {
        IntrTplDimScope intrTplDimScope = new IntrTplDimScope();
        IntrTplDimScope oldScope = result.get(fieldNum);
        intrTplDimScope.setDisplayMode(oldScope != null ? oldScope.getDisplayMode()
                : IntrDimDisplayModeEnum.NUMBERANDNAME);
        // With no ranges, the scope is returned with only the display mode set and no member sets.
        if (CollectionUtils.isEmpty(res.getList())) {
            return intrTplDimScope;
        }
        Set<Long> memberIds = new HashSet<>(16);
        String entityNum = res.getDimDy().getString("membermodel");
        for (MultiF7Result item : res.getList()) {
            MembRangeItem range = new MembRangeItem(entityNum, item.getId(), item.getNumber(), item.getScope(),
                    item.getPid() != 0, modelId);
            range.matchItems(e -> memberIds.add(e.getId()));
        }
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);
        Set<Long> authMemberIds =
                permService.matchReadOrWritePermMembers((Long)res.getDimDy().getLong("id"), entityNum, memberIds);
        // 共享组织 填充共享源
        Set<Long> allMemberIds = new HashSet<>(16);
        for (Long mid : authMemberIds) {
            allMemberIds.add(mid);
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityNum, mid);
            if (node.isShare()) {
                allMemberIds.add(node.getCopyfromId());
            }
        }
        intrTplDimScope.setFix(false);
        intrTplDimScope.setMemberIds(authMemberIds);
        intrTplDimScope.setAllMemberIds(allMemberIds);
        return intrTplDimScope;
    }
    
    /**
     * Returns the extension group of the extension model, or null when no such model row exists.
     */
    public static Long getGroupIdByExtModelId(Long extModelId) {
        DynamicObject groupDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup.id" , new QFilter[] {new QFilter("id", "=", extModelId)});
        if (groupDyn != null) {
            return groupDyn.getLong("extendsgroup.id");
        }
        return null;
    }
    
    /**
     * Expands the given template ids to every template id in their groups within the model, so all
     * versions are included. The first query finds the groups and the second lists their members.
     */
    public static Set<Long> getGroupTmplIds(Long modelId, Set<Long> tmplIds) {
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_papertemplate", "id, group"  , new QFilter[] {new QFilter("model", "=", modelId),new QFilter("id", "in", tmplIds) });
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, modelId);
        qf.add("group", QCP.in, doc.stream().map(e -> e.getLong("group")).collect(Collectors.toSet()));
        return QueryServiceHelper.query("bcm_papertemplate", BASE_INFO, qf.toArray())
                .stream().map(e -> e.getLong("id"))
                .collect(Collectors.toSet());
    }

    /**
     * 获取已经使用的拓展模型ID以及模板id
     *
     * @param modelId 模型id
     * @param group 模板组
     */
    public static Map<Long, ExtTemplateDto> queryUsedExtDataModelIds(Long modelId, Long group) {
        // Maps an id to the template already using it, with the boolean marking the source.
        // Merge-node ids come from inner-trade templates outside the caller's group, flagged true.
        // Extension model ids come from bcm_extmodelref, flagged false. putIfAbsent keeps the
        // first template seen per id, so a merge-node entry wins over an extension-model entry
        // with the same id.
        Map<Long, ExtTemplateDto> result = new HashMap<>(16);
        // 获取内部交易模板目录id
        Set<Long> catalogIds = TemplateCatalogEnum.getInnerTemplateCatalogIds(modelId);
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("templatecatalog", "in", catalogIds);
        // Excluding the caller's own group stops its own versions from counting as uses.
        qfBuilder.add("group", "!=", group);
        DynamicObjectCollection templateList = QueryServiceHelper.query("bcm_papertemplate",
                "id,number,name,seller,purchaser,mergenode", qfBuilder.toArray());
        for (DynamicObject template : templateList) {
            if (template.getLong("mergenode") > 0) {
                result.putIfAbsent(template.getLong("mergenode"),
                        new ExtTemplateDto(template.getLong("id"), template.getString("number"),
                                template.getString("name"), true));
            }
        }
        QFilter tempQFilter = new QFilter("model", QCP.equals, modelId);
        // Only references whose template has usage "1", status "1" and is not read-only count.
        // These references are not limited by group.
        tempQFilter.and("template.usage", QCP.equals, "1");
        tempQFilter.and("template.status", QCP.equals, "1");
        tempQFilter.and("template.isonlyread", QCP.equals, "0"); // 可编辑
        DynamicObjectCollection refTemplates =
                QueryServiceHelper.query("bcm_extmodelref", "id,extmodel.id,template.id,template.number as number,"
                        + "template.name as name", tempQFilter.toArray());
        for (DynamicObject template : refTemplates) {
            if (template.getLong("extmodel.id") > 0) {
                result.putIfAbsent(template.getLong("extmodel.id"),
                        new ExtTemplateDto(template.getLong("template.id"), template.getString("number"),
                                template.getString("name"), false));
            }
        }
        return result;
    }
}

/*
 * Decides which report templates a drill-through on a set of dimension members should open, and
 * checks whether those members are leaves or storage nodes. getLinkParam is the entry point. It
 * picks candidate templates in one of two ways: by matching the requested members against member
 * sets parsed from each template's spreadsheet data, or by intersecting them with the templates an
 * extension model references. It then turns the member numbers into ids. Both ways build their
 * candidates through getTemplates, which gathers permitted templates via dealHavePermTemplates,
 * swaps them for the versions that apply to the year and period, and drops those outside the
 * scenario. getMatchTemplates runs a separate path that matches detail-view rows and page-view
 * members.
 */
package kd.fi.bcm.business.linkquery;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class LinkQueryUtil {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(LinkQueryUtil.class);

    private static final String ACCT = "ACCT";
    
    /**
     * Expected value of the "method" entry in the ACCT formula's link-method map.
     */
    private static final String LINKMETHOD = "getLinkParam";

    /**
     * Reads the flag through the global cache under the fixed key supportNewLink. The loader
     * returns true only when the ACCT formula has a non-empty link-method map whose "method" entry
     * equals getLinkParam.
     */
    public static boolean isSupportNewLink(){
        return GlobalCacheServiceHelper.getOrLoadNodeFixKey("supportNewLink", ()->{
            Formula formula = ResourcesLoaderUtil.getFormulaByNumber(ACCT);
            Map<String, String> linkMethod = formula.getLinkMethod();
            return linkMethod != null && !linkMethod.isEmpty() && LINKMETHOD.equals(linkMethod.get("method"));
        });
    }
    /**
     * 获取link取数参数
     * @param modelId
     * @param dimMemberMap
     * @return
     */
    public static Map<String, Object> getLinkParam(long modelId,Map<String, String> dimMemberMap,Long extendModelId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        // EntityId is removed from the caller's map before the size check. This keeps it out of
        // the dimension count and out of the map returned under numtomems or extendnumtomems.
        String entityId = dimMemberMap.remove("EntityId");
        Set<Long> matchTemplates;
        if (extendModelId == null) {
            Map<String, String> dimShort2Num = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
            //如果联查的维度个数对不上，那么没有模板
            if (dimMemberMap.size() != dimShort2Num.size()) {
                return null;
            }
            matchTemplates = getMatchTemplate(modelId,dimMemberMap);
        } else {
            matchTemplates = getMatchTemplateForExtendModel(modelId, dimMemberMap,extendModelId);
        }
        
        if (matchTemplates.isEmpty()){
            return null;
        }
        // getMatchTemplate returns a HashSet, so which id comes first is not defined. The full
        // candidate set is also returned under matchTemplates.
        long templateId = matchTemplates.iterator().next();
        Map<String, Object>  result = new HashMap<>(16);
        // Entity, Scenario, Year, Period and Currency numbers are read from the map, and each is
        // resolved to its member id within the model.
        result.put("entity",MemberReader.findEntityMemberByNum(modelNum,dimMemberMap.get("Entity")).getId());
        result.put("scene",MemberReader.findScenaMemberByNum(modelNum,dimMemberMap.get("Scenario")).getId());
        result.put("fyear",MemberReader.findFyMemberByNum(modelNum,dimMemberMap.get("Year")).getId());
        result.put("period",MemberReader.findPeriodMemberByNum(modelNum,dimMemberMap.get("Period")).getId());
        result.put("currency",MemberReader.findCurrencyMemberByNum(modelNum,dimMemberMap.get("Currency")).getId());
        result.put("tem",templateId);
        result.put("matchTemplates",matchTemplates);
        result.put("model",modelId);
        // The member map goes under a different key depending on whether the lookup ran against an
        // extension model.
        if (extendModelId == null) {
            result.put("numtomems", dimMemberMap);
        } else {
            result.put("extendnumtomems", dimMemberMap);
        }
        return result;
    }

    /**
     * 获取所有查看明细行和指定行都匹配的本币报表
     * @param modelId
     * @param dimMemberMap
     * @return
     */
    public static Map<Long, String> getMatchTemplates(long modelId, Map<String, String> dimMemberMap) {
        log.startWatch();
        // Only Entity, Scenario, Period and Year are converted to ids. Currency stays a number
        // here.
        Map<String, Long> memberIdMap = getMemberNumIdMap(modelId, dimMemberMap);
        String currency = dimMemberMap.get("Currency");
        //判断是否是本位币
        boolean isEC = MemberReader.findEntityMemberById(modelId, memberIdMap.get("Entity")).getCurrency().equals(currency);
        //获取该场景下的所有模板
        Set<Long> templateIds = getTemplateIds(modelId, memberIdMap);
        //获取这些模板下的所有成员指定行的数据
        QFBuilder builder = new QFBuilder("template", "in", templateIds);
        DynamicObject[] templateMembers = BusinessDataServiceHelper.load("bcm_templatemember", "template,pageviewdim,pageviewmember,rowcolinfo,rowcolinfo.dimension,rowcolinfo.member,rowcolinfo.isfloat", builder.toArray());
        int size = templateMembers == null ? 0 : templateMembers.length;
        log.info("LinkQueryUtil queryTemplate size:"+size+" -->spendtime");
        Map<Long, String> matchTemplate = new HashMap<Long, String>(16);
        //判断哪张行列利用2的数据是符合的
        if(templateMembers == null || templateMembers.length == 0){
            return matchTemplate;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The label lets a page-view mismatch skip the whole record, not just the current page
        // dimension.
        loop:
        for (DynamicObject templateMember : templateMembers) {
            String pageViewDimString = templateMember.getString("pageviewdim");
            if (!StringUtil.isEmptyString(pageViewDimString)){
                // pageviewdim and pageviewmember are parallel '|'-separated lists paired by index.
                // For example, "Entity|Period" with "E1|M01" pairs Entity with E1.
                String[] pageViewDim = pageViewDimString.split("\\|");
                String[] pageViewMember = templateMember.getString("pageviewmember").split("\\|");
                for (int i = 0; i < pageViewDim.length; i++) {
                    String dim = pageViewDim[i];
                    String member = pageViewMember[i];
                    Set<String> realMembers = getRealMembers(modelId, modelNum, dim, member);
                    // If an Entity page dimension expands to a set containing the string "null",
                    // any entity is accepted. Otherwise the requested member must be in the
                    // expanded set.
                    if (("Entity".equals(dim) && realMembers.contains("null")) || realMembers.contains(dimMemberMap.get(dim))){
                        continue;
                    }
                    continue loop;
                }
            }
            DynamicObjectCollection rowColMembers = templateMember.getDynamicObjectCollection("rowcolinfo");
            boolean existFloat = false;
            String rowColDim = null;
            // A float row only records its dimension string for the spreadsheet check further
            // down. Each fixed row is matched as "Dim:Member" pairs joined by '#'.
            for(DynamicObject object : rowColMembers){
                boolean isFloat = object.getBoolean("isfloat");
                if (isFloat){
                    existFloat = true;
                    rowColDim = object.getString("dimension");
                    continue;
                }
                // Example: "Account:A1#Currency:EC" with Account=A1, Currency=CNY and isEC true
                // gives matchCount 2, which equals the pair count, so the row matches.
                String[] rowColMember = object.getString("member").split("#");
                int matchCount = 0;
                for (String member : rowColMember) {
                    String[] temp = member.split(":");
                    String dimension = temp[0];
                    if(isEC && "Currency".equals(dimension) && "EC".equals(temp[1])){
                        matchCount++;
                    }else if(temp[1].equals(dimMemberMap.get(temp[0]))){
                        matchCount++;
                    }else{
                        break;
                    }
                }
                // The first fully matching row returns at once, so the result holds at most one
                // template.
                if(matchCount == rowColMember.length){
                    DynamicObject template = templateMember.getDynamicObject("template");
                    matchTemplate.put(template.getLong("id"), template.getString("number")+"|"+template.getString("name"));
                    log.info("LinkQueryUtil getMatchTemplate -->spendtime");
                    return matchTemplate;
                }
            }
            // rowColDim holds the dimension string of the last float row seen. The template's
            // spreadsheet is parsed for those dimensions only.
            if(existFloat && rowColDim != null){
                String[] dims = rowColDim.split("\\|");
                TemplateModel t = TemplateServiceHelper.getTemplateModelById(templateMember.getLong("template.id"));
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(t.getRptData());
                List<Map<String, Set<String>>> members = SpreadMemUtil.analysisMemberFromSheet(sm, t, dims);
                for(Map<String, Set<String>> member : members){
                    // The actual currency is added beside EC so that the membership test below
                    // accepts the requested currency.
                    if(isEC && member.containsKey("Currency") && member.get("Currency").contains("EC")){
                        member.get("Currency").add(currency);
                    }
                    boolean flag = true;
                    for(Map.Entry<String, Set<String>> entry : member.entrySet()){
                        // An empty member set leaves that dimension unrestricted. A non-empty set
                        // must contain the requested member.
                        if (!entry.getValue().isEmpty() && !entry.getValue().contains(dimMemberMap.get(entry.getKey()))){
                            flag = false;
                            break;
                        }
                    }
                    if (flag) {
                        matchTemplate.put(t.getId(), t.getNumber() + "|" + t.getName());
                        log.info("LinkQueryUtil getMatchTemplate -->spendtime");
                        return matchTemplate;
                    }
                }
            }
        }
        log.info("LinkQueryUtil getMatchTemplate -->spendtime");
        return matchTemplate;
    }


    /**
     * 获取所有查看明细行和指定行都匹配的报表
     * @param modelId
     * @param dimMemberMap
     * @return
     */
    private static Set<Long> getMatchTemplate(long modelId, Map<String, String> dimMemberMap) {
        // The entity, scenario, year and period ids feed the permission and version lookups in
        // getTemplates.
        Map<String, Long> memberIdMap = getMemberNumIdMap(modelId, dimMemberMap);
        String currency = dimMemberMap.get("Currency");
        //币种编码换id
        if(currency != null){
            // The currency id is added because dealHavePermTemplates passes Currency to the
            // detail-view report query.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "Currency", currency);
            memberIdMap.put("Currency", node.getId());
        }
        //获取该场景下的所有模板
        List<TemplateModel> templates = getTemplates(modelId, memberIdMap, true);
        //判断哪张行列利用2的数据是符合的
        String[] dims = dimMemberMap.keySet().toArray(new String[0]);
        Set<Long> matchTemplate = new HashSet<Long>();
        for (TemplateModel t : templates) {
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(t.getRptData());
            List<Map<String, Set<String>>> members = SpreadMemUtil.analysisMemberFromSheet(sm, t, dims);
            for(Map<String, Set<String>> member : members){
                // Only member combinations that cover every requested dimension are considered.
                if(member.size() != dims.length){
                    continue;
                }
                boolean flag = true;
                for(Map.Entry<String, Set<String>> entry : member.entrySet()){
                    // An entry fails when its set is non-empty and lacks the requested member,
                    // unless it is a Currency set containing DC or EC. For example, Currency {EC}
                    // accepts any currency, while Account {A1,A2} rejects A3.
                    if (!entry.getValue().isEmpty() && (!"Currency".equals(entry.getKey()) || (!entry.getValue().contains("DC") && !entry.getValue().contains("EC"))) && !entry.getValue().contains(dimMemberMap.get(entry.getKey()))){
                        flag = false;
                        break;
                    }
                }
                if(flag){
                    // Unlike getMatchTemplates, every matching template is collected and there is
                    // no early return.
                    matchTemplate.add(t.getId());
                }
            }
        }
        return matchTemplate;
    }

    /**
     * 获取外延模型关联且有权限的报表
     * @param modelId
     * @param dimMemberMap
     * @return
     */
    private static Set<Long> getMatchTemplateForExtendModel(long modelId, Map<String, String> dimMemberMap, Long extendModelId) {
        // With fromCheckDetail false, candidates come from the templates assigned to the
        // organisation, not from the detail-view report list.
        Map<String, Long> memberIdMap = getMemberNumIdMap(modelId, dimMemberMap);
        //获取该场景下的所有模板
        List<TemplateModel> templates = getTemplates(modelId, memberIdMap, false);
        //外延模型关联的正向报表
        QFilter tempQFilter = new QFilter("model","=", modelId);
        tempQFilter.and("extmodel.id", "=", extendModelId);
        tempQFilter.and("template.usage","=",TemplateUsageEnum.FORWEAVE.getValue());
        Set<Long> refTemplates = QueryServiceHelper.query("bcm_extmodelref","id,template.id",tempQFilter.toArray())
                .stream().map(e->e.getLong("template.id")).collect(Collectors.toSet());

        Set<Long> matchTemplate = new HashSet<Long>();
        // Keeps only permitted, in-scenario templates that the extension model also references.
        for (TemplateModel t : templates) {
            if (refTemplates.contains(t.getId())){
                matchTemplate.add(t.getId());
            }
        }
        return matchTemplate;
    }

    
    /**
     * memberIdMap must contain Entity, Year, Period and Scenario ids. Unboxing a missing key into
     * a long throws NullPointerException.
     */
    private static List<TemplateModel> getTemplates(long modelId, Map<String, Long> memberIdMap, Boolean fromCheckDetail){
        Set<Long> havePermIds = new HashSet<>(16);
        long orgId = memberIdMap.get("Entity");
        dealHavePermTemplates(orgId, modelId, havePermIds, fromCheckDetail, memberIdMap);
        List<TemplateModel> result = new ArrayList<>(10);
        if (havePermIds.size() > 0) {
            long yearId = memberIdMap.get("Year");
            long periodId = memberIdMap.get("Period");
            long scenarioId = memberIdMap.get("Scenario");
            // Maps each permitted source template id to the template version that applies to the
            // given year and period.
            Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, havePermIds,true);
            // havePermIds is reused. From here on it holds the mapped version ids, not the source
            // ids.
            havePermIds.clear();
            havePermIds.addAll(source2Right.values());
            List<TemplateModel> templateModels = TemplateRangeService.getWholeTemplateModels(havePermIds);
            for(TemplateModel t : templateModels){
                // Templates whose scene member range excludes the scenario are left out of the
                // result.
                if (!TemplateRangeService.isInnerRange("bcm_scenemembertree", t, scenarioId)){
                    havePermIds.remove(t.getId());
                    continue;
                }
                result.add(t);
            }
        }
        return result;
    }

    /**
     * 目前确定的有权限的报表有两种 : 明细查看中的报表、有权限的报表
     * @param orgId
     * @param modelId
     * @param havePermIds
     * @param fromCheckDetail
     * @param memberIdMap
     */
    private static void dealHavePermTemplates(long orgId, Long modelId, Set<Long> havePermIds, Boolean fromCheckDetail, Map<String, Long> memberIdMap){
        Set<Long> templateIds = new HashSet<>();
        if(fromCheckDetail){
            //明细查看时取所取数公司目标版本的报表
            RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, memberIdMap.get("Entity"), memberIdMap.get("Scenario"), memberIdMap.get("Year"), memberIdMap.get("Period"), memberIdMap.get("Currency"), RequestContext.get().getCurrUserId(), null, false);
            Map<Long, ReportEditStatus> resultMap = TemplateUtil.getCommitReportCount(params);
            // If the entity has no entry or no templates, templateIds stays empty and nothing is
            // added.
            if(resultMap.get(orgId) != null){
                List<Long> templateIdsList = resultMap.get(orgId).getAllTemplates();
                if (templateIdsList.size() > 0) {
                    templateIds = new HashSet<>(templateIdsList);
                }
            }
        }else{
            templateIds = TemplateUtil.getTempDisOrgs(modelId, orgId, true);
        }
        // A user with root permission on the model receives every candidate template with no
        // further check.
        boolean ifUserHasRootPermByModel = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        if(ifUserHasRootPermByModel){
            havePermIds.addAll(templateIds);
            return;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId), RequestContext.get().getUserId());
        // Ids listed under key "1" are excluded. If that list is empty, every candidate is kept.
        List<Long> noPermIds = map.get("1");
        templateIds.forEach(e->{
            if(CollectionUtils.isEmpty(noPermIds) || !noPermIds.contains(e)){
                havePermIds.add(e);
            }
        });
    }


    /**
     * 维度成员编码换id
     * @param modelId
     * @param dimMemberMap
     * @return
     */
    private static Map<String, Long> getMemberNumIdMap(long modelId, Map<String, String> dimMemberMap) {
        // Only Entity, Scenario, Period and Year are resolved. Other keys, including Currency, are
        // ignored.
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String,Long> result = new HashMap<>(4);
        dimMemberMap.forEach((k,v)->{
            switch (k) {
                case "Entity":
                case "Scenario":
                case "Period":
                case "Year":
                {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, k, v);
                    result.put(k,node.getId());
                    break;
                }
                default:
                    break;
            }
        });
        return result;
    }



    /**
     * 获取满足条件的所有模板id
     * @param modelId
     * @param memberIdMap
     * @return
     */
    private static Set<Long> getTemplateIds(long modelId, Map<String, Long> memberIdMap) {
        //获取该场景周期年下有权限的模板id
        Set<Long> havePermIds = new HashSet<>(16);
        // As in getTemplates, Entity, Year and Period ids must be present in memberIdMap.
        long orgId = memberIdMap.get("Entity");
        dealHavePermTemplates(orgId, modelId, havePermIds, false, memberIdMap);
        Set<Long> result = new HashSet<>(10);
        if(havePermIds.size() > 0){
            long yearId = memberIdMap.get("Year");
            long periodId = memberIdMap.get("Period");
            // This overload takes no boolean flag, unlike the call in getTemplates.
            Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, havePermIds);
            havePermIds.clear();
            havePermIds.addAll(source2Right.values());
            // Returns the reused set itself, now holding the mapped version ids.
            return havePermIds;
        }
        return result;
    }

    /**
     * 获取查看明细行的成员
     * @param modelId
     * @param modelNum
     * @param dim
     * @param member
     * @return
     */
    private static Set<String> getRealMembers(long modelId, String modelNum, String dim, String member) {
        // The member string is either a single entry or several entries joined by '@'. Each entry
        // is a plain member number or "number#range".
        Set<String> result = new HashSet<>(16);
        List<String> memberInfo = new ArrayList<>(10);
        if(member.contains("@")){
            String[] mems = member.split("@");
            memberInfo.addAll(Arrays.asList(mems));
        }else{
            memberInfo.add(member);
        }

        memberInfo.forEach(m->{
            // A "number#range" entry is expanded through the dimension's member entity into the
            // set of member numbers for that range. For example, "E1@E2#3" yields E1 plus the
            // numbers returned for E2 with range value 3.
            if(m.contains("#")){
                String[] temp = m.split("#");
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, temp[0]);
                Set<String> numbers = QueryMemberDetailsHelper.queryMemberNumbersByRange(DimensionServiceHelper.getDimMembEntityNumByDimNum(dim),
                        node.getId(), node.getNumber(), Integer.parseInt(temp[1]), String.valueOf(modelId), DetailTypeEnum.OTHERS);
                result.addAll(numbers);
            }else{
                result.add(m);
            }
        });
        return result;
    }


    /**
     * 判断联查取数的成员是否都是叶子节点
     * @param modelNum
     * @param memberMap
     * @return
     */
    public static boolean isAllLeaf4DataTrace(String modelNum, Map<String, String> memberMap){
        // For the CSTE process the entity does not have to be a leaf. Every other member must be
        // one.
        boolean isCSTE = "CSTE".equals(memberMap.get("Process"));
        for(Map.Entry<String,String> entry : memberMap.entrySet()){
            // The lookup runs before the Entity skip, so the entity number is resolved even when
            // it is not checked.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, entry.getKey(), entry.getValue());
            if(isCSTE && "Entity".equals(entry.getKey())){
                continue;
            }
            if(!node.isLeaf()){
                return false;
            }
        }
        return true;
    }

    /**
     * 判断联查穿透的成员是否都是非组织维度叶子或存储节点
     * @param modelNum
     * @param memberMap
     * @return
     */
    public static boolean isStorage(String modelNum, Map<String, String> memberMap){
        // Entity is never checked. Any other member passes when it is a leaf or has STORAGE type.
        // An empty map returns true.
        for(Map.Entry<String,String> entry : memberMap.entrySet()){
            if("Entity".equals(entry.getKey())){
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, entry.getKey(), entry.getValue());
            if(node.isLeaf() || node.getStorageType() == StorageTypeEnum.STORAGE){
                continue;
            }
            return false;
        }
        return true;
    }

}

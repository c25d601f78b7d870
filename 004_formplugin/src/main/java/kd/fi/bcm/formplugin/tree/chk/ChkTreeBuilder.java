/*
 * Builds the organisation tree and the template-catalog tree used by the check pages, all through
 * static methods. getOrgTree queries org members for the model, year, period, scenario and
 * consolidation scheme, lets OrgServiceHelper handle non-merging orgs, removes members the user's
 * dimension permissions hide, and builds the nodes under an "all" root. getTempTree loads the
 * model's template catalogs and combines the model filter with the caller's filter. For users
 * without root permission on the model it also excludes templates they lack rights to, and it can
 * put a "no specific template" node first.
 */
package kd.fi.bcm.formplugin.tree.chk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ChkTreeBuilder extends TreeBuilder {
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    @SuppressWarnings("unchecked")
    private static DynamicObjectCollection getOrgTreeListCollection(Long modelid, String fyNum, Long yearId, Long scenarioId, Long periodId, Long cslschemeId, IPageCache pageCache,Object ...params){
        String yearNum = fyNum;
        // A zero period or model id becomes an empty string rather than "0". Comparing the Long to
        // 0 unboxes it, so a null id throws a NullPointerException.
        String _periodId = periodId==0?"":""+periodId;
        String modelId = modelid==0?"":""+modelid;
        // Only the first extra argument is read, and it is cast to a Pair of scheme id and string.
        // No extra arguments means a null scheme.
        Pair<Long,String> schemePair= params!=null && params.length>0 ?(Pair<Long,String>)params[0]:null;
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of(MODEL, modelId);
        param.set("period",_periodId);
        param.set("year",yearNum);
        param.set("scenario",scenarioId);
        param.setCslScheme(schemePair);
        DynamicObjectCollection doc = CslSchemeServiceHelper.getOrgDynamicObjectCollection(param);
        // Called here without a tree node, before permission filtering. getOrgTree calls it again
        // with the built root.
        OrgServiceHelper.dealNoMergeOrgs(doc, modelid, scenarioId, yearId, periodId, null);
        // Filters doc in place, so the collection returned holds only the members the user may
        // see.
        delOrgMemberPerm(doc, modelid, pageCache);
        return doc;
    }

    private static void delOrgMemberPerm(DynamicObjectCollection doc, Object modelId, IPageCache pageCache) {
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        // For models in the user's limited list, the method returns before touching doc or the
        // page cache.
        if(modelIds.contains(modelId))
            return;
        QFilter filter = new QFilter("model","=",modelId);
        // The model's entity member tree record gives the dimension whose permission set applies.
        // With no record, nothing is filtered and nothing is cached.
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_entitymembertree", "dimension", new QFilter[]{filter});
        if ( dimension == null) {
            return;
        }
        long dimensionId = dimension.getLong("dimension");
        PermissionService permService =PermissionServiceImpl.getInstance(LongUtil.toLong(modelId));
        PermPackageList perms = permService.getDimPermSet(dimensionId);
        // The permission set is stored as JSON under ORG_PERM_CACHE_KEY so later actions on the
        // same page can read it.
        pageCache.put(PermCacheKey.ORG_PERM_CACHE_KEY, SerializationUtils.toJsonString(perms));
        // The parent-child map is built before any removal, so memberCanShow judges each member
        // against the full hierarchy.
        Map<Long, List<Long>> relationMap =  MemberPermHelper.BuildPCRelation(doc);
        Iterator<DynamicObject> permIt = doc.iterator();
        while(permIt.hasNext()){
            DynamicObject dd = permIt.next();
            boolean flag = MemberPermHelper.memberCanShow(dd.getLong("id"),perms,relationMap);
            if(!flag){
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking doc.
                permIt.remove();
            }
        }
    }

    private static DynamicObjectCollection getTempTreeListCollection(long modelId){
        QFBuilder qfBuilder = new QFBuilder();
        // With modelId 0 no filter is added, so every template catalog is returned, ordered by
        // sequence.
        if (modelId!=0){
            qfBuilder.add(MODEL, "=", modelId);
            qfBuilder.add(TemplateCatalogTypeEnum.getTemplateCalcog());
        }
        return ReportListUtil.getCollection("bcm_templatecatalog", qfBuilder.toArray(),"sequence");
    }

    /**
     *     加载组织树
     */
    public static OrgTreeNode getOrgTree(Long modelId, String fyNum, Long yearId, Long scenarioId, Long period, Long cslschemeId, String showType, IPageCache pageCache,Object ...params) {
        DynamicObjectCollection rootNodeList = getOrgTreeListCollection(modelId,fyNum,yearId,scenarioId,period,cslschemeId,pageCache,params);
        OrgTreeNode root = new OrgTreeNode("root",ResManager.loadKDString("全部","ChkTreeBuilder_0",FI_BCM_FORMPLUGIN,new Object[0]));
        OrgTreeNode orgRoot = TreeBuilder.getOrgTree(rootNodeList, root, showType);
        OrgServiceHelper.dealNoMergeOrgs(rootNodeList, modelId, scenarioId, yearId, period,  orgRoot);
        return orgRoot;
    }

    /**
     * 加载模板目录树
     * @param hasNoneTemp     是否拥有''不区分模板"
     */
    public static TemplateTreeNode getTempTree(long modelId, String showType,boolean hasNoneTemp){
        // The MSN and OTHERWP template types are compared as strings, and only templates with
        // status '1' are kept.
        QFilter qf = new QFilter("templatetype","not in", Lists.newArrayList(TemplateTypeEnum.MSN.getType()+"",TemplateTypeEnum.OTHERWP.getType()+""));
        qf.and("status","=", '1');
        return getTempTree(modelId,showType,qf,hasNoneTemp);
    }

    /**
     * @param qFilter  其他附加过滤条件 不需要模型Id，因此命名为qFilter
     */
    public static TemplateTreeNode getTempTree(long modelId, String showType,QFilter qFilter,boolean hasNoneTemp) {
        DynamicObjectCollection rootNodeList = getTempTreeListCollection(modelId);
        TemplateTreeNode root = new TemplateTreeNode("root",ResManager.loadKDString("全部","ChkTreeBuilder_0",FI_BCM_FORMPLUGIN,new Object[0]));
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(MODEL,"=",modelId);
        qfBuilder.add(qFilter);
        // Users with root permission on the model see every template matching the model and caller
        // filters.
        boolean ifUserHasRootPermByModel = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        //如果无root权限 说明需要权限串 加载查询过滤条件
        if(!ifUserHasRootPermByModel){
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId), String.valueOf(RequestContext.getOrCreate().getCurrUserId()));
            // Ids under the "1" key of the permission map are excluded from the query. A null or
            // empty list adds no condition.
            List<Long> noPermIds = map.get("1");
            if(!CollectionUtils.isEmpty(noPermIds)){
                qfBuilder.add("id","not in",noPermIds);
            }
        }

        // qfBuilder::toArray is passed as a supplier, so the filter array includes the permission
        // condition added above.
        root = TreeBuilder.getTemplateTreeNew(rootNodeList, root, qfBuilder::toArray, showType, null);
        if(hasNoneTemp){
            // The node with id "1" and type "TemplateNone" goes in at index 0, so it always
            // appears before the catalog nodes.
            TemplateTreeNode child = new TemplateTreeNode("1",ResManager.loadKDString("不区分模板","ChkTreeBuilder_1",FI_BCM_FORMPLUGIN,new Object[0]),"TemplateNone",false);
            child.setParent((ITreeNode) root);
            root.getChildren().add(0,child);
        }
        // The root is marked opened so the tree first shows expanded.
        root.SetIsOpened(true);
        return root;
    }
}

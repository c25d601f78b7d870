/*
 * Static helpers that read a consolidation model's extends models and extended members through the
 * platform query and load services. Several entry points load a member's "entryentityasso"
 * entries: from a loaded object, by member ids, by member numbers, or by one number resolved
 * through the member cache. Each hands those entries to combMultiF7ByEntrys, which resolves every
 * entry to an id, name and number and appends a MultiF7Result to the caller's MultiF7Results.
 * initExtendsModels builds ExtendsModel objects from their field and dimension entries, and
 * compareAssoDimMembers tells whether incoming association items differ from a stored member's
 * entries. Apart from the two dimension lists filled once in the static block, no state is kept
 * between calls.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

public class ExtDataUtil {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ExtDataUtil.class);
    /**
     * Seven dimension numbers, entity through audit trail, added once by the static block; the
     * list is a public ArrayList, so callers see and share the same instance.
     */
    public static final List<String> fixDims = new ArrayList<>(10);
    public static final List<String> exceptDims;

    static {
        fixDims.add(DimTypesEnum.ENTITY.getNumber());
        fixDims.add(DimTypesEnum.SCENARIO.getNumber());
        fixDims.add(DimTypesEnum.YEAR.getNumber());
        fixDims.add(DimTypesEnum.PERIOD.getNumber());
        fixDims.add(DimTypesEnum.CURRENCY.getNumber());
        fixDims.add(DimTypesEnum.PROCESS.getNumber());
        fixDims.add(DimTypesEnum.AUDITTRIAL.getNumber());

        // Same numbers as fixDims except entity, so it holds six entries.
        exceptDims = new ArrayList<>(5);
        exceptDims.add(DimTypesEnum.SCENARIO.getNumber());
        exceptDims.add(DimTypesEnum.YEAR.getNumber());
        exceptDims.add(DimTypesEnum.PERIOD.getNumber());
        exceptDims.add(DimTypesEnum.CURRENCY.getNumber());
        exceptDims.add(DimTypesEnum.PROCESS.getNumber());
        exceptDims.add(DimTypesEnum.AUDITTRIAL.getNumber());
    }

    /**
     *
     * @param modelid
     * @return Map<String, String>:{num1:name1, ...}
     */
    public static Map<String, String> getAllDisableEXTModel(long modelid) {
        // Keyed by extends model number and holding the name of every extends model of the given
        // model whose enable flag is false; empty when all are enabled or none exist.
        Map<String, String> num2Names = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelid);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_extendsmodel",
                "number,name,enable",qfBuilder.toArray());
        for (DynamicObject extModel : doc) {
            if (!extModel.getBoolean("enable")){
                num2Names.put(extModel.getString("number"), extModel.getString("name"));
            }
        }
        return num2Names;
    }

    /**
     * 获取所有被合并的group
     * @param modelid
     * @return
     */
    public static List<String> getExtInMergeGroups(long modelid){
        // Numbers of bcm_structofextend rows of the model with isparticipmerge set, in the order
        // the query returns them.
        List<String> extInMergeGroups = new ArrayList<>(16);

        QFilter modelQF = new QFilter("model.id", "=", modelid);

        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_structofextend",
                "number,isparticipmerge",
                new QFilter[]{modelQF});
        for (DynamicObject extModel : doc) {
            if (extModel.getBoolean("isparticipmerge")){
                extInMergeGroups.add(extModel.getString("number"));
            }
        }
        return extInMergeGroups;
    }

    public static Map<Long, ExtendsModel> initExtendsModels(Set<Long> ids){
        // A null or empty id set returns an empty map without touching the database.
        if (CollectionUtils.isEmpty(ids)) {
            return new HashMap<>();
        }
        Map<Long, ExtendsModel> map = new HashMap<>(ids.size());
        // 获取扩展模型
        DynamicObject[] extendsmodels = BusinessDataServiceHelper.load(ids.toArray(new Object[0]),
                MetadataServiceHelper.getDataEntityType("bcm_extendsmodel"));
        // 抽取扩展模型字段分录
        DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield", "id,extmodelid,extfield,sequence,isnecessary,uniquecheck",
                new QFilter[]{new QFilter("extmodelid", "in", ids)},
                "sequence,extfield.number");

        // 抽取扩展模型维度分录
        DynamicObject[] extmodeldim = BusinessDataServiceHelper.load("bcm_extmodeldim", "id,extmodelid,dimension,sequence,isnecessary,uniquecheck",
                new QFilter[]{new QFilter("extmodelid", "in", ids)},
                "sequence");
        // 按扩展模型id分组
        Map<Long, List<DynamicObject>> groupFields = Arrays.stream(extmodelfield).collect(Collectors.groupingBy(s -> s.getLong("extmodelid")));
        // groupingBy keeps encounter order inside each group, so each model's field entries stay
        // sorted by sequence then field number, and its dimension entries by sequence, as the
        // loads ordered them.
        Map<Long, List<DynamicObject>> groupDims = Arrays.stream(extmodeldim).collect(Collectors.groupingBy(s -> s.getLong("extmodelid")));
        // One ExtendsModel per loaded row; requested ids that load nothing are simply absent from
        // the map, and models without entries get empty lists so initData never receives null.
        for (DynamicObject extendsmodel: extendsmodels){
            ExtendsModel extendsModel = new ExtendsModel();
            Long extModelId = extendsmodel.getLong("id");
            // 初始化对象
            extendsModel.initData(extendsmodel, groupFields.get(extModelId) == null ? Lists.newArrayList() : groupFields.get(extModelId)
                    , groupDims.get(extModelId) == null ? Lists.newArrayList() : groupDims.get(extModelId));

            map.put(extModelId, extendsModel);
        }

        return map;
    }

    /**
     * 获取扩展成员的多F7值
     * @param dy
     * @return
     */
    public static MultiF7Results getMultiF7Value(DynamicObject dy, long modelId) {
        MultiF7Results results = new MultiF7Results();
        // A null member or one without association entries gives empty results; unlike the lookups
        // by id or number, no dimension object is set on the results here.
        if (dy == null) {
            return results;
        }
        DynamicObjectCollection entryDys = dy.getDynamicObjectCollection("entryentityasso");
        if (entryDys.size() == 0) {
            return results;
        }

        combMultiF7ByEntrys(entryDys, modelId, results);

        return results;
    }

    /**
     * 根据扩展成员id获取多F7值
     * @param extMemberIds
     * @return
     */
    public static Map<Long, MultiF7Results> getMultiF7ValueByExtMemIds(List<Long> extMemberIds, long modelId) {
        Map<Long, MultiF7Results> results = new HashMap<>(16);
        // An empty id list or a model id of 0 is logged as an error and yields an empty map.
        if (CollectionUtils.isEmpty(extMemberIds) || modelId == 0) {
            LOG.error(String.format("param is error, extMember: %s; modelId：%s", extMemberIds, modelId));
            return results;
        }

        // 查询扩展成员信息
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
        // The full bcm_structofextend type is taken from a blank new object so that load fetches
        // every field, entries included; ids that match nothing are left out.
        DynamicObject[] extMemDys = BusinessDataServiceHelper.load(extMemberIds.toArray(), dynamicObject.getDynamicObjectType());
        if (extMemDys.length == 0) {
            return results;
        }

        for (DynamicObject extMemDy : extMemDys) {
            MultiF7Results multiF7Results = new MultiF7Results();
            DynamicObjectCollection entryDys = extMemDy.getDynamicObjectCollection("entryentityasso");
            // Members with no entries get no key at all, so callers must treat a missing key as
            // "no associated members".
            if (CollectionUtils.isEmpty(entryDys)) {
                // 扩展成员中没有配置维度成员值
                continue;
            }
            combMultiF7ByEntrys(entryDys, modelId, multiF7Results);
            // The first entry's dimension stands for the whole member, since all entries of one
            // member are expected to share it.
            multiF7Results.setDimDy(entryDys.get(0).getDynamicObject("assodim"));
            results.put(extMemDy.getLong("id"), multiF7Results);
        }
        return results;
    }

    /**
     * 根据扩展成员number获取多F7值
     * @param extMembers
     * @return
     */
    public static Map<String, MultiF7Results> getMultiF7ValueByExtMems(List<String> extMembers, long modelId) {
        Map<String, MultiF7Results> results = new HashMap<String, MultiF7Results> (16);
        if (CollectionUtils.isEmpty(extMembers) || modelId == 0) {
            LOG.error(String.format("param is error, extMember: %s; modelId：%s", extMembers, modelId));
            return results;
        }

        // 查询扩展成员信息
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("number", "in", extMembers);
        // Only the member number and the entry fields that combMultiF7ByEntrys and setDimDy read
        // are loaded; the map is keyed by number, and a later row with the same number replaces an
        // earlier one.
        DynamicObject[] extMemDys = BusinessDataServiceHelper.load("bcm_structofextend",
                                                                   "number, entryentityasso, entryentityasso.assodim, " +
                                                                           "entryentityasso.assomem, " +
                                                                           "entryentityasso.dproperty, entryentityasso.scope, " +
                                                                           "entryentityasso.subtype",
                                                                   qf.toArray());
        if (extMemDys.length == 0) {
            return results;
        }

        for (DynamicObject extMemDy : extMemDys) {
            MultiF7Results multiF7Results = new MultiF7Results();
            DynamicObjectCollection entryDys = extMemDy.getDynamicObjectCollection("entryentityasso");
            if (CollectionUtils.isEmpty(entryDys)) {
                // 扩展成员中没有配置维度成员值
                continue;
            }
            combMultiF7ByEntrys(entryDys, modelId, multiF7Results);
            multiF7Results.setDimDy(entryDys.get(0).getDynamicObject("assodim"));
            results.put(extMemDy.getString("number"), multiF7Results);
        }
        return results;
    }

    /**
     * 根据扩展成员number获取多F7值
     * @param extMember
     * @return
     */
    public static MultiF7Results getMultiF7ValueByExtMem(String extMember, long modelId) {
        MultiF7Results results = new MultiF7Results();
        if (extMember == null || modelId == 0) {
            LOG.error(String.format("param is error, extMember: %s; modelId：%s", extMember, modelId));
            return results;
        }

        // The number is resolved to an id through the MemberReader cache under the model's number
        // and the extends dimension; NotFoundTreeNode is a sentinel compared by identity.
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
                DimEntityNumEnum.EXTENDS.getNumber(), extMember);
        if (memberByNumber == IDNumberTreeNode.NotFoundTreeNode) {
            LOG.error("the member was not found");
            return results;
        }
        DynamicObject extMemDy = BusinessDataServiceHelper.loadSingle(memberByNumber.getId(), "bcm_structofextend");
        DynamicObjectCollection entryDys = extMemDy.getDynamicObjectCollection("entryentityasso");

        // A member without entries returns results with neither items nor a dimension object.
        if (CollectionUtils.isEmpty(entryDys)) {
            return results;
        }
        combMultiF7ByEntrys(entryDys, modelId, results);
        results.setDimDy(entryDys.get(0).getDynamicObject("assodim"));

        return results;
    }

    /**
     * 通过entrys组装多F7
     * @param entryDys
     */
    public static void combMultiF7ByEntrys(DynamicObjectCollection entryDys, long modelId, MultiF7Results results) {
        // Requires a non-empty collection: the first entry's dimension supplies "membermodel", the
        // entity that every subtype "0" entry is looked up in.
        String entityName = entryDys.get(0).getDynamicObject("assodim").getString("membermodel");
        // Subtype "0" entries point at dimension members and subtype "1" entries at
        // bcm_definedpropertyvalue rows; entries of any other subtype trigger no query.
        Map<String, List<DynamicObject>>  type2Mems = entryDys.stream().collect(Collectors.groupingBy(x->x.getString("subtype")));
        List<DynamicObject> memDys = type2Mems.get("0");
        List<DynamicObject> dproDys = type2Mems.get("1");

        // Both lookups fill this one id-keyed map, so a property value row replaces a member row
        // that has the same id.
        Map<Long, DynamicObject> id2Dy = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(memDys)) {
            // Collecting into a set sends each distinct id once, and the model filter keeps out
            // ids of other models.
            Set<Long> assomem = memDys.stream().map(x->x.getLong("assomem")).collect(Collectors.toSet());
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("id", "in", assomem);
            DynamicObjectCollection members = QueryServiceHelper.query(entityName,
                    "id, name, number", qf.toArray());
            members.forEach(ele->{
                DynamicObject object = id2Dy.put(ele.getLong("id"), ele);
            });
        }

        if (CollectionUtils.isNotEmpty(dproDys)) {
            Set<Long> assodproId = dproDys.stream().map(x->x.getLong("assomem")).collect(Collectors.toSet());
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("id", "in", assodproId);
            DynamicObjectCollection proDys = QueryServiceHelper.query("bcm_definedpropertyvalue",
                    "id, name, number", qf.toArray());
            proDys.forEach(ele->{
                DynamicObject object = id2Dy.put(ele.getLong("id"), ele);
            });
        }

        // Items are added in the order of entryDys, whatever their subtype, so the result order
        // matches the stored entry order.
        List<MultiF7Result> list = results.getList();
        for (DynamicObject entryDy : entryDys) {
            MultiF7Result multiF7 = new MultiF7Result();
            String subtype = entryDy.getString("subtype");
            long assomenId = entryDy.getLong("assomem");

            // Id and scope are filled before the lookup, but an entry that is skipped below is
            // never added to the list.
            multiF7.setId(assomenId);
            multiF7.setScope(entryDy.getInt("scope"));


            // An entry whose assomem was not found by either query, for example when it belongs
            // to another model, is skipped.
            DynamicObject assoDy = id2Dy.get(assomenId);
            if (assoDy == null) {
                continue;
            }
            String name = assoDy.getString("name");
            String number = assoDy.getString("number");
            // A property value is shown with its property as prefix and the property id as pid;
            // property "Color" with value "Red" gives name "Color:Red", and the numbers are joined
            // the same way.
            if ("1".equals(subtype)) {
                multiF7.setPid(entryDy.getDynamicObject("dproperty").getLong("id"));
                multiF7.setName(entryDy.getDynamicObject("dproperty").getString("name")  + ":" + name);
                multiF7.setNumber(entryDy.getDynamicObject("dproperty").getString("number") + ":" + number);
            } else {
                multiF7.setName(name);
                multiF7.setNumber(number);
            }
            list.add(multiF7);
        }
    }

    /**
     * 比较多F7维成员是否一致
     * @param newAssos 前端传入多F7成员
     * @param oldMem 存储的扩展成员
     * @return true-维成员不同
     */
    public static boolean compareAssoDimMembers(List<Map<String, String>> newAssos, DynamicObject oldMem) {
        // Returns true when the stored entries and the incoming items differ, false when they
        // match.
        DynamicObjectCollection entryAssos = oldMem.getDynamicObjectCollection("entryentityasso");
        // Null or empty on both sides counts as equal, e.g. no stored entries and an empty
        // incoming list give false.
        if ((entryAssos == null || entryAssos.size() == 0) && (newAssos == null || newAssos.size() == 0)) {
            return Boolean.FALSE;
        }
        // A null on one side only, or different sizes such as 2 stored entries against 3 incoming
        // items, is reported as different without looking at members.
        if ((entryAssos == null && newAssos != null) || (entryAssos != null && newAssos == null)
                || (entryAssos != null && newAssos != null && entryAssos.size() != newAssos.size())) {
            return Boolean.TRUE;
        }

        // Every stored entry must match the dimId of the first incoming item, and its member id
        // must be among the incoming ids.
        if (entryAssos != null) {
            // Incoming ids are strings, so each stored assomem is compared through String.valueOf;
            // because a set is used, stored ids [1,1] and incoming ids [1,2] of the same dimension
            // compare as equal.
            Set<String> newMemIds = newAssos.stream().map(x -> x.get("id")).collect(Collectors.toSet());
            for (DynamicObject ele : entryAssos) {
                String dimId = ele.getDynamicObject("assodim").getString("id");
                if (!StringUtils.equals(newAssos.get(0).get("dimId"), dimId) || !newMemIds.contains(String.valueOf(ele.getLong("assomem")))) {
                    return Boolean.TRUE;
                }
            }
        }

        return Boolean.FALSE;
    }
}

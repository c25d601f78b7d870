package kd.fi.bcm.common.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.cache.strategy.MemberQueryStrategy;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Reads models, dimensions and dimension members from the stored entities bcm_model,
 * bcm_dimension and the member entities; member trees are kept in the dimension member cache.
 */
public class MemberReader {

    /**
     * 0 when no model has the number.
     */
    public static Long findModelIdByNum(String modelNum) {
        // One query per call, with nothing cached. 0 also serves as the answer for an unknown
        // model.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[]{new QFilter("number", "=", modelNum)});
        return model == null ? 0L : model.getLong("id");
    }

    public static String findModelNumberById(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        return model == null ? null : model.getString("number");
    }

    /**
     * null when no dimension has the id.
     */
    public static String getDimensionNumById(Long dimId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter[]{new QFilter("id", "=", dimId)});
        return dim == null ? null : dim.getString("number");
    }

    /**
     * The member entity that the model's dimension names; a dimension without one uses the preset
     * entity of its number.
     */
    public static String getEntityNumberByDim(String modelNum, String dimNum) {
        QFilter filter = new QFilter("model.number", "=", modelNum).and(new QFilter("number", "=", dimNum));
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{filter});
        // An empty membermodel counts as none, so the preset entity for the dimension number is
        // used.
        if (dim != null && StringUtils.isNotEmpty(dim.getString("membermodel"))) {
            return dim.getString("membermodel");
        }
        return DimEntityNumEnum.getEntieyNumByNumber(dimNum);
    }

    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityName, long modelId) {
        // An unknown model id gives a null model number, which is passed on as it is.
        return getAllNodeFromCache(entityName, findModelNumberById(modelId));
    }

    /**
     * All members of the entity in the model, keyed by id; loaded once into the dimension member
     * cache under the same key that reloadLocalCache and the invalidations use.
     */
    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityName, String modelNum) {
        // The strategy is picked by the entity and by the dimension number that the preset table
        // maps it back to.
        return GlobalCacheServiceHelper.getOrLoadAboutDim(modelNum, entityName,
                () -> MemberQueryStrategy.getStrategy(entityName, DimEntityNumEnum.getNumberByEntieyNum(entityName)).getAllNodes(modelNum));
    }

    /**
     * 0 when the model has no dimension of that number.
     */
    public static Long getDimensionIdByNum(Long modelId, String dimNum) {
        // This filters by model id, unlike the lookups that go by model number.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", dimNum));
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter});
        return dim == null ? 0L : dim.getLong("id");
    }

    /**
     * Short number -> number of every dimension of the model.
     */
    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
        Map<String, String> result = new HashMap<>(16);
        QueryServiceHelper.query("bcm_dimension", "number,shortnumber", new QFilter[]{new QFilter("model.number", "=", modelNum)})
                .forEach(dim -> result.put(dim.getString("shortnumber"), dim.getString("number")));
        return result;
    }

    /**
     * The numbers of the custom properties defined on the model's dimension.
     */
    public static Set<String> getDimensionProp(String modelNum, String dimNum) {
        // Three lookups in turn: the model id, the dimension id, then that dimension's property
        // list.
        return DimPropList.getDimPropList(getDimensionIdByNum(findModelIdByNum(modelNum), dimNum)).getPropList();
    }

    /**
     * The members of one dimension of the model; the user-defined dimensions share one entity, so
     * their members are told apart by their dimension.
     */
    public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNum, String modelNum) {
        String entityName = getEntityNumberByDim(modelNum, dimNum);
        Collection<IDNumberTreeNode> nodes = getAllNodeFromCache(entityName, modelNum).values();
        if (DimEntityNumEnum.EXTENDS.getEntityNum().equals(entityName)) {
            // Here the members are filtered into a new list. For other entities the cached
            // collection itself is returned, not a copy.
            return nodes.stream().filter(node -> dimNum.equals(node.getDimNumber())).collect(Collectors.toList());
        }
        return nodes;
    }

    private static IDNumberTreeNode findMember(String modelNum, String dimNum, Predicate<IDNumberTreeNode> test) {
        // The first match in the cached map's order is taken. Shared members repeat a number, so
        // which copy comes back follows that order.
        return getAllNodeByDimNum(dimNum, modelNum).stream().filter(test).findFirst().orElse(IDNumberTreeNode.NotFoundTreeNode);
    }

    public static IDNumberTreeNode findMemberByNumber(String modelNum, String dimNum, String number) {
        return findMember(modelNum, dimNum, node -> node.getNumber().equals(number));
    }

    /**
     * The member of the dimension whose number equals number ignoring case; null when there is none.
     */
    public static IDNumberTreeNode findMemberByIgnorCaseNumber(String modelNum, String dimNum, String number) {
        IDNumberTreeNode node = findMember(modelNum, dimNum, n -> n.getNumber().equalsIgnoreCase(number));
        // Unlike the other lookups, a miss here gives null rather than NotFoundTreeNode.
        return node == IDNumberTreeNode.NotFoundTreeNode ? null : node;
    }

    public static IDNumberTreeNode findMemberByLongNumber(String modelNum, String dimNum, String longNumber) {
        // equals is called on the argument, so a member without a long number never matches, and a
        // null argument throws.
        return findMember(modelNum, dimNum, node -> longNumber.equals(node.getLongNumber()));
    }

    public static IDNumberTreeNode findMemberById(String modelNum, String entityName, Long id) {
        IDNumberTreeNode node = getAllNodeFromCache(entityName, modelNum).get(id);
        return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
    }

    public static boolean isExistMember(String modelNum, String dimNum, String number) {
        return findMemberByNumber(modelNum, dimNum, number) != IDNumberTreeNode.NotFoundTreeNode;
    }

    /**
     * Whether child is a leaf member at or below parent.
     */
    public static boolean isBase(String modelNum, String dimNum, String child, String parent) {
        for (IDNumberTreeNode node : getAllNodeByDimNum(dimNum, modelNum)) {
            // A shared leaf stands under several parents, so each copy is tried. The child also
            // matches itself, so equal numbers give true. E.g. leaf E03 shared under E01 and E02:
            // parent E02 gives true.
            if (!node.getNumber().equals(child) || !node.isLeaf()) {
                continue;
            }
            for (IDNumberTreeNode up = node; up != null; up = up.getParent()) {
                if (up.getNumber().equals(parent)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The id of the model with that show number; 0 when there is none.
     */
    public static Long findModelIdByShowNum(String showNumber) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[]{new QFilter("shownumber", "=", showNumber)});
        return model == null ? 0L : model.getLong("id");
    }

    public static IDNumberTreeNode findCurrencyMemberById(String modelNum, Long id) {
        return findMemberById(modelNum, DimEntityNumEnum.CURRENCY.getEntityNum(), id);
    }

    /**
     * The id of the org's base member: a shared org gives the org it shares, any other org its own id.
     */
    public static Long change2BaseMember(String modelNum, Long entityId) {
        IDNumberTreeNode org = findEntityMemberById(modelNum, entityId);
        // An unknown id gives NotFoundTreeNode, which is not shared, so the id comes back
        // unchanged.
        return org.isShare() ? org.getBaseTreeNode().getId() : entityId;
    }

    /**
     * The dimension row (id, number, name, membermodel, fieldmapped, model); null when no dimension has the id.
     */
    public static DynamicObject getDimensionDynById(Long dimId) {
        return QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel,fieldmapped,model", new QFilter[]{new QFilter("id", "=", dimId)});
    }

    /**
     * The number of the model with that show number; null when there is none.
     */
    public static String findModelNumberByShowNum(String showNumber) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("shownumber", "=", showNumber)});
        return model == null ? null : model.getString("number");
    }

    /**
     * Short number -> sequence of every dimension of the model.
     */
    public static Map<String, Integer> getMemberShortNum2Dseq(String modelNum) {
        Map<String, Integer> result = new HashMap<>(16);
        QueryServiceHelper.query("bcm_dimension", "shortnumber,dseq", new QFilter[]{new QFilter("model.number", "=", modelNum)})
                .forEach(dim -> result.put(dim.getString("shortnumber"), dim.getInt("dseq")));
        return result;
    }

    /**
     * Number -> sequence of every dimension of the model.
     */
    public static Map<String, Integer> getMemberNum2Dseq(String modelNum) {
        Map<String, Integer> result = new HashMap<>(16);
        QueryServiceHelper.query("bcm_dimension", "number,dseq", new QFilter[]{new QFilter("model.number", "=", modelNum)})
                .forEach(dim -> result.put(dim.getString("number"), dim.getInt("dseq")));
        return result;
    }

    /**
     * The model's show number; null when no model has the id.
     */
    public static String findModelSNumberById(Long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "shownumber", new QFilter[]{new QFilter("id", "=", modelId)});
        return model == null ? null : model.getString("shownumber");
    }

    public static String findDMModelSNumberById(long modelId) {
        // Gives the same result as findModelSNumberById.
        return findModelSNumberById(modelId);
    }

    public static IDNumberTreeNode findProcessMemberById(String modelNum, Long id) {
        return findMemberById(modelNum, DimEntityNumEnum.PROCESS.getEntityNum(), id);
    }

    /**
     * Whether the model has the audit trail dimension.
     */
    public static boolean isExistAuditTrailDimension(String modelNum) {
        // Two queries: first the model id, then the dimension. A 0 from either means the dimension
        // is absent.
        return getDimensionIdByNum(findModelIdByNum(modelNum), DimTypesEnum.AUDITTRIAL.getNumber()) != 0;
    }

    public static boolean isExistAuditTrailDimension(long modelId) {
        return getDimensionIdByNum(modelId, DimTypesEnum.AUDITTRIAL.getNumber()) != 0;
    }

    /**
     * Whether the model has the change type dimension.
     */
    public static boolean isExistChangeTypeDimension(long modelId) {
        return getDimensionIdByNum(modelId, DimTypesEnum.CHANGETYPE.getNumber()) != 0;
    }

    public static boolean isExistChangeTypeDimension(String modelNum) {
        return isExistChangeTypeDimension(findModelIdByNum(modelNum));
    }

    /**
     * The numbers of the members of the entity in the model with those ids, in the order of the
     * ids; unknown ids are left out.
     */
    public static List<String> change2MemberNumsById(long modelId, String entityName, List<Long> ids) {
        Map<Long, IDNumberTreeNode> nodes = getAllNodeFromCache(entityName, modelId);
        // The result follows the order of the ids, and duplicate ids give duplicate numbers.
        return ids.stream().map(nodes::get).filter(java.util.Objects::nonNull).map(IDNumberTreeNode::getNumber)
                .collect(Collectors.toList());
    }

    /**
     * The members of the dimension with the given ids, in the order of the ids; unknown ids are left out.
     */
    public static List<IDNumberTreeNode> getSomeNodeByDimNum(String dimNum, String modelNum, List<Long> ids) {
        Map<Long, IDNumberTreeNode> nodes = getAllNodeFromCache(getEntityNumberByDim(modelNum, dimNum), modelNum);
        // Unknown ids are dropped and duplicates stay.
        return ids.stream().map(nodes::get).filter(java.util.Objects::nonNull).collect(Collectors.toList());
    }

    public static IDNumberTreeNode findMemberById(Long modelId, String entityName, Long id) {
        return findMemberById(findModelNumberById(modelId), entityName, id);
    }

    public static IDNumberTreeNode findEntityMemberById(Long modelId, Long id) {
        return findMemberById(modelId, DimEntityNumEnum.ENTITY.getEntityNum(), id);
    }

    public static IDNumberTreeNode findEntityMemberById(String modelNum, Long id) {
        return findMemberById(modelNum, DimEntityNumEnum.ENTITY.getEntityNum(), id);
    }

    public static IDNumberTreeNode findScenaMemberById(Long modelId, Long id) {
        return findMemberById(modelId, DimEntityNumEnum.SCENARIO.getEntityNum(), id);
    }

    public static IDNumberTreeNode findScenaMemberById(String modelNum, Long id) {
        return findMemberById(modelNum, DimEntityNumEnum.SCENARIO.getEntityNum(), id);
    }

    public static IDNumberTreeNode findFyMemberById(Long modelId, Long id) {
        return findMemberById(modelId, DimEntityNumEnum.YEAR.getEntityNum(), id);
    }

    public static IDNumberTreeNode findPeriodMemberById(Long modelId, Long id) {
        return findMemberById(modelId, DimEntityNumEnum.PERIOD.getEntityNum(), id);
    }

    public static IDNumberTreeNode findFyMemberById(String modelNum, Long id) {
        return findMemberById(modelNum, DimEntityNumEnum.YEAR.getEntityNum(), id);
    }

    public static IDNumberTreeNode findPeriodMemberById(String modelNum, Long id) {
        return findMemberById(modelNum, DimEntityNumEnum.PERIOD.getEntityNum(), id);
    }

    public static IDNumberTreeNode findEntityMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.ENTITY.getNumber(), number);
    }

    /**
     * Every entity member with the number (a shared member stands once under each parent) that
     * passes the test.
     */
    public static List<IDNumberTreeNode> findEntityMemberByPredicate(String modelNum, String number, Predicate<IDNumberTreeNode> test) {
        // Unlike findEntityMemberByNum, this returns every copy, not only the first.
        return getAllNodeByDimNum(DimEntityNumEnum.ENTITY.getNumber(), modelNum).stream()
                .filter(node -> node.getNumber().equals(number) && test.test(node)).collect(Collectors.toList());
    }

    public static IDNumberTreeNode findScenaMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.SCENARIO.getNumber(), number);
    }

    public static IDNumberTreeNode findFyMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.YEAR.getNumber(), number);
    }

    public static IDNumberTreeNode findPeriodMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.PERIOD.getNumber(), number);
    }

    public static IDNumberTreeNode findProcessMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.PROCESS.getNumber(), number);
    }

    public static IDNumberTreeNode findCurrencyMemberByNum(String modelNum, String number) {
        return findMemberByNumber(modelNum, DimEntityNumEnum.CURRENCY.getNumber(), number);
    }

    /**
     * Short number ("CT", "AT") -> "number;name" of every dimension of the model.
     */
    public static Map<String, String> getDimensionNumber2nameMap(String modelNum) {
        Map<String, String> result = new LinkedHashMap<>(16);
        // Rows are sorted by dseq, and the LinkedHashMap keeps that order. A short number that
        // occurs twice keeps the later row.
        QueryServiceHelper.query("bcm_dimension", "shortnumber,number,name", new QFilter[]{new QFilter("model.number", "=", modelNum)}, "dseq")
                .forEach(dim -> result.put(dim.getString("shortnumber"), dim.getString("number") + ";" + dim.getString("name")));
        return result;
    }

    /**
     * Number -> row (id, number, name, shortnumber) of every dimension of the model, in dimension order.
     */
    public static Map<String, DynamicObject> getDimDyoByModelId(long modelId) {
        Map<String, DynamicObject> result = new LinkedHashMap<>(16);
        // Keyed by number, so the dimension order from getDimeId2Dyn is kept.
        getDimeId2Dyn(modelId).values().forEach(dim -> result.put(dim.getString("number"), dim));
        return result;
    }

    /**
     * Number -> name of every dimension of the model, in dimension order.
     */
    public static Map<String, String> getDimNumberMapNameById(Long modelId) {
        Map<String, String> result = new LinkedHashMap<>(16);
        getDimeId2Dyn(modelId).values().forEach(dim -> result.put(dim.getString("number"), dim.getString("name")));
        return result;
    }

    /**
     * The model's dimension rows (id, number, name, shortnumber) by id, in dimension order.
     */
    public static Map<Long, DynamicObject> getDimeId2Dyn(Long modelId) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>(16);
        // Ordered by dseq. The maps built from this one keep that order.
        QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")
                .forEach(dim -> result.put(dim.getLong("id"), dim));
        return result;
    }

    /**
     * Number -> name of the model's user-defined dimensions.
     */
    public static Map<String, String> getUsetDefineDimNumberMapNameById(Long modelId) {
        Map<String, String> result = new LinkedHashMap<>(16);
        getDimeId2Dyn(modelId).values().stream()
                .filter(dim -> DimEntityNumEnum.EXTENDS.getEntityNum().equals(DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"))))
                .forEach(dim -> result.put(dim.getString("number"), dim.getString("name")));
        return result;
    }

    /**
     * The data type of each member of the entity in the model (for user-defined members, those of
     * the dimension only), keyed "dimNum_number"; an enum-typed member adds its enum item's type
     * under "dimNum_number_item". Members without a data type are left out.
     */
    public static Map<String, DataTypeEnum> getMemberDataType(Long modelId, String entityName, String dimNum) {
        Map<String, DataTypeEnum> result = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        // Members of user-defined dimensions share one entity, so the dimension narrows them down.
        if (DimEntityNumEnum.EXTENDS.getEntityNum().equals(entityName)) {
            filter.and(new QFilter("dimension.number", "=", dimNum));
        }
        for (DynamicObject row : QueryServiceHelper.query(entityName, "number,datatype,enumitem.datatype as itemtype", new QFilter[]{filter})) {
            DataTypeEnum type = DataTypeEnum.valueOfBy(row.getString("datatype"));
            // Skips both an empty code and a code that valueOfBy does not know.
            if (StringUtils.isEmpty(row.getString("datatype")) || type == null) {
                continue;
            }
            // E.g. dimension "D1" and member "A01" give "D1_A01"; an enum member also adds
            // "D1_A01_item".
            String key = dimNum + "_" + row.getString("number");
            result.put(key, type);
            if (type == DataTypeEnum.ENUMTP) {
                // The item entry can hold null when the item's type is not a known code.
                result.put(key + "_item", DataTypeEnum.valueOfBy(row.getString("itemtype")));
            }
        }
        return result;
    }

    /**
     * The numbers of the dimension's members that merging does not write: the stored leaf members
     * that data is entered on.
     */
    public static Set<String> getNoMergeMembers(String modelNum, String dimNum) {
        // Both conditions are needed, so a shared leaf or a leaf that is not stored is left out.
        return getAllNodeByDimNum(dimNum, modelNum).stream()
                .filter(node -> node.isLeaf() && node.getStorageType() == StorageTypeEnum.STORAGE)
                .map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
    }
}

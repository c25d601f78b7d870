package kd.fi.bcm.common.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.cache.strategy.MemberQueryStrategy;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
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
        if (dim != null && StringUtils.isNotEmpty(dim.getString("membermodel"))) {
            return dim.getString("membermodel");
        }
        return DimEntityNumEnum.getEntieyNumByNumber(dimNum);
    }

    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityName, long modelId) {
        return getAllNodeFromCache(entityName, findModelNumberById(modelId));
    }

    /**
     * All members of the entity in the model, keyed by id; loaded once into the dimension member
     * cache under the same key that reloadLocalCache and the invalidations use.
     */
    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityName, String modelNum) {
        return GlobalCacheServiceHelper.getOrLoadAboutDim(modelNum, entityName,
                () -> MemberQueryStrategy.getStrategy(entityName, DimEntityNumEnum.getNumberByEntieyNum(entityName)).getAllNodes(modelNum));
    }

    /**
     * 0 when the model has no dimension of that number.
     */
    public static Long getDimensionIdByNum(Long modelId, String dimNum) {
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
            return nodes.stream().filter(node -> dimNum.equals(node.getDimNumber())).collect(Collectors.toList());
        }
        return nodes;
    }

    private static IDNumberTreeNode findMember(String modelNum, String dimNum, Predicate<IDNumberTreeNode> test) {
        return getAllNodeByDimNum(dimNum, modelNum).stream().filter(test).findFirst().orElse(IDNumberTreeNode.NotFoundTreeNode);
    }

    public static IDNumberTreeNode findMemberByNumber(String modelNum, String dimNum, String number) {
        return findMember(modelNum, dimNum, node -> node.getNumber().equals(number));
    }

    public static IDNumberTreeNode findMemberByLongNumber(String modelNum, String dimNum, String longNumber) {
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
        IDNumberTreeNode node = findMemberByNumber(modelNum, dimNum, child);
        if (node == IDNumberTreeNode.NotFoundTreeNode || !node.isLeaf()) {
            return false;
        }
        for (IDNumberTreeNode up = node; up != null; up = up.getParent()) {
            if (up.getNumber().equals(parent)) {
                return true;
            }
        }
        return false;
    }
}

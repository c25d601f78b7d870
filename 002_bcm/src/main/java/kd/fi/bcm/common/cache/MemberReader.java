package kd.fi.bcm.common.cache;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.strategy.MemberQueryStrategy;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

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
        if (dim != null && dim.getString("membermodel") != null && !dim.getString("membermodel").isEmpty()) {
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
}

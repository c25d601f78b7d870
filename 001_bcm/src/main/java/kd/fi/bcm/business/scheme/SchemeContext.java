/*
 * Builds the dimension view of one model from the model's bcm_dimension rows, ordered by dseq. The
 * loaded list is cached per thread, backed by a shared temporary cache under a key built from the
 * model id. Each instance copies that list and indexes every dimension by id, mapped field, number
 * and short number. Lookups by short number and field go through those maps to idMap, while
 * lookups by id and number scan the list. removeIf prunes the list and the maps together. The
 * template id is an optional value, set by the second constructor or by the setter.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;

public class SchemeContext implements Serializable {
    private final long model;
    private long templateId;
    private final List<Dimension> dimensions;

    private final String modelNumber;
    /**
     * Each of these three maps goes from a key (mapped field, number or short number) to a
     * dimension id, and that id is resolved through idMap.
     */
    private final Map<String, Long> fieldMap;
    private final Map<String, Long> numberMap;
    private final Map<String, Long> shortNumberMap;
    private final Map<Long, Dimension> idMap;

    public static final String TEMPLATEID = "template";

    public static SchemeContext getInstance(long modelId){
        return new SchemeContext(modelId);
    }

    public SchemeContext(long model) {
        this.model = model;
        this.fieldMap = new HashMap<>(16);
        this.numberMap = new HashMap<>(16);
        this.idMap = new HashMap<>(16);
        this.shortNumberMap = new HashMap<>(16);

        this.modelNumber = MemberReader.findModelNumberById(model);

        // Contexts for the same model share the loaded list: ThreadCache is checked first, then
        // the global temporary cache, and the database is queried only when both miss.
        String cacheKey="SchemeContext."+model;
        //自带的线程级缓存
        List<Dimension> dimListCache = (List<Dimension>) ThreadCache.get(cacheKey, () -> GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemporaryCache).getOrLoad(cacheKey, () -> {
            // Rows are sorted by dseq, so the list and every first-match scan below follow that
            // order.
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_dimension", "shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped", new QFilter("model", "=", model).toArray(), "dseq");
            List<Dimension> dimensions1 = new ArrayList<>();
            for (DynamicObject row : query) {
                Dimension dimension = new Dimension(row);
                dimension.setSeq(row.getInt("dseq"));
                dimension.setMembermodel(row.getString("membermodel"));
                dimensions1.add(dimension);
            }
            return dimensions1;
        }));

        // Copying lets removeIf shrink this instance's list without altering the cached list that
        // other contexts of the same model read.
        this.dimensions = new ArrayList<>(dimListCache);
        // With HashMap.put, when two dimensions share a field, number or short number, the later
        // one in dseq order wins that key.
        this.dimensions.forEach((Dimension dimension) -> {
            this.idMap.put(dimension.getId(), dimension);
            this.fieldMap.put(dimension.getFieldmapped(), dimension.getId());
            this.numberMap.put(dimension.getNumber(), dimension.getId());
            this.shortNumberMap.put(dimension.getShortnum(), dimension.getId());
        });
    }

    public SchemeContext(long model, Object templateId) {
        this(model);
        // A null template id becomes 0; a non-null value must be a Long, or the cast throws
        // ClassCastException.
        this.templateId = templateId == null ? 0L : (long) templateId;
    }

    public boolean removeIf(Predicate<? super Dimension> predicate) {
        Objects.requireNonNull(predicate);
        boolean isToRemove = false;
        Dimension dimension;
        // Uses an explicit iterator so that matching dimensions can be removed during traversal;
        // it returns true when at least one dimension matched.
        for (Iterator<Dimension> iterator = this.dimensions.iterator(); iterator.hasNext(); ) {
            dimension = iterator.next();
            if (predicate.test(dimension)) {
                iterator.remove();
                isToRemove = true;
                this.idMap.remove(dimension.getId());
                this.fieldMap.remove(dimension.getFieldmapped());
                this.numberMap.remove(dimension.getNumber());
            }
        }
        return isToRemove;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public long getModel() {
        return model;
    }


    public Dimension getDimensionById(long dimensionid) {
        // Linear scan that returns the first dimension with this id, or null if none has it.
        return dimensions.stream().filter(dim -> dimensionid == dim.getId()).findFirst().orElse(null);
    }

    public Dimension getDimensionByNumber(String dimnumber) {
        // Compares ignoring case, unlike numberMap, whose keys are exact; dimnumber must be
        // non-null.
        return dimensions.stream().filter(dim -> dimnumber.equalsIgnoreCase(dim.getNumber())).findFirst().orElse(null);
    }

    public Dimension getDimensionByShortNum(String shortNum) {
        // Needs an exact short-number match, then resolves the id through idMap; it returns null
        // when either step finds nothing.
        Long dimId = shortNumberMap.get(shortNum);
        if (dimId != null) {
            return idMap.get(dimId);
        }
        return null;
    }

    public Dimension getDimensionByField(String fieldKey) {
        Long dimId = fieldMap.get(fieldKey);
        if (dimId != null) {
            return idMap.get(dimId);
        }

        return null;
    }

    /**
     * Returns the live map, so callers' changes alter this context's lookups.
     */
    public Map<String, Long> getNumberMap() {
        return numberMap;
    }

    public Map<String, Long> getFieldMap() {
        return fieldMap;
    }

    public Map<String, Long> getShortNumberMap() {
        return shortNumberMap;
    }

    public Map<Long, Dimension> getDimensionMap() {
        return idMap;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }
}

package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Look-ups of the model's settings that the import validators read and never change.
 */
public final class BatchImportReadOnlyCache {

    private BatchImportReadOnlyCache() {
    }

    /** The id of the model's enum item with the name. */
    public static Optional<Long> mapEnumToId(long modelId, String enumName) {
        // Enum items are looked up by model and name here, and by dimension in getEnumItem.
        QFilter qf = new QFilter("model", "=", modelId).and("name", "=", enumName);
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache("bcm_enumitem", "id", qf.toArray());
        // Empty when the model has no enum item of that name.
        return item == null ? Optional.empty() : Optional.of(item.getLong("id"));
    }

    /** The base currency with the number. */
    public static Optional<DynamicObject> getBdCurrencyByNumber(String number) {
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,number,name",
                new QFilter("number", "=", number).toArray());
        return Optional.ofNullable(currency);
    }

    /** Creates the model's currency member of the number (and name) unless the model has it already. */
    public static void checkCurrencyAndCreateCurrencyMember(long modelId, String number, String name) {
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", number);
        // Creates the member only when the model has none with this number. The model's number is
        // looked up for the create call.
        if (!QueryServiceHelper.exists("bcm_currencymembertree", filter.toArray())) {
            DimensionServiceHelper.createCurrencyMember(modelId, MemberReader.findModelNumberById(modelId), number, name,
                    BatchImportReadOnlyCache.class.getName());
        }
    }

    /** The model's permission class with the number, or null. */
    public static DynamicObject getPermClass(String permNumber, long modelId) {
        QFilter qf = new QFilter("model", "=", modelId).and("number", "=", permNumber);
        // Null when the model has no permission class with that number.
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_permclass", "id,number", qf.toArray());
    }

    /** The dimension's enum item with the name (id, name, datatype), or null. */
    public static DynamicObject getEnumItem(String enumName, Long dimId) {
        QFilter qf = new QFilter("dimension", "=", dimId).and("name", "=", enumName);
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_enumitem", "id,name,datatype", qf.toArray());
    }

    /** The values (id, number, propertyid.id) of the dimension's custom property with the number. */
    public static List<DynamicObject> getDPropertys(String propertyNumber, Long dimId) {
        QFilter qf = new QFilter("dimension", "=", dimId).and("propertyid.number", "=", propertyNumber);
        // Copied into a new list, so callers may change it.
        return new ArrayList<>(QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,propertyid.id", qf.toArray()));
    }

    /**
     * The saved children of the member with the number in the imported entity of the model, with
     * their data type, enum item (id, data type) and mapped field.
     */
    public static List<DynamicObject> getDatatype(long dimId, String parentNum) {
        // The model and entity come from ImportContextHolder, which must hold the current import
        // before this is called.
        QFilter qf = new QFilter("model", "=", ImportContextHolder.getModelId()).and("parent.number", "=", parentNum);
        return new ArrayList<>(QueryServiceHelper.query(ImportContextHolder.getEntityName(),
                "id,number,datatype,enumitem.id,enumitem.datatype,fieldmapped", qf.toArray()));
    }

    /** The dimension's enum items (id, datatype). */
    public static List<DynamicObject> getEnumDatatype(long dimId) {
        // Every enum item of the dimension. The list is empty when there are none.
        return new ArrayList<>(QueryServiceHelper.query("bcm_enumitem", "id,datatype", new QFilter("dimension", "=", dimId).toArray()));
    }
}

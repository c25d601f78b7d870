package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Look-ups of the model's settings that the import validators read and never change.
 */
public final class BatchImportReadOnlyCache {

    private BatchImportReadOnlyCache() {
    }

    /** The id of the model's enum item with the name. */
    public static Optional<Long> mapEnumToId(long modelId, String enumName) {
        QFilter qf = new QFilter("model", "=", modelId).and("name", "=", enumName);
        DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache("bcm_enumitem", "id", qf.toArray());
        return item == null ? Optional.empty() : Optional.of(item.getLong("id"));
    }
}

package kd.fi.bcm.business.integration.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A product of a scheme: the consolidation model (NG), whose dimensions are the dimensions of the
 * scheme's model, or an outside system, whose dimensions are the scheme's base entities
 * (bcm_isbaseentlist).
 */
class IntegrateProduct implements IProduct {

    static final String NG = "NG";

    private final String number;

    IntegrateProduct(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    boolean isNg() {
        return NG.equals(number);
    }

    @Override
    public Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme) {
        QFilter filter = isNg() ? new QFilter("model", "=", scheme.getLong("model_id"))
                : new QFilter("scheme", "=", scheme.getPkValue());
        Map<String, DynamicObject> dims = new LinkedHashMap<>(16);
        for (DynamicObject dim : BusinessDataServiceHelper.load(getDimEntity(), "id,number,name", filter.toArray(), "number")) {
            dims.put(dim.getString("number"), dim);
        }
        return dims;
    }

    @Override
    public String getDimEntity() {
        return isNg() ? "bcm_dimension" : "bcm_isbaseentlist";
    }

    @Override
    public String byFrom() {
        return number;
    }
}

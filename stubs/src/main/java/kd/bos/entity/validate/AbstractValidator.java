// Stand-in for the host platform's operation validator base: runs on the rows, collects errors per row.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * The host sets the entity key and the rows, then calls validate(); a row with an
 * error message is not saved.
 */
public abstract class AbstractValidator {

    private String entityKey;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<ExtendedDataEntity, List<String>>();

    public abstract void validate();

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        List<String> list = errors.get(dataEntity);
        if (list == null) {
            list = new ArrayList<String>();
            errors.put(dataEntity, list);
        }
        list.add(message);
    }

    /** Stand-in helper for the host: the error messages by row. */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}

package kd.fi.bcm.business.convert.extend;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * What converting one extension model needs: its group, the entity its rows are stored in, its
 * extension fields and dimension fields, how both map to the data columns, and the exchange type
 * (ExchangeEnum index) of each field that is converted.
 */
public class ExtendDataModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields stay null until set; nothing here fills defaults.
     */
    private String groupType;
    private String groupNumber;
    private String dataTableEntity;
    private Set<String> extendField;
    private Set<String> olapDimField;
    private Map<String, String> fieldMap;
    private Map<String, String> fieldDimMap;
    /**
     * Field -> exchange type index, held as a string.
     */
    private Map<String, String> cvtFieldToRateTypeMap;

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getDataTableEntity() {
        return dataTableEntity;
    }

    public void setDataTableEntity(String dataTableEntity) {
        this.dataTableEntity = dataTableEntity;
    }

    public Set<String> getExtendField() {
        return extendField;
    }

    public void setExtendField(Set<String> extendField) {
        this.extendField = extendField;
    }

    public Set<String> getOlapDimField() {
        return olapDimField;
    }

    public void setOlapDimField(Set<String> olapDimField) {
        this.olapDimField = olapDimField;
    }

    /**
     * Extension field number -> data column.
     */
    public Map<String, String> getFieldMap() {
        // Keys are extension field numbers. Values are the columns of dataTableEntity.
        return fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    /**
     * Dimension number -> data column.
     */
    public Map<String, String> getFieldDimMap() {
        return fieldDimMap;
    }

    public void setFieldDimMap(Map<String, String> fieldDimMap) {
        this.fieldDimMap = fieldDimMap;
    }

    /**
     * Only fields present as keys are converted. Each value is an ExchangeEnum index as a string.
     */
    public Map<String, String> getCvtFieldToRateTypeMap() {
        return cvtFieldToRateTypeMap;
    }

    public void setCvtFieldToRateTypeMap(Map<String, String> cvtFieldToRateTypeMap) {
        this.cvtFieldToRateTypeMap = cvtFieldToRateTypeMap;
    }
}

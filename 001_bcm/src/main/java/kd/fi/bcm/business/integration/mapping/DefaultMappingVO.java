/*
 * Carries one row of the mapping list as plain mutable fields, read and written through paired
 * getters and setters. No setter checks or converts its value, and nothing in the class ties the
 * fields to each other.
 */
package kd.fi.bcm.business.integration.mapping;

/**
 * 维度映射列表的一行：源/目标维度名、缺省值和拓展表的取数设置。
 */
public class DefaultMappingVO {

    /**
     * String fields start null and long fields start at 0 until a setter runs, so reading an unset
     * field returns those values rather than failing.
     */
    private String sourceName;
    private String targetName;
    private long mappingid;
    private String sourceDef;
    private String targetDef;
    private long inheritanceScheme;
    private long dataFilterCondition;
    private String filterValue;
    private String reservedField;
    private String datatype;

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public long getMappingid() {
        return mappingid;
    }

    public void setMappingid(long mappingid) {
        this.mappingid = mappingid;
    }

    public String getSourceDef() {
        return sourceDef;
    }

    public void setSourceDef(String sourceDef) {
        this.sourceDef = sourceDef;
    }

    public String getTargetDef() {
        return targetDef;
    }

    public void setTargetDef(String targetDef) {
        this.targetDef = targetDef;
    }

    public long getInheritanceScheme() {
        return inheritanceScheme;
    }

    public void setInheritanceScheme(long inheritanceScheme) {
        this.inheritanceScheme = inheritanceScheme;
    }

    public long getDataFilterCondition() {
        return dataFilterCondition;
    }

    public void setDataFilterCondition(long dataFilterCondition) {
        this.dataFilterCondition = dataFilterCondition;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public String getReservedField() {
        return reservedField;
    }

    public void setReservedField(String reservedField) {
        this.reservedField = reservedField;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    /**
     * Joins only the source name, target name and target default, e.g. GL, Account and a null
     * targetDef give GL->Account[null]. The other fields never show, so two rows that differ only
     * in them print the same.
     */
    @Override
    public String toString() {
        return sourceName + "->" + targetName + "[" + targetDef + "]";
    }
}

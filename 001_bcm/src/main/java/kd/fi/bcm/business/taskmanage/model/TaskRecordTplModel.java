package kd.fi.bcm.business.taskmanage.model;

/**
 * One distribution line of a task record's template: the entity member (its id as text), an
 * optional property value id and the range code that widens the member.
 */
public class TaskRecordTplModel {

    /**
     * The entity member id is kept as text, not as a number.
     */
    private final String entity;
    /**
     * Null when the line has no property value.
     */
    private final Long propertyvalue;
    private final String range;

    /**
     * The values are kept exactly as given.
     */
    public TaskRecordTplModel(String entity, Long propertyvalue, String range) {
        this.entity = entity;
        this.propertyvalue = propertyvalue;
        this.range = range;
    }

    public String getEntity() {
        return entity;
    }

    public Long getPropertyvalue() {
        return propertyvalue;
    }

    public String getRange() {
        return range;
    }
}

/*
 * Copies a task record row into plain fields once, through the two dynObjToTaskRecordModel
 * factories, so callers read typed values instead of property paths. The array factory converts
 * each row in order by calling the single-row one. getFilterMemberInfo later turns the kept filter
 * member rows into a map keyed by dimension number, reading the member id, number and name from
 * each row.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Tuple;

/**
 * A task record (bcm_taskrecord) as read: what the row held of these properties; its filter members
 * (entry filtermemberentry: dimension, member) are kept as rows.
 */
public class TaskRecordModel {

    private Long id;
    private Long modelId;
    private String status;
    private Date beginTime;
    private Date endTime;
    private String taskTemplateName;
    /**
     * Created empty so the factory only appends; a record with no filter member rows leaves it
     * empty, and getFilterMemberInfo then returns an empty map.
     */
    private List<DynamicObject> filterMembers = new ArrayList<>();

    public static TaskRecordModel dynObjToTaskRecordModel(DynamicObject record) {
        TaskRecordModel model = new TaskRecordModel();
        model.id = record.getLong("id");
        model.modelId = record.getLong("model.id");
        model.status = record.getString("status");
        model.beginTime = record.getDate("begintime");
        model.endTime = record.getDate("endtime");
        model.taskTemplateName = record.getString("tasktemplate.name");
        model.filterMembers.addAll(record.getDynamicObjectCollection("filtermemberentry"));
        return model;
    }

    public static List<TaskRecordModel> dynObjToTaskRecordModel(DynamicObject[] records) {
        // Sized to the row count; the result keeps the array's order.
        List<TaskRecordModel> models = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            models.add(dynObjToTaskRecordModel(record));
        }
        return models;
    }

    /**
     * The filter members by dimension number: (member id, member number, member name); the name is
     * left null unless withName.
     */
    public Map<String, Tuple<Long, String, String>> getFilterMemberInfo(boolean withName) {
        // LinkedHashMap keeps the entry order; if two rows share a dimension number, the later
        // row's tuple replaces the earlier one, but the key stays at its first position.
        Map<String, Tuple<Long, String, String>> info = new LinkedHashMap<>();
        for (DynamicObject entry : filterMembers) {
            info.put(entry.getString("dimension.number"), Tuple.create(entry.getLong("member.id"),
                    entry.getString("member.number"), withName ? entry.getString("member.name") : null));
        }
        return info;
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getStatus() {
        return status;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getTaskTemplateName() {
        return taskTemplateName;
    }
}

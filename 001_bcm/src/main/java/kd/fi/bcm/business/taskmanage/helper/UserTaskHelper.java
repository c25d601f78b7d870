package kd.fi.bcm.business.taskmanage.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;

/**
 * Reads user tasks (bcm_usertask: model, member, taskrecord) and their steps (bcm_usertaskinfo:
 * usertask, activity, status).
 */
public class UserTaskHelper {

    /** The user tasks of these organizations in these task records. */
    public static List<UserTaskModel> loadUserTask(Long modelId, Set<Long> orgIds, Set<Long> taskrecordIds) {
        // Filters to the model, the given organizations (member) and the given task records.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("member", "in", orgIds));
        filter.and(new QFilter("taskrecord", "in", taskrecordIds));
        List<UserTaskModel> list = new ArrayList<>();
        // Only id, member and taskrecord are read, so the models hold only these.
        for (DynamicObject usertask : QueryServiceHelper.query("bcm_usertask", "id,member,taskrecord", filter.toArray())) {
            list.add(new UserTaskModel(usertask));
        }
        return list;
    }

    public static Map<Long, List<Long>> queryUserTaskReportAct(Set<Long> usertaskIds, Set<Long> activityIds) {
        return queryUserTaskReportAct(usertaskIds, activityIds, null);
    }

    /**
     * The report (filling) activities of each user task's steps, by user task; activityIds and status
     * narrow the steps when given (null: all).
     */
    public static Map<Long, List<Long>> queryUserTaskReportAct(Set<Long> usertaskIds, Set<Long> activityIds, String status) {
        QFilter filter = new QFilter("usertask", "in", usertaskIds);
        // Only report activities are read, even when activityIds names other activities.
        filter.and(new QFilter("activity.type", "=", TaskActivityTypeEnum.Report.getType()));
        if (activityIds != null) {
            filter.and(new QFilter("activity", "in", activityIds));
        }
        if (status != null) {
            filter.and(new QFilter("status", "=", status));
        }
        // A user task with no matching step is absent from the map, not mapped to an empty list.
        Map<Long, List<Long>> map = new HashMap<>(usertaskIds.size());
        for (DynamicObject info : QueryServiceHelper.query("bcm_usertaskinfo", "usertask,activity", filter.toArray())) {
            // Each step adds one entry, so an activity reached by two steps appears twice.
            map.computeIfAbsent(info.getLong("usertask"), k -> new ArrayList<>()).add(info.getLong("activity"));
        }
        return map;
    }

    /**
     * The task records of the model, matching the filter, whose every filter member is the member
     * given for its dimension in dimMap (dimension number -> member id).
     */
    public static Set<Long> getTaskRecordIdByDataSet(Long modelId, Map<String, Long> dimMap, QFilter filter) {
        QFilter recordFilter = new QFilter("model", "=", modelId);
        // The caller's filter is joined with an AND, so it can only narrow the records.
        recordFilter.and(filter);
        Map<Long, Boolean> matched = new HashMap<>(16);
        // One row per filter member entry, so a record appears once for each of its entries.
        for (DynamicObject row : QueryServiceHelper.query("bcm_taskrecord",
                "id,filtermemberentry.dimension.number as dim,filtermemberentry.member as member", recordFilter.toArray())) {
            boolean same = Objects.equals(dimMap.get(row.getString("dim")), row.getLong("member"));
            // A logical AND over a record's entries: a single mismatch fails the whole record,
            // e.g. true then false gives false.
            matched.merge(row.getLong("id"), same, Boolean::logicalAnd);
        }
        // Records the query did not return never appear here.
        Set<Long> ids = new HashSet<>(matched.size());
        matched.forEach((id, same) -> {
            if (same) {
                ids.add(id);
            }
        });
        return ids;
    }
}

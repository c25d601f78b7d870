/*
 * Static helpers for task records (bcm_taskrecord) and the user tasks under them. They switch
 * record status, change status in bulk, reset a record, and delete a record with its user tasks,
 * task details, templates and activities inside a new transaction. They also build distribution
 * rows of entity members from a template's dimension filter. A second group works out, for each
 * organization, which templates of a record's activity it must fill in: it removes that entity's
 * exception templates (bcm_taskrecord_tplentity) and can expand cycle tables into their templates.
 * getUserTaskReportProgress combines these steps with batch queries on report, cycle-table and
 * check status to count completed, committed and check-passed items for each user task. The class
 * keeps no state, so each call reads only the current data.
 */
package kd.fi.bcm.business.taskmanage.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.TaskTmplStatus;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * Has no fields; every method is static and works only through the platform service helpers and
 * DB.
 */
public class TaskRecordServiceHelper {
    /*
     * 关闭或开启任务记录
     * begin 是否开启 标识 true开启/false关闭
     */
    public static TaskRecordModel beginRecord(Long taskRecordId, boolean begin) {
        // Loads only the fields the status switch and the returned model need.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId,
                "bcm_taskrecord", "id,status,begintime,endtime,scheduleid,modifytime");
        String status = record.getString("status");
        String newStatus = "";
        // Opening moves a record only from SUSPEND to RUNNING. Closing moves any status other than
        // SUSPEND, including a completed one, to SUSPEND.
        if (begin && Objects.equals(status, TaskReocrdStatusEnum.SUSPEND.getValue())) {
            newStatus = TaskReocrdStatusEnum.RUNNING.getValue();
        } else if (!begin && !Objects.equals(status, TaskReocrdStatusEnum.SUSPEND.getValue())) {
            newStatus = TaskReocrdStatusEnum.SUSPEND.getValue();
        }
        // An empty newStatus means no transition applies, for example opening a RUNNING record or
        // closing a SUSPEND one. In that case nothing is written and modifytime keeps its old
        // value.
        if (StringUtils.isNotEmpty(newStatus)) {
            record.set("status", newStatus);
            record.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.update(record);
        }
        // The model is built from the in-memory object, so it shows the new status whether or not
        // an update ran.
        return TaskRecordModel.dynObjToTaskRecordModel(record);
    }

    /*
     * 根据开始结束时间查询任务记录
     */
    public static Tuple<List<TaskRecordModel>, Integer, Integer> queryTaskRecordByApi(Date beginDate, Date endDate,
                                                                                      Integer pageIndex, Integer pageSize) {
        // The filter member entries are selected so that each returned model carries its dimension
        // members.
        String selectProperties = "id,model,tasktemplate.name,filtermemberentry.dimension,filtermemberentry.member,endtime,begintime";
        // The lower begintime bound always applies. The upper bound is added only when endDate is
        // given, and only RUNNING records are returned.
        QFilter filter = new QFilter("begintime", ">=", beginDate);
        if (null != endDate) {
            filter.and("begintime", "<=", endDate);
        }
        filter.and("status", "=", TaskReocrdStatusEnum.RUNNING.getValue());
        // Both stay null when paging is not requested, so a caller can tell a full result from a
        // paged one by these nulls.
        Integer totalSize = null, totalPage = null;
        DynamicObject[] dynas;
        if (null != pageIndex && null != pageSize) {
            DynamicObject total = QueryServiceHelper.queryOne("bcm_taskrecord", "count(1)", filter.toArray());
            totalSize = total.getInt(0);
            // Ceiling division. With 25 rows and pageSize 10, 25 / 10 = 2 and the remainder adds
            // one page, giving 3. With 20 rows the result is exactly 2.
            totalPage = totalSize % pageSize == 0 ? totalSize / pageSize : (totalSize / pageSize + 1);
            // Callers pass a one-based pageIndex; the loader gets pageIndex - 1, so page 1 reads
            // from index 0, sorted by begintime.
            dynas = BusinessDataServiceHelper.load("bcm_taskrecord", selectProperties, filter.toArray(),
                    "begintime", pageIndex - 1, pageSize);
        } else {
            dynas = BusinessDataServiceHelper.load("bcm_taskrecord", selectProperties, filter.toArray(),
                    "begintime");
        }
        // The tuple holds the models, then the total row count, then the page count.
        return Tuple.create(TaskRecordModel.dynObjToTaskRecordModel(dynas), totalSize, totalPage);
    }

    /**
     * <p>删除任务实例</p>
     *
     * @return 定时任务ID列表
     */
    public static Set<String> deleteTaskRecord(Set<Long> recordIds) {
        // The same builder is reused later to delete the records themselves.
        QFBuilder qfBuilder = new QFBuilder("id", "in", recordIds);
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_taskrecord",
                "id,tasktemplate,scheduleid,model", qfBuilder.toArray());
        // Template ids are read from the records before anything is deleted, because the later
        // deletes need them.
        Set<Long> taskTemplateIds = records.stream().map(e -> e.getLong("tasktemplate")).collect(Collectors.toSet());
        // User task ids are gathered up front so their detail rows can still be found after the
        // user tasks are removed.
        Set<Long> usertaskIds = QueryServiceHelper.query("bcm_usertask", "id",
                        new QFilter("taskrecord", "in", recordIds).toArray()).stream()
                .map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Only activities of Report type are collected; their ids locate the exception-template
        // rows in bcm_taskrecord_tplentity.
        Set<Long> reportActivityIds = (Set) QueryServiceHelper.query("bcm_tasktplactivity", "id",
                        new QFBuilder("tasktemplate", "in", taskTemplateIds)
                                .add("type", "=", TaskActivityTypeEnum.Report.getType()).toArray()).stream()
                .map(e -> e.getLong("id")).collect(Collectors.toSet());

        // Records with an empty schedule id are skipped, and duplicate schedule ids collapse into
        // one entry in the set.
        Set<String> scheduleIds = records.stream().filter(e -> StringUtils.isNotEmpty(e.getString("scheduleid")))
                .map(e -> e.getString("scheduleid")).collect(Collectors.toSet());
        // requiresNew gives the deletes their own transaction, separate from any transaction the
        // caller has open.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Children go first (task details, then user tasks), then the records, activities,
                // templates and exception rows. All ids were collected above, so no delete depends
                // on reading a row that an earlier delete removed.
                DeleteServiceHelper.delete("bcm_usertaskinfo", new QFilter("usertask", "in", usertaskIds).toArray());
                DeleteServiceHelper.delete("bcm_usertask", new QFilter("taskrecord", "in", recordIds).toArray());
                DeleteServiceHelper.delete("bcm_taskrecord", qfBuilder.toArray());
                DeleteServiceHelper.delete("bcm_tasktplactivity", new QFilter("tasktemplate", "in", taskTemplateIds).toArray());
                DeleteServiceHelper.delete("bcm_tasktemplate", new QFilter("id", "in", taskTemplateIds).toArray());
                DeleteServiceHelper.delete("bcm_taskrecord_tplentity", new QFilter("activity", "in", reportActivityIds).toArray());

                // The model of the first queried record is used for every record id, so all ids
                // passed in are expected to belong to one model.
                PermClassEntityHelper.deleteEntities(recordIds.stream().collect(Collectors.toList()),
                        records.get(0).getLong("model"));
            } catch (Throwable e) {
                // Any failure marks the transaction for rollback, so none of the deletes commit.
                // The cause is rethrown inside a KDBizException carrying its message.
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        // The schedule ids of the deleted records are only returned; this method does not touch
        // the schedules.
        return scheduleIds;
    }

    /**
     * Loads the fields that modifyTaskRecordStatus and resetTaskRecord read and write, including
     * totalnum and finishnum for the completion check.
     */
    public static DynamicObject[] loadTaskRecords(Set<Long> recordIds) {
        QFBuilder qfBuilder = new QFBuilder("id", "in", recordIds);
        return BusinessDataServiceHelper.load("bcm_taskrecord",
                "id,status,begintime,endtime,isforceclose,scheduleid,totalnum,finishnum,startmode,modifytime",
                qfBuilder.toArray());
    }

    /**
     * <p>修改任务实例状态</p>
     */
    public static void modifyTaskRecordStatus(TaskReocrdStatusEnum statusEnum, DynamicObject[] records) {
        // Each record is stamped with the current time, whatever status is requested.
        for (DynamicObject record : records) {
            record.set("modifytime", TimeServiceHelper.now());
            // A record counts as finished when its two counters match. With totalnum 5 and
            // finishnum 5, a RUNNING request stores COMPLETE; with finishnum 3 it stores RUNNING.
            // Other requested statuses are stored as given, whatever the progress.
            boolean isFinish = record.getInt("totalnum") == record.getInt("finishnum");
            // 完成状态校验进度
            record.set("status", statusEnum == TaskReocrdStatusEnum.RUNNING ? isFinish ? TaskReocrdStatusEnum.COMPLETE.getValue() : statusEnum.getValue() : statusEnum.getValue());
            // 开启状态首次修改开始时间
            if (statusEnum == TaskReocrdStatusEnum.RUNNING && null == record.get("begintime")) {
                // begintime is written only on the first move to running, so suspending and
                // reopening keeps the original start.
                record.set("begintime", TimeServiceHelper.now());
            }
        }
        // All records are written in one batch update, without a transaction of their own.
        SaveServiceHelper.update(records);
    }

    /**
     * <p>重置任务实例</p>
     */
    public static void resetTaskRecord(Set<Long> recordIds) {
        // Every record's progress counter is set back to zero before saving.
        DynamicObject[] recordDyns = loadTaskRecords(recordIds);
        for (DynamicObject e : recordDyns) {
            e.set("finishnum", 0);
        }

        DynamicObject[] usertaskDyns = BusinessDataServiceHelper.load("bcm_usertask",
                "id,taskrecord,status,activity,finishnum",
                new QFilter("taskrecord", "in", recordIds).toArray());
        // Primary keys are cast to Long to collect the user task ids for the detail query.
        Set<Long> usertaskIds = Arrays.stream(usertaskDyns).map(e -> (Long) e.getPkValue()).collect(Collectors.toSet());
        DynamicObject[] usertaskinfoDyns = BusinessDataServiceHelper.load("bcm_usertaskinfo",
                "id,usertask,status,activity,executeseq",
                new QFilter("usertask", "in", usertaskIds).toArray());
        // Maps each user task to the activity of its detail whose executeseq is 1, the step the
        // user task points to after the reset.
        Map<Long, Long> currentActivityIdMap = new HashMap<>(usertaskDyns.length);
        for (DynamicObject e : usertaskinfoDyns) {
            // Each detail becomes READY except those with executeseq 1, which become PROCESSING.
            // For details with sequences 1, 2 and 3, the result is PROCESSING, READY, READY.
            String status = TaskStatusEnum.READY.getCode();
            if (e.getInt("executeseq") == 1) {
                status = TaskStatusEnum.PROCESSING.getCode();
                currentActivityIdMap.put(e.getLong("usertask.id"), e.getLong("activity.id"));
            }
            e.set("status", status);
        }

        // Every user task's finishnum goes back to zero. A user task with no sequence-1 detail
        // keeps its current status and activity.
        for (DynamicObject e : usertaskDyns) {
            e.set("finishnum", 0);
            Long currentActivityId = currentActivityIdMap.get((Long) e.getPkValue());
            if (null != currentActivityId) {
                e.set("status", TaskStatusEnum.PROCESSING.getCode());
                e.set("activity", currentActivityId);
            }
        }

        // The three saves share one new transaction, so a failure in any of them rolls back the
        // whole reset.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(recordDyns);
                SaveServiceHelper.save(usertaskDyns);
                SaveServiceHelper.save(usertaskinfoDyns);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
    }

    /**
     * Removes every distribution row of the group with one SQL delete; the group id is bound as a
     * parameter.
     */
    public static void deleteDisList(String groupId) {
        SqlParameter[] param = new SqlParameter[1];
        param[0] = new SqlParameter(":fgroupid", java.sql.Types.CHAR, groupId);
        DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_taskcreate_dis where fgroupid = ? ", param);
    }

    /**
     * 根据任务模板维度筛选信息 获取符合筛选条件的范围成员
     */
    public static List<Long> getRangeOrgIdsByDisDim(TaskTemplateModel taskTemplateModel) {
        Long modelId = taskTemplateModel.getModelId();
        // A template that does not use the Entity dimension gives a null dimension, and the range
        // is then empty.
        Dimension dimension = getDimensionByTaskTemplate(taskTemplateModel);
        if (null == dimension) {
            return Collections.emptyList();
        }
        // Maps each member or property id to its range code. Entries whose ids repeat overwrite
        // earlier ones, so the last entry's range wins.
        Map<Long, Integer> collect = new HashMap<>(16);
        for (TaskTemplateDisdimEntry disEntry : taskTemplateModel.getTaskTemplateDisdim()) {
            buildDimemMap(disEntry.getMemberid(), disEntry.getPropertyvalue(), disEntry.getRange(), collect);
        }
        DimensionScope dimensionScope = new DimensionScope(String.valueOf(modelId), dimension, collect);
        // DimensionScope resolves the member ids and ranges into scope ids, which
        // change2BaseMember then turns into base members.
        Set<Long> orgIds = dimensionScope.getResolveScopeIds();
        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);

        // The tree query runs only for a non-empty set. Its order by level and dseq returns
        // members sorted by tree level, then by sequence.
        if (orgIds.size() > 0) {
            return QueryServiceHelper.query("bcm_entitymembertree", "id,level,dseq", new QFilter("id", "in", orgIds).toArray(),
                            "level, dseq")
                    .stream()
                    .map(r -> r.getLong("id"))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Single-entry form of the range lookup. It returns base member ids as an unordered set,
     * without the tree sort.
     */
    public static Set<Long> getRangeOrgIdsByDisDim(Long modelId, Dimension dimension, Long memberId, Long propertyValue,
                                                   int range) {
        Map<Long, Integer> collect = new HashMap(4);
        buildDimemMap(memberId, propertyValue, range, collect);
        DimensionScope dimensionScope = new DimensionScope(String.valueOf(modelId), dimension, collect);
        Set<Long> orgIds = dimensionScope.getResolveScopeIds();
        return QueryMemberDetailsHelper.change2BaseMember(orgIds);
    }

    public static Set<Long> getRangeOrgIdsByDisDim(Long modelId, Dimension dimension, TaskRecordTplModel tplModel) {
        // The entity and range strings of the template record are parsed, so a non-numeric value
        // throws NumberFormatException.
        Set<Long> orgIds = getRangeOrgIdsByDisDim(modelId, dimension, Long.valueOf(tplModel.getEntity()),
                tplModel.getPropertyvalue(), Integer.parseInt(tplModel.getRange()));
        return orgIds;
    }

    public static void buildDimemMap(Long memberId, Long propertyValue, int range, Map<Long, Integer> collect) {
        // Ids that are null, zero or negative are ignored. Both a member and a property can be
        // added with the same range, and a repeated id replaces the earlier range.
        if (null != memberId && memberId > 0L) {
            collect.put(memberId, range);
        }
        if (null != propertyValue && propertyValue > 0L) {
            collect.put(propertyValue, range);
        }
    }

    /**
     * 根据任务模板维度 获取维度
     */
    public static Dimension getDimensionByTaskTemplate(TaskTemplateModel taskTemplateModel) {
        List<TaskTemplateDisdimEntry> taskTemplateDisdim = taskTemplateModel.getTaskTemplateDisdim();
        // Only templates whose distribution dimension is the Entity member tree model, and that
        // have at least one filter entry, yield a dimension; in every other case the result is
        // null.
        if (Objects.equals(SysDimensionEnum.Entity.getMemberTreemodel(), taskTemplateModel.getDisdimensionentity())
                && !CollectionUtils.isEmpty(taskTemplateDisdim)) {
            // memberDimId 现取维度收集第一个
            return getDimension(taskTemplateDisdim.get(0).getDisdimensionid());
        }
        return null;
    }

    public static Dimension getDimension(Long dimensionId) {
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension",
                "shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped",
                new QFilter("id", "=", dimensionId).toArray());
        // Returns null when no dimension row has this id. Otherwise seq and membermodel are copied
        // from the queried columns onto the Dimension.
        if (dimensions.isEmpty()) {
            return null;
        }
        DynamicObject dyDimension = dimensions.get(0);
        Dimension dimension = new Dimension(dyDimension);
        dimension.setSeq(dyDimension.getInt("dseq"));
        dimension.setMembermodel(dyDimension.getString("membermodel"));
        return dimension;
    }

    public static void createDisList(TaskTemplateModel taskTemplateModel, String groupId) {
        // Nothing is written when the template's range resolves to no members.
        List<Long> orgIds = getRangeOrgIdsByDisDim(taskTemplateModel);
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }

        List<DynamicObject> insertList = new ArrayList<>(orgIds.size());
        // All rows share one timestamp, creator and groupId, so deleteDisList(groupId) removes
        // this batch together.
        Date now = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        Long modelId = taskTemplateModel.getModelId();
        for (Long orgId : orgIds) {
            // Each member's number, name and leaf flag come from the cached entity tree.
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_taskcreate_dis");
            dyn.set("member", orgId);
            dyn.set("number", orgNode.getNumber());
            dyn.set("name", orgNode.getName());
            // isnotleaf stores "1" for a member with children and "0" for a leaf.
            dyn.set("isnotleaf", orgNode.isLeaf() ? "0" : "1");
            // The template reference is taken from getComeFrom, not from the template model's own
            // id.
            dyn.set("tasktemplate", taskTemplateModel.getComeFrom());
            dyn.set("creator", userId);
            dyn.set("createtime", now);
            dyn.set("groupid", groupId);
            insertList.add(dyn);
        }
        // A fresh object only provides the entity type for BusinessDataWriter.save, which writes
        // all rows in one call.
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_taskcreate_dis");
        BusinessDataWriter.save(dyn.getDynamicObjectType(), insertList.toArray(new DynamicObject[0]));
    }

    private static DynamicObjectCollection queryExceptiontpl(Long modelId, Set<Long> activityIds, Set<Long> orgIds) {
        //查询异位范围
        QFilter filter = new QFilter("model", "=", modelId);
        // Returns exception-template rows for the given model, activities and entities; an entity
        // with no row has no exceptions.
        filter.and("activity", "in", activityIds);
        filter.and("entity", "in", orgIds);
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_taskrecord_tplentity",
                "id,activity,entity,template", filter.toArray());
        return list;
    }

    /**
     * 查询单个环节下异位范围<br>
     * <p>
     * map key是组织 value是异位范围内模板
     */
    public static Map<Long, Set<Long>> getExceptiontpl(Long modelId, Long activityId, Set<Long> orgIds) {
        // Groups exception rows of one activity by entity. For example, rows (A,1), (A,2), (B,1)
        // give A mapped to {1,2} and B to {1}.
        DynamicObjectCollection list = queryExceptiontpl(modelId, Sets.newHashSet(activityId), orgIds);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }

        return list.stream().collect(Collectors.groupingBy(e -> e.getLong("entity"))).entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(),
                        e -> e.getValue().stream().map(v -> v.getLong("template")).collect(Collectors.toSet())));
    }

    /**
     * 查询当前活动下 是否启用周期表 节点组织下待填报任务实例的模板
     */
    public static Pair<Boolean, List<Long>> getTaskRecordTemplateIds(Long modelId, Long orgId, Long userTaskInfoId,
                                                                     boolean toTemplateByCycle) {
        // The cycle flag returned here comes from the activity model, while the template list
        // below comes from the record's activity entries.
        UserTaskInfoModel userTaskInfoModel = UserTaskInfoModel.dynToModel(userTaskInfoId);
        boolean isCycletable = TaskTemplateActModel.dynToModel(userTaskInfoModel.getActivity()).isCycletable();
        Map<Long, List<Long>> org2Template = getTaskRecordTemplateIds(modelId, Sets.newHashSet(orgId),
                userTaskInfoModel.getUserTaskModel().getTaskrecord(), userTaskInfoModel.getActivity(),
                toTemplateByCycle);
        // An organization with no entry in the lookup gets an empty template list.
        return Pair.onePair(isCycletable, org2Template.getOrDefault(orgId, Collections.emptyList()));
    }

    /**
     * 查询当前范围成员下 各组织在任务实例当前环节的填报模板（排除异位范围）
     */
    public static Map<Long, List<Long>> getTaskRecordTemplateIds(Long modelId, Set<Long> orgIds, Long taskrecordId,
                                                                 Long activityId, boolean toTemplateByCycle) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }

        // p1 is the cycle flag of the record's activity entries, and p2 is every template listed
        // for that activity.
        Pair<Boolean, List<Long>> pair = getActTemplateentryByRecord(taskrecordId, activityId);
        List<Long> allTemplateIds = pair.p2;
        if (CollectionUtils.isEmpty(allTemplateIds)) {
            return Collections.emptyMap();
        }

        Map<Long, List<Long>> templateIdsByOrgMap = new HashMap<>(orgIds.size());
        // Exceptions are loaded once for all organizations rather than once per organization.
        Map<Long, Set<Long>> exceptiontplMap = getExceptiontpl(modelId, activityId, orgIds);
        for (Long orgId : orgIds) {
            // Each organization works on its own copy, so removing its exceptions leaves other
            // organizations' lists intact. With templates [1,2,3] and exception {2} for org A, A
            // gets [1,3].
            List<Long> templateIdsByOrg = Lists.newArrayList(allTemplateIds);
            if (exceptiontplMap.containsKey(orgId)) {
                templateIdsByOrg.removeAll(exceptiontplMap.get(orgId));
            }

            // The conversion runs only when the activity is flagged as cycle-table based and the
            // caller asks for it. The remaining ids are then treated as cycle tables and replaced
            // by the distinct templates distributed under them. An organization whose list became
            // empty skips the lookup.
            if (pair.p1 && toTemplateByCycle && CollectionUtils.isNotEmpty(templateIdsByOrg)) {
                Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId,
                        templateIdsByOrg.stream().collect(Collectors.toSet()));
                templateIdsByOrg = cycleMap.entrySet().stream().flatMap(e -> e.getValue().stream()).distinct()
                        .collect(Collectors.toList());
            }
            templateIdsByOrgMap.put(orgId, templateIdsByOrg);
        }
        return templateIdsByOrgMap;
    }

    /**
     * 获取当前环节待填报任务实例的模板对应的施报单位
     *
     * @param params      usertaskinfoId
     *                    toTemplateByCycle 是否转换为周期表
     */
    public static Map<Long, Set<Long>> getTemplate2OrgMapOfUserTask(Long modelId, Set<Long> templateIds,
                                                                    Set<Long> orgIds, Map<String, Object> params) {
        // Both keys must be present; toTemplateByCycle is unboxed directly from the map.
        Long userTaskInfoId = (Long) params.get("usertaskinfoId");
        boolean toTemplateByCycle = (Boolean) params.get("toTemplateByCycle");
        if (CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(orgIds)
                || !LongUtil.isvalidLong(userTaskInfoId)) {
            // The early exits map every requested template to an empty set, so callers still get a
            // key for each template.
            return templateIds.stream().collect(Collectors.toMap(e -> e, e -> Collections.emptySet()));
        }

        UserTaskInfoModel userTaskInfoModel = UserTaskInfoModel.dynToModel(userTaskInfoId);
        Long taskrecordId = userTaskInfoModel.getUserTaskModel().getTaskrecord();
        Long activityId = userTaskInfoModel.getActivity();

        // 筛选待填报的施报单位
        List<UserTaskModel> usertaskList = UserTaskHelper.loadUserTask(modelId, orgIds, Sets.newHashSet(taskrecordId));
        if (CollectionUtils.isEmpty(usertaskList)) {
            return templateIds.stream().collect(Collectors.toMap(e -> e, e -> Collections.emptySet()));
        }
        Map<Long, Long> usertaskId2Org = usertaskList.stream()
                .collect(Collectors.toMap(e -> e.getId(), e -> e.getMember()));
        // Keeps only user tasks for which the current activity is a report activity.
        Map<Long, List<Long>> usertaskActMap = UserTaskHelper.queryUserTaskReportAct(usertaskId2Org.keySet(),
                Sets.newHashSet(activityId), null);
        if (usertaskActMap.isEmpty()) {
            return templateIds.stream().collect(Collectors.toMap(e -> e, e -> Collections.emptySet()));
        }

        // The organizations are narrowed to those whose user tasks passed the activity check.
        orgIds = usertaskActMap.keySet().stream().map(e -> usertaskId2Org.get(e)).collect(Collectors.toSet());
        Map<Long, List<Long>> org2Template = getTaskRecordTemplateIds(modelId, orgIds, taskrecordId, activityId,
                toTemplateByCycle);

        // Inverts organization-to-templates into template-to-organizations. With {A:[1,3], B:[1]}
        // and templates {1,2}, the result is {1:{A,B}, 2:{}}.
        Map<Long, Set<Long>> template2Org = new HashMap<>(templateIds.size());
        for (Long templateId : templateIds) {
            template2Org.computeIfAbsent(templateId, v -> Sets.newHashSet());
            for (Map.Entry<Long, List<Long>> e : org2Template.entrySet()) {
                if (e.getValue().contains(templateId)) {
                    template2Org.get(templateId).add(e.getKey());
                }
            }
        }
        return template2Org;
    }

    public static Pair<Boolean, List<Long>> getActTemplateentryByRecord(Long taskrecordId, Long activityId) {
        // One row comes back for each template entry of the activity on the record.
        DynamicObjectCollection list = queryTaskRecordTemplateIds(Sets.newHashSet(taskrecordId), activityId);
        //活动本身标识启用周期表,内层所有模板是周期表
        Boolean iscycletable = CollectionUtils.isNotEmpty(list)
                && list.get(0).getBoolean("acttemplateentry.iscycletable");
        List<Long> templateIds = new ArrayList<>(list.size());
        for (DynamicObject e : list) {
            templateIds.add(e.getLong("acttemplateentry.template"));
        }
        return Pair.onePair(iscycletable, templateIds);
    }

    public static DynamicObjectCollection queryTaskRecordTemplateIds(Collection<Long> taskRecordIds, Long activityId) {
        String selectProperties = "id,acttemplateentry.activity,acttemplateentry.iscycletable,acttemplateentry.template";
        QFilter filter = new QFilter("id", "in", taskRecordIds);
        // A valid activity id restricts the rows to that activity. Otherwise every entry that has
        // an activity is returned.
        if (LongUtil.isvalidLong(activityId)) {
            filter.and("acttemplateentry.activity", "=", activityId);
        } else {
            filter.and("acttemplateentry.activity", "is not null", null);
        }
        return QueryServiceHelper.query("bcm_taskrecord", selectProperties, filter.toArray());
    }

    public static MultiKeyMap getActCyclableByRecord(Set<Long> taskRecordIds) {
        MultiKeyMap multiKeyMap = new MultiKeyMap();
        DynamicObjectCollection dyns = queryTaskRecordTemplateIds(taskRecordIds, null);
        for (DynamicObject dyn : dyns) {
            // Keys are (record id, activity id). Several template entries of one activity write to
            // the same key, so the last row's flag is the one kept.
            multiKeyMap.put(dyn.getLong("id"), dyn.getLong("acttemplateentry.activity"),
                    dyn.getBoolean("acttemplateentry.iscycletable"));
        }
        return multiKeyMap;
    }

    /**
     * 所填报的维度成员下是否存在合并类型任务模板的任务实例
     *
     * @param dimMap  <维度编码,成员id>
     */
    public static boolean existDimByMergeTask(Long modelId, Map<String, Long> dimMap) {
        QFilter filter = new QFilter("tasktemplate.type", "=", TaskTemplateModel.TypeEnum.MERGE.getCode());
        // True as soon as any merge-type task record is found for the given dimension members.
        Set<Long> taskrecordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimMap, filter);
        return CollectionUtils.isNotEmpty(taskrecordIds);
    }

    /**
     * 查询环节异位范围<br>
     *
     * @return MultiKeyMap map<entityId, actId, 异位模板集合>
     */
    public static MultiKeyMap getExceptiontpl(Long modelId, Set<Long> activityIds, Set<Long> orgIds) {
        MultiKeyMap multiKeyMap = new MultiKeyMap();

        DynamicObjectCollection list = queryExceptiontpl(modelId, activityIds, orgIds);
        list.forEach(e -> {
            Long entityId = e.getLong("entity");
            Long activityId = e.getLong("activity");
            // Each (entity, activity) pair gets its template set on its first row; later rows add
            // to that set.
            if (!multiKeyMap.containsKey(entityId, activityId)) {
                multiKeyMap.put(entityId, activityId, new HashSet<>(8));
            }
            ((Set<Long>) multiKeyMap.get(entityId, activityId)).add(e.getLong("template"));
        });
        return multiKeyMap;
    }

    /**
     * 获取当前单据任务实例的进度信息
     */
    public static Map<Long, TaskTmplStatus> getUserTaskReportProgress(TaskRecordModel taskRecord,
                                                                      Map<Long, Long> usertaskAndOrgIds, Long schemeId, Map<Long, Set<Long>> baseRealIdMap) {
        // The record's filter members must include scenario, year and period, since their ids are
        // read without a check.
        Long modelId = taskRecord.getModelId();
        Map<String, Tuple<Long, String, String>> filterMember = taskRecord.getFilterMemberInfo(false);
        Long scenarioId = filterMember.get(SysDimensionEnum.Scenario.getNumber()).p1;
        Long yearId = filterMember.get(SysDimensionEnum.Year.getNumber()).p1;
        Long periodId = filterMember.get(SysDimensionEnum.Period.getNumber()).p1;

        Set<Long> usertaskIds = usertaskAndOrgIds.keySet();
        // Several user tasks may share an organization; the set holds each organization once for
        // the batch queries.
        Set<Long> orgIds = usertaskAndOrgIds.values().stream().collect(Collectors.toSet());

        Map<Long, TaskTmplStatus> progressMap = new HashMap<>(usertaskIds.size());
        // Reads every activity entry of the record at once; a record with no entries produces an
        // empty progress map.
        DynamicObjectCollection dyns = queryTaskRecordTemplateIds(Collections.singletonList(taskRecord.getId()), null);
        if (CollectionUtils.isEmpty(dyns)) {
            return progressMap;
        }
        // 任务实例下环节模板 Key是环节 Value: pair<是否启用周期表,模板集合>
        Map<Long, Pair<Boolean, List<Long>>> actTplMap = dyns.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("acttemplateentry.activity"))).entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey(),
                        e -> Pair.onePair(e.getValue().get(0).getBoolean("acttemplateentry.iscycletable"),
                                e.getValue().stream().map(v -> v.getLong("acttemplateentry.template"))
                                        .collect(Collectors.toList()))));
        // 可填报的用户任务 Key是用户任务 Value:环节集合(仅包含填报)
        Map<Long, List<Long>> usertaskActMap = UserTaskHelper.queryUserTaskReportAct(usertaskIds, null);
        Set<Long> allActivityIds = new HashSet<>(16);
        usertaskActMap.entrySet().stream().forEach(e -> allActivityIds.addAll(e.getValue()));

        // key: 组织, 环节; value: 异位模板集合
        MultiKeyMap exceptiontplMap = getExceptiontpl(modelId, allActivityIds, orgIds);

        Set<Long> allTemplateIds = new HashSet<>(16);// 无周期表的模板
        Set<Long> allTmpIdsIncludeCycleTmpIds = new HashSet<>(16);// 包含周期表模板和实体表模板
        Set<Long> allCycleIds = new HashSet<>(16);// 周期表模板

        // Cycle ids from all cycle-flagged activities are expanded into their templates in one
        // call. The set is then cleared and reused to hold only the cycle tables that keep at
        // least one reportable template.
        actTplMap.entrySet().stream().filter(e -> e.getValue().p1)
                .forEach(e -> allCycleIds.addAll(e.getValue().p2));
        Map<Long, Set<Long>> cycleTplMap = CollectionUtils.isNotEmpty(allCycleIds)
                ? getTmplDisCycleTablesDetailMap(modelId, allCycleIds)
                : Collections.emptyMap();
        allCycleIds.clear();
        // key usertaskid 周期表-模板
        Map<Long, Set<Long>> usertaskTplMap = new HashMap<>(usertaskIds.size());
        Map<Long, Map<Long, Set<Long>>> taskCycleTmplMap = new HashMap<>(usertaskIds.size());
        // 过滤出存在权限的模板
        Set<Long> actTmplIds, cycleIds;
        // Builds, for each user task, the ids its progress is measured over: plain templates plus
        // cycle tables. Exception templates of its organization and activity are removed first.
        for (Map.Entry<Long, List<Long>> entry : usertaskActMap.entrySet()) {
            Set<Long> allIds = new HashSet<>(16);
            Long orgId = usertaskAndOrgIds.get(entry.getKey());
            Map<Long, Set<Long>> cycleTmplMap = new HashMap<>(16);
            actTmplIds = new HashSet<>(16);
            cycleIds = new HashSet<>(16);
            for (Long actId : entry.getValue()) {
                Pair<Boolean, List<Long>> actTpl = actTplMap.get(actId);
                if (null == actTpl) {
                    continue;
                }
                // A copy is taken so that removing exceptions does not change the shared activity
                // list.
                Set<Long> effectIds = new HashSet<>(actTpl.p2);
                Set<Long> exceptiontpl = (Set<Long>) exceptiontplMap.get(orgId, actId);
                // 排除异位
                if (CollectionUtils.isNotEmpty(exceptiontpl)) {
                    effectIds.removeAll(exceptiontpl);
                }
                if (!actTpl.p1) {// 非周期表
                    actTmplIds.addAll(effectIds);
                } else {
                    for (Long cycleId : effectIds) {
                        // Cycle ids missing from the expanded map are dropped. The templates of
                        // the others are filtered for this organization and period, and the cycle
                        // table counts only if some remain.
                        if (cycleTplMap.containsKey(cycleId)) {
                            Set<Long> cycleTmplIds = cycleTplMap.get(cycleId);
                            Set<Long> tmplIds = filterRightVersionReportTplIds(modelId, orgId, scenarioId, yearId,
                                    periodId, cycleTmplIds);
                            if (CollectionUtils.isNotEmpty(tmplIds)) {
                                allTmpIdsIncludeCycleTmpIds.addAll(tmplIds);
                                // 有可填报模板的周期表才纳入计算
                                cycleIds.add(cycleId);
                                // 过滤后有可填报的模板被周期表引用
                                cycleTmplMap.put(cycleId, tmplIds);
                            }
                        }
                    }
                }
            }
            // 当前施报单位 可填报模板
            actTmplIds = filterRightVersionReportTplIds(modelId, orgId, scenarioId, yearId, periodId, actTmplIds);
            // actTmplIds now holds only the templates this organization can fill in. They feed the
            // plain-template set for report status and the combined set for the check query.
            allTemplateIds.addAll(actTmplIds);
            allTmpIdsIncludeCycleTmpIds.addAll(actTmplIds);

            // allIds mixes template ids and cycle ids, and its size is the total in
            // TaskTmplStatus.
            allIds.addAll(actTmplIds);
            allIds.addAll(cycleIds);
            allCycleIds.addAll(cycleIds);

            taskCycleTmplMap.put(entry.getKey(), cycleTmplMap);
            usertaskTplMap.put(entry.getKey(), allIds);
        }

        // With nothing countable in any user task, no status is queried and the map comes back
        // empty.
        if (CollectionUtils.isEmpty(allTemplateIds) && CollectionUtils.isEmpty(allCycleIds)) {
            return progressMap;
        }

        // Report status, cycle status and passed checks are each fetched once for all
        // organizations, then looked up per user task in memory.
        MultiKeyMap reportStatusMap = queryReportStatus(modelId, orgIds, filterMember, allTemplateIds);
        MultiKeyMap cycleStatusMap = queryReportCycleStatus(modelId, orgIds, filterMember, allCycleIds);
        Set<String> passChkupSet = queryPassChkup(modelId, schemeId, orgIds, filterMember, allTmpIdsIncludeCycleTmpIds);
        for (Map.Entry<Long, Set<Long>> entry : usertaskTplMap.entrySet()) {
            Long orgId = usertaskAndOrgIds.get(entry.getKey());
            Map<Long, Set<Long>> cycleTmplMap = taskCycleTmplMap.get(entry.getKey());
            // The organization's own currency is the key used to match report and check rows.
            String currency = MemberReader.findEntityMemberById(modelId, orgId).getCurrency();
            TaskTmplStatus taskTmplStatus = new TaskTmplStatus(entry.getValue().size());
            progressMap.put(entry.getKey(), taskTmplStatus);
            Tuple<Integer, Integer, Integer> statusCount = countStatus(orgId, currency, entry.getValue(),
                    allTemplateIds, cycleTmplMap, reportStatusMap, cycleStatusMap, passChkupSet);
            taskTmplStatus.setEcStatus(statusCount.p1, statusCount.p2, statusCount.p3);

            // For each real organization listed under this organization, the same items are
            // counted again with the parent's currency. Members with no parent, or whose parent is
            // the root Entity node, are skipped. Lookups still use orgId; only the currency
            // changes.
            if (baseRealIdMap != null && baseRealIdMap.get(orgId) != null && !baseRealIdMap.get(orgId).isEmpty()) {
                for (Long realOrgId : baseRealIdMap.get(orgId)) {
                    IDNumberTreeNode parent = MemberReader.findEntityMemberById(modelId, realOrgId).getParent();
                    if (IDNumberTreeNode.NotFoundTreeNode == parent
                            || "Entity".equals(parent.getNumber())) {
                        continue;
                    }
                    Tuple<Integer, Integer, Integer> pcStatusCount = countStatus(orgId, parent.getCurrency(),
                            entry.getValue(), allTemplateIds, cycleTmplMap, reportStatusMap, cycleStatusMap,
                            passChkupSet);
                    taskTmplStatus.addPcStatus(realOrgId, pcStatusCount.p1, pcStatusCount.p2, pcStatusCount.p3);
                }
            }
        }

        return progressMap;
    }

    private static Tuple<Integer, Integer, Integer> countStatus(Long orgId, String currency, Set<Long> tmplCycleIds,
                                                                Set<Long> allTemplateIds, Map<Long, Set<Long>> cycleTplMap, MultiKeyMap reportStatusMap,
                                                                MultiKeyMap cycleStatusMap, Set<String> passChkupSet) {
        int completeNum = 0;
        int commitNum = 0;
        int chkupNum = 0;
        // A plain template is looked up in report status; anything else is treated as a cycle
        // table and looked up in cycle status, both keyed by organization, id and currency.
        for (Long templateId : tmplCycleIds) {
            boolean isTemplate = allTemplateIds.contains(templateId);
            String status = isTemplate ? (String) reportStatusMap.get(orgId, templateId, currency)
                    : (String) cycleStatusMap.get(orgId, templateId, currency);
            // COMMIT counts as both complete and committed. Statuses COMMIT, COMPLETE and none
            // give complete 2 and commit 1.
            completeNum += (Objects.equals(status, ReportStatusEnum.COMPLETE.status())
                    || Objects.equals(status, ReportStatusEnum.COMMIT.status())) ? 1 : 0;
            commitNum += (Objects.equals(status, ReportStatusEnum.COMMIT.status())) ? 1 : 0;
            // An item passes the check only when all of its templates have passed. A cycle table
            // with no templates in the map gives an empty set, and allMatch on an empty set is
            // true.
            Set<Long> chkUpTmplIds = isTemplate ? Sets.newHashSet(templateId) : cycleTplMap.getOrDefault(templateId, new HashSet<>(1));
            chkupNum += chkUpTmplIds.stream().allMatch(e -> passChkupSet.contains(getChkUpKey(orgId, e, currency))) ? 1 : 0;
        }
        return Tuple.create(completeNum, commitNum, chkupNum);
    }

    private static Set<String> queryPassChkup(Long modelId, Long schemeId, Set<Long> orgIds,
                                              Map<String, Tuple<Long, String, String>> dimMap, Set<Long> tmplIds) {
        Set<String> passKeySet = new HashSet<>(16);
        // Without templates or a scheme there is nothing to check, and no item passes.
        if (CollectionUtils.isEmpty(tmplIds) || schemeId == null) {
            return passKeySet;
        }

        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "group",
                new QFilter[]{new QFilter("id", "in", tmplIds)});
        // Matching is done by template group, so a passed status row for any template in the same
        // group counts, keyed by that row's template.
        QFilter filter = new QFilter("tmp.group", "in",
                doc.stream().map(e -> e.getLong("group")).collect(Collectors.toSet()));
        filter.and("model", "=", modelId);
        filter.and("cslscheme", "=", schemeId);
        filter.and("org", "in", orgIds);
        filter.and("scenario", "=", dimMap.get(SysDimensionEnum.Scenario.getNumber()).p1);
        filter.and("year", "=", dimMap.get(SysDimensionEnum.Year.getNumber()).p1);
        filter.and("period", "=", dimMap.get(SysDimensionEnum.Period.getNumber()).p1);
        // Only the Rpt and ERpt processes with PASS checked status are read.
        filter.and("process.number", "in", Lists.newArrayList("Rpt", "ERpt"));
        filter.and("checkedstatus", "=", String.valueOf(ChkStatusEnum.PASS.getStatus()));

        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_status", "org,tmp,currency.number", new QFilter[]{filter});
        collection.forEach(e -> passKeySet
                .add(getChkUpKey(e.getLong("org"), e.getLong("tmp"), e.getString("currency.number"))));
        return passKeySet;
    }

    private static String getChkUpKey(long orgId, long tmpId, String currency) {
        // Builds keys such as "101_202_DC" from organization id, template id and currency number.
        return String.format("%s_%s_%s", orgId, tmpId, currency);
    }

    /**
     * 获取填报维度下所有分发的模板id
     */
    public static Map<Long, Set<Long>> getOrgDisReportTplMap(long modelId, long sceneId, long yearId, long periodId,
                                                             Set<Long> orgIdSet) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // The DC currency member of the model is passed as the currency for the template lookup.
        IDNumberTreeNode DCNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", "DC");
        RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, sceneId, yearId, periodId,
                DCNode.getId(), true);
        params.setOrgIds(orgIdSet);
        Map<Long, ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);
        Map<Long, Set<Long>> allTplMap = new HashMap<>(reportCommitStatus.size());
        for (Map.Entry<Long, ReportEditStatus> entry : reportCommitStatus.entrySet()) {
            // Copies each organization's template list into a new set.
            allTplMap.put(entry.getKey(), new HashSet<>(entry.getValue().getAllTemplates()));
        }
        return allTplMap;
    }

    /**
     * 获取填报维度下提交完成情况
     */
    public static Map<Long, Boolean> getOrgDisReportCommitStatusMap(long modelId, long sceneId, long yearId,
                                                                    long periodId, Set<Long> orgIdSet) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Same lookup as getOrgDisReportTplMap, but keeps only whether every template of each
        // organization is committed.
        IDNumberTreeNode DCNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", "DC");
        RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, sceneId, yearId, periodId,
                DCNode.getId(), true);
        params.setOrgIds(orgIdSet);
        Map<Long, ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);
        Map<Long, Boolean> commitStatusMap = new HashMap<>(reportCommitStatus.size());
        for (Map.Entry<Long, ReportEditStatus> entry : reportCommitStatus.entrySet()) {
            commitStatusMap.put(entry.getKey(), entry.getValue().isAllCommit());
        }
        return commitStatusMap;
    }

    private static Set<Long> filterRightVersionReportTplIds(long modelId, long orgId, long sceneId, long yearId,
                                                            long periodId, Set<Long> tplIdSet) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode DCNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", "DC");
        // 准备入参
        RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, orgId, sceneId, yearId, periodId,
                DCNode.getId(), RequestContext.get().getCurrUserId(), tplIdSet);
        // User permission and distribution-organization checks are turned off for this lookup.
        params.setUnCheckUserPerm(true);
        params.setUnCheckTplDisOrg(true);
        Map<Long, ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);
        // The result is read under the organization's base tree node id. When nothing comes back,
        // or the organization is not in the tree, the input set is returned unchanged.
        if (reportCommitStatus.size() > 0) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            if (orgNode != IDNumberTreeNode.NotFoundTreeNode) {
                return new HashSet<>(reportCommitStatus.get(orgNode.getBaseTreeNode().getId()).getAllTemplates());
            }
        }
        return tplIdSet;
    }

    private static MultiKeyMap queryReportStatus(Long modelId, Set<Long> orgIds,
                                                 Map<String, Tuple<Long, String, String>> dimMap, Set<Long> templateIds) {
        MultiKeyMap multiKeyMap = new MultiKeyMap();
        if (CollectionUtils.isEmpty(templateIds)) {
            return multiKeyMap;
        }
        QFilter filter = new QFilter("template", "in", templateIds);
        filter.and("entity", "in", orgIds);
        filter.and("scene", "=", dimMap.get(SysDimensionEnum.Scenario.getNumber()).p1);
        filter.and("fyear", "=", dimMap.get(SysDimensionEnum.Year.getNumber()).p1);
        filter.and("period", "=", dimMap.get(SysDimensionEnum.Period.getNumber()).p1);

        filter.and("model", "=", modelId);
        // Only COMPLETE and COMMIT rows are loaded, so a missing key in the result means the
        // report is in neither status.
        QFilter statusFilter = new QFilter("reportstatus", "in",
                new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_reportentity",
                "entity,template,reportstatus,currency.number", new QFilter[]{filter, statusFilter});
        // Keys are (entity, template, currency number), and the value is the report status.
        collection.forEach(e -> multiKeyMap.put(e.getLong("entity"), e.getLong("template"), e.getString("currency.number"),
                e.getString("reportstatus")));
        return multiKeyMap;
    }

    private static MultiKeyMap queryReportCycleStatus(Long modelId, Set<Long> orgIds,
                                                      Map<String, Tuple<Long, String, String>> dimMap, Set<Long> cycleIds) {
        MultiKeyMap multiKeyMap = new MultiKeyMap();
        if (CollectionUtils.isEmpty(cycleIds)) {
            return multiKeyMap;
        }
        QFilter filter = new QFilter("cycletable", "in", cycleIds);
        filter.and("entity", "in", orgIds);
        filter.and("scene", "=", dimMap.get(SysDimensionEnum.Scenario.getNumber()).p1);
        filter.and("fyear", "=", dimMap.get(SysDimensionEnum.Year.getNumber()).p1);
        filter.and("period", "=", dimMap.get(SysDimensionEnum.Period.getNumber()).p1);

        filter.and("model", "=", modelId);
        // Mirrors queryReportStatus for cycle-table reports, keyed by (entity, cycle table,
        // currency number).
        QFilter statusFilter = new QFilter("cycletabstatus", "in",
                new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_cycletablereport",
                "entity,cycletable,cycletabstatus,currency.number", new QFilter[]{filter, statusFilter});
        collection.forEach(e -> multiKeyMap.put(e.getLong("entity"), e.getLong("cycletable"), e.getString("currency.number"),
                e.getString("cycletabstatus")));
        return multiKeyMap;
    }

    public static void filterTemplateByScenario(QFilter filter, Long modelId, List<Long> pagememberSceneids) {
        if (CollectionUtils.isNotEmpty(pagememberSceneids)) {
            // 模板维度属性定义中取值 会带出父级 所以 父级和 子级的过滤也要兼容
            QFilter sceneFilter = new QFilter("pagemembentry.pagemembid", "in", pagememberSceneids);
            // Only the first scene's parent is added, as an OR. For scenes [S1,S2] with parent P,
            // the condition is pagemembid in (S1,S2) or pagemembid = P.
            Long sceneParentId = kd.fi.bcm.common.cache.MemberReader
                    .findScenaMemberById(modelId, pagememberSceneids.get(0)).getParent().getId();
            sceneFilter.or(new QFilter("pagemembentry.pagemembid", "=", sceneParentId));
            filter.and(sceneFilter);
        }
    }

    /**
     * 待填报按场景过滤模板
     */
    public static Set<Long> filterTemplateByScenario(Long modelId, List<Long> pagememberSceneids,
                                                     Collection<Long> templateIds) {
        QFilter filter = new QFilter("id", "in", templateIds);
        // With no scene ids no condition is added, and every existing template among the given ids
        // is returned.
        filterTemplateByScenario(filter, modelId, pagememberSceneids);
        List<Object> ids = kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys("bcm_templateentity", filter.toArray(),
                null, -1);
        return ids.stream().map(e -> (Long) e).collect(Collectors.toSet());
    }

    public static Map<Long, Set<Long>> getTmplDisCycleTablesDetailMap(Long modelId, Collection<Long> cycleIds) {
        Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId,
                cycleIds.stream().collect(Collectors.toSet()));
        // A null detail map becomes an empty map, so callers can call containsKey and get on the
        // result without null checks.
        if (null == cycleMap) {
            return Collections.emptyMap();
        }
        return cycleMap;
    }
}

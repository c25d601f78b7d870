// Stand-in for the sibling library's schedule helper: task definitions, schedules and jobs as rows of the store.
package kd.epm.epbs.common.util;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Rows: "sch_taskdefine" (number, classname, appid), "sch_job" (number, name, classname, appid,
 * txthost, params as JSON text) and "sch_schedule" (number, name, job, plantime, expiretime), each
 * with a text id as the scheduler keeps them.
 */
public final class ScheduleUtil {

    public static final String TASK_DEFINE = "sch_taskdefine";
    public static final String JOB = "sch_job";
    public static final String SCHEDULE = "sch_schedule";

    private ScheduleUtil() {
    }

    /** The schedule or job number of a base number. */
    public static String numberFormat(String number, boolean isSchedule) {
        return number + (isSchedule ? "_SCH" : "_JOB");
    }

    /** The schedule with that number, or null. */
    public static DynamicObject getScheduleDyn(String scheduleNumber) {
        return BusinessDataServiceHelper.loadSingle(SCHEDULE, "id,number", new QFilter("number", "=", scheduleNumber).toArray());
    }

    /** Defines the task class once under the number. */
    public static void createTaskDefine(String number, String className, String appId) {
        if (BusinessDataServiceHelper.loadSingle(TASK_DEFINE, "id", new QFilter("number", "=", number).toArray()) != null) {
            return;
        }
        DynamicObject row = new DynamicObject(TASK_DEFINE);
        row.set("id", DBServiceHelper.genStringId());
        row.set("number", number);
        row.set("classname", className);
        row.set("appid", appId);
        MemoryStore.put(TASK_DEFINE, row);
    }

    /** Creates the job and the schedule that plans it; the job id is set on the model; returns the schedule id. */
    public static String createSchedule(ScheduleModel model) {
        DynamicObject job = new DynamicObject(JOB);
        job.set("id", DBServiceHelper.genStringId());
        job.set("number", model.getJobNumber());
        job.set("name", model.getJobName());
        job.set("classname", model.getClassName());
        job.set("appid", model.getAppId());
        job.set("txthost", model.getTxthost());
        job.set("params", JSON.toJSONString(model.getParamMap()));
        MemoryStore.put(JOB, job);
        model.jobId = (String) job.getPkValue();
        DynamicObject schedule = new DynamicObject(SCHEDULE);
        schedule.set("id", DBServiceHelper.genStringId());
        schedule.set("number", model.getScheduleNumber());
        schedule.set("name", model.getScheduleName());
        schedule.set("job", model.jobId);
        schedule.set("plantime", model.getPlanTime());
        schedule.set("expiretime", model.getExpireTime());
        MemoryStore.put(SCHEDULE, schedule);
        return (String) schedule.getPkValue();
    }

    /** Stores the parameters of the job; an unknown job changes nothing. */
    public static void updateJobParams(String jobId, Map<String, Object> params) {
        DynamicObject job = jobId == null ? null : MemoryStore.get(JOB, jobId);
        if (job != null) {
            job.set("params", JSON.toJSONString(params));
            MemoryStore.put(JOB, job);
        }
    }

    /** What a schedule and its job are created from. */
    public static class ScheduleModel {
        private String appId;
        private String scheduleNumber;
        private String scheduleName;
        private String jobNumber;
        private String jobName;
        private String className;
        private Date expireTime;
        private Date planTime;
        private Map<String, Object> paramMap;
        private String txthost;
        private String jobId;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getScheduleNumber() {
            return scheduleNumber;
        }

        public void setScheduleNumber(String scheduleNumber) {
            this.scheduleNumber = scheduleNumber;
        }

        public String getScheduleName() {
            return scheduleName;
        }

        public void setScheduleName(String scheduleName) {
            this.scheduleName = scheduleName;
        }

        public String getJobNumber() {
            return jobNumber;
        }

        public void setJobNumber(String jobNumber) {
            this.jobNumber = jobNumber;
        }

        public String getJobName() {
            return jobName;
        }

        public void setJobName(String jobName) {
            this.jobName = jobName;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public Date getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(Date expireTime) {
            this.expireTime = expireTime;
        }

        public Date getPlanTime() {
            return planTime;
        }

        public void setPlanTime(Date planTime) {
            this.planTime = planTime;
        }

        public Map<String, Object> getParamMap() {
            return paramMap;
        }

        public void setParamMap(Map<String, Object> paramMap) {
            this.paramMap = paramMap;
        }

        public String getTxthost() {
            return txthost;
        }

        public void setTxthost(String txthost) {
            this.txthost = txthost;
        }

        /** Set once the schedule is created. */
        public String getJobId() {
            return jobId;
        }
    }
}

// Stand-in for the host platform's click on a job's task (the job form's parameters and the task's run).
package kd.bos.schedule.form;

import kd.bos.schedule.api.TaskInfo;

public class TaskClickEvent {

    private final JobFormInfo jobFormInfo;
    private final TaskInfo taskInfo;

    public TaskClickEvent(JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        this.jobFormInfo = jobFormInfo;
        this.taskInfo = taskInfo;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}

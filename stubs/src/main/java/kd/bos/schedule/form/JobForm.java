// Stand-in for the host platform's job progress form. The job runner is this process: dispatch runs the job's task
// at once, hands the finished task to the job's click plug-in on the progress form, then closes the form, telling
// the close callback what the form returned.
package kd.bos.schedule.form;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class JobForm {

    private static final Log log = LogFactory.getLog(JobForm.class);

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(UUID.randomUUID().toString());
        taskInfo.setJobId(jobInfo.getId());
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), jobInfo.getParams());
            List<Map<String, Object>> feedback = task.getFeedback();
            for (int i = feedback.size() - 1; i >= 0; i--) {
                Object customData = feedback.get(i).get("customData");
                if (customData != null) {
                    taskInfo.setData(JSON.toJSONString(customData));
                    break;
                }
            }
            taskInfo.setStatus("COMPLETED");
        } catch (Exception e) {
            log.error("job " + jobInfo.getName() + " failed", e);
            taskInfo.setStatus("FAILED");
        }
        FormView jobView = new FormView("bos_jobform");
        jobView.setParentView(parentView);
        if (jobFormInfo.getClickClassName() != null) {
            try {
                AbstractTaskClick click = (AbstractTaskClick) Class.forName(jobFormInfo.getClickClassName())
                        .getDeclaredConstructor().newInstance();
                click.setView(jobView);
                click.click(new TaskClickEvent(jobFormInfo, taskInfo));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("click plug-in " + jobFormInfo.getClickClassName(), e);
            }
        }
        CloseCallBack closeCallBack = jobFormInfo.getCloseCallBack();
        if (closeCallBack != null && closeCallBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) closeCallBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(parentView, closeCallBack.getActionId(), jobView.getReturnData()));
        }
    }
}

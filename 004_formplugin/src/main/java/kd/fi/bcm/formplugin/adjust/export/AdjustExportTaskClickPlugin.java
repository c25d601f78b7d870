package kd.fi.bcm.formplugin.adjust.export;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.TaskClickEvent;

/**
 * The click plug-in of the adjustment batch export job: a click on the ended task hands the task
 * back to the export form ({"taskinfo": task as JSON}), whose "taskcloseback" starts the downloads.
 */
public class AdjustExportTaskClickPlugin extends AbstractTaskClick {

    @Override
    public void click(TaskClickEvent evt) {
        // Clicking a task that is still running does nothing, and the view stays open.
        if (evt.getTaskInfo().isTaskEnd()) {
            Map<String, Object> result = new HashMap<>(1);
            // The task info is sent as JSON text, so the parent form parses it back.
            result.put("taskinfo", SerializationUtils.toJsonString(evt.getTaskInfo()));
            getView().returnDataToParent(result);
            getView().close();
        }
    }
}

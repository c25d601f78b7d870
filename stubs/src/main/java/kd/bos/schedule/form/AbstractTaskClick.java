// Stand-in for the host platform's click plug-in of a job's progress form: it handles the click on the job's task.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

public abstract class AbstractTaskClick {

    private IFormView view;

    /** The job's progress form (what it returns goes to the job's close callback). */
    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The task of the job was clicked; does nothing until a plug-in overrides it. */
    public void click(TaskClickEvent evt) {
    }
}

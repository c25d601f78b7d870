// Stand-in for the host platform's form view (what a form plug-in talks to).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IPageCache getPageCache();

    /** The control with the key, or null. */
    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    /** The view this one was opened from, or null. */
    IFormView getParentView();

    String getPageId();

    /** Shows or hides the controls with the keys. */
    void setVisible(Boolean visible, String... keys);

    /** Enables or disables the controls with the keys. */
    void setEnable(Boolean enable, String... keys);

    /** Shows the control's current data again. */
    void updateView(String key);

    /** Opens the form the parameter names. */
    void showForm(FormShowParameter parameter);

    /** Hands the data back to the form this one was opened from (its close callback gets it). */
    void returnDataToParent(Object returnData);

    /** Closes the form. */
    void close();
}

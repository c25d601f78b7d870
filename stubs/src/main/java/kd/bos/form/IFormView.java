// Stand-in for the host platform's form view (what a form plug-in talks to).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IPageCache getPageCache();

    /** The control with the key, or null. */
    <T extends Control> T getControl(String key);

    void showTipNotification(String message);

    /** As showTipNotification(message), shown for the milliseconds given (the stand-in shows it as is). */
    default void showTipNotification(String message, Integer showTime) {
        showTipNotification(message);
    }

    void showMessage(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    /** The entity of the form's data (the form id for the stand-in's forms). */
    String getEntityId();

    /** The view this one was opened from, or null. */
    IFormView getParentView();

    String getPageId();

    /** Shows or hides the controls with the keys. */
    void setVisible(Boolean visible, String... keys);

    /** Enables or disables the controls with the keys. */
    void setEnable(Boolean enable, String... keys);

    /** Enables or disables the cells of the fields with the keys in the row-th entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    /** Shows the control's current data again. */
    void updateView(String key);

    /** Shows the field's data in the row-th entry row again. */
    void updateView(String key, int row);

    /** Opens the form the parameter names. */
    void showForm(FormShowParameter parameter);

    /** Hands the data back to the form this one was opened from (its close callback gets it). */
    void returnDataToParent(Object returnData);

    /** Shows a confirm box; the listener's plug-in gets confirmCallBack with the answer. */
    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** Closes the form. */
    void close();

    /** Changes the client-side metadata (properties by name) of the control with the key. */
    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    /** The view's service of the type (the client view proxy), or null. */
    <T> T getService(Class<T> type);

    /** Registers the view's service of the type. */
    <T> void addService(Class<T> type, T service);

    /** Shows the loading mask with the text. */
    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    /** Hides the loading mask. */
    void hideLoading();

    /** The view opened from this one (or this one) with the page id, or null. */
    IFormView getView(String pageId);

    /** Sends the changes made on the (child) view to the client. */
    void sendFormAction(IFormView view);

    /** Runs the client-side command with its arguments. */
    void executeClientCommand(String methodName, Object... args);

    /** Shows a confirm box with links (their texts fill the message's #{n} placeholders). */
    void showConfirm(String message, java.util.List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);
}

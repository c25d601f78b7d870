// Stand-in for the host platform's form view: a plain view keeping its page cache, controls and shown messages.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;

public class FormView implements IFormView {

    /** A message the view showed: its kind (tip, message, error, success) and text. */
    public static final class ShownMessage {
        private final String kind;
        private final String text;

        public ShownMessage(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        public String getKind() {
            return kind;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    private final String formId;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<String, Control>();
    private final Map<String, Boolean> visible = new LinkedHashMap<String, Boolean>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<String, Boolean>();
    private final List<ShownMessage> shownMessages = new ArrayList<ShownMessage>();
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final String pageId = UUID.randomUUID().toString();
    private IDataModel model;
    private IFormView parentView;
    private final List<String> updatedViews = new ArrayList<String>();

    public FormView() {
        this(null);
    }

    public FormView(String formId) {
        this.formId = formId;
        this.formShowParameter.setFormId(formId);
        this.model = new FormDataModel(formId);
    }

    public String getFormId() {
        return formId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** Stand-in helper: makes the control available under its key. */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
        if (control instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) control).setView(this);
        }
        if (control instanceof kd.bos.form.field.FieldEdit && model instanceof FormDataModel) {
            // the field's model learns what the view declares: a multi-language field, the field's default
            kd.bos.form.field.FieldEdit field = (kd.bos.form.field.FieldEdit) control;
            if (field instanceof kd.bos.form.field.MuliLangTextEdit) {
                ((FormDataModel) model).registerLocaleField(field.getKey());
            }
            if (field.getDefaultValue() != null) {
                ((FormDataModel) model).registerFieldDefault(field.getKey(), field.getDefaultValue());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /** Stand-in helper: the registered controls by key. */
    public Map<String, Control> getControls() {
        return Collections.unmodifiableMap(controls);
    }

    @Override
    public void showTipNotification(String message) {
        shownMessages.add(new ShownMessage("tip", message));
    }

    @Override
    public void showMessage(String message) {
        shownMessages.add(new ShownMessage("message", message));
    }

    @Override
    public void showErrorNotification(String message) {
        shownMessages.add(new ShownMessage("error", message));
    }

    @Override
    public void showSuccessNotification(String message) {
        shownMessages.add(new ShownMessage("success", message));
    }

    /** Stand-in helper: every message shown, in order. */
    public List<ShownMessage> getShownMessages() {
        return Collections.unmodifiableList(shownMessages);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** Stand-in helper: the model the view shows. */
    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /** Stand-in helper: the view this one is opened from. */
    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
    }

    /** The cell's state is kept under "key#row". */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enabled.put(key + "#" + row, enable);
        }
    }

    /** Stand-in helper: the last visibility set on each control key. */
    public Map<String, Boolean> getVisible() {
        return Collections.unmodifiableMap(visible);
    }

    /** Stand-in helper: the last enabled state set on each control key. */
    public Map<String, Boolean> getEnabled() {
        return Collections.unmodifiableMap(enabled);
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    /** Kept as "key#row". */
    @Override
    public void updateView(String key, int row) {
        updatedViews.add(key + "#" + row);
    }

    private final List<FormShowParameter> shownForms = new ArrayList<FormShowParameter>();
    private Object returnData;
    private boolean closed;

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /** Stand-in helper: the forms this view opened, in order. */
    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /** Stand-in helper: the data last returned to the parent, or null. */
    public Object getReturnData() {
        return returnData;
    }

    private final List<kd.bos.form.ConfirmCallBackListener> confirms = new ArrayList<kd.bos.form.ConfirmCallBackListener>();

    @Override
    public void showConfirm(String message, kd.bos.form.MessageBoxOptions options, kd.bos.form.ConfirmCallBackListener listener) {
        shownMessages.add(new ShownMessage("confirm", message));
        confirms.add(listener);
        confirmOptions.add(options);
    }

    private final List<kd.bos.form.MessageBoxOptions> confirmOptions = new ArrayList<kd.bos.form.MessageBoxOptions>();

    /** Stand-in helper: the buttons (options) of the confirm boxes shown, in order. */
    public List<kd.bos.form.MessageBoxOptions> getConfirmOptions() {
        return Collections.unmodifiableList(confirmOptions);
    }

    /** Stand-in helper: the listeners of the confirm boxes shown, in order (answer one with answer(result)). */
    public List<kd.bos.form.ConfirmCallBackListener> getConfirms() {
        return Collections.unmodifiableList(confirms);
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Stand-in helper: whether the form was closed. */
    public boolean isClosed() {
        return closed;
    }

    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<String, Map<String, Object>>();
    private final kd.bos.form.ClientViewProxy clientViewProxy = new kd.bos.mvc.form.ClientViewProxy();

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Map<String, Object> held = controlMetadata.get(key);
        if (held == null) {
            controlMetadata.put(key, held = new LinkedHashMap<String, Object>());
        }
        held.putAll(metadata);
    }

    /** Stand-in helper: the metadata changed on each control key. */
    public Map<String, Map<String, Object>> getControlMetadata() {
        return Collections.unmodifiableMap(controlMetadata);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (services.containsKey(type)) {
            return (T) services.get(type);
        }
        return type.isInstance(clientViewProxy) ? (T) clientViewProxy : null;
    }

    private final Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();
    private String loading;

    @Override
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString text) {
        loading = text == null ? "" : text.toString();
    }

    @Override
    public void hideLoading() {
        loading = null;
    }

    /** Stand-in helper: the text of the loading mask shown, or null when none is shown. */
    public String getLoading() {
        return loading;
    }

    /** Stand-in helper: the keys of the controls shown again, in order. */
    public List<String> getUpdatedViews() {
        return Collections.unmodifiableList(updatedViews);
    }

    private final Map<String, IFormView> childViews = new LinkedHashMap<String, IFormView>();
    private final List<IFormView> sentViews = new ArrayList<IFormView>();
    private final List<Object[]> clientCommands = new ArrayList<Object[]>();
    private final List<List<kd.bos.form.MessageBoxLink>> confirmLinks = new ArrayList<List<kd.bos.form.MessageBoxLink>>();

    @Override
    public IFormView getView(String pageId) {
        if (this.pageId.equals(pageId)) {
            return this;
        }
        return childViews.get(pageId);
    }

    /** Stand-in helper: the view shown under the page id (a form opened from this one). */
    public void putView(String pageId, IFormView view) {
        childViews.put(pageId, view);
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentViews.add(view);
    }

    /** Stand-in helper: the views whose changes were sent to the client, in order. */
    public List<IFormView> getSentViews() {
        return Collections.unmodifiableList(sentViews);
    }

    @Override
    public void executeClientCommand(String methodName, Object... args) {
        Object[] command = new Object[args.length + 1];
        command[0] = methodName;
        System.arraycopy(args, 0, command, 1, args.length);
        clientCommands.add(command);
    }

    /** Stand-in helper: the client commands run, each the name followed by its arguments. */
    public List<Object[]> getClientCommands() {
        return Collections.unmodifiableList(clientCommands);
    }

    @Override
    public void showConfirm(String message, List<kd.bos.form.MessageBoxLink> links, kd.bos.form.MessageBoxOptions options,
            kd.bos.form.ConfirmTypes confirmType, kd.bos.form.ConfirmCallBackListener listener) {
        String text = message;
        for (int i = 0; links != null && i < links.size(); i++) {
            text = text.replace("#{" + i + "}", String.valueOf(links.get(i).getText()));
        }
        showConfirm(text, options, listener);
        confirmLinks.add(links);
    }

    /** Stand-in helper: the links of the confirm boxes shown with links, in order. */
    public List<List<kd.bos.form.MessageBoxLink>> getConfirmLinks() {
        return Collections.unmodifiableList(confirmLinks);
    }
}

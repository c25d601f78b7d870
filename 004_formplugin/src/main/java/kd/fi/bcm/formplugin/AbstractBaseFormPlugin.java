package kd.fi.bcm.formplugin;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Base of the module's form plug-ins: the form's custom parameters, the page cache and the client.
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin {

    protected static final Log log = LogFactory.getLog(AbstractBaseFormPlugin.class);

    /** The custom parameter the form was opened with, or null. */
    public Object getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    /** The form's custom parameter of the key, or the default when it is not passed. */
    @SuppressWarnings("unchecked")
    public <T> T getFormCustomParam(String key, T defaultValue) {
        Object value = getFormCustomParam(key);
        if (value == null) {
            return defaultValue;
        }
        // A Long default with a value of another type (an Integer, or a number as text) is parsed
        // from its text; text that is not a number throws NumberFormatException. Any other type is
        // cast unchecked, so a mismatch only fails where the caller uses the value.
        if (defaultValue instanceof Long && !(value instanceof Long)) {
            return (T) Long.valueOf(value.toString());
        }
        return (T) value;
    }

    /** Keeps the value (serialized) in the page cache under the key, so later requests of the page read it back. */
    protected void autoInCache(String key, Object value) {
        getPageCache().put(key, ObjectSerialUtil.toByteSerialized(value));
    }

    /** The client side of the view, to send it actions. */
    protected IClientViewProxy getClientViewProxy() {
        return getView().getService(IClientViewProxy.class);
    }

    /**
     * The model the form works in: the page cache's "KEY_MODEL_ID", else the custom parameter
     * "KEY_MODEL_ID" the form was opened with, else the form's "model" field; 0 when none is set.
     */
    public long getModelId() {
        // The page cache comes first, so a value kept there wins over the opening parameter. An
        // empty string counts as not set.
        String cached = getPageCache().get("KEY_MODEL_ID");
        if (cached != null && !cached.isEmpty()) {
            return Long.parseLong(cached);
        }
        Object param = getFormCustomParam("KEY_MODEL_ID");
        if (param != null) {
            // The parameter is parsed from its text, so a Long, an Integer or a numeric string all
            // work.
            return Long.parseLong(param.toString());
        }
        // Forms without a "model" field fall through to 0.
        Object model = getModel().getDataEntity().containsProperty("model") ? getModel().getValue("model") : null;
        if (model instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) model).getLong("id");
        }
        // A value that is not a data object is read as an id in text, for example a Long.
        return model == null ? 0L : Long.parseLong(model.toString());
    }

    /** Hands the data back to the form this one was opened from. */
    protected void returnDataToParent(Object data) {
        getView().returnDataToParent(data);
    }

    /** The value serialized to text, to keep in the page cache. */
    protected String toByteSerialized(Object value) {
        return ObjectSerialUtil.toByteSerialized(value);
    }

    protected Object deSerializedBytes(String serial) {
        return ObjectSerialUtil.deSerializedBytes(serial);
    }

    /** The current user's id. */
    protected long getUserId() {
        return kd.fi.bcm.common.util.UserUtils.getUserId();
    }

    /** Writes the operation log of the form's model: the operation's name and what it did. */
    protected void writeLog(String opName, String opDescription) {
        kd.fi.bcm.business.util.OperationLogUtil.writeOperationLog(getView(), opName, opDescription, getModelId());
    }

    /** Puts each of the F7 field keys into the map with the type of picker it opens. */
    protected void asMapF7toType(java.util.List<String> keys, kd.fi.bcm.common.enums.SingleF7TypeEnum type,
            java.util.Map<String, kd.fi.bcm.common.enums.SingleF7TypeEnum> map) {
        for (String key : keys) {
            // A key already in the map gets the new type.
            map.put(key, type);
        }
    }

    /** Makes the F7 fields of the map single-member pickers of their type (kept in the page cache "singleMemberF7"). */
    protected void initSingleMemberF7(java.util.Map<String, kd.fi.bcm.common.enums.SingleF7TypeEnum> f7Types) {
        // A copy is cached, so later changes to the caller's map are not seen.
        getPageCache().put("singleMemberF7", toByteSerialized(new java.util.HashMap<>(f7Types)));
    }

    /** The view this form was opened from, or null. */
    protected kd.bos.form.IFormView getParentView() {
        return getView().getParentView();
    }

    /** Hook before a single-member F7 opens: a form sets the field's member filter here; the base sets none. */
    public void setSingleF7Filter(kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7 bdEdit) {
    }

    /** The key of the period F7 field the form works with. */
    public String getPeriodLogo() {
        return "period";
    }
}

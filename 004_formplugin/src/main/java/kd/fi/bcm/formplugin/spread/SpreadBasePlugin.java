package kd.fi.bcm.formplugin.spread;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Base of the pages that show a spread control: the control's key and the client calls.
 */
public abstract class SpreadBasePlugin extends AbstractBaseFormPlugin {

    /** The key of the page's spread control. */
    public abstract String getSpreadKey();

    /** The client of the page, which the spread's methods are called on. */
    protected IClientViewProxy getClientViewProxy() {
        return getView().getService(IClientViewProxy.class);
    }

    protected String toByteSerialized(Object value) {
        return ObjectSerialUtil.toByteSerialized(value);
    }

    protected Object deSerializedBytes(String serial) {
        return ObjectSerialUtil.deSerializedBytes(serial);
    }
}

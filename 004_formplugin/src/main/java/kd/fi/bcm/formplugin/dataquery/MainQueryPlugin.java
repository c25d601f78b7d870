package kd.fi.bcm.formplugin.dataquery;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Base of the query forms: each query form shows the query's messages its own way.
 */
public abstract class MainQueryPlugin extends AbstractBaseFormPlugin {

    /** The custom parameter asking to hide the query's SQL. */
    private static final String HIDE_SQL = "hidesql";

    /** True when the form was opened asking to hide the query's SQL. */
    protected boolean isHideSql() {
        // Only a Boolean true hides the SQL. A missing parameter or the text "true" does not.
        return Boolean.TRUE.equals(getFormCustomParam(HIDE_SQL));
    }

    /** Shows a message of the query on the form. */
    protected abstract void setMsg(String msg);
}

package kd.fi.bcm.common.util;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Text of an object for logs: its class and every field with its value.
 */
public class ToStringHelper {

    private ToStringHelper() {
    }

    /** e.g. "IntrReportTabInfo[tabKey=12|301,tabName=E01,...]". */
    public static String reflectionToString(Object object) {
        // Reads every field by reflection, private ones included. SHORT_PREFIX_STYLE names the
        // class by its simple name.
        return ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}

package kd.fi.bcm.formplugin.template.util;

import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * Rules on the extension models a template refers to.
 */
public class TemplateExtendModelRefUtil {

    /**
     * Whether the template is only read or queried: its reports are not edited.
     */
    public static boolean isOnlyReadOrQueryTm(TemplateModel tm) {
        return tm.isOnlyRead();
    }
}

package kd.fi.bcm.formplugin.spread;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Base of the pages that show a spread control: the control's key (the client calls come from the base form plugin).
 */
public abstract class SpreadBasePlugin extends AbstractBaseFormPlugin {

    /** The key of the page's spread control. */
    public abstract String getSpreadKey();
}

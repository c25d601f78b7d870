package kd.fi.bcm.formplugin.template.model;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;

/**
 * The spread (sheet) actions a form serves for the plug-in it is made for.
 */
public class SpreadDataModel implements ISpreadAction {

    /** The plug-in is not kept. */
    public SpreadDataModel(AbstractFormPlugin plugin) {
    }
}

/*
 * Picks one shared ConfigAdapterService when the class loads: the Epbs adapter is built by
 * reflection from its class name, and any failure there falls back to CmConfigAdapterService.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.business.config.CmConfigAdapterService;
import kd.fi.bcm.business.config.ConfigAdapterService;

public class ConfigProxyHelper {

    private static ConfigAdapterService adapter;

    static {
        try {
            adapter = (ConfigAdapterService) Class.forName("kd.fi.bcm.business.config.EpbsConfigAdapterService").newInstance();
        } catch (Exception e) {
            adapter = new CmConfigAdapterService();
        }
    }

    public static ConfigAdapterService get() {
        return adapter;
    }


}

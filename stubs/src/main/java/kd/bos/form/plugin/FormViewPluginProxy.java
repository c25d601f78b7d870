// Stand-in for the host platform's proxy of a view's plug-ins (the view's service that holds them).
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugIns = new ArrayList<IFormPlugin>();

    /** The view's plug-ins, in the order they were registered. */
    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void registerPlugIn(IFormPlugin plugIn) {
        plugIns.add(plugIn);
    }
}

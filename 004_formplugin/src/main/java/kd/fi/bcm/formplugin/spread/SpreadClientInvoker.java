package kd.fi.bcm.formplugin.spread;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * Calls the methods of a spread control on the client.
 */
public class SpreadClientInvoker {

    private SpreadClientInvoker() {
    }

    /** The client spread of the key sets the cells' values (each a map of r, c and v). */
    public static void invokeUpdataValueMethod(IClientViewProxy proxy, String spreadKey, List<Map<String, Object>> cellValues) {
        Map<String, Object> call = new HashMap<>(4);
        call.put("key", spreadKey);
        call.put("methodname", "updataValue");
        // The client method gets the whole cell list as its one argument.
        call.put("args", Collections.singletonList(cellValues));
        proxy.addAction("InvokeControlMethod", call);
    }
}

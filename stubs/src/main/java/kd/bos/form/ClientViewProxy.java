// Stand-in for the host platform's client view proxy: it keeps the actions sent to the client, in order.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClientViewProxy implements IClientViewProxy {

    private final List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();

    @Override
    public void addAction(String action, Object param) {
        Map<String, Object> one = new LinkedHashMap<String, Object>();
        one.put("action", action);
        one.put("param", param);
        actions.add(one);
    }

    /** Stand-in helper: the actions sent, each its name and parameter. */
    public List<Map<String, Object>> getActions() {
        return Collections.unmodifiableList(actions);
    }
}

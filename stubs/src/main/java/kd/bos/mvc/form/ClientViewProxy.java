// Stand-in for the host platform's client view proxy of a form view: it keeps the actions sent to the client, in order.
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClientViewProxy extends kd.bos.form.ClientViewProxy {

    /** Sends the client a new row of the entry grid at the index, with its bound values. */
    public void insertRow(String key, int row, List<Object> rowValues) {
        Map<String, Object> param = new LinkedHashMap<String, Object>();
        param.put("key", key);
        param.put("row", row);
        param.put("values", rowValues);
        addAction("insertRow", param);
    }
}

// Stand-in for the host platform's event that collects the fields an operation loads.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<String>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}

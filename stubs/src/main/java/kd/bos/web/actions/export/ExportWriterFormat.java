// Stand-in for the host platform's column layout of an export sheet.
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportWriterFormat {

    /** The properties the rows are loaded with. */
    public List<String> fields = new ArrayList<>();

    /**
     * Column key -> its settings; "DataKey" names the property read from a reference value (a JSON
     * object), e.g. "number" for parent.
     */
    public Map<String, Object> properties = new LinkedHashMap<>();

    /** The column keys in sheet order. */
    public List<String> columns = new ArrayList<>();
}

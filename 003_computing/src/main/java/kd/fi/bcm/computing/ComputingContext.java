package kd.fi.bcm.computing;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * What a rule runs on: the members of its scope by dimension (id and number), and the extension
 * fields of the model, which scripts use like dimensions.
 */
public class ComputingContext {

    private final IOutline outline;
    private final Map<String, Pair<Long, String>> scopeItems;
    private Set<String> extendNumbers;

    public ComputingContext(OlapConnection olapConnection, IOutline outline, Map<String, Pair<Long, String>> scopeItems) {
        this.outline = outline;
        this.scopeItems = scopeItems;
    }

    /**
     * The map is the one passed in, not a copy.
     */
    public Map<String, Pair<Long, String>> getScopeItems() {
        return scopeItems;
    }

    /**
     * The numbers of the extension fields of the model (bcm_structofextend), read once.
     */
    public Set<String> getExtendNumbers() {
        // Loaded on the first call and kept for the life of the context, so later changes to the
        // fields are not seen. An empty result is kept too, since it is not null.
        if (extendNumbers == null) {
            extendNumbers = QueryServiceHelper.query("bcm_structofextend", "number",
                    new QFilter[]{new QFilter("model.number", "=", outline.getModelNum())})
                    .stream().map(row -> row.getString("number")).collect(Collectors.toSet());
        }
        return extendNumbers;
    }
}

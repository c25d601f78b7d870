package kd.fi.bcm.business.bizrule.extendscript;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * An extension data query issued by a rule script: besides the query itself it keeps the compare
 * operator of each dimension filter, the members fixed by the rule's scope and the outline the
 * script runs on.
 */
public class QueryCommand extends EdQueryComInfo {

    /**
     * Both maps start empty and the getters hand out the live maps, so callers may fill them in
     * place. A setter replaces the map, and later reads see only the new one.
     */
    private Map<String, String> dimQcpMap = new HashMap<>(16);
    private Map<String, String> fixDims = new HashMap<>(8);
    /**
     * Null until setOutline is called.
     */
    private IOutline outline;

    public QueryCommand(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    /**
     * Dimension number -> compare operator of its filter ("in", "not in", ...).
     */
    public Map<String, String> getDimQcpMap() {
        return dimQcpMap;
    }

    public void setDimQcpMap(Map<String, String> dimQcpMap) {
        this.dimQcpMap = dimQcpMap;
    }

    /**
     * Dimension number -> member number fixed by the computing scope.
     */
    public Map<String, String> getFixDims() {
        return fixDims;
    }

    public void setFixDims(Map<String, String> fixDims) {
        this.fixDims = fixDims;
    }

    public IOutline getOutline() {
        return outline;
    }

    public void setOutline(IOutline outline) {
        this.outline = outline;
    }
}

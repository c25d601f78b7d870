package kd.fi.bcm.computing.util;

import kd.bos.olap.dataSources.OlapConnection;

public class RuleExecuteServiceHelper {

    /**
     * A connection to the cube of the model with this number.
     */
    public static OlapConnection getOlapConnection(String cube) {
        // Builds a new connection on every call; nothing is cached here.
        return new OlapConnection(cube);
    }
}

// Stand-in for the host platform's OLAP command: runs a function or metadata command on a connection's cube.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class OlapCommand {

    private final OlapConnection connection;
    private final CommandInfo commandInfo;

    public OlapCommand(OlapConnection connection, CommandInfo commandInfo) {
        this.connection = connection;
        this.commandInfo = commandInfo;
    }

    /** Runs a function command; the answer is under "result" (JSON text). */
    public PropertyBag executeFunction() {
        FunctionCommandInfo info = (FunctionCommandInfo) commandInfo;
        return connection.executeFunction(info.getName(), info.getParameters());
    }

    /** Runs a metadata command. */
    public void execute() {
        connection.executeMetadata((MetadataCommandInfo) commandInfo);
    }
}

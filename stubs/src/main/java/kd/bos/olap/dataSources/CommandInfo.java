// Stand-in for the host platform's OLAP command description that an OlapCommand runs.
package kd.bos.olap.dataSources;

public abstract class CommandInfo {
}

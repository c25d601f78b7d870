// Stand-in for the host platform's OLAP metadata command kinds.
package kd.bos.olap.common;

public enum CommandTypes {
    create, drop
}

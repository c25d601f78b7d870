// Stand-in for the host platform's job kinds: run now, or on a schedule.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME,
    BIZ
}

// Stand-in for the sibling library's service of an application's traced operation logs.
package kd.epm.epbs.business.log.trace;

public class TraceOpLogService {
}

// Stand-in for the host platform's high-availability settings of a distributed cache (no effect in-process).
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean readFromSlave, boolean writeToSlave) {
    }
}

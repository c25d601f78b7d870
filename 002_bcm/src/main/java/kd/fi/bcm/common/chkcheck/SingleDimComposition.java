/*
 * Value key of an organization and process pair. Equality and the hash both use the two ids, so
 * equal pairs find the same entry in hash maps and sets.
 */
package kd.fi.bcm.common.chkcheck;

import java.util.Objects;

/**
 * An organization and process pair, the key of an organization's check-up status.
 */
public class SingleDimComposition {

    private final long orgId;
    private final long processId;

    public SingleDimComposition(long orgId, long processId) {
        this.orgId = orgId;
        this.processId = processId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getProcessId() {
        return processId;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof SingleDimComposition)) {
            return false;
        }
        SingleDimComposition other = (SingleDimComposition) o;
        return orgId == other.orgId && processId == other.processId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, processId);
    }

    @Override
    public String toString() {
        // Org 101 with process 5 gives "101|5".
        return orgId + "|" + processId;
    }
}

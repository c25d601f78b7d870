package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The related processes: posted at a merge node for its companies (adjustments and eliminations,
 * "在已选合并节点层面，对其所属个体公司进行调整" in BusinessTypeEnum), their data belongs to an org
 * under one parent, so the org is written as "parent_org" (its parent-son number) instead of its
 * own number.
 */
public class OrgRelaProcessMembPool {

    /**
     * Unmodifiable, so the set that getRelaProcessMembPool returns cannot be changed by callers.
     */
    private static final Set<String> RELA_PROCESSES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("ERAdj", "RAdj", "ADJ", "CADJ", "CCADJ", "PADJ", "EJE")));

    private OrgRelaProcessMembPool() {
    }

    /** The numbers of the related processes. */
    public static Set<String> getRelaProcessMembPool() {
        return RELA_PROCESSES;
    }

    public static boolean isRelaProcess(String process) {
        // Case-sensitive: "adj" is not a related process, and null gives false.
        return RELA_PROCESSES.contains(process);
    }
}

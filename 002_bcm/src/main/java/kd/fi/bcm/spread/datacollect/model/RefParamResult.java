package kd.fi.bcm.spread.datacollect.model;

import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashMultimap;

/**
 * What a batch of floating formulas is calculated with: the source members of each floating
 * source dimension (refParam), and the member mapping both ways, "srcDim-srcMember" ->
 * "targetDim-targetMember" (glMem2BcmMems) and "srcDim_-targetMember" -> source members
 * (glDimBcmMem2GlMems).
 */
public class RefParamResult {

    /**
     * Null until it is set. The two multimaps start empty instead.
     */
    private Map<String, Set<String>> refParam;

    /**
     * A HashMultimap keeps each key-value pair once, so adding the same mapping again changes
     * nothing.
     */
    private HashMultimap<String, String> glMem2BcmMems = HashMultimap.create();

    private HashMultimap<String, String> glDimBcmMem2GlMems = HashMultimap.create();

    public Map<String, Set<String>> getRefParam() {
        return refParam;
    }

    public void setRefParam(Map<String, Set<String>> refParam) {
        this.refParam = refParam;
    }

    public HashMultimap<String, String> getGlMem2BcmMems() {
        return glMem2BcmMems;
    }

    public void setGlMem2BcmMems(HashMultimap<String, String> glMem2BcmMems) {
        this.glMem2BcmMems = glMem2BcmMems;
    }

    public HashMultimap<String, String> getGlDimBcmMem2GlMems() {
        return glDimBcmMem2GlMems;
    }

    public void setGlDimBcmMem2GlMems(HashMultimap<String, String> glDimBcmMem2GlMems) {
        this.glDimBcmMem2GlMems = glDimBcmMem2GlMems;
    }
}

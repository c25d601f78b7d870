package kd.fi.bcm.business.scheme;

import java.util.Map;

/**
 * A loss carry-forward scheme of a model: entries whose members (by field) are the scheme's
 * source members are carried forward onto its target members (by field, member numbers).
 */
public class LossCarryScheme {

    private final Map<String, String> sourceMembers;
    private final Map<String, String> targetMembers;

    public LossCarryScheme(Map<String, String> sourceMembers, Map<String, String> targetMembers) {
        this.sourceMembers = sourceMembers;
        this.targetMembers = targetMembers;
    }

    /** The dimensions a carried-forward loss is booked on: those of the model. */
    public static SchemeContext getLossCarryDimCtx(long modelId) {
        return SchemeContext.getInstance(modelId);
    }

    /** Whether the entry's members (field -> member number) are all the scheme's source members. */
    public boolean isMatch(Map<String, String> dimComb) {
        // A source field missing from dimComb compares against null and fails the match. An empty
        // sourceMembers matches every entry, and fields of dimComb outside the scheme are ignored.
        return sourceMembers.entrySet().stream().allMatch(e -> e.getValue().equals(dimComb.get(e.getKey())));
    }

    public Map<String, String> getTargetMembers() {
        return targetMembers;
    }
}

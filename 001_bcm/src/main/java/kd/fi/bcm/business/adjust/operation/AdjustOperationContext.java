package kd.fi.bcm.business.adjust.operation;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.AbstractContext;

/**
 * Context of one adjustment operation: the version it works on and the user and time it runs
 * with. User objects are the context's properties.
 */
public class AdjustOperationContext extends AbstractContext {

    private final long user;
    private final Date nowTime;
    private final Set<String> refPosPool = new HashSet<>(16);

    public AdjustOperationContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
        // User and time are taken once, when the context is built, so every step of the operation
        // sees the same values.
        this.user = RequestContext.get().getCurrUserId();
        this.nowTime = new Date();
    }

    public long getUser() {
        return user;
    }

    public Date getNowTime() {
        return nowTime;
    }

    /** The property under key, or the default when it was never added. */
    public Object getUserObject(String key, Supplier<Object> defaultValue) {
        Object value = getProperty(key);
        // A property stored as null also yields the default. The supplier is called only when
        // needed.
        return value == null ? defaultValue.get() : value;
    }

    /**
     * Records that the cell at fromPos refers to the cell at toPos; false when that reference was
     * already followed, i.e. the references run in a circle.
     */
    public boolean addExrToRefPosPool(String fromPos, String toPos) {
        // The key is directional: ("A", "B") gives "A->B", which differs from "B->A". The set
        // lives as long as the context.
        return refPosPool.add(fromPos + "->" + toPos);
    }
}

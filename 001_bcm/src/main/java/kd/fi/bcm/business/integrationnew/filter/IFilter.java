package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * Whether a source value falls in the scope of a mapping entry's source item.
 */
public interface IFilter<T> {

    /**
     * Implementations apply the item's exclude flag themselves, so true means the value is taken.
     */
    boolean isMatched(MappedSourceItem src, T value, IIntegrateContext ctx);
}

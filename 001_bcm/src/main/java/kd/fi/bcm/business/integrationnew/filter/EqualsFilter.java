/*
 * Matches a value equal to the item's member number, ignoring case when the item asks for it; an
 * excluding item turns the result around.
 */
package kd.fi.bcm.business.integrationnew.filter;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;

/**
 * The value equals the item's member.
 */
public class EqualsFilter implements IFilter<String> {

    @Override
    public boolean isMatched(MappedSourceItem src, String value, IIntegrateContext ctx) {
        boolean equal = src.isIgnoreCase() ? src.getNumber().equalsIgnoreCase(value) : src.getNumber().equals(value);
        // Comparing with != works as an exclusive or, so an excluding item matches every value
        // that is not equal.
        return equal != src.isExclude();
    }
}

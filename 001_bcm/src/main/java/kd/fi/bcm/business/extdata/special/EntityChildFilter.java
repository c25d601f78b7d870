/*
 * A dataset filter that passes a row only when its "entity" column value is in the set given at
 * construction, keeping the owning query service alongside.
 */
package kd.fi.bcm.business.extdata.special;

import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

class EntityChildFilter extends FilterFunction {
    final Set childs;
    final ExtMultiOrgQueryService owner;
    EntityChildFilter(ExtMultiOrgQueryService owner, Set set) {
        super();
        this.owner = owner;
        this.childs = set;
    }

    @Override
    public boolean test(Row row) {
        return this.childs.contains(row.getString("entity"));
    }
}

/*
 * Runs every output in three steps: an optional preparation hook, one handleGroupResult call for
 * each combined mapping group, then doOutput. For each group the context's result map is narrowed
 * to the rows of that group, keyed by the row objects themselves. Subclasses gather what they need
 * from the groups and write everything at the end.
 */
package kd.fi.bcm.business.integrationnew.output;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;

/**
 * An output: prepares, hands each mapping group its part of the collected values, then writes the
 * whole result of the context.
 */
public abstract class AbstractOutput implements IOutput {

    protected final IIntegrateContext _ctx;

    protected AbstractOutput(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public void output() {
        beforeOutput();
        Map<MappedRow, ValueList> result = _ctx.getResult();
        List<MappedGroup> groups = _ctx.getCombineMappedGroup();
        // When groups or result are null, no group is handed over but doOutput still runs.
        if (groups != null && result != null) {
            for (MappedGroup group : groups) {
                // A new map is built for each group, so rows with no collected values are left
                // out. A group without results still gets its call, with an empty map.
                Map<MappedRow, ValueList> groupResult = new HashMap<>(16);
                group.forEach(row -> {
                    if (result.containsKey(row)) {
                        groupResult.put(row, result.get(row));
                    }
                });
                handleGroupResult(group, groupResult);
            }
        }
        // Runs after all groups, so it can rely on the state the subclass gathered from them.
        doOutput();
    }

    protected void beforeOutput() {
    }

    protected abstract void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet);

    protected abstract void doOutput();
}

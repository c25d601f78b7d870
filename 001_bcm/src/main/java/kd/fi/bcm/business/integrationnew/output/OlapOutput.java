/*
 * Collects the target dimension names from every group's value items. doOutput then removes the
 * fixed dimensions from them, sorts the rest, and uses them as the cell coordinates. For each
 * value a key of its members along those dimensions is built, and equal keys are summed before a
 * single OlapSaveBuilder save.
 */
package kd.fi.bcm.business.integrationnew.output;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * Writes the collected values to the model's cube: the pair's org, scenario, year and period, the
 * process IRpt (integrated report data, as the extension data output) and the target default members
 * are fixed, the members of each value are its cell; values of the same
 * cell are added up. The number of cells written is kept as the custom parameter InsertOlapCount.
 */
public class OlapOutput extends AbstractOutput {

    /**
     * Holds the cell key (members in dims order) and its running sum, in first-seen order.
     */
    private final Map<List<String>, BigDecimal> cells = new LinkedHashMap<>(16);
    /**
     * The TreeSet keeps dimension names unique and sorted, so dims and each key list line up in
     * the same order.
     */
    private final TreeSet<String> crossDims = new TreeSet<>();

    public OlapOutput(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
        resultSet.values().forEach(list -> list.getValueList().forEach(item -> {
            if (item instanceof ValueItem) {
                // Only ValueItem instances add dimension names, but doOutput writes every item of
                // the result.
                crossDims.addAll(((ValueItem) item).getProperties().keySet());
            }
        }));
    }

    @Override
    protected void doOutput() {
        Map<String, String> fixed = new LinkedHashMap<>(8);
        fixed.put("Entity", _ctx.getOrg().p2);
        fixed.put("Scenario", _ctx.getScenario().p2);
        fixed.put("Year", _ctx.getFy().p2);
        fixed.put("Period", _ctx.getPeriod().p2);
        fixed.put("Process", "IRpt");
        // putIfAbsent keeps the pair's own members over defaults. Only the first default of a
        // dimension is used, and a dimension with no defaults is skipped.
        _ctx.getTargetDefaultValsMap().values().forEach(def -> {
            if (!def.getDefVals().isEmpty()) {
                fixed.putIfAbsent(def.getDimItem().getNumber(), def.getDefVals().get(0).getNumber());
            }
        });
        // A dimension that is already fixed must not also be a cross dimension.
        crossDims.removeAll(fixed.keySet());
        String[] dims = crossDims.toArray(new String[0]);
        if (_ctx.getResult() != null) {
            for (ValueList list : _ctx.getResult().values()) {
                for (IValueItem item : list.getValueList()) {
                    List<String> key = new ArrayList<>(dims.length);
                    for (String dim : dims) {
                        Object member = item.getProperty(dim);
                        key.add(member == null ? null : member.toString());
                    }
                    // Keys such as [A1, CT] seen with values 10 and 5 merge into one cell of 15.
                    cells.merge(key, new BigDecimal(item.getValue().toString()), BigDecimal::add);
                }
            }
        }
        List<Pair<String[], Object>> values = new ArrayList<>(cells.size());
        cells.forEach((key, value) -> {
            // A cell missing a member for any cross dimension is dropped and not counted.
            if (!key.contains(null)) {
                values.add(Pair.onePair(key.toArray(new String[0]), value));
            }
        });
        // The count is recorded even when it is zero, before the early return.
        _ctx.putCustomParam("InsertOlapCount", values.size());
        if (values.isEmpty()) {
            return;
        }
        OlapSaveBuilder builder = new OlapSaveBuilder(_ctx.getModel().p2);
        fixed.forEach(builder::addFixedDimension);
        builder.setCrossDimensions(dims);
        builder.setSourceEnum(OlapSourceEnum.I1);
        builder.setCellSet(values);
        builder.doSave();
    }
}

package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.Dimension;

/**
 * A spread (floating) dimension of the template: the dimension and the member it starts from.
 */
public class SpreadDimensionEntry {

    private final AdjustTemplateModel template;
    private Dimension dimension;

    public SpreadDimensionEntry(AdjustTemplateModel template) {
        this.template = template;
    }

    /**
     * One entry per stored row ("spreaddimension" the bcm_dimension row), for
     * the template the supplier gives.
     */
    public List<SpreadDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<AdjustTemplateModel> templateSupplier) {
        // A null collection gives an empty list.
        List<SpreadDimensionEntry> entries = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                // Each entry takes the supplier's template at that moment, not the template of
                // this entry.
                SpreadDimensionEntry entry = new SpreadDimensionEntry(templateSupplier.get());
                DynamicObject dim = row.getDynamicObject("spreaddimension");
                // The row must carry its dimension; a null "spreaddimension" throws here.
                entry.dimension = new Dimension(dim.getString("number"), new kd.fi.bcm.business.scheme.Dimension(dim).getEntity());
                entries.add(entry);
            }
        }
        return entries;
    }

    public Dimension getDimension() {
        return dimension;
    }
}

package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Row helpers of the adjustments.
 */
public class AdjustOperationUtils {

    /**
     * A new row of the same entity with the same values and no id, so that saving it adds a row.
     * An ORM copy copies entry rows too; otherwise the copy shares the source's entry collections.
     */
    public static DynamicObject copyDynamicObject(DynamicObject source, boolean isOrmCopy) {
        // The copy has the same entity type, so it has the same properties as the source.
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            Object value = source.get(property.getName());
            // Only an ORM copy copies entry rows, recursively down to nested entries; otherwise
            // the copy holds the same collection object.
            if (isOrmCopy && value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copyDynamicObject(row, true));
                }
                value = rows;
            }
            copy.set(property.getName(), value);
        }
        // Runs after the loop, because the loop also copied the source's id.
        copy.set("id", 0L);
        return copy;
    }

    /**
     * The net amount of a row: debit minus credit, a missing side counting as zero.
     */
    public static BigDecimal handleSummoney(BigDecimal debit, BigDecimal credit) {
        // Debit 100 and credit 30 give 70; debit null and credit 30 give -30; both null give 0.
        return (debit == null ? BigDecimal.ZERO : debit).subtract(credit == null ? BigDecimal.ZERO : credit);
    }
}

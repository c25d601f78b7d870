package kd.fi.bcm.business.invest.extdim.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;

/**
 * The stored extension-data rows of an equity working paper model a query read, walked with a
 * cursor: one row per account (extend member) of a holding relation, its value in the column of
 * its data type.
 */
public class InvEDResultSet implements AutoCloseable {

    private final List<DynamicObject> rows;
    /**
     * Starts before the first row, so next() must be called once before any getter reads a row.
     */
    private int index = -1;

    public InvEDResultSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public boolean next() {
        // Never moves past the last row; on an empty list the first call already returns false.
        if (index + 1 >= rows.size()) {
            return false;
        }
        index++;
        return true;
    }

    public void beforeFirst() {
        index = -1;
    }

    public DynamicObject getRow() {
        // Before the first next(), or after close(), the index lies outside the list and the read
        // throws.
        return rows.get(index);
    }

    public long getId() {
        return getRow().getLong("id");
    }

    public String getExtendMember() {
        return getRow().getString("account");
    }

    public String getUnitCompany() {
        return getRow().getString("org");
    }

    public String getHoldCompany() {
        return getRow().getString("internalcompany");
    }

    public String getInvCompany() {
        return getRow().getString("entity");
    }

    public String getRelationType() {
        return getRow().getString("relationtype");
    }

    public String getCategorized() {
        return getRow().getString("categorized");
    }

    /**
     * The value in the column of the row's data type.
     */
    public Object getValue() {
        // The row's data type picks which column holds its value.
        return getRow().get(InvExtDataSaveService.getValueField(getRow().getString("datatype")));
    }

    @Override
    public void close() {
        // Moves the cursor past the end so that next() returns false until beforeFirst(); the rows
        // are kept.
        index = rows.size();
    }
}

package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of an intercompany report: the stored record's id, its sheet row and its values keyed
 * by field number.
 */
public class IntrRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String SID_PREFIX = "AIT_";

    private Long id;
    private Integer rowNumber;
    /**
     * This map is mutable and shared by reference: callers write into it through getData.
     */
    private Map<String, Object> data = new HashMap<>(16);

    public IntrRow() {
    }

    /**
     * Reads a stored extended-data record: each field's value from its bound column, the sheet row
     * from the sid ("AIT_7" gives 7).
     */
    public IntrRow(List<IntrField> fields, DynamicObject dyn) {
        Object id = dyn.get("id");
        // A zero id is kept as null, the same as a missing one.
        this.id = id == null || Long.valueOf(0L).equals(id) ? null : dyn.getLong("id");
        String sid = dyn.getString("sid");
        // A sid without the prefix, with a non-digit tail, or equal to "AIT_" alone leaves
        // rowNumber null.
        if (StringUtils.startsWith(sid, SID_PREFIX) && StringUtils.isNumeric(sid.substring(SID_PREFIX.length()))
                && sid.length() > SID_PREFIX.length()) {
            this.rowNumber = Integer.valueOf(sid.substring(SID_PREFIX.length()));
        }
        for (IntrField field : fields) {
            // Every given field gets an entry, even when the record's value is null.
            data.put(field.getNumber(), dyn.get(field.getBoundField()));
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(Integer rowNumber) {
        this.rowNumber = rowNumber;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}

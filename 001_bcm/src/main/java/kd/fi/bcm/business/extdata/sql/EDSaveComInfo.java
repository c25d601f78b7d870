package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;

/**
 * What a save of extension data writes: the fixed dimension members shared by every row, the
 * extension columns and row dimensions, and the rows. Each row holds the column values followed
 * by the dimension values; new rows are kept apart from rows that update a stored record.
 */
public class EDSaveComInfo extends EDComInfo {

    /**
     * Replaced wholesale by setFixDim. The map given is held, not copied.
     */
    private Map<String, String> fixedDimension = new HashMap<>(16);
    /**
     * cols and dims must be set before rows are added, because checkSize measures each row against
     * them. Rows already added are not checked again.
     */
    private String[] cols = new String[0];
    private String[] dims = new String[0];
    private final List<Object[]> value = new ArrayList<>(16);
    /**
     * Keeps update rows in insertion order. A second put for the same id replaces the row but
     * keeps its original position.
     */
    private final Map<Long, Object[]> updateValues = new LinkedHashMap<>(16);
    private boolean bizRule2InTrade;
    private boolean keepEntity;
    private String parentOrg;
    private Long paperTemplateId;
    private boolean ignoreuniquevalue;
    private final List<Object[]> errorvalues = new ArrayList<>(16);

    public EDSaveComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    public Map<String, String> getfixedDimension() {
        return fixedDimension;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixedDimension = fixDim;
    }

    public String[] getCols() {
        return cols;
    }

    public void setCols(String[] cols) {
        this.cols = cols;
    }

    public String[] getDims() {
        return dims;
    }

    public void setDims(String[] dims) {
        this.dims = dims;
    }

    /**
     * Adds a new row; rows checkValue rejects are left out and kept as error rows, unless repeats
     * are allowed (setIgnoreuniquevalue).
     */
    public void addValue(Object[] values, String[] dimValues) {
        // An ill-sized row throws EDSaveException before anything is stored.
        checkSize(values, dimValues);
        Object[] row = join(values, dimValues);
        // Duplicates are found by whole-row equality over both values and members. Each new row is
        // compared with every row added before it.
        if (ignoreuniquevalue || checkValue(row)) {
            value.add(row);
        } else {
            errorvalues.add(row);
        }
    }

    public void setIgnoreuniquevalue(boolean ignoreuniquevalue) {
        this.ignoreuniquevalue = ignoreuniquevalue;
    }

    /**
     * The rows addValue left out.
     */
    public List<Object[]> getErrorvalues() {
        return errorvalues;
    }

    /**
     * Adds a row that updates the stored record with the given id.
     */
    public void putUpdateValues(Long pkId, Object[] values, String[] dimValues) {
        checkSize(values, dimValues);
        updateValues.put(pkId, join(values, dimValues));
    }

    private static Object[] join(Object[] values, String[] dimValues) {
        // Values first, then members. For example, values [a, b] with members [X] give [a, b, X].
        Object[] row = Arrays.copyOf(values, values.length + dimValues.length);
        System.arraycopy(dimValues, 0, row, values.length, dimValues.length);
        return row;
    }

    /**
     * A row needs one value per column and one member per dimension.
     */
    protected boolean checkSize(Object[] value, String[] dimValues) {
        if (value.length != cols.length || dimValues.length != dims.length) {
            throw new EDSaveException(String.format("row has %s values and %s members, expected %s and %s.",
                    value.length, dimValues.length, cols.length, dims.length));
        }
        return true;
    }

    /**
     * A row that repeats one already added is left out.
     */
    public boolean checkValue(Object[] values) {
        // Only earlier new rows count as repeats. Update rows and error rows are not compared.
        // Elements are compared with equals, so an Integer 1 and a Long 1 differ.
        return value.stream().noneMatch(row -> Arrays.equals(row, values));
    }

    public List<Object[]> getValue() {
        return value;
    }

    public Map<Long, Object[]> getUpdateValues() {
        return updateValues;
    }

    /**
     * The new rows and then the update rows.
     */
    public List<Object[]> getAllValues() {
        // A new list on each call, but it holds the same row arrays.
        List<Object[]> all = new ArrayList<>(value);
        all.addAll(updateValues.values());
        return all;
    }

    /**
     * The source part of the stored sid of each new row.
     */
    public String getSrcStr() {
        return "EXT";
    }

    public boolean isBizRule2InTrade() {
        return bizRule2InTrade;
    }

    public void setBizRule2InTrade(boolean bizRule2InTrade) {
        this.bizRule2InTrade = bizRule2InTrade;
    }

    public boolean isKeepEntity() {
        return keepEntity;
    }

    public void setKeepEntity(boolean keepEntity) {
        this.keepEntity = keepEntity;
    }

    public String getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(String parentOrg) {
        this.parentOrg = parentOrg;
    }

    public Long getPaperTemplateId() {
        return paperTemplateId;
    }

    public void setPaperTemplateId(Long paperTemplateId) {
        this.paperTemplateId = paperTemplateId;
    }
}

package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * A cell of a sheet at a 0-based row and column: its value, its formula (text without a leading
 * '=', null when the cell has none) and the named objects it carries.
 */
public class Cell implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final int col;
    private Object value;
    private String formula;
    private boolean changeVal;
    /**
     * Always present, so user-object calls need no null check.
     */
    private final UserObject userObject = new UserObject();

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean hasFormula() {
        // A whitespace-only formula counts as none, although getFormula still returns it.
        return formula != null && !formula.trim().isEmpty();
    }

    /**
     * Whether the value counts as changed by the user or a calculation (and so is saved).
     */
    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    public boolean isChangeVal() {
        return changeVal;
    }

    public UserObject getUserObject() {
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    /**
     * The object under the key, or the default when the cell has none.
     */
    public Object getUserObject(String key, Object defaultValue) {
        Object value = userObject.get(key);
        // A key stored with a null value also gives the default.
        return value == null ? defaultValue : value;
    }

    public void setUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public Object removeUserObject(String key) {
        return userObject.remove(key);
    }

    /**
     * The dimension members the cell carries (user object "member"), null when it carries none.
     */
    @SuppressWarnings("unchecked")
    public List<IDimMember> getMemberFromUserObject() {
        // Unchecked cast. An object of another type under "member" fails only when its elements
        // are used.
        return (List<IDimMember>) userObject.get("member");
    }

    /**
     * The dimension of the cell's member at the index.
     */
    public IDimension getDimension(int index) {
        // Throws when the cell carries no members or the index is out of range.
        return getMemberFromUserObject().get(index).getDimension();
    }

    /**
     * Whether the cell is a data cell of a multi-dimensional area, that is, it carries members.
     */
    public boolean isMdDataDomain() {
        return !getNotNullMemberUserObject().isEmpty();
    }

    /**
     * The members the cell carries; an empty list when it carries none.
     */
    public List<IDimMember> getNotNullMemberUserObject() {
        List<IDimMember> members = getMemberFromUserObject();
        // The empty list is immutable, so callers must not add to it.
        return members == null ? Collections.emptyList() : members;
    }
}

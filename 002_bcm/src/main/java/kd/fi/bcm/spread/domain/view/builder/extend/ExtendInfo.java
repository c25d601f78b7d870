package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern;

/**
 * The setting of an extension data area: the number of its extension model and its columns (field
 * numbers) in order, some of which may be hidden.
 */
public class ExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String extModelNumber;
    private final List<String> cols = new ArrayList<>(8);
    /**
     * Kept a subset of cols: addCol adds to both, and setCols drops hidden columns that are no
     * longer listed.
     */
    private final List<String> hiddenCols = new ArrayList<>(2);
    private boolean directHoriz;
    private String extGroupNumber;
    /**
     * The setters of these collections store what they are given as is, without copying, and
     * accept null; only setCustomColName turns null into an empty map.
     */
    private Map<Object, Object> colNumberToName = new HashMap<>(8);
    private boolean showDataSourceOrg;
    /**
     * True by default, and setShowWholeRowZero keeps it true for null.
     */
    private boolean showWholeRowZero = true;
    private List<String> zeroNotShowCols = new ArrayList<>(2);
    private List<FloatDimInfo> floatdims = new ArrayList<>(4);
    private List<SortInfo> sortInfos = new ArrayList<>(2);
    private List<CalculateInfo> calculateInfos = new ArrayList<>(0);
    private Map<String, List<Pair<Long, String>>> enumValueRangeMap = new HashMap<>(2);
    private Map<String, String> fixValueMap = new HashMap<>(2);
    /**
     * Shown as name and number until set.
     */
    private FloatMemDisplayPattern orgDisplayPattern = FloatMemDisplayPattern.NAMEANDNUMBER;
    private final Map<String, FloatMemDisplayPattern> ext2DisplayPattern = new HashMap<>(2);
    private boolean colChange;
    private String topField;
    private Integer topCount;
    private Map<String, String> customColName = new LinkedHashMap<>(2);

    public ExtendInfo(String extModelNumber) {
        this.extModelNumber = extModelNumber;
    }

    /** An area of the extension model of the number, in the model group of the number. */
    public ExtendInfo(String extModelNumber, String extGroupNumber) {
        this(extModelNumber);
        this.extGroupNumber = extGroupNumber;
    }

    public String getExtModelNumber() {
        return extModelNumber;
    }

    /**
     * The columns in order; with all, the hidden ones too.
     */
    public List<String> getCols(boolean all) {
        // A copy; edit the columns through addCol or setCols.
        List<String> result = new ArrayList<>(cols);
        if (!all) {
            // removeAll drops every occurrence of a hidden column, repeated ones too.
            result.removeAll(hiddenCols);
        }
        return result;
    }

    /**
     * Whether the extension rows extend horizontally (into columns) rather than downwards.
     */
    public boolean isDirectHoriz() {
        return directHoriz;
    }

    public void setDirectHoriz(boolean directHoriz) {
        this.directHoriz = directHoriz;
    }

    public void addCol(String col, boolean hidden) {
        // Nothing stops a column from being added twice; it is then listed twice.
        cols.add(col);
        if (hidden) {
            hiddenCols.add(col);
        }
    }

    public String getExtGroupNumber() {
        return extGroupNumber;
    }

    /** Replaces the columns by these, in this order; hidden columns no longer among them are dropped. */
    public void setCols(List<String> newCols) {
        cols.clear();
        cols.addAll(newCols);
        // Hidden flags survive only for columns still present.
        hiddenCols.retainAll(newCols);
    }

    /** All columns but the dimension columns fixed to one member (they make no column of their own). */
    public List<String> getColsWithoutUnflooatMember() {
        List<String> result = getCols(true);
        for (FloatDimInfo floatdim : floatdims) {
            if (floatdim.isFixMember()) {
                // remove drops only the first occurrence of the dimension number.
                result.remove(floatdim.getDimension().getNumber());
            }
        }
        return result;
    }

    /** The float direction as the settings form keeps it: 1 horizontal (into columns), 0 downwards. */
    public int getDirect() {
        return directHoriz ? 1 : 0;
    }

    public void setDirect(int direct) {
        // Any value other than 1 means downwards.
        this.directHoriz = direct == 1;
    }

    public Map<Object, Object> getColNumberToName() {
        return colNumberToName;
    }

    public void setColNumberToName(Map<Object, Object> colNumberToName) {
        this.colNumberToName = colNumberToName;
    }

    public boolean isShowDataSourceOrg() {
        return showDataSourceOrg;
    }

    public void setShowDataSourceOrg(Boolean showDataSourceOrg) {
        // Null counts as false.
        this.showDataSourceOrg = Boolean.TRUE.equals(showDataSourceOrg);
    }

    /** Whether rows whose values are all zero are shown too (else zeroNotShowCols decide). */
    public boolean isShowWholeRowZero() {
        return showWholeRowZero;
    }

    public void setShowWholeRowZero(Boolean showWholeRowZero) {
        // Null counts as true, matching the default.
        this.showWholeRowZero = !Boolean.FALSE.equals(showWholeRowZero);
    }

    public List<String> getZeroNotShowCols() {
        return zeroNotShowCols;
    }

    public void setZeroNotShowCols(List<String> zeroNotShowCols) {
        this.zeroNotShowCols = zeroNotShowCols;
    }

    public List<FloatDimInfo> getFloatdims() {
        return floatdims;
    }

    public void setFloatdims(List<FloatDimInfo> floatdims) {
        this.floatdims = floatdims;
    }

    public List<SortInfo> getSortInfos() {
        return sortInfos;
    }

    public void setSortInfos(List<SortInfo> sortInfos) {
        this.sortInfos = sortInfos;
    }

    public List<CalculateInfo> getCalculateInfos() {
        return calculateInfos;
    }

    public void setCalculateInfos(List<CalculateInfo> calculateInfos) {
        this.calculateInfos = calculateInfos;
    }

    /** The allowed values (id, name) of the enum columns, by column. */
    public Map<String, List<Pair<Long, String>>> getEnumValueRangeMap() {
        return enumValueRangeMap;
    }

    public void setEnumValueRangeMap(Map<String, List<Pair<Long, String>>> enumValueRangeMap) {
        this.enumValueRangeMap = enumValueRangeMap;
    }

    /** The default values of extension columns, by column. */
    public Map<String, String> getFixValueMap() {
        return fixValueMap;
    }

    public void setFixValueMap(Map<String, String> fixValueMap) {
        this.fixValueMap = fixValueMap;
    }

    /** How the organisation (entity) column shows its members. */
    public FloatMemDisplayPattern getOrgDisplayPattern() {
        return orgDisplayPattern;
    }

    public void setOrgDisplayPattern(FloatMemDisplayPattern orgDisplayPattern) {
        this.orgDisplayPattern = orgDisplayPattern;
    }

    /** How an extension column bound to a dimension shows its members; null when not set. */
    public FloatMemDisplayPattern getExt2DisplayPattern(String col) {
        return ext2DisplayPattern.get(col);
    }

    public void setExt2DisplayPattern(String col, FloatMemDisplayPattern pattern) {
        ext2DisplayPattern.put(col, pattern);
    }

    /** Whether the columns or their order changed in the last edit. */
    public boolean isColChange() {
        return colChange;
    }

    public void setColChange(boolean colChange) {
        this.colChange = colChange;
    }

    /** Whether only the top rows by a numeric column are shown. */
    public boolean hasTopSetting() {
        // An empty field counts as unset, while a count of 0 still counts as set.
        return topField != null && !topField.isEmpty() && topCount != null;
    }

    public void clearTopSetting() {
        topField = null;
        topCount = null;
        // The custom names go with the top setting and are reset with it.
        customColName = new LinkedHashMap<>(2);
    }

    public String getTopField() {
        return topField;
    }

    public void setTopField(String topField) {
        this.topField = topField;
    }

    public Integer getTopCount() {
        return topCount;
    }

    public void setTopCount(Integer topCount) {
        this.topCount = topCount;
    }

    /** The names the "other" total row shows in columns, by column. */
    public Map<String, String> getCustomColName() {
        return customColName;
    }

    public void setCustomColName(Map<String, String> customColName) {
        // Null becomes an empty map, so the getter never returns null.
        this.customColName = customColName == null ? new LinkedHashMap<>(2) : customColName;
    }
}

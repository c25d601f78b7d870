package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * What a query of extension data asks for: the model (by its show number), the extension group
 * and data model, the member filter of each dimension and the columns to select.
 */
public class EdQueryComInfo extends EDComInfo {

    /**
     * The LinkedHashMap keeps dimensions in the order addDimFilter first saw them. setDimFilter
     * swaps in the caller's map and its ordering.
     */
    private Map<String, String[]> dimFilter = new LinkedHashMap<>(16);
    /**
     * The select arrays default to empty, not null.
     */
    private String[] dimselects = new String[0];
    private String[] extselects = new String[0];
    private boolean needSum;
    private boolean queryOriData;
    private String parentOrg;
    private long mainOrgId;
    private QFilter customFilter;
    private EDSortInfo sortInfo;
    private boolean useForOrgSave;
    /**
     * sumcols, sumValue and originCur stay null until set.
     */
    private List<String> sumcols;
    private Map<String, BigDecimal> sumValue;
    private List<String> originCur;
    /**
     * These three collections default to empty and are replaced, not copied, by their setters.
     */
    private Map<String, List<Long>> mulOrgNumMap = new HashMap<>(4);
    private List<String> filterZeroFields = new ArrayList<>(4);
    private Map<String, Object> filter = new LinkedHashMap<>(4);
    private boolean transDate;
    private boolean showWholeRowZero;
    private boolean dataUseInQuery;
    private boolean multiOrg;

    public EdQueryComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    /** True when the query reads the data of several organizations together (the multi-org service). */
    public boolean isMultiOrg() {
        return multiOrg;
    }

    public void setMultiOrg(boolean multiOrg) {
        this.multiOrg = multiOrg;
    }

    /**
     * Filters the dimension to the given member numbers; a later call for the same dimension
     * replaces the earlier one.
     */
    public void addDimFilter(String dimNumber, String... members) {
        // Calling with no members stores an empty array for the dimension.
        dimFilter.put(dimNumber, members);
    }

    public Map<String, String[]> getDimFilter() {
        return dimFilter;
    }

    public void setDimFilter(Map<String, String[]> dimFilter) {
        this.dimFilter = dimFilter;
    }

    public String[] getDimselects() {
        return dimselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    public String[] getExtselects() {
        return extselects;
    }

    public void setExtselects(String[] extselects) {
        this.extselects = extselects;
    }

    public boolean isNeedSum() {
        return needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public boolean isQueryOriData() {
        return queryOriData;
    }

    public void setQueryOriData(boolean queryOriData) {
        this.queryOriData = queryOriData;
    }

    /**
     * The parent org of a related process query (stored org "parent_org").
     */
    public String getParentOrg() {
        return parentOrg;
    }

    public void setParentOrg(String parentOrg) {
        this.parentOrg = parentOrg;
    }

    /**
     * The id of the org the query is made for; 0 when none.
     */
    public long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    /**
     * A filter added to the query as it is; null when none.
     */
    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }

    public EDSortInfo getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(EDSortInfo sortInfo) {
        this.sortInfo = sortInfo;
    }

    /**
     * A query that reads the stored rows for an org's save: no sorting, no top rows.
     */
    public boolean isUseForOrgSave() {
        return useForOrgSave;
    }

    public void setUseForOrgSave(boolean useForOrgSave) {
        this.useForOrgSave = useForOrgSave;
    }

    /**
     * The extension fields whose totals over the result are wanted (see setSumValue).
     */
    public List<String> getSumcols() {
        return sumcols;
    }

    public void setSumcols(List<String> sumcols) {
        this.sumcols = sumcols;
    }

    /**
     * The totals of the sum columns, set by the query.
     */
    public void setSumValue(Map<String, BigDecimal> sumValue) {
        this.sumValue = sumValue;
    }

    /**
     * The currencies the query was asked in before they were resolved (DC, PC, EC, ...).
     */
    public List<String> getOriginCur() {
        return originCur;
    }

    public void setOriginCur(List<String> originCur) {
        this.originCur = originCur;
    }

    /**
     * Entity number -> the ids of the org members it stands for.
     */
    public Map<String, List<Long>> getMulOrgNumMap() {
        return mulOrgNumMap;
    }

    public void setMulOrgNumMap(Map<String, List<Long>> mulOrgNumMap) {
        this.mulOrgNumMap = mulOrgNumMap;
    }

    /**
     * The extension fields whose rows are left out when they are zero.
     */
    public List<String> getFilterZeroFields() {
        return filterZeroFields;
    }

    public void setFilterZeroFields(List<String> filterZeroFields) {
        this.filterZeroFields = filterZeroFields;
    }

    /**
     * Extension field number -> the values it must have.
     */
    public Map<String, Object> getFilter() {
        return filter;
    }

    public void setFilter(Map<String, Object> filter) {
        this.filter = filter;
    }

    /**
     * Dates come back as OA dates.
     */
    public boolean isTransDate() {
        return transDate;
    }

    public void setTransDate(boolean transDate) {
        this.transDate = transDate;
    }

    /**
     * Rows whose fields are all zero are kept.
     */
    public boolean isShowWholeRowZero() {
        return showWholeRowZero;
    }

    public void setShowWholeRowZero(boolean showWholeRowZero) {
        this.showWholeRowZero = showWholeRowZero;
    }

    public boolean isDataUseInQuery() {
        return dataUseInQuery;
    }

    public void setDataUseInQuery(boolean dataUseInQuery) {
        this.dataUseInQuery = dataUseInQuery;
    }

    /**
     * Narrows the query to rows whose field has the value (added to the custom filter).
     */
    public void addFilter(String field, String value) {
        // The value is compared as text with "=". The map returned by getFilter is left untouched.
        QFilter filter = new QFilter(field, "=", value);
        // Successive calls are ANDed together. setCustomFilter called later discards them, and
        // called earlier becomes the base they extend.
        customFilter = customFilter == null ? filter : customFilter.and(filter);
    }
}

package kd.fi.bcm.business.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * The version (model, scenario, year by number, period) in which orgs are filtered by the merge
 * structure.
 */
public class FilterOrgStructParam {

    private final long modelId;
    private final long scenarioId;
    private final String yearNumber;
    private final long periodId;
    /** Who filters: FROM_CHECKELIM for the intercompany checks. */
    private String from;
    /** Whether the filter also keeps the org id -> number dictionary in tree order. */
    private boolean openSortedDictionary;
    /**
     * Insertion order is the tree order, so the filter must add orgs in that order. Final: only
     * the contents change.
     */
    private final Map<Long, String> sortedDictionary = new LinkedHashMap<>(16);

    /**
     * Compared against from. A null from means a caller other than the intercompany checks.
     */
    public static final String FROM_CHECKELIM = "checkelim";

    public FilterOrgStructParam(long modelId, long scenarioId, String yearNumber, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearNumber = yearNumber;
        this.periodId = periodId;
    }

    /** The year given by its id. */
    public FilterOrgStructParam(long modelId, long scenarioId, long yearId, long periodId) {
        // The year id is turned into its number once, at construction.
        this(modelId, scenarioId, MemberReader.findFyMemberById(modelId, yearId).getNumber(), periodId);
    }

    public long getModelId() {
        return modelId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public boolean isOpenSortedDictionary() {
        return openSortedDictionary;
    }

    public void setOpenSortedDictionary(boolean openSortedDictionary) {
        this.openSortedDictionary = openSortedDictionary;
    }

    /**
     * Org id -> number of the orgs the filter kept, in tree order (by long number); filled only
     * when the dictionary is open.
     */
    public Map<Long, String> getSortedDictionary() {
        return sortedDictionary;
    }
}

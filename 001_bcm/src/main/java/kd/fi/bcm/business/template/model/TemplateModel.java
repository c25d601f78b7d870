package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A report template (bcm_templateentity): its id, number, name, sheet data and the member
 * ranges (member entity -> member ids) it is limited to.
 */
public class TemplateModel {

    private long id;
    private String number;
    private String name;
    private String rptData;
    private final Map<String, Set<Long>> ranges = new HashMap<>(4);
    private long modelId;
    private boolean saveByDim;
    private boolean onlyRead;
    private final List<AreaRangeEntry> areaRangeEntries = new ArrayList<>(2);
    private final List<PageDimensionEntry> pageDimensionEntries = new ArrayList<>(4);
    private final List<FilterDimensionEntry> filterDimensionEntries = new ArrayList<>(4);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The sheet as JSON text (JsonSerializerUtil.toSpreadManager reads it).
     */
    public String getRptData() {
        return rptData;
    }

    public void setRptData(String rptData) {
        this.rptData = rptData;
    }

    public Map<String, Set<Long>> getRanges() {
        return ranges;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Whether the report data of the template is saved by dimension members (the cube) rather than
     * as the sheet's cell values.
     */
    public boolean isSaveByDim() {
        return saveByDim;
    }

    public void setSaveByDim(boolean saveByDim) {
        this.saveByDim = saveByDim;
    }

    /**
     * Whether the template is only read (its reports are not edited).
     */
    public boolean isOnlyRead() {
        return onlyRead;
    }

    public void setOnlyRead(boolean onlyRead) {
        this.onlyRead = onlyRead;
    }

    /**
     * The data areas of the sheet, each with its row and column dimensions.
     */
    public List<AreaRangeEntry> getAreaRangeEntries() {
        return areaRangeEntries;
    }

    /**
     * The page dimensions of the sheet, each with the members the page may switch between.
     */
    public List<PageDimensionEntry> getPageDimensionEntries() {
        return pageDimensionEntries;
    }

    /**
     * The dimensions the report's common filter sets members for.
     */
    public List<FilterDimensionEntry> getFilterDimensionEntries() {
        return filterDimensionEntries;
    }
}

package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A report template (bcm_templateentity): its id, number, name, sheet data and the member
 * ranges (member entity -> member ids) it is limited to.
 */
public class TemplateModel {

    /**
     * Fields stay 0, null or false until set.
     */
    private long id;
    private String number;
    private String name;
    private String rptData;
    private String rptSpreadJson;
    /**
     * This is member entity -> member ids, returned live for callers to fill.
     */
    private final Map<String, Set<Long>> ranges = new HashMap<>(4);
    private long modelId;
    private boolean saveByDim;
    private boolean onlyRead;
    /**
     * These lists are returned live. genImmutableModel fills only the page dimensions and leaves
     * the rest empty.
     */
    private final List<AreaRangeEntry> areaRangeEntries = new ArrayList<>(2);
    private final List<PageDimensionEntry> pageDimensionEntries = new ArrayList<>(4);
    private final List<PageDimPropEntry> pagePropEntries = new ArrayList<>(2);
    private final List<ViewPointDimensionEntry> viewPointDimensionEntries = new ArrayList<>(4);
    private final List<FilterDimensionEntry> filterDimensionEntries = new ArrayList<>(4);

    /**
     * The model of a loaded template row: id, number, name, model, sheet data and spread JSON,
     * whether it saves by dimension, and its page dimensions (entry "pagedimentry": pagedim, the
     * dimension; pagememb, a member of it; pagescope, the member's range; rows of one dimension
     * follow each other).
     */
    public static TemplateModel genImmutableModel(DynamicObject template) {
        TemplateModel t = new TemplateModel();
        t.setId(template.getLong("id"));
        t.setNumber(template.getString("number"));
        t.setName(template.getString("name"));
        DynamicObject model = template.getDynamicObject("model");
        // A row without a model gets model id 0.
        t.setModelId(model == null ? 0L : model.getLong("id"));
        t.setRptData(template.getString("data"));
        // The spread JSON has no setter, so it is set on the field here.
        t.rptSpreadJson = template.getString("spreadjson");
        t.setSaveByDim(template.getBoolean("issavebydim"));
        // Page dimensions are skipped when the row was loaded without the pagedimentry entry.
        t.addPageDimensionEntries(template);
        return t;
    }

    /**
     * The page dimensions of a template row (entry "pagedimentry": pagedim, the dimension; pagememb, a member of it;
     * pagescope, the member's range); rows of the same dimension follow each other, each adds one member.
     */
    public void addPageDimensionEntries(DynamicObject template) {
        // A row loaded without the entry gets no page dimensions, instead of failing on the
        // missing property.
        if (!template.containsProperty("pagedimentry")) {
            return;
        }
        PageDimensionEntry entry = null;
        for (DynamicObject page : template.getDynamicObjectCollection("pagedimentry")) {
            DynamicObject dim = page.getDynamicObject("pagedim");
            // A new entry starts only when the dimension number differs from the previous row's,
            // so rows of one dimension must be adjacent. A dimension that comes back later gets
            // another entry: rows A, A, B, A give entries A (2 members), B (1), A (1).
            if (entry == null || !entry.getDimension().getNumber().equals(dim.getString("number"))) {
                // The Dimension is built from the first row of each run, and all its members share
                // that instance.
                entry = new PageDimensionEntry(new Dimension(dim.getString("number"), dim.getString("membermodel")));
                getPageDimensionEntries().add(entry);
            }
            DynamicObject memb = page.getDynamicObject("pagememb");
            // A row without a member still starts its dimension's entry but adds no member.
            if (memb != null) {
                Member member = new Member();
                member.setId(memb.getLong("id"));
                member.setNumber(memb.getString("number"));
                member.setName(memb.getString("name"));
                // The scope comes from the entry row, not the member, so one member can appear
                // with different ranges.
                member.setScope(page.getInt("pagescope"));
                member.setDataEntityNumber(dim.getString("membermodel"));
                member.setDimension(entry.getDimension());
                entry.getMembers().add(member);
            }
        }
    }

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

    /**
     * The template's spread JSON (a report without its own spread JSON is shown with it).
     */
    public String getRptSpreadJson() {
        return rptSpreadJson;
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

    /**
     * The viewpoint dimensions of the sheet, each fixed to one member.
     */
    public List<PageDimPropEntry> getPagePropEntries() {
        return pagePropEntries;
    }

    public List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
        return viewPointDimensionEntries;
    }
}

/*
 * Answers member questions straight from the integration entity and the org-scheme pair, and
 * caches the scheme's mapping data on first use. loadMapping fills the source and target
 * dimensions, both default maps, the combined relation and the combined groups in one pass, and
 * every getter of those calls it first. The formula groups are read separately by their own
 * getter. The custom parameters are a copy taken at construction, and result is a live map that
 * callers fill and read through getResult.
 */
package kd.fi.bcm.business.integrationnew.ctx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimDefault;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * The context of one org-scheme pair of an integration task. The ledger is read with the org's and
 * period's own numbers; the currency EC (the base currency) is read as no currency.
 * The scheme's mappings are read on first use: its source fields (bcm_isbaseentlist), its
 * dimension mappings (bcm_isdimmap): default members (type 2: isdimmapsrcentry.isdimmapsrcdefval.srcmemnum,
 * isdimmaptargentry.isdimmaptargdefval.targetmemnum) and combined mappings (type 3: a target entry that
 * names a srcdimension takes the target member of a row for that source), and the rows of the combined
 * mappings (bcm_iscombinemap: isnegate, iscombinesrcentry srcdim/srcmembid/srcmemnumber/scope/priority/seq,
 * iscombinetargentry tagdim/targmembnumber; the entries of one source field make one source item).
 */
public class IntegrateContext implements IIntegrateContext {

    private final IntegrateEntity entity;
    private final IntegrateEntity.OrgSchemePair pair;
    private final Map<String, Object> customParams;
    /**
     * Because getResult hands this map out directly, entries one caller puts here are seen by
     * every later caller of the same context.
     */
    private final Map<MappedRow, ValueList> result = new HashMap<>(16);
    /**
     * The mapping caches below stay null until loadMapping or getFormulaMappedGroup first runs,
     * which is why their getters never read them directly.
     */
    private Map<Long, MappedDimItem> sourceDims;
    private Map<Long, MappedDimItem> targetDims;
    private Map<Long, MappedDimDefault> sourceDefaults;
    private Map<Long, MappedDimDefault> targetDefaults;
    private DimMappedRelation relation;
    private List<MappedGroup> combineGroups;
    private List<MappedGroup> formulaGroups;

    public IntegrateContext(IntegrateEntity entity, IntegrateEntity.OrgSchemePair pair) {
        this.entity = entity;
        this.pair = pair;
        // A copy of the entity's parameters, so putCustomParam changes this context's map only,
        // not the entity's map or other contexts built from it.
        this.customParams = new HashMap<>(entity.getCustomParams());
    }

    @Override
    public Pair<Long, String> getModel() {
        return entity.getModel();
    }

    @Override
    public Pair<Long, String> getSchema() {
        return pair.scheme;
    }

    @Override
    public Pair<Long, String> getScenario() {
        return entity.getScene();
    }

    @Override
    public Pair<Long, String> getOrg() {
        return pair.org;
    }

    @Override
    public Pair<Long, String> getFy() {
        return entity.getYear();
    }

    @Override
    public Pair<Long, String> getPeriod() {
        return entity.getPeriod();
    }

    @Override
    public Pair<Long, String> getCurrency() {
        return pair.currency;
    }

    @Override
    public Pair<Long, String> getMapOrg() {
        // The map getters return the same pairs as getOrg and getPeriod; only the currency is
        // translated.
        return pair.org;
    }

    @Override
    public Pair<Long, String> getMapPeriod() {
        return entity.getPeriod();
    }

    @Override
    public Pair<Long, String> getMapCurrency() {
        // Compares the currency number, e.g. pair (7, "EC") becomes (0, "") while (8, "USD") is
        // returned unchanged.
        return "EC".equals(pair.currency.p2) ? Pair.onePair(0L, "") : pair.currency;
    }

    @Override
    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    @Override
    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @Override
    public List<MappedGroup> getCombineMappedGroup() {
        // loadMapping must run before the field is read, otherwise the group list is still null on
        // a fresh context.
        loadMapping();
        return combineGroups;
    }

    /**
     * The scheme's formula mappings (bcm_isformulamap: dimmapid, uuid, expression), grouped by their
     * dimension mapping in load order; a row without uuid is keyed by its id.
     */
    @Override
    public List<MappedGroup> getFormulaMappedGroup() {
        // Once built, the list is cached even when the scheme has no formula rows; the empty list
        // is returned later without another query.
        if (formulaGroups == null) {
            Map<Long, MappedGroup> groups = new LinkedHashMap<>(4);
            for (DynamicObject row : QueryServiceHelper.query("bcm_isformulamap", "id,dimmapid,uuid,expression",
                    new QFilter("schemeid", "=", pair.scheme.p1).toArray())) {
                // Formula rows are never negated, unlike combined rows, which take isnegate.
                MappedRow mappedRow = new MappedRow(row.getLong("id"), false);
                mappedRow.setExpression(row.getString("expression"));
                String uuid = row.getString("uuid");
                // A row with id 42 and a null or empty uuid gets the uuid "42".
                mappedRow.setUuid(uuid == null || uuid.isEmpty() ? String.valueOf(row.getLong("id")) : uuid);
                // Rows with the same dimmapid share one group, and groups keep the order in which
                // each dimmapid first appeared in the query result.
                groups.computeIfAbsent(row.getLong("dimmapid"), k -> new MappedGroup()).add(mappedRow);
            }
            formulaGroups = new ArrayList<>(groups.values());
        }
        return formulaGroups;
    }

    @Override
    public DimMappedRelation getMappedRelation() {
        loadMapping();
        return relation;
    }

    @Override
    public MappedDimItem getMappedDimItemById(long id) {
        loadMapping();
        return sourceDims.get(id);
    }

    @Override
    public Map<Long, MappedDimDefault> getSourceDefaultValsMap() {
        loadMapping();
        return sourceDefaults;
    }

    @Override
    public Map<Long, MappedDimDefault> getTargetDefaultValsMap() {
        loadMapping();
        return targetDefaults;
    }

    @Override
    public Map<MappedRow, ValueList> getResult() {
        return result;
    }

    private void loadMapping() {
        // relation is assigned only at the end of the load, so a load that throws partway leaves
        // it null and the next call starts over from a fresh query.
        if (relation != null) {
            return;
        }
        Long schemeId = pair.scheme.p1;
        sourceDims = new LinkedHashMap<>(16);
        // Source fields keep query order and are keyed by base entity id; target dimensions are
        // the model's dimensions keyed by id. Both maps are only lookups for the entries below.
        for (DynamicObject ent : QueryServiceHelper.query("bcm_isbaseentlist", "id,number",
                new QFilter("scheme", "=", schemeId).toArray())) {
            sourceDims.put(ent.getLong("id"), new MappedDimItem(ent.getLong("id"), ent.getString("number")));
        }
        targetDims = new HashMap<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number",
                new QFilter("model", "=", entity.getModel().p1).toArray())) {
            targetDims.put(dim.getLong("id"), new MappedDimItem(dim.getLong("id"), dim.getString("number")));
        }
        sourceDefaults = new LinkedHashMap<>(8);
        targetDefaults = new LinkedHashMap<>(8);
        DimMappedRelation rel = new DimMappedRelation();
        List<MappedGroup> groups = new ArrayList<>(4);
        // Mappings are loaded in sequence order, so the defaults and the combined groups follow
        // that order.
        DynamicObject[] dimMaps = BusinessDataServiceHelper.load("bcm_isdimmap",
                "sequence,mappedtype,isdimmapsrcentry,isdimmaptargentry",
                new QFilter("scheme", "=", schemeId).toArray(), "sequence");
        for (DynamicObject dimMap : dimMaps) {
            String type = dimMap.getString("mappedtype");
            // Default mappings of type "2" add their members to the defaults of each named
            // dimension; a dimension named in several mappings collects all of their members in
            // one entry.
            if ("2".equals(type)) {
                for (DynamicObject src : entries(dimMap, "isdimmapsrcentry")) {
                    MappedDimItem dim = sourceDims.get(refId(src, "srcdimension"));
                    // An entry whose dimension id is not among the scheme's source fields or the
                    // model's dimensions is skipped.
                    if (dim != null) {
                        addDefaults(sourceDefaults, dim, entries(src, "isdimmapsrcdefval"), "srcmemnum");
                    }
                }
                for (DynamicObject targ : entries(dimMap, "isdimmaptargentry")) {
                    MappedDimItem dim = targetDims.get(refId(targ, "tagdimension"));
                    if (dim != null) {
                        addDefaults(targetDefaults, dim, entries(targ, "isdimmaptargdefval"), "targetmemnum");
                    }
                }
            } else if (DimMappTypeEnum.COMBO.getCode().equals(type)) {
                // The combined mapping records each source field in the relation, pairs each
                // target entry's source field with its target dimension when both resolve, then
                // loads the mapping's rows.
                for (DynamicObject src : entries(dimMap, "isdimmapsrcentry")) {
                    MappedDimItem dim = sourceDims.get(refId(src, "srcdimension"));
                    if (dim != null) {
                        rel.addSource(dim);
                    }
                }
                for (DynamicObject targ : entries(dimMap, "isdimmaptargentry")) {
                    MappedDimItem src = sourceDims.get(refId(targ, "srcdimension"));
                    MappedDimItem dim = targetDims.get(refId(targ, "tagdimension"));
                    if (src != null && dim != null) {
                        rel.addSinglePair(src, dim);
                    }
                }
                // Each combined mapping adds one group, even an empty one when it has no rows, so
                // the groups line up with the combined mappings in sequence order.
                groups.add(loadCombineRows(schemeId, dimMap.getLong("id")));
            }
        }
        // combineGroups is set before relation, so when the guard sees relation set, every cache
        // is already filled.
        combineGroups = groups;
        relation = rel;
    }

    /**
     * Turns each combined row into a MappedRow: source entries are gathered per source field under
     * the field's mapped key, and target entries map the target dimension's number to a member.
     */
    private MappedGroup loadCombineRows(Long schemeId, long dimMapId) {
        MappedGroup group = new MappedGroup();
        QFilter filter = new QFilter("schemeid", "=", schemeId).and(new QFilter("dimmapid", "=", dimMapId));
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_iscombinemap",
                "isnegate,iscombinesrcentry,iscombinetargentry", filter.toArray())) {
            MappedRow mappedRow = new MappedRow(row.getLong("id"), row.getBoolean("isnegate"));
            for (DynamicObject src : entries(row, "iscombinesrcentry")) {
                MappedDimItem dim = sourceDims.get(src.getLong("srcdim"));
                if (dim == null) {
                    continue;
                }
                MappedSourceItem item = new MappedSourceItem(src.getLong("srcmembid"), src.getString("srcmemnumber"), dim,
                        src.getInt("seq"), src.getInt("scope"), false, false);
                // The first entry for a source field becomes that field's item and fixes its
                // priority. Later entries for the same field are passed to mergeSourceItem on it,
                // so their priority values are not read.
                MappedSourceItem first = mappedRow.getSrcMapped().get(dim.getMappedKey());
                if (first == null) {
                    item.setPriority(src.getInt("priority"));
                    mappedRow.getSrcMapped().put(dim.getMappedKey(), item);
                } else {
                    first.mergeSourceItem(item);
                }
            }
            for (DynamicObject targ : entries(row, "iscombinetargentry")) {
                MappedDimItem dim = targetDims.get(targ.getLong("tagdim"));
                if (dim != null) {
                    // Target members are keyed by dimension number, so a second entry for the same
                    // dimension replaces the first.
                    mappedRow.getTargMapped().put(dim.getNumber(), new MappedDefaultVal(targ.getString("targmembnumber")));
                }
            }
            group.add(mappedRow);
        }
        return group;
    }

    private static void addDefaults(Map<Long, MappedDimDefault> defaults, MappedDimItem dim, List<DynamicObject> vals,
                                    String field) {
        // computeIfAbsent reuses the dimension's existing default entry, so repeated calls append
        // members instead of replacing them.
        MappedDimDefault def = defaults.computeIfAbsent(dim.getId(), k -> new MappedDimDefault(dim));
        vals.forEach(val -> def.getDefVals().add(new MappedDefaultVal(val.getString(field))));
    }

    private static List<DynamicObject> entries(DynamicObject row, String entry) {
        // An entry property that the row lacks yields a new empty list, so callers can loop
        // without null checks; that list is not attached to the row.
        List<DynamicObject> list = row.containsProperty(entry) ? row.getDynamicObjectCollection(entry) : null;
        return list == null ? new ArrayList<>(0) : list;
    }

    /**
     * The reference may hold a loaded object, whose id is read, or a raw value parsed as a number,
     * e.g. "123" gives 123. Null gives 0, and a value that is not numeric throws
     * NumberFormatException.
     */
    private static long refId(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}

package kd.fi.bcm.business.integrationnew.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The single-member mappings of a scheme read from the target side: for a target dimension, the
 * source member (id, number) each target member is mapped from (bcm_issinglemap rows of the
 * scheme's simple dimension mappings onto that dimension). A target member "*" stands for a
 * mapping of every member.
 */
public class SingleMapModel {

    private final IIntegrateContext ctx;

    /** target dimension number -> target member number -> source member (id, number) */
    private final Map<String, Map<String, Pair<Long, String>>> tar2Src = new HashMap<>(8);

    public SingleMapModel(IIntegrateContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Reads the mappings onto the target dimension with that id, once.
     */
    public void buildTar(Long dimId) {
        // A null id or an unknown dimension reads nothing, and getSrc then returns null for it.
        if (dimId == null) {
            return;
        }
        String dimNum = MemberReader.getDimensionNumById(dimId);
        // A dimension is read at most once per instance; later calls return here.
        if (dimNum == null || tar2Src.containsKey(dimNum)) {
            return;
        }
        Map<String, Pair<Long, String>> members = new LinkedHashMap<>(16);
        // Registered before querying, so a dimension without mappings also counts as built and is
        // not queried again.
        tar2Src.put(dimNum, members);
        QFilter filter = new QFilter("scheme", "=", ctx.getSchema().p1).and(new QFilter("mappedtype", "=", "1"))
                .and(new QFilter("isdimmaptargentry.tagdimension", "=", dimId));
        List<Long> dimMapIds = new ArrayList<>(2);
        QueryServiceHelper.query("bcm_isdimmap", "id", filter.toArray()).forEach(map -> dimMapIds.add(map.getLong("id")));
        if (dimMapIds.isEmpty()) {
            return;
        }
        QFilter singleFilter = new QFilter("schemeid", "=", ctx.getSchema().p1).and(new QFilter("dimmapid", "in", dimMapIds));
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_issinglemap",
                "targmembnumber,issinglemapentry,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid",
                singleFilter.toArray())) {
            for (DynamicObject src : row.getDynamicObjectCollection("issinglemapentry")) {
                // putIfAbsent keeps the first source for each target member; further source
                // entries for the same target are ignored.
                members.putIfAbsent(row.getString("targmembnumber"),
                        Pair.onePair(src.getLong("srcmembid"), src.getString("srcmemnumber")));
            }
        }
    }

    /**
     * The source member the target member of that dimension is mapped from; null when none is
     * (or the dimension was not built).
     */
    public Pair<Long, String> getSrc(String dimNumber, String targetNumber) {
        Map<String, Pair<Long, String>> members = tar2Src.get(dimNumber);
        return members == null ? null : members.get(targetNumber);
    }

    /**
     * Every mapping onto that dimension: target member number -> source member.
     */
    public Map<String, Pair<Long, String>> getAllSrc(String dimNumber) {
        Map<String, Pair<Long, String>> members = tar2Src.get(dimNumber);
        // Returns a fresh empty map for a dimension that was not built. Otherwise it returns the
        // live map, so the caller's changes affect later getSrc calls.
        return members == null ? new HashMap<>(0) : members;
    }
}

package kd.fi.bcm.business.adjust.link;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.common.enums.EntrySourceEnum;

/**
 * The linkage adjustments of source adjustments in one version: a linkage adjustment points back
 * to its source through "linkagelinksource".
 */
public class LinkageMappingService {

    private final long modelId;
    private final long yearId;
    private final long scenarioId;
    private final long periodId;
    private final List<Long> sourceIds;
    private final boolean isManual;

    /**
     * Year comes before scenario; both are longs, so swapping them still compiles.
     */
    public LinkageMappingService(long modelId, long yearId, long scenarioId, long periodId, List<Long> sourceIds, boolean isManual) {
        this.modelId = modelId;
        this.yearId = yearId;
        this.scenarioId = scenarioId;
        this.periodId = periodId;
        this.sourceIds = sourceIds;
        this.isManual = isManual;
    }

    /**
     * The service of source adjustments of one version, read from the first source; a manual
     * entry source marks manual linkage.
     */
    public static LinkageMappingService newObject(List<Long> sourceIds, EntrySourceEnum entrySource) {
        // The version is read from one source row only; every source is then searched under that
        // version.
        DynamicObject source = QueryServiceHelper.queryOne("bcm_rptadjust", "model,scenario,year,period",
                new QFilter("id", "in", sourceIds).toArray());
        // Year is passed before scenario, matching the constructor.
        return new LinkageMappingService(source.getLong("model"), source.getLong("year"), source.getLong("scenario"),
                source.getLong("period"), sourceIds, entrySource == EntrySourceEnum.MANUAL);
    }

    /** Each source's linkage adjustment in the version; 0 for a source that has none. */
    public LinkageDataCollector buildAutoElimLinkage() {
        LinkageDataCollector collector = new LinkageDataCollector();
        // Every source gets 0 first, so one without a linkage adjustment still appears.
        sourceIds.forEach(sourceId -> collector.addLinkage(sourceId, 0L));
        QFilter filter = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId)
                .and("year", "=", yearId).and("period", "=", periodId)
                .and("linkagelinksource", "in", sourceIds);
        for (DynamicObject linkage : QueryServiceHelper.query("bcm_rptadjust", "id,linkagelinksource", filter.toArray())) {
            collector.addLinkage(linkage.getLong("linkagelinksource"), linkage.getLong("id"));
        }
        return collector;
    }
}

package kd.fi.bcm.business.mergecontrol;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The orgs of a versioned scenario that keep their own data (bcm_versionedorg rows: model,
 * scenario, year, period, org); the other orgs read the scenario it quotes.
 */
public class MergeEntityService {

    /**
     * Single shared instance; there is no state behind it.
     */
    private static final MergeEntityService INSTANCE = new MergeEntityService();

    private MergeEntityService() {
    }

    public static MergeEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * The numbers of the given orgs that are versioned in the period.
     */
    public Set<String> getVersionedOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
        // All five conditions must hold. Only the given orgs are asked about.
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("scenario", "=", scenarioId))
                .and(new QFilter("year", "=", yearId))
                .and(new QFilter("period", "=", periodId))
                .and(new QFilter("org", "in", orgIds));
        // The number is read through the org reference. The Set drops duplicates, and an org that
        // is not versioned is simply absent.
        return QueryServiceHelper.query("bcm_versionedorg", "org.number", filter.toArray())
                .stream().map(row -> row.getString("org.number")).collect(Collectors.toSet());
    }
}

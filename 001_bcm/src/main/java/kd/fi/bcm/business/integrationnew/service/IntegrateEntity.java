package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * 集成任务：一次采集的模型、场景、年、期间、币别和要采集的组织-方案对。
 */
public class IntegrateEntity {

    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /**
     * Replaced wholesale by setCurrency4Rate, and reset to a fresh empty list by addOrgSchemePair
     * once its last currency has been taken.
     */
    private List<Pair<Long, String>> currency4Rate = new ArrayList<>();
    private final Map<String, Object> customParams = new HashMap<>(16);
    private final List<OrgSchemePair> orgSchemePairs = new ArrayList<>();

    public void setModel(Long id, String number) {
        this.model = Pair.onePair(id, number);
    }

    public void setScene(Long id, String number) {
        this.scene = Pair.onePair(id, number);
    }

    public void setYear(Long id, String number) {
        this.year = Pair.onePair(id, number);
    }

    public void setPeriod(Long id, String number) {
        this.period = Pair.onePair(id, number);
    }

    public void setCurrency(Long id, String number) {
        this.currency = Pair.onePair(id, number);
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * The currencies the rate conversion of the org being added converts into.
     */
    public List<Pair<Long, String>> getCurrency4Rate() {
        return currency4Rate;
    }

    /**
     * The list is kept as given, not copied, so later changes by the caller affect the pairs added
     * afterwards.
     */
    public void setCurrency4Rate(List<Pair<Long, String>> currency4Rate) {
        this.currency4Rate = currency4Rate;
    }

    /**
     * Adds an org-scheme pair. While rate currencies are set, each time the same pair is added it
     * takes the next of them; otherwise the pair is collected in the task's currency. The rate
     * currencies are those of the org they were set for: once a pair has taken the last of them,
     * they are dropped, so a later org without a rate setting takes the task's currency.
     */
    public void addOrgSchemePair(Long orgId, String orgNum, Long schemeId, String schemeNum) {
        // Defaults to the task's currency, which is null if setCurrency was never called.
        Pair<Long, String> cur = currency;
        if (!currency4Rate.isEmpty()) {
            // The number of pairs with the same org and scheme already added is the index of the
            // rate currency this pair takes. With rates [A, B], the first addition takes A (added
            // 0) and the second takes B (added 1).
            long added = orgSchemePairs.stream().filter(p -> p.org.p1.equals(orgId) && p.scheme.p1.equals(schemeId)).count();
            if (added < currency4Rate.size()) {
                cur = currency4Rate.get((int) added);
            }
            // With 2 rates, the list is dropped when added is 1. If the pair was already added 2
            // or more times before the rates were set, it keeps the task currency and the list is
            // still dropped.
            if (added + 1 >= currency4Rate.size()) {
                currency4Rate = new ArrayList<>();
            }
        }
        orgSchemePairs.add(new OrgSchemePair(Pair.onePair(orgId, orgNum), Pair.onePair(schemeId, schemeNum), cur));
    }

    public List<OrgSchemePair> getOrgSchemePairs() {
        return orgSchemePairs;
    }

    /**
     * One org collected by one scheme into one currency.
     */
    public static class OrgSchemePair {
        public final Pair<Long, String> org;
        public final Pair<Long, String> scheme;
        public final Pair<Long, String> currency;

        OrgSchemePair(Pair<Long, String> org, Pair<Long, String> scheme, Pair<Long, String> currency) {
            this.org = org;
            this.scheme = scheme;
            this.currency = currency;
        }

        @Override
        public String toString() {
            // Written as scheme|org|currency by number; the dispatcher logs this form when a pair
            // fails.
            return scheme.p2 + "|" + org.p2 + "|" + currency.p2;
        }
    }
}

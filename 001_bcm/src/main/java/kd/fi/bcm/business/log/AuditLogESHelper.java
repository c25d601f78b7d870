package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Search conditions of the cube-operation log.
 */
public class AuditLogESHelper {

    /** The translation codes (EC, PC, DC): the log holds the org's real currency instead. */
    public static final Set<String> SPECIAL_CURRENCY = Collections.unmodifiableSet(new LinkedHashSet<>(CurrencyTool.TRANS_CURRENCY));

    private AuditLogESHelper() {
    }

    /** Processes whose translation codes name the same org and currency, with those currencies. */
    public static class CurrencyConditionGrp {
        private final String orgNumber;
        private final Set<String> processNums = new LinkedHashSet<>();
        private final Set<String> currencyNums = new LinkedHashSet<>();

        CurrencyConditionGrp(String orgNumber) {
            this.orgNumber = orgNumber;
        }

        public String getOrgNumber() {
            return orgNumber;
        }

        public Set<String> getProcessNums() {
            return processNums;
        }

        public Set<String> getCurrencyNums() {
            return currencyNums;
        }
    }

    /**
     * Turns the currency codes of the org for each process into the org and currency the data is
     * kept under, grouped by that org; an unknown org gives no group.
     */
    public static List<CurrencyConditionGrp> buildCurrencyConditionGroup(long modelId, String entityNumber, Set<String> processNums,
            Set<String> currencyNums) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNumber, entityNumber);
        // Both null and the not-found node mean an unknown org; the result is then an empty list,
        // never null.
        if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
            return new ArrayList<>(0);
        }
        Map<String, CurrencyConditionGrp> groups = new LinkedHashMap<>();
        // Every process is paired with every currency: 2 processes and 3 currencies give 6
        // lookups.
        for (String process : processNums) {
            for (String currency : currencyNums) {
                Pair<String, String> orgAndCurrency = TransMemberUtil.transOrgAndCurbyOrgId(modelNumber, org.getId(), process, currency, 0L, 0L);
                // Several codes can resolve to the same org, so groups are keyed by the resolved
                // org number, in first-seen order.
                CurrencyConditionGrp group = groups.computeIfAbsent(orgAndCurrency.p1, CurrencyConditionGrp::new);
                group.getProcessNums().add(process);
                // A process joins its group even when its currency does not resolve, so a group
                // can hold processes but no currencies.
                if (orgAndCurrency.p2 != null) {
                    group.getCurrencyNums().add(orgAndCurrency.p2);
                }
            }
        }
        // A new list on each call; it is empty when processNums or currencyNums is empty.
        return new ArrayList<>(groups.values());
    }

    /** The history of one transaction: its logs carry the tag; no tag, no condition. */
    public static void buildTransactionTag(BoolQueryBuilder conditionBuilder, String transactionTag) {
        // A null or empty tag adds no condition. As a filter clause, the tag narrows the matches
        // without affecting scoring.
        if (StringUtils.isNotEmpty(transactionTag)) {
            conditionBuilder.filter(QueryBuilders.termQuery("transactiontag", transactionTag));
        }
    }
}

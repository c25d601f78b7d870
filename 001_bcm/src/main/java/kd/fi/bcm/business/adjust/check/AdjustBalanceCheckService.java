package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Balance checks of an adjustment's entries in one model.
 */
public class AdjustBalanceCheckService {

    private final long modelId;

    public AdjustBalanceCheckService(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Passes every group of the default-currency entries that does not net to zero to the
     * consumer, in the order the groups first appear. With BALANCE the groups are the entry
     * groups ("groupnum"); a group's difference is its debits minus its credits.
     */
    public void computeIfNoBalance(BalanceTypeEnum balanceType, DynamicObject adjust, Collection<DynamicObject> adjustDatas, Consumer<NoBalanceGroup> noBalance) {
        // Insertion order is kept, so the consumer gets the groups in the order their first row
        // appears in adjustDatas.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject data : adjustDatas) {
            // Only default-currency rows take part; converted rows are never checked here.
            if (data.getBoolean("isdefaultcurrency")) {
                // Rows with no group number are collected under the null key as one group.
                groups.computeIfAbsent(data.getString("groupnum"), k -> new ArrayList<>(16)).add(data);
            }
        }
        groups.forEach((groupKey, rows) -> {
            BigDecimal diffSum = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                diffSum = diffSum.add(AdjustOperationUtils.handleSummoney(row.getBigDecimal("debit"), row.getBigDecimal("credit")));
            }
            // signum ignores scale, so a sum of 0.00 counts as balanced; equals(BigDecimal.ZERO)
            // would not treat it so.
            if (diffSum.signum() != 0) {
                // The group's own list is passed, not a copy.
                noBalance.accept(new NoBalanceGroup(groupKey, diffSum, rows));
            }
        });
    }

    /**
     * Sets the entry's amount (debit - credit), turned round when its members on the dimensions
     * with a balance direction say so (AdjustOperationHelper.isRedirectNegate).
     */
    public void resetAdjustDataMoneyRedirect(DynamicObject adjustData) {
        // Keyed by dimension number, holding the member id read from the field the dimension maps
        // to.
        Map<String, Long> dimDataMap = new HashMap<>(16);
        for (Dimension dim : AdjustOperationHelper.getUseBalanceDims(modelId)) {
            dimDataMap.put(dim.getNumber(), DynUtils.getBaseId(adjustData, dim.getFieldmapped()));
        }
        BigDecimal summoney = AdjustOperationUtils.handleSummoney(adjustData.getBigDecimal("debit"), adjustData.getBigDecimal("credit"));
        // Set in both cases: debit 100 and credit 30 give 70, or -70 when the direction turns it
        // round.
        adjustData.set("summoney", AdjustOperationHelper.isRedirectNegate(modelId, dimDataMap) ? summoney.negate() : summoney);
    }

    /**
     * A group of entries that does not balance: its key, its difference and its rows.
     */
    public static class NoBalanceGroup {

        private final String groupKey;
        private final BigDecimal diffSum;
        private final List<DynamicObject> rows;

        NoBalanceGroup(String groupKey, BigDecimal diffSum, List<DynamicObject> rows) {
            this.groupKey = groupKey;
            this.diffSum = diffSum;
            this.rows = rows;
        }

        public String getGroupKey() {
            return groupKey;
        }

        public BigDecimal getDiffSum() {
            return diffSum;
        }

        public List<DynamicObject> getRows() {
            return rows;
        }
    }
}

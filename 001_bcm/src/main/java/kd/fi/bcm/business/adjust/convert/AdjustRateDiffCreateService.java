package kd.fi.bcm.business.adjust.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Balances converted adjustment rows: per currency other than the default one, the difference
 * between converted debits and credits (at least 0.001) is booked on a rate-difference row, a
 * copy of the currency's first row with the difference on the smaller side.
 */
public class AdjustRateDiffCreateService {

    /**
     * A difference below this in absolute value, such as 0.0004, gets no row.
     */
    private static final BigDecimal MIN_DIFF = new BigDecimal("0.001");

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;

    public AdjustRateDiffCreateService(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    /**
     * The rows of one adjustment with a rate-difference row added per unbalanced currency; with
     * isRecreate, difference rows already among them are dropped first.
     */
    public List<DynamicObject> createRateDiffSingleElim(List<DynamicObject> entries, boolean isRecreate) {
        List<DynamicObject> result = new ArrayList<>(entries.size() + 2);
        // Keyed by currency id in first-appearance order, so difference rows follow all kept rows
        // in that order.
        Map<Long, List<DynamicObject>> byCurrency = new LinkedHashMap<>(4);
        for (DynamicObject entry : entries) {
            String rowType = entry.getString("entryrowtype");
            // Without isRecreate, existing difference rows stay and count in the sums, so a
            // currency they already balance gets no new row.
            if (isRecreate && AdjustEntryRowTypeEnum.RATE_DIFF.getValue().toString().equals(rowType)) {
                continue;
            }
            result.add(entry);
            // Default-currency rows are kept, but they never get a difference row.
            if (!entry.getBoolean("isdefaultcurrency")) {
                byCurrency.computeIfAbsent(DynUtils.getBaseId(entry, "currency"), k -> new ArrayList<>(8)).add(entry);
            }
        }
        byCurrency.forEach((currency, rows) -> {
            BigDecimal diff = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                // Null amounts count as zero; diff is the currency's debits minus its credits.
                diff = diff.add(zeroIfNull(row.getBigDecimal("debit"))).subtract(zeroIfNull(row.getBigDecimal("credit")));
            }
            if (diff.abs().compareTo(MIN_DIFF) >= 0) {
                // The first row of the currency is copied, so the difference row carries its
                // members.
                DynamicObject diffRow = AdjustOperationUtils.copyDynamicObject(rows.get(0), false);
                diffRow.set("entryrowtype", AdjustEntryRowTypeEnum.RATE_DIFF.getValue().toString());
                // Debits of 650 and credits of 649.5 give a diff of 0.5: credit 0.5, no debit,
                // summoney -0.5. A diff of -0.5 gives debit 0.5 and summoney 0.5.
                diffRow.set("debit", diff.signum() < 0 ? diff.negate() : null);
                diffRow.set("credit", diff.signum() > 0 ? diff : null);
                diffRow.set("summoney", diff.negate());
                // The difference row has no default-currency source, so its amounts before
                // conversion are cleared.
                diffRow.set("cvtbeforedebit", null);
                diffRow.set("cvtbeforecredit", null);
                diffRow.set("cvtbeforesummoney", null);
                result.add(diffRow);
            }
        });
        return result;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}

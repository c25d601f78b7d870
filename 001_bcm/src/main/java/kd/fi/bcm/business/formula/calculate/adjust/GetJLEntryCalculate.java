package kd.fi.bcm.business.formula.calculate.adjust;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.strategy.PermControlStrategy;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * The GETJLENTRY formula (amounts of adjustment entries): where its parameters stand, whether the current
 * thread is inside such a calculation, and the calculation: the stored adjustment entries
 * (bcm_rptadjustdata) of the model whose merge node lies in the range (mergescope) of the merge
 * member and whose members are those of the dimension parameter ("ENT.Group_B,ACC.1001,...": the
 * entity member is the entry's olap org, the others the members of the dimension's field), their
 * debit and credit summed and combined by the compute type ("-": debit less credit, "+": both).
 */
public class GetJLEntryCalculate extends AbstractCalculate<GetJLEntryFormula> {

    /**
     * Parameter name -> its place in GETJLENTRY(merge, mergescope, dimensionMem, computetype).
     */
    public static final Map<String, Integer> indexMap;

    static {
        // The insertion order keeps the parameters in their positions; the map is unmodifiable
        // because it is shared statically.
        Map<String, Integer> map = new LinkedHashMap<>(4);
        map.put("merge", 0);
        map.put("mergescope", 1);
        map.put("dimensionMem", 2);
        map.put("computetype", 3);
        indexMap = Collections.unmodifiableMap(map);
    }

    /**
     * The flag is per thread and false while no GETJLENTRY calculation runs on that thread.
     */
    private static final ThreadLocal<Boolean> FROM_CALCULATE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Whether a GETJLENTRY calculation runs on this thread.
     */
    public static boolean isFromGetJLEntryCalculate() {
        return FROM_CALCULATE.get();
    }

    @Override
    protected void initFormula() {
    }

    @Override
    protected void execCalculate(List<GetJLEntryFormula> formulas) {
        // The flag is set for the whole batch; it is removed in finally so that a pooled thread
        // does not keep TRUE after a failure.
        FROM_CALCULATE.set(Boolean.TRUE);
        try {
            for (GetJLEntryFormula f : formulas) {
                try {
                    // One failing call does not stop the others; its exception is stored on it.
                    f.setValue(amount(f));
                } catch (Exception e) {
                    f.setException(e);
                }
            }
        } finally {
            FROM_CALCULATE.remove();
        }
    }

    private BigDecimal amount(GetJLEntryFormula f) {
        String cube = MemberReader.findModelNumberById(_ctx.getModelId());
        IDNumberTreeNode merge = MemberReader.findEntityMemberByNum(cube, param(f, "merge"));
        // mergescope must be an integer text, else NumberFormatException becomes the call's
        // exception.
        int scope = Integer.parseInt(param(f, "mergescope"));
        MembBaseItem item = new MembBaseItem("bcm_entitymembertree", merge.getId(), merge.getLongNumber(), merge.getNumber(),
                scope, false, _ctx.getModelId());
        // Only entries whose merge node number is among the members the range strategy matches for
        // the merge member and scope are counted.
        QFilter filter = new QFilter("model", "=", _ctx.getModelId()).and("merge.number", "in",
                PermControlStrategy.getStrategy(RangeEnum.getRangeByVal(scope)).matchItem4UnmodifiableSet(item));
        SchemeContext sctx = SchemeContext.getInstance(_ctx.getModelId());
        // Each comma-separated piece, e.g. "ENT.Group_B" and "ACC.1001", adds one condition; all
        // conditions must hold.
        for (String dimAndMember : param(f, "dimensionMem").split(",")) {
            String[] parts = GetJLEntryFormula.splitDimAndMemb(dimAndMember);
            Dimension dim = sctx.getDimensionByShortNum(parts[0]);
            if (dim == null) {
                throw new IllegalArgumentException("GETJLENTRY: unknown dimension " + parts[0]);
            }
            String field = "Entity".equals(dim.getNumber()) ? "olaporg" : dim.getFieldmapped() + ".number";
            // The members are every part after the dimension's short number.
            filter = filter.and(field, "in", Arrays.asList(parts).subList(1, parts.length));
        }
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "debit,credit", filter.toArray())) {
            // Null amounts are skipped, which gives the same sum as counting them as 0.
            debit = row.getBigDecimal("debit") == null ? debit : debit.add(row.getBigDecimal("debit"));
            credit = row.getBigDecimal("credit") == null ? credit : credit.add(row.getBigDecimal("credit"));
        }
        String computeType = param(f, "computetype");
        // Example: debit 300 and credit 120 give 180 with "-" and 420 with "+"; no entries give 0.
        if ("-".equals(computeType)) {
            return debit.subtract(credit);
        }
        if ("+".equals(computeType)) {
            return debit.add(credit);
        }
        throw new IllegalArgumentException("GETJLENTRY: unknown compute type " + computeType);
    }

    private static String param(GetJLEntryFormula f, String name) {
        // Trimmed, so " - " matches "-"; a null parameter becomes the text "null".
        return String.valueOf(f.formatParam().get(indexMap.get(name))).trim();
    }
}

/*
 * Maps each member range to the IControl strategy that resolves it. The map is filled once, when
 * the class loads, with nine shared instances. Callers reach it only through getStrategy.
 */
package kd.fi.bcm.business.permission.strategy;

import java.util.EnumMap;
import java.util.Map;

import kd.fi.bcm.common.enums.RangeEnum;

/**
 * The control strategy of each member range.
 */
public class PermControlStrategy {

    /**
     * The EnumMap is keyed by RangeEnum and is never changed after the static block.
     */
    private static final Map<RangeEnum, IControl> STRATEGIES = new EnumMap<>(RangeEnum.class);

    static {
        STRATEGIES.put(RangeEnum.VALUE_10, new OnlySelfControl());
        STRATEGIES.put(RangeEnum.VALUE_20, new DirectChildrenExcludSelfControl());
        STRATEGIES.put(RangeEnum.VALUE_30, new DirectChildrenIncSelfControl());
        STRATEGIES.put(RangeEnum.VALUE_40, new AllChildrenExcludSelfControl());
        STRATEGIES.put(RangeEnum.VALUE_50, new AllChildrenIncSelfControl());
        STRATEGIES.put(RangeEnum.VALUE_60, new BrotherExcludeSelfControl());
        STRATEGIES.put(RangeEnum.VALUE_70, new BrotherIncSelfControl());
        STRATEGIES.put(RangeEnum.VALUE_90, new AllChildrenOnlyDetailControl());
        STRATEGIES.put(RangeEnum.VALUE_110, new AllChildrenOnlyNonDetailControl());
    }

    private PermControlStrategy() {
    }

    /**
     * null for a range without a strategy.
     */
    public static IControl getStrategy(RangeEnum range) {
        // A range that the static block did not put gets null back, so the caller has to test the
        // result before using it.
        return STRATEGIES.get(range);
    }
}

package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of analysis data taken from dimension members.
 */
public class AnalyticsSolutionDataConstant {

    /**
     * Relative fiscal-year and period members (made concrete against the current year and period, see
     * PeriodUtils), which do not stand for one member of the tree.
     */
    public static final Set<String> SPECIFIC_PE_OR_FY =
        Collections.unmodifiableSet(new HashSet<>(Arrays.asList("CurrentYear", "LastYear", "CurrentPeriod")));

    /**
     * Holds constants only, so it is never instantiated.
     */
    private AnalyticsSolutionDataConstant() {
    }
}

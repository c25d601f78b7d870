package kd.fi.bcm.spread.domain.view.builder;

/**
 * The position of a floating area in a sheet; here only how its floating members are shown.
 */
public class PositionInfo {

    public enum FloatMemDisplayPattern {
        NAMEANDNUMBER, NAME, SIMPLENAME, NO
    }
}

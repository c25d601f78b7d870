package kd.fi.bcm.common.enums;

/**
 * How an extension field's value is treated by conversion, by stored index: NUM values are kept
 * as they are.
 */
public enum ExtRateTypeEnum {
    /**
     * Only NUM is defined; other stored indexes match no constant.
     */
    NUM("0");

    public final String index;

    ExtRateTypeEnum(String index) {
        this.index = index;
    }
}

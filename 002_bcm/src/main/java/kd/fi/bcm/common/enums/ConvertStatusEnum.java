package kd.fi.bcm.common.enums;

/**
 * Conversion status of an extension data model for one org, currency and process, as stored in
 * bcm_extconvertstatus.
 */
public enum ConvertStatusEnum {
    /**
     * The stored int. Compare it with getIndex() rather than relying on ordinal().
     */
    UNFINISH(0),
    FINISH(1);

    private final int index;

    ConvertStatusEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

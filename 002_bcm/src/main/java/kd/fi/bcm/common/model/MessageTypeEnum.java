package kd.fi.bcm.common.model;

/**
 * Kinds of messages a ResultBox collects.
 */
public enum MessageTypeEnum {
    /**
     * INFO is the kind newOne gives when no kind is passed.
     */
    INFO, SUCCESS, TIP, ERROR
}

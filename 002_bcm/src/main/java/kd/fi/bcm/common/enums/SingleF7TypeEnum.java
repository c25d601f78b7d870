package kd.fi.bcm.common.enums;

/**
 * Which members a single-member picker lets the user choose.
 */
public enum SingleF7TypeEnum {
    /** Only leaf members (members with no children). */
    LEAF
}

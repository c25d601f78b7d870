package kd.fi.bcm.common.enums;

/**
 * What a member range is resolved for: member permission scopes, or anything else.
 */
public enum DetailTypeEnum {

    /**
     * OTHERS covers every purpose except member permission scopes.
     */
    MEMBERPERM,

    OTHERS
}

package kd.fi.bcm.common.enums.integration;

/**
 * 映射范围（scope of a mapping entry）：how a source member of a mapping entry matches a source value.
 */
public enum MapScopeEnum {

    /** 等于：the value equals the member; "*" matches every value */
    EQUALS(1),
    /** 范围：the value lies between the two members of the entry */
    RANGE(2),
    /** 模糊：the value is like the member ("%" any text, "_" one character) */
    LIKE(3),
    /** 包含：the value is one of the members of the entry */
    INCLUDE(4);

    /**
     * The stored scope code, from 1 to 4.
     */
    private final int index;

    MapScopeEnum(int index) {
        this.index = index;
    }

    /**
     * The scope with that index, null for an unknown one.
     */
    public static MapScopeEnum getEnumByindex(int index) {
        // An unknown index such as 0 or 5 gives null, so the caller must check before switching on
        // the result.
        for (MapScopeEnum scope : values()) {
            if (scope.index == index) {
                return scope;
            }
        }
        return null;
    }
}

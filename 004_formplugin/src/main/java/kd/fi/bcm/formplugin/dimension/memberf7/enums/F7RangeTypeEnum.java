/*
 * Lists the value ranges a member selector can draw from, each with a string number and an integer
 * index. numberOf and indexOf scan values() linearly, returning the first match or null. The
 * indexes are 1, 20, 30, 40 and 50, so indexOf(2) returns null.
 */
package kd.fi.bcm.formplugin.dimension.memberf7.enums;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * F7取值范围
 */
public enum F7RangeTypeEnum {

    /**
     * bd_layoutinfo配置的范围(适用单/多选)
     */
    ALL("ALL", 1),
    /**
     * 迷你字段（适用单/多选)
     */
    MINI("MINI", 20),
    /**
     * 自定义配置的范围（适用单/多选)
     */
    CUSTOMIZE("CUSTOMIZE", 30),
    /**
     * 制度下启用成员（适用单选)
     */
    DEFAULT("DEFAULT",40),
    /**
     * 自定义成员，无需配置（适用单/多选)
     */
    SELF("SELF",50);
    public String getNumber() {
        return this.number;
    }
    public int getIndex(){
        return this.index;
    }

    private String number;
    private int index;

    F7RangeTypeEnum(String number, int index) {
        this.number = number;
        this.index = index;
    }

    /**
     * StringUtils.equals is null-safe, so a null number returns null rather than throwing.
     */
    public static F7RangeTypeEnum numberOf(@NotNull final String number) {
        for (F7RangeTypeEnum type : values()) {
            if (StringUtils.equals(type.getNumber(), number)) {
                return type;
            }
        }
        return null;
    }
    public static F7RangeTypeEnum indexOf(final int index) {
        for (F7RangeTypeEnum type : values()) {
            if (type.getIndex()==index) {
                return type;
            }
        }
        return null;
    }
}

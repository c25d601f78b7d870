// Stand-in for the sibling library's clouds; a cloud's name is the database route of its tables.
package kd.epm.epbs.common.enums;

public enum CloudTypeEnum {
    EPM
}

// Stand-in for the sibling library's ways a member picker shows its members.
package kd.epm.epbs.common.enums;

public enum ShowTypeEnum {
    NUMBER("0"), NAME("1"), NUMNAME("2");

    private final String value;

    ShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

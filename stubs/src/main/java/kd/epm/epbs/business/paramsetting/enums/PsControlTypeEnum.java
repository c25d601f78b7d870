// Stand-in for the sibling library's parameter control types.
package kd.epm.epbs.business.paramsetting.enums;

public enum PsControlTypeEnum {

    /** A text box. */
    TEXT(1);

    private final int index;

    PsControlTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

// Stand-in for the sibling library's parameter form types (index as kept in epbs_preset_param.formtype).
package kd.epm.epbs.business.paramsetting.enums;

public enum PsFormTypeEnum {

    /** The common form: the parameter's controls are described in its form model. */
    COMMON(1);

    private final int index;

    PsFormTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

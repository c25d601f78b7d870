package kd.fi.bcm.business.invest.model;

/**
 * A change-type member of a model as the investment share types see it: its number and name,
 * its change flag ("0" when it changes nothing) and whether it is a preset type.
 */
public class ChangeTypeModel {

    private final String number;
    private final String name;
    private final String change;
    private final boolean isdefault;

    /**
     * All fields are final: a change type is fixed once built.
     */
    public ChangeTypeModel(String number, String name, String change, boolean isdefault) {
        this.number = number;
        this.name = name;
        this.change = change;
        this.isdefault = isdefault;
    }

    public String number() {
        return number;
    }

    public String name() {
        return name;
    }

    /**
     * Compared as text; "0" marks a type that changes nothing.
     */
    public String change() {
        return change;
    }

    public boolean GetIsdefault() {
        return isdefault;
    }
}

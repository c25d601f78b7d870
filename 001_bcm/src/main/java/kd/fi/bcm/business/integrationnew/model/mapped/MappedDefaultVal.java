package kd.fi.bcm.business.integrationnew.model.mapped;

/**
 * A member a mapping names by its number: a default member of a dimension or the target member of
 * a mapping row.
 */
public class MappedDefaultVal {

    private final String number;

    /**
     * The number is set once; a different member needs a new instance.
     */
    public MappedDefaultVal(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

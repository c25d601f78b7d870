package kd.fi.bcm.business.integrationnew.model.mapped;

/**
 * A dimension a mapping names: a source field of the scheme (bcm_isbaseentlist) or a target
 * dimension of the model (bcm_dimension). The mapped key is the name the source rows carry the
 * field's value under, the field's number.
 */
public class MappedDimItem {

    private final long id;
    private final String number;

    public MappedDimItem(long id, String number) {
        this.id = id;
        this.number = number;
    }

    /**
     * The id keys the maps of DimMappedRelation.
     */
    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * This is the same as the number; source rows are read by it.
     */
    public String getMappedKey() {
        return number;
    }
}

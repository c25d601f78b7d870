package kd.fi.bcm.computing.datasource;

/**
 * A member of the outline by id and number.
 */
public class OutlineNode {

    private final long id;
    private final String number;

    public OutlineNode(long id, String number) {
        this.id = id;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}

package kd.fi.bcm.computing.datasource;

/**
 * An extension field of the outline by id and number.
 */
public class ExtOutlineNode extends OutlineNode {

    /**
     * Built just like an OutlineNode; only its type marks it as an extension field.
     */
    public ExtOutlineNode(long id, String number) {
        super(id, number);
    }
}

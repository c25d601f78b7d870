package kd.fi.bcm.business.adjust;

/**
 * A context that carries whether the user has data permission on what it shows.
 */
public interface IDataPermControl {

    void setDataPerm(boolean dataPerm);

    /**
     * Whether the user may see the data the context holds.
     */
    boolean getDataPerm();
}

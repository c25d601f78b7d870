package kd.fi.bcm.business.olap;

/**
 * Supplies the members that one report stands for (its organisation, its year and period...):
 * the member a dimension takes there.
 */
public interface IRelaMembSupplier<K, V> {

    /**
     * The member (number) the dimension (by number) takes in this report, or null when this
     * supplier does not fix the dimension.
     */
    V getRelaMemb(K dimNumber);
}

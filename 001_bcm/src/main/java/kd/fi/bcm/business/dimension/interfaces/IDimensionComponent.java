package kd.fi.bcm.business.dimension.interfaces;

import java.util.List;

/**
 * A preset dimension or one of its preset members, with the members below it.
 */
public interface IDimensionComponent {

    String getNumber();

    /**
     * Empty for a leaf. The order of the list is the order in which the members are created.
     */
    List<IDimensionComponent> getChildren();
}

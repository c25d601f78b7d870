package kd.fi.bcm.formplugin.model.transfer.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a transfer component with the entity whose rows it handles.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TransferComponent {

    /**
     * The entity number of the rows the component handles. RUNTIME retention lets it be read by
     * reflection.
     */
    String entityNumber();
}

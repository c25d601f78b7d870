package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

/**
 * Base point of a floating area in a report sheet; the business status context only carries it.
 */
public class BasePointInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}

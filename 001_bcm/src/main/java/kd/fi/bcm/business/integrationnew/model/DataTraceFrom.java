package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;

/**
 * Where a traced value came from; a calculated cell keeps it under the "datatrace" user object.
 */
public class DataTraceFrom implements Serializable {
    private static final long serialVersionUID = 1L;
}

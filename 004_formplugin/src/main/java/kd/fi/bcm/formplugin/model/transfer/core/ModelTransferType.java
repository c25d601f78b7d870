package kd.fi.bcm.formplugin.model.transfer.core;

/**
 * How a model is transferred: copied inside the same environment, or imported from an export of
 * another one.
 */
public enum ModelTransferType {

    LOCAL_COPY,

    IMPORT
}

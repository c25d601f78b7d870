package kd.fi.bcm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * Base of the consolidation operation plug-ins.
 */
public abstract class AbstractBcmBaseOpServicePlugin extends AbstractOperationServicePlugIn {
}

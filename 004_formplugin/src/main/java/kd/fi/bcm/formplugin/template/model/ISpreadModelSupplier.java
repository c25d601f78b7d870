package kd.fi.bcm.formplugin.template.model;

import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * A page that holds a spread model between requests.
 */
public interface ISpreadModelSupplier {

    SpreadManager getSpreadModel();

    /**
     * Stores the spread so that getSpreadModel returns it in later requests.
     */
    void cacheSpreadModel(SpreadManager spread);
}

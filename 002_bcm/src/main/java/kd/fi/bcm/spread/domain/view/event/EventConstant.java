package kd.fi.bcm.spread.domain.view.event;

/**
 * Names of spread events.
 */
public class EventConstant {

    /**
     * The user actions a row/column operation comes from.
     */
    public enum ActionName {
        ADD_COL,
        DELETE_COL
    }

    /**
     * Only a holder of names; never instantiated.
     */
    private EventConstant() {
    }
}

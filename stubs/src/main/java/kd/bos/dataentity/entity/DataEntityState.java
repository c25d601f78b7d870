// Stand-in for the host platform's state of a data row: whether it was changed since it was read.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean changed;

    public boolean isChanged() {
        return changed;
    }

    /** Stand-in helper: the store clears the flag on the copies it hands out. */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}

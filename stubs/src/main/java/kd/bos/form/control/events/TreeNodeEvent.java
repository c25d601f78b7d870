// Stand-in for the host platform's event of a click on a tree node.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object nodeId;

    public TreeNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    /** The id of the node clicked. */
    public Object getNodeId() {
        return nodeId;
    }
}

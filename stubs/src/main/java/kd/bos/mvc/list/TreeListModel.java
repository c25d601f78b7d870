// Stand-in for the host platform's model of the tree beside a list: the node the user is on.
package kd.bos.mvc.list;

public class TreeListModel {

    private Object currentNodeId;

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}

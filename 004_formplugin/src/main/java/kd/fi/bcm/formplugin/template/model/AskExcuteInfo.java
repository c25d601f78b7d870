package kd.fi.bcm.formplugin.template.model;

import java.util.List;

import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.spread.domain.view.event.EventConstant;

/**
 * A row/column operation the spread asks leave for: the operation, the action that caused it and
 * the row or column indexes it touches.
 */
public class AskExcuteInfo {

    private final RowColExcuteEnum method;
    private final EventConstant.ActionName actionname;
    /**
     * Only the indexes can be replaced; the operation and the action stay fixed. The index list is
     * kept as given, not copied.
     */
    private List<Integer> operationdata;

    public AskExcuteInfo(RowColExcuteEnum method, EventConstant.ActionName actionname, List<Integer> operationdata) {
        this.method = method;
        this.actionname = actionname;
        this.operationdata = operationdata;
    }

    public RowColExcuteEnum getMethod() {
        return method;
    }

    public EventConstant.ActionName getActionname() {
        return actionname;
    }

    public List<Integer> getOperationdata() {
        return operationdata;
    }

    public void setOperationdata(List<Integer> operationdata) {
        this.operationdata = operationdata;
    }
}

// Stand-in for the sibling library's audit-log query conditions.
package kd.epm.epbs.business.log.audit;

import java.util.ArrayList;
import java.util.List;

public class AuditLogQueryParam {

    private boolean history;
    private String transactionTag;
    private List<String> operateTypes = new ArrayList<>();

    /** Whether the history of one transaction is asked for instead of the operations of some types. */
    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    public String getTransactionTag() {
        return transactionTag;
    }

    public void setTransactionTag(String transactionTag) {
        this.transactionTag = transactionTag;
    }

    public List<String> getOperateTypes() {
        return operateTypes;
    }

    public void setOperateTypes(List<String> operateTypes) {
        this.operateTypes = operateTypes == null ? new ArrayList<>() : operateTypes;
    }
}

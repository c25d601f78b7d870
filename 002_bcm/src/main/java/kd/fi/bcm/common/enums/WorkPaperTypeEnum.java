package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Built-in work-paper columns: the process, audit-trail and currency members a column reads, whether
 * it shows the children's amounts, its header and the work papers it belongs to.
 */
public enum WorkPaperTypeEnum {

    /**
     * Declaration order is the column order that getList returns; moving a constant moves its
     * column in the work paper.
     */
    REPORT("IRpt", "EntityInput", "EC", false, "WorkPaperTypeEnum_0", "报表数"),
    REPORT_ADJUST("RAdj", "ADJ", "EC", false, "WorkPaperTypeEnum_1", "调整数"),
    /**
     * The only column with displayChild true; it shares the DC currency with ELIMINATION, while
     * the other two read EC.
     */
    CHILD_REPORT("ERpt", "EntityInput", "DC", true, "WorkPaperTypeEnum_2", "下级汇总数"),
    ELIMINATION("EJE", "ADJ", "DC", false, "WorkPaperTypeEnum_3", "抵销数");

    private final String processNum;
    private final String auditTrailNum;
    private final String currencyNum;
    private final boolean displayChild;
    private final String headerKey;
    private final String headerText;

    WorkPaperTypeEnum(String processNum, String auditTrailNum, String currencyNum, boolean displayChild,
        String headerKey, String headerText) {
        this.processNum = processNum;
        this.auditTrailNum = auditTrailNum;
        this.currencyNum = currencyNum;
        this.displayChild = displayChild;
        this.headerKey = headerKey;
        this.headerText = headerText;
    }

    public String getProcessNum() {
        return processNum;
    }

    public String getAuditTrailNum() {
        return auditTrailNum;
    }

    public String getCurrencyNum() {
        return currencyNum;
    }

    public boolean isDisplayChild() {
        return displayChild;
    }

    public String getHeaderName() {
        // headerText is the default text and headerKey the key of its translation in the
        // fi-bcm-common resources; it is loaded on every call.
        return ResManager.loadKDString(headerText, headerKey, "fi-bcm-common");
    }

    /**
     * The built-in columns of a kind of work paper (WorkPaperEnum number), in column order, as a new
     * list the caller may change.
     */
    public static List<WorkPaperTypeEnum> getList(String workPaperNumber) {
        // Any number but COMPLATE's, null included, gives an empty list; calling equals on the
        // constant side keeps a null argument from throwing.
        List<WorkPaperTypeEnum> list = new ArrayList<>(values().length);
        if (WorkPaperEnum.COMPLATE.getNumber().equals(workPaperNumber)) {
            for (WorkPaperTypeEnum value : values()) {
                list.add(value);
            }
        }
        return list;
    }
}

package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tabs open on an internal trade report page, in tab order; the page keeps it in its cache
 * (IntrReportCacheService).
 */
public class IntrReportTabManager implements Iterable<IntrReportTabInfo>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IntrReportTabInfo> tabs = new ArrayList<>(16);

    /**
     * Copies the given tabs, so later changes to the caller's list do not change the cached tab
     * order. A null list throws.
     */
    public IntrReportTabManager(List<IntrReportTabInfo> tabs) {
        this.tabs.addAll(tabs);
    }

    @Override
    public Iterator<IntrReportTabInfo> iterator() {
        return tabs.iterator();
    }
}

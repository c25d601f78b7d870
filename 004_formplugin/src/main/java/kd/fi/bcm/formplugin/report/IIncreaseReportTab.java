/*
 * Declares the one callback through which a multi-report page gains tabs.
 */
package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * 可追加报表页签的多报表页面：按报表信息传递者的每一对数据加页签。
 */
public interface IIncreaseReportTab {

    void increaseReportTab(AbstractReportPostman postman);
}

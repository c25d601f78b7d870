// Stand-in for the host platform's data plug-in of a report list: the list asks it for the rows of a query.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;

    /** The list's query: the rows shown for the parameter (the plug-in can read it back as getQueryParam()). */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The columns the list shows: those given, unless a plug-in changes them. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The host gives the plug-in the query's parameter before it queries. */
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}

package kd.fi.bcm.formplugin.report.querydata;

import kd.fi.bcm.business.export.model.ReportExportParam;

/**
 * A request for report rows: the model (by its shown number), scenario, year, period and currency
 * numbers, the organisations and templates (numbers) to read, and further page members by dimension
 * number (dim2Mems); the same members as the export parameters.
 */
public class ReportRowDataQueryParam extends ReportExportParam {

    /**
     * Adds no fields, so its serialized form holds only the export parameters' members.
     */
    private static final long serialVersionUID = 1L;
}

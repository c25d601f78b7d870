package kd.fi.bcm.formplugin.report;

/**
 * The multi-report Excel export the print API starts; it exports as ReportMultiExportService does.
 */
public class NewReportMultiExportService extends ReportMultiExportService {
}

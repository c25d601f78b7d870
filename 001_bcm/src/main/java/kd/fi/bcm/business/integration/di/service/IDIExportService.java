package kd.fi.bcm.business.integration.di.service;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports the rows of a data integration scheme setting as a workbook to fill in and import.
 */
public interface IDIExportService {

    /**
     * The import template of the scheme: the header row, then the scheme's current rows.
     */
    XSSFWorkbook exportTemplate(Long schemeId);
}

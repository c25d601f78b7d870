package kd.fi.bcm.business.integration.di.service;

import java.util.List;

/**
 * Imports the rows of a data integration scheme setting from an uploaded workbook.
 */
public interface IDIImportService {

    /**
     * Imports the workbook at the url into the scheme; importModel tells how the imported rows meet
     * the ones there (the import start page's type).
     */
    void importData(String url, Long schemeId, String importModel);

    /** The messages of the rows that were not imported, one line each. */
    List<Object> getErrorMsgs();

    /** The number of rows imported. */
    Integer getSuccessCount();
}

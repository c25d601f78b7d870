package kd.fi.bcm.formplugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kd.bos.cache.CacheFactory;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Files the forms import and export.
 */
public class ImportAndExportUtil {

    /** Writes the workbook as the temporary file "name.xlsx" and returns its download URL. */
    public static String writeFile(Workbook workbook, String name) throws IOException {
        // The whole workbook is buffered in memory, because the cache takes an input stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        workbook.write(bytes);
        // ".xlsx" is appended here, so pass the name without an extension.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".xlsx", new ByteArrayInputStream(bytes.toByteArray()), 5000);
    }
}

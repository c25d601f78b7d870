package kd.fi.bcm.business.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes member exports by an export template (bos_importtemplate with its columns in fieldentry:
 * fieldkey, fieldname). The head takes rows 0 to 3: the entity, the column names, the column keys
 * and a blank row; data rows follow from row 4.
 */
public class ExportUtil {

    /**
     * Header row indices. Data starts at HEAD_ROWS, which is also the number of rows frozen above
     * the data.
     */
    private static final int NAME_ROW = 1;
    private static final int KEY_ROW = 2;
    private static final int HEAD_ROWS = 4;
    /**
     * Keeps defined-property column keys apart from the template's field keys.
     */
    private static final String DEFINED_PROPERTY_PREFIX = "definedproperty_";

    /**
     * Writes the head of the template's columns plus one column per defined property of the
     * dimension, and returns the format the rows are written by; null when the template is
     * missing.
     */
    public static ExportWriterFormat getExportWriterFormatAndWriteHeadCustomized(SXSSFWorkbook wb, SXSSFSheet sheet,
            ExportSheetStyle styles, String routeAppId, String formId, long template, String entityName, long modelId,
            long dimId) {
        // When the template is missing, nothing is written to the sheet.
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
        if (tpl == null) {
            return null;
        }
        Map<String, String> columns = new LinkedHashMap<>(16);
        ExportWriterFormat format = new ExportWriterFormat();
        for (DynamicObject col : tpl.getDynamicObjectCollection("fieldentry")) {
            String key = col.getString("fieldkey");
            columns.put(key, col.getString("fieldname"));
            format.fields.add(key);
            format.properties.put(key, new LinkedHashMap<String, Object>(4));
        }
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("dimension", "=", dimId));
        // Properties are read in order of their number. A key equal to a template key replaces
        // that column's name in place.
        for (DynamicObject prop : QueryServiceHelper.query("bcm_definedproperty", "number,name", qf.toArray(), "number")) {
            String key = buildDefinedPropertyColumnName(prop.getString("number"));
            columns.put(key, prop.getString("name"));
            format.properties.put(key, new LinkedHashMap<String, Object>(4));
        }
        // format.columns holds the template keys, then the property keys; format.fields holds only
        // the template keys.
        format.columns.addAll(columns.keySet());

        writeHead(sheet, entityName, columns, styles.getHeadStyle());
        return format;
    }

    /**
     * Writes the head rows 0 to 3: the entity, the column names (in nameStyle when not null), the
     * column keys and a blank row.
     */
    private static void writeHead(SXSSFSheet sheet, String entityName, Map<String, String> columns,
            CellStyle nameStyle) {
        sheet.createRow(0).createCell(0).setCellValue(entityName);
        Row nameRow = sheet.createRow(NAME_ROW);
        Row keyRow = sheet.createRow(KEY_ROW);
        // The blank row 3 is created so that data starts at HEAD_ROWS.
        sheet.createRow(KEY_ROW + 1);
        int i = 0;
        for (Map.Entry<String, String> col : columns.entrySet()) {
            Cell name = nameRow.createCell(i);
            name.setCellValue(col.getValue());
            if (nameStyle != null) {
                name.setCellStyle(nameStyle);
            }
            // A column's name and key share the same cell index.
            keyRow.createCell(i++).setCellValue(col.getKey());
        }
    }

    /**
     * prefix + entity + "_" + template id, e.g. "引出数据_bcm_entitymembertree_12".
     */
    public static String genFullFileName(long template, String entityName, String prefix) {
        return prefix + entityName + "_" + template;
    }

    /**
     * "color:red;size:L;" -> {color=red, size=L}; null or blank gives an empty map.
     */
    public static Map<String, String> convertMultiKeyValuePairString(String text) {
        // Keeps the order of the pairs; when a key repeats, its last value wins.
        Map<String, String> result = new LinkedHashMap<>(8);
        if (text == null) {
            return result;
        }
        // Pieces without ':' or starting with ':' are skipped. Only the first ':' splits, so
        // "a:b:c" gives a=b:c.
        for (String pair : text.split(";")) {
            int idx = pair.indexOf(':');
            if (idx > 0) {
                result.put(pair.substring(0, idx), pair.substring(idx + 1));
            }
        }
        return result;
    }

    public static String buildDefinedPropertyColumnName(String propertyNumber) {
        return DEFINED_PROPERTY_PREFIX + propertyNumber;
    }

    /**
     * The member wrapped by its range keyword, ending with ";", e.g. ("1001", "20") gives
     * "Child(1001);"; an unknown range gives "".
     */
    public static String creatRangeStr(String number, String range) {
        // range must not be null, because a switch on a null String throws NullPointerException.
        switch (range) {
            case "10":
                return number + ";";
            case "20":
                return "Child(" + number + ");";
            case "30":
                return "Ichild(" + number + ");";
            case "40":
                return "Descendant(" + number + ");";
            case "50":
                return "Hierarchy(" + number + ");";
            case "60":
                return "Sibling(" + number + ");";
            case "70":
                return "Isibling(" + number + ");";
            case "90":
                return "Base(" + number + ");";
            default:
                return "";
        }
    }

    /**
     * Finishes a written chunk of rows: the head stays frozen above the data.
     */
    public static void postDataToSheet(SXSSFWorkbook wb, SXSSFSheet sheet) {
        postWriteSheet(wb, sheet);
    }

    public static void postWriteSheet(SXSSFWorkbook wb, SXSSFSheet sheet) {
        // Freezes no columns and the first 4 rows.
        sheet.createFreezePane(0, HEAD_ROWS);
    }

    /**
     * Names the effective-combination columns of the head by their dimension.
     */
    public static void setDimensionName(SXSSFWorkbook wb, SXSSFSheet sheet) {
        // The head rows must exist; getRow returns null for a row that was never written.
        Row keyRow = sheet.getRow(KEY_ROW);
        Row nameRow = sheet.getRow(NAME_ROW);
        // getLastCellNum is one past the index of the last cell.
        for (int i = 0; i < keyRow.getLastCellNum(); i++) {
            String key = keyRow.getCell(i).getStringCellValue();
            for (EffectiveDimensionEnum dim : EffectiveDimensionEnum.values()) {
                if (dim.getField().equals(key)) {
                    nameRow.getCell(i).setCellValue(dim.getDimName());
                }
            }
        }
    }

    /**
     * Writes the rows by the template's columns (head as in getExportWriterFormatAndWriteHeadCustomized,
     * without defined properties) into fileName (".xlsx" added when missing) and returns the file's path.
     * A column the row lacks is read from its "entryentity" rows: one line per entry row, the row's
     * own values on its first line. A referenced row is written by its number.
     */
    public static String export(DynamicObject[] rows, Object template, String routeAppId, String entityName,
            String fileName) throws IOException {
        // When the template is missing, the sheet gets its head and one empty row per line.
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
        Map<String, String> columns = new LinkedHashMap<>(16);
        if (tpl != null) {
            for (DynamicObject col : tpl.getDynamicObjectCollection("fieldentry")) {
                columns.put(col.getString("fieldkey"), col.getString("fieldname"));
            }
        }
        SXSSFWorkbook wb = new SXSSFWorkbook();
        SXSSFSheet sheet = wb.createSheet(entityName);
        writeHead(sheet, entityName, columns, null);
        int r = HEAD_ROWS;
        for (DynamicObject row : rows) {
            java.util.List<DynamicObject> entries = row.containsProperty("entryentity")
                    ? row.getDynamicObjectCollection("entryentity") : java.util.Collections.<DynamicObject>emptyList();
            // A row with no entry rows still takes one line.
            int lines = Math.max(1, entries.size());
            for (int e = 0; e < lines; e++) {
                Row line = sheet.createRow(r++);
                int c = 0;
                for (String key : columns.keySet()) {
                    Object value = null;
                    if (row.containsProperty(key)) {
                        // The row's own values appear only on its first line, so the lines below
                        // them stay blank.
                        value = e == 0 ? row.get(key) : null;
                    } else if (e < entries.size() && entries.get(e).containsProperty(key)) {
                        value = entries.get(e).get(key);
                    }
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getString("number");
                    }
                    line.createCell(c++).setCellValue(value == null ? "" : value.toString());
                }
            }
        }
        postWriteSheet(wb, sheet);
        // ".xlsx" is stripped because writeFile adds it: "a.xlsx" becomes "a", which is written as
        // a.xlsx.
        String name = fileName.endsWith(".xlsx") ? fileName.substring(0, fileName.length() - 5) : fileName;
        return writeFile(wb, name);
    }

    /**
     * Writes the workbook to fileName.xlsx in the temp folder and returns the file's path.
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "bcm-export");
        // The result is ignored; mkdirs returns false when the folder already exists.
        dir.mkdirs();
        File file = new File(dir, fileName + ".xlsx");
        // A file of the same name is overwritten.
        try (OutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        } finally {
            // Runs in finally so the streaming temp files are removed even when the write fails.
            wb.dispose();
            wb.close();
        }
        return file.getPath();
    }
}

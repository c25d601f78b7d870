// Stand-in for the host platform's writer of one data row of an export sheet.
package kd.bos.web.actions.export;

import java.util.Collection;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSONObject;

public class ExportWriter {

    /**
     * Writes the row's value of each column of the format at rowIndex: a reference value (a JSON
     * object) gives the property its column's "DataKey" names (number by default), a list its
     * items joined by ",", anything else its text.
     */
    public static void writeData(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONObject row, int rowIndex,
            ExportWriterFormat format, boolean isEntry, String fileName, boolean isLast) {
        Row sheetRow = sheet.createRow(rowIndex);
        int col = 0;
        for (String key : format.columns) {
            Cell cell = sheetRow.createCell(col++);
            cell.setCellStyle(styles.getTextStyle());
            Object value = row.get(key);
            if (value instanceof Map) {
                Object setting = format.properties.get(key);
                Object dataKey = setting instanceof Map ? ((Map<?, ?>) setting).get("DataKey") : null;
                value = ((Map<?, ?>) value).get(dataKey == null ? "number" : dataKey);
            } else if (value instanceof Collection) {
                StringBuilder text = new StringBuilder();
                for (Object item : (Collection<?>) value) {
                    if (item instanceof Map) {
                        Map<?, ?> map = (Map<?, ?>) item;
                        item = map.containsKey("fbasedataid") ? ((Map<?, ?>) map.get("fbasedataid")).get("number") : map.get("number");
                    }
                    text.append(text.length() == 0 ? "" : ",").append(item);
                }
                value = text.toString();
            }
            cell.setCellValue(value == null ? "" : value.toString());
        }
    }
}

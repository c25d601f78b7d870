package kd.fi.bcm.spread.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Conversions of a spread workbook's JSON ({"sheets": {name: {"name", "data": {"dataTable":
 * {row: {col: {"value"}}}}}}}).
 */
public class SpreadUtils {

    private SpreadUtils() {
    }

    /**
     * The whole stream as text in the given charset.
     */
    public static String getStrFromInsByCode(InputStream in, Charset charset) {
        try {
            return IOUtils.toString(in, charset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The workbook rendered as a file: one sheet per spread sheet with its cell values (numbers
     * as numbers, the rest as text). The rendering writes an xlsx workbook; no PDF renderer is
     * at hand here.
     */
    public static ByteArrayOutputStream getByteArrayOutputStream(String json) throws IOException {
        JSONObject book = JSON.parseObject(json, Feature.OrderedField);
        JSONObject sheets = book.getJSONObject("sheets");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            if (sheets != null) {
                for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                    JSONObject spreadSheet = (JSONObject) entry.getValue();
                    String name = spreadSheet.getString("name");
                    Sheet sheet = workbook.createSheet(name == null ? entry.getKey() : name);
                    JSONObject data = spreadSheet.getJSONObject("data");
                    JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
                    if (dataTable != null) {
                        writeCells(sheet, dataTable);
                    }
                }
            }
            if (workbook.getNumberOfSheets() == 0) {
                workbook.createSheet();
            }
            workbook.write(out);
        }
        return out;
    }

    private static void writeCells(Sheet sheet, JSONObject dataTable) {
        for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
            JSONObject cols = (JSONObject) rowEntry.getValue();
            if (cols == null) {
                continue;
            }
            Row row = sheet.createRow(Integer.parseInt(rowEntry.getKey()));
            for (Map.Entry<String, Object> colEntry : cols.entrySet()) {
                JSONObject cellJson = (JSONObject) colEntry.getValue();
                Object value = cellJson == null ? null : cellJson.get("value");
                if (value == null) {
                    continue;
                }
                Cell cell = row.createCell(Integer.parseInt(colEntry.getKey()));
                if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else {
                    cell.setCellValue(value.toString());
                }
            }
        }
    }
}

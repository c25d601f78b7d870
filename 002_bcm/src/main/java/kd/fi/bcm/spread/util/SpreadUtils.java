/*
 * Turns spread workbook JSON into PDF or xlsx bytes. Both exporters go through forEachSheet, which
 * parses the JSON with field order kept and passes each sheet's name and dataTable to a callback.
 * The PDF path feeds rows to PdfWriter, which lays text lines down A4 pages. The xlsx path writes
 * cells into a POI sheet. Each exporter adds a blank page or sheet when the JSON has none, so the
 * output always holds at least one.
 */
package kd.fi.bcm.spread.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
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
            // Reads to the end of the stream; the caller still owns the stream and closes it.
            return IOUtils.toString(in, charset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The workbook printed as a PDF document: each spread sheet from a new page, its name on top
     * and then its rows, the cell values at their columns (characters the standard font lacks
     * print as "?").
     */
    public static ByteArrayOutputStream getByteArrayOutputStream(String json) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            // The writer keeps one content stream open at a time; writer.close() below must run
            // before save so that the last page's stream is finished.
            PdfWriter writer = new PdfWriter(document);
            forEachSheet(json, (name, dataTable) -> {
                // Every sheet starts on a fresh page, even when the previous page has room left.
                writer.newPage();
                // The sheet name is printed at column 0 as a heading line before its rows.
                writer.line(name, 0);
                // Rows print one line each in JSON key order. Row keys are not used as positions,
                // so gaps between row numbers collapse.
                for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                    JSONObject cols = (JSONObject) rowEntry.getValue();
                    if (cols != null) {
                        writer.row(cols);
                    }
                }
            });
            // Closes the last page's content stream so its text is written out before the document
            // is saved.
            writer.close();
            // With no sheets, no page was ever added; one empty page is added so the saved
            // document has a page.
            if (document.getNumberOfPages() == 0) {
                document.addPage(new PDPage());
            }
            document.save(out);
        }
        return out;
    }

    /**
     * The workbook as an xlsx file: one sheet per spread sheet with its cell values (numbers as
     * numbers, the rest as text).
     */
    public static ByteArrayOutputStream getXlsxOutputStream(String json) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            // Sheet names go to POI's createSheet as they are; POI rejects duplicate or invalid
            // sheet names with an exception, which would end the export here.
            forEachSheet(json, (name, dataTable) -> writeCells(workbook.createSheet(name), dataTable));
            if (workbook.getNumberOfSheets() == 0) {
                workbook.createSheet();
            }
            workbook.write(out);
        }
        return out;
    }

    private static void forEachSheet(String json, SheetConsumer consumer) throws IOException {
        // Feature.OrderedField keeps sheets, rows and columns in JSON order, which sets the order
        // of PDF pages, xlsx sheets and printed lines.
        JSONObject sheets = JSON.parseObject(json, Feature.OrderedField).getJSONObject("sheets");
        // A workbook without a "sheets" object makes no callbacks, which leaves each exporter to
        // add its blank page or sheet.
        if (sheets == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            // Each sheet value must be a JSON object; any other value fails this cast.
            JSONObject spreadSheet = (JSONObject) entry.getValue();
            String name = spreadSheet.getString("name");
            JSONObject data = spreadSheet.getJSONObject("data");
            JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
            // A sheet without "name" is called by its key, and a missing data or dataTable becomes
            // an empty object, so callbacks never get null.
            consumer.accept(name == null ? entry.getKey() : name, dataTable == null ? new JSONObject() : dataTable);
        }
    }

    /**
     * Works like a BiConsumer that may throw IOException, which the PDF callback needs.
     */
    private interface SheetConsumer {
        void accept(String name, JSONObject dataTable) throws IOException;
    }

    /** Writes lines of text down the pages of a PDF document, starting a page when one is full. */
    private static class PdfWriter {
        /**
         * Values are in PDF points. Columns sit 90 points apart after the 40-point left margin, so
         * column 2 starts at x = 40 + 90*2 = 220.
         */
        private static final float MARGIN = 40;
        private static final float LINE = 14;
        private static final float COLUMN = 90;
        private final PDDocument document;
        private final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        /**
         * Content stream of the current page; null before the first page and after close.
         */
        private PDPageContentStream stream;
        /**
         * Baseline of the next line, measured up from the page bottom; it drops by LINE after each
         * line.
         */
        private float y;

        PdfWriter(PDDocument document) {
            this.document = document;
        }

        void newPage() throws IOException {
            // The previous page's stream is closed before the new page opens its own.
            close();
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            stream = new PDPageContentStream(document, page);
            stream.setFont(font, 9);
            // Starts one margin below the top edge: A4 is about 842 points high, so the first line
            // sits near 802.
            y = page.getMediaBox().getHeight() - MARGIN;
        }

        void row(JSONObject cols) throws IOException {
            for (Map.Entry<String, Object> colEntry : cols.entrySet()) {
                JSONObject cellJson = (JSONObject) colEntry.getValue();
                Object value = cellJson == null ? null : cellJson.get("value");
                if (value != null) {
                    // Column keys must be numeric; a non-numeric key throws NumberFormatException.
                    text(value.toString(), MARGIN + COLUMN * Integer.parseInt(colEntry.getKey()));
                }
            }
            // The row advances one line even when none of its cells had a value, which leaves a
            // blank line.
            y -= LINE;
        }

        void line(String text, int col) throws IOException {
            text(text, MARGIN + COLUMN * col);
            y -= LINE;
        }

        private void text(String text, float x) throws IOException {
            // Every cell of a row shares y, so only the first printed cell of a row can trigger
            // the break, and the whole row then moves to the new page.
            if (y < MARGIN) {
                newPage();
            }
            StringBuilder printable = new StringBuilder(text.length());
            // Characters are checked one at a time so only the unsupported ones become '?': "A中"
            // prints "A?". A character outside the BMP is two chars and becomes "??".
            for (char c : text.toCharArray()) {
                printable.append(encodable(String.valueOf(c)) ? c : '?');
            }
            stream.beginText();
            stream.newLineAtOffset(x, y);
            stream.showText(printable.toString());
            stream.endText();
        }

        private boolean encodable(String c) throws IOException {
            try {
                // PDFBox signals a character the font cannot encode with IllegalArgumentException;
                // the encoded bytes themselves are discarded.
                font.encode(c);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        void close() throws IOException {
            // Calling close again, or before any page exists, does nothing.
            if (stream != null) {
                stream.close();
                stream = null;
            }
        }
    }

    private static void writeCells(Sheet sheet, JSONObject dataTable) {
        for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
            JSONObject cols = (JSONObject) rowEntry.getValue();
            if (cols == null) {
                continue;
            }
            // Rows are placed by their numeric key, so gaps in row numbers stay as empty rows. A
            // row whose cells all lack values is still created.
            Row row = sheet.createRow(Integer.parseInt(rowEntry.getKey()));
            for (Map.Entry<String, Object> colEntry : cols.entrySet()) {
                JSONObject cellJson = (JSONObject) colEntry.getValue();
                Object value = cellJson == null ? null : cellJson.get("value");
                if (value == null) {
                    continue;
                }
                Cell cell = row.createCell(Integer.parseInt(colEntry.getKey()));
                // JSON numbers such as Integer, Long and BigDecimal become doubles, so very long
                // values can lose digits. Everything else, booleans included, is written as text.
                if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else {
                    cell.setCellValue(value.toString());
                }
            }
        }
    }
}

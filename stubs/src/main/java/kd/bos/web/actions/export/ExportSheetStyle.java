// Stand-in for the host platform's cell styles of an export sheet.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Makes two cell styles in the workbook: bold for headers, wrapped text for data.
 */
public class ExportSheetStyle {

    private final CellStyle headStyle;
    private final CellStyle textStyle;

    public ExportSheetStyle(Workbook wb) {
        headStyle = wb.createCellStyle();
        Font bold = wb.createFont();
        bold.setBold(true);
        headStyle.setFont(bold);
        textStyle = wb.createCellStyle();
        textStyle.setWrapText(true);
    }

    public CellStyle getHeadStyle() {
        return headStyle;
    }

    public CellStyle getTextStyle() {
        return textStyle;
    }
}

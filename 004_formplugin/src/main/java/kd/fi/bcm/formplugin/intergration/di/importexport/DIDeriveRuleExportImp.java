/*
 * Builds the import template of one scheme's derive rules as an in-memory XSSF workbook with one
 * sheet. The sheet has a header of three localized titles, then one row per stored rule, with its
 * columns in FIELDS order. DIDeriveRuleImportImp reads the sheet back using the same FIELDS order,
 * so the two classes must agree on it.
 */
package kd.fi.bcm.formplugin.intergration.di.importexport;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.service.IDIExportService;

/**
 * Import template of the special conversion (derive) rules of a scheme (di_deriverule): a header
 * row (field, source value, target value), then the scheme's rules in their sequence.
 */
public class DIDeriveRuleExportImp implements IDIExportService {

    /**
     * Column i of the sheet holds FIELDS[i], both here and in DIDeriveRuleImportImp, so reordering
     * this array changes the layout of exported and imported sheets alike.
     */
    static final String[] FIELDS = {"field", "srcvalue", "targetvalue"};

    @Override
    public XSSFWorkbook exportTemplate(Long schemeId) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet(ResManager.loadKDString("特殊转换规则", "DIDeriveRuleExportImp_0", "fi-bcm-formplugin"));
        String[] titles = {ResManager.loadKDString("字段", "DIDeriveRuleExportImp_1", "fi-bcm-formplugin"),
            ResManager.loadKDString("源值", "DIDeriveRuleExportImp_2", "fi-bcm-formplugin"),
            ResManager.loadKDString("目标值", "DIDeriveRuleExportImp_3", "fi-bcm-formplugin")};
        // The header takes row 0; the import starts reading at row 1, so it never reads the titles
        // as a rule.
        XSSFRow header = sheet.createRow(0);
        for (int i = 0; i < titles.length; i++) {
            header.createCell(i).setCellValue(titles[i]);
        }
        // Rules fill rows from 1 on: for example, three rules land in rows 1, 2 and 3. A scheme
        // with no rules yields only the header row.
        int rowIndex = 1;
        // Selects exactly the FIELDS columns of the scheme's rules, ordered by sequence, so the
        // sheet shows the rules in their stored order.
        for (DynamicObject rule : QueryServiceHelper.query("di_deriverule", String.join(",", FIELDS),
                new QFilter("scheme", "=", schemeId).toArray(), "sequence")) {
            XSSFRow row = sheet.createRow(rowIndex++);
            for (int i = 0; i < FIELDS.length; i++) {
                row.createCell(i).setCellValue(rule.getString(FIELDS[i]));
            }
        }
        return workbook;
    }
}

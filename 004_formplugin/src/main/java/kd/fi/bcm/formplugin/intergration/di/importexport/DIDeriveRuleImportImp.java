/*
 * Reads the uploaded workbook from the temp file cache by url and collects one string triple per
 * usable row of its first sheet. It then clears the scheme's rules or finds their highest
 * sequence, depending on importModel, and saves the new rules numbered after that. Nothing is
 * written to the database until the whole sheet has been read.
 */
package kd.fi.bcm.formplugin.intergration.di.importexport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.service.IDIImportService;

/**
 * Imports the special conversion (derive) rules of a scheme from the template's first sheet (from
 * its second row: field, source value, target value). A row lacking one of them is not imported.
 * With the "override" type the scheme's rules are replaced, else the rows are added after them;
 * imported rules are enabled.
 */
public class DIDeriveRuleImportImp implements IDIImportService {

    /**
     * One message per rejected row, each naming the row as Excel numbers it and ending with a line
     * break.
     */
    private final List<Object> errorMsgs = new ArrayList<>(16);
    /**
     * Number of rules built and saved by importData; rows rejected with a message are not counted.
     */
    private int successCount;

    @Override
    public void importData(String url, Long schemeId, String importModel) {
        List<String[]> rules = new ArrayList<>(16);
        // Try-with-resources closes both the workbook and the cached file's stream, also when
        // reading fails.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            // r starts at 1 to skip the header. getLastRowNum is a zero-based index, hence the
            // inclusive bound.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                // Sized to FIELDS so that values[i] is later stored into the property FIELDS[i].
                String[] values = new String[DIDeriveRuleExportImp.FIELDS.length];
                boolean blank = true;
                for (int i = 0; i < values.length; i++) {
                    // A row that does not exist reads as all empty. DataFormatter returns a cell's
                    // text as displayed, and an empty string for an absent cell.
                    values[i] = row == null ? "" : formatter.formatCellValue(row.getCell(i)).trim();
                    // blank stays true only if all three cells are empty.
                    blank &= values[i].isEmpty();
                }
                // A completely empty row is skipped without an error message.
                if (blank) {
                    continue;
                }
                if (StringUtils.isEmpty(values[0]) || StringUtils.isEmpty(values[1]) || StringUtils.isEmpty(values[2])) {
                    // r is zero-based, so r + 1 is the row number Excel shows: the sheet row with
                    // index 4 is reported as row 5.
                    errorMsgs.add(String.format(ResManager.loadKDString("第%s行：字段、源值和目标值都不能为空。", "DIDeriveRuleImportImp_1", "fi-bcm-formplugin"), r + 1) + "\r\n");
                    continue;
                }
                rules.add(values);
            }
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure aborts the whole import before anything is deleted or
            // saved.
            throw new KDBizException(ResManager.loadKDString("读取导入文件失败，请使用导出的模板。", "DIDeriveRuleImportImp_0", "fi-bcm-formplugin"));
        }
        QFilter ofScheme = new QFilter("scheme", "=", schemeId);
        int sequence = 0;
        // The override type deletes every rule of the scheme first, so the imported rows replace
        // them and are numbered from 1.
        if (ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType().equals(importModel)) {
            DeleteServiceHelper.delete("di_deriverule", ofScheme.toArray());
        } else {
            // Otherwise the highest existing sequence is found, so new rules follow it: for a
            // maximum of 7, two imported rows get 8 and 9. If the scheme has no rules, numbering
            // starts at 1.
            for (DynamicObject old : QueryServiceHelper.query("di_deriverule", "sequence", ofScheme.toArray())) {
                sequence = Math.max(sequence, old.getInt("sequence"));
            }
        }
        List<DynamicObject> saved = new ArrayList<>(rules.size());
        for (String[] values : rules) {
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("di_deriverule");
            rule.set("scheme", schemeId);
            rule.set("enable", true);
            // The pre-increment makes the first new rule max + 1.
            rule.set("sequence", ++sequence);
            for (int i = 0; i < values.length; i++) {
                rule.set(DIDeriveRuleExportImp.FIELDS[i], values[i]);
            }
            saved.add(rule);
        }
        // All built rules are saved in one call; when no row was accepted, successCount ends at 0.
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        successCount = saved.size();
    }

    @Override
    public List<Object> getErrorMsgs() {
        return errorMsgs;
    }

    @Override
    public Integer getSuccessCount() {
        return successCount;
    }
}

/*
 * Builds the Excel files of the adjustment batch export and returns their download urls as JSON.
 * The constructor copies the form's choices, and export() drives the rest. collect() runs one
 * adjustment query for all chosen periods and then groups the rows by file name and sheet name.
 * toExcel() turns each file's sheets into workbook bytes, and export() saves them as temporary
 * files, either one by one or packed into one zip. Failures are not thrown: a period that cannot
 * be read is listed in "excelMsg", and any other error ends the run and fills "message".
 */
package kd.fi.bcm.formplugin.adjust.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.export.AdjustExportConstant;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustParam;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustResult;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

/**
 * The export the batch export form asks for, run by its background task: the adjustments of the
 * chosen organizations, years and periods written to Excel files named by the form's file rule,
 * one sheet per name of its sheet rule (by default one file per year and period, one sheet per
 * organization), the files kept as temporary files.
 */
public class AdjustBatchExportService implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long sceneId;
    private final List<FYPeriodPair> fyPeriodPairs;
    /**
     * Ids of the organizations that get rows. Only the adjustments of these organizations are
     * written, sorted by their number.
     */
    private final Set<Long> effectOrgs;
    private final QueryOrgRange orgRange;
    private final String fileruleStr;
    private final String sheetruleStr;
    private final String filetxt;
    private final String sheettxt;
    private final boolean isPackDownload;
    private final boolean isIncludeLink;
    private final Set<String> selectStatus;
    /**
     * Each pair is a field key (p1) and its column caption (p2); p1 is read from the adjustment
     * head, and BELONGORG is filled from the organization instead.
     */
    private final List<Pair<String, String>> baseFieldList;
    /**
     * Each tuple is a dimension field key, its caption and its display mode (number, name or
     * both).
     */
    private final List<Tuple<String, String, String>> dimFieldList;
    /**
     * Each pair is an entry amount field key and its caption; the value is written as read, so
     * numbers become numeric cells.
     */
    private final List<Pair<String, String>> amountFieldList;

    /**
     * Copies the plug-in's state into the service's own lists and sets. The service is
     * Serializable and holds no reference to the plug-in, so it can be serialized into the
     * background job by itself.
     */
    public AdjustBatchExportService(AdjustBatchExportPlugin plugin) {
        this.modelId = plugin.getModelId();
        this.sceneId = plugin.scene.getLong("id");
        this.fyPeriodPairs = new ArrayList<>(plugin.fyPeriodPairs);
        this.effectOrgs = new HashSet<>(plugin.effectOrgs);
        this.orgRange = plugin.orgRange;
        this.fileruleStr = plugin.fileruleStr;
        this.sheetruleStr = plugin.sheetruleStr;
        this.filetxt = plugin.filetxt;
        this.sheettxt = plugin.sheettxt;
        this.isPackDownload = plugin.isPackDownload;
        this.isIncludeLink = plugin.isIncludeLink;
        this.selectStatus = new HashSet<>(plugin.selectStatus);
        this.baseFieldList = new ArrayList<>(plugin.baseFieldList);
        this.dimFieldList = new ArrayList<>(plugin.dimFieldList);
        this.amountFieldList = new ArrayList<>(plugin.amountFieldList);
    }

    /**
     * Runs the export: JSON {"data": [file urls], "message": the error that stopped it (or empty),
     * "excelMsg": the years and periods whose adjustments could not be read (or empty)}.
     */
    public String export() {
        JSONObject out = new JSONObject();
        List<String> urls = new ArrayList<>(4);
        StringBuilder excelMsg = new StringBuilder();
        String message = "";
        // Any exception ends the export here. The urls saved before it are still returned, and its
        // message goes into "message".
        try {
            Map<String, Map<String, List<List<Object>>>> files = collect(excelMsg);
            Map<String, byte[]> contents = new LinkedHashMap<>(files.size());
            for (Map.Entry<String, Map<String, List<List<Object>>>> file : files.entrySet()) {
                contents.put(file.getKey() + ".xlsx", toExcel(file.getValue()));
            }
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // With pack download and at least one file, a single zip url is returned. Otherwise
            // there is one url per workbook, and the list stays empty when no organization had
            // adjustments.
            if (isPackDownload && !contents.isEmpty()) {
                urls.add(cache.saveAsUrl(ResManager.loadKDString("分录导出", "AdjustBatchExportService_0", "fi-bcm-formplugin", new Object[0])
                        + ".zip", new ByteArrayInputStream(zip(contents)), 5000));
            } else {
                for (Map.Entry<String, byte[]> content : contents.entrySet()) {
                    urls.add(cache.saveAsUrl(content.getKey(), new ByteArrayInputStream(content.getValue()), 5000));
                }
            }
        } catch (Exception e) {
            // A message is always set on failure: when the exception carries no text, its class
            // name is used.
            message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        }
        out.put("data", urls);
        out.put("message", message);
        out.put("excelMsg", excelMsg.toString());
        return out.toJSONString();
    }

    /** File name -> sheet name -> rows (the caption row first) of the organizations that have adjustments. */
    private Map<String, Map<String, List<List<Object>>>> collect(StringBuilder excelMsg) {
        // The query takes year and period ids, while results are looked up below by year and
        // period numbers.
        List<Pair<Long, Long>> periodIds = fyPeriodPairs.stream()
                .map(pair -> Pair.onePair(pair.getYear().getLong("id"), pair.getPeriod().getLong("id"))).collect(Collectors.toList());
        // BELONGORG is left out of the queried head fields because row() writes it from the
        // organization being exported.
        List<String> headFields = baseFieldList.stream().map(field -> field.p1)
                .filter(field -> !AdjustExportConstant.BELONGORG.equals(field)).collect(Collectors.toList());
        List<String> dimFields = dimFieldList.stream().map(field -> field.p1).collect(Collectors.toList());
        List<String> entryFields = amountFieldList.stream().map(field -> field.p1).collect(Collectors.toList());
        entryFields.add("adjust");
        QueryAdjustResult result = AdjustQueryServiceHelper.queryDataForExport(new QueryAdjustParam(modelId, orgRange, sceneId, periodIds,
                isIncludeLink, selectStatus, headFields, dimFields, entryFields, false));

        List<DynamicObject> orgs = new ArrayList<>(QueryServiceHelper.query("bcm_entitymembertree", "id,number,name",
                new QFilter("id", "in", effectOrgs).toArray()));
        // Sorting by number fixes the order in which sheets are created in each file and rows are
        // appended to each sheet.
        orgs.sort((o1, o2) -> o1.getString("number").compareTo(o2.getString("number")));
        Map<String, Map<String, List<List<Object>>>> files = new LinkedHashMap<>(8);
        for (FYPeriodPair pair : fyPeriodPairs) {
            // The result key is the year number and period number joined by "_"; for example, year
            // "Y1" and period "P3" give "Y1_P3".
            String key = pair.getYear().getString("number") + "_" + pair.getPeriod().getString("number");
            // A period whose query failed is reported with its error log and skipped; the other
            // periods are still exported.
            if (!result.isSuccess(key)) {
                excelMsg.append(key).append(": ").append(result.getErrorLog(key)).append('\n');
                continue;
            }
            for (DynamicObject org : orgs) {
                List<Pair<IDynamicObjectModel, List<kd.bos.algo.Row>>> adjusts = result.search(key, org.getString("number"));
                // An organization with no adjustments in this period creates neither a sheet nor a
                // file.
                if (adjusts.isEmpty()) {
                    continue;
                }
                Map<String, String> names = names(pair, org);
                String fileName = name(fileruleStr, filetxt, names);
                String sheetName = name(sheetruleStr, sheettxt, names);
                // The file and the sheet are created the first time a name comes up, with the
                // caption row at the top. Later organizations or periods that resolve to the same
                // names append to that sheet. For example, if the file rule uses only yearnumber,
                // every period of a year lands in one file.
                List<List<Object>> rows = files.computeIfAbsent(fileName, k -> new LinkedHashMap<>(8))
                        .computeIfAbsent(sheetName, k -> {
                            List<List<Object>> newRows = new ArrayList<>(16);
                            newRows.add(captions());
                            return newRows;
                        });
                for (Pair<IDynamicObjectModel, List<kd.bos.algo.Row>> adjust : adjusts) {
                    for (kd.bos.algo.Row entry : adjust.p2) {
                        rows.add(row(adjust.p1, entry, org));
                    }
                }
            }
        }
        return files;
    }

    /**
     * The values the rule numbers are replaced with, for one organization in one year and period.
     */
    private Map<String, String> names(FYPeriodPair pair, DynamicObject org) {
        Map<String, String> names = new LinkedHashMap<>(8);
        names.put("orgnumber", org.getString("number"));
        names.put("orgname", org.getString("name"));
        names.put("yearnumber", pair.getYear().getString("number"));
        names.put("yearname", pair.getYear().getString("name"));
        names.put("periodnumber", pair.getPeriod().getString("number"));
        names.put("periodname", pair.getPeriod().getString("name"));
        return names;
    }

    /** The rule (rule numbers joined by its connector) with each rule number replaced by its value, "txt" by the fixed text. */
    private static String name(String rule, String txt, Map<String, String> names) {
        // A null rule gives an empty name. Rule numbers are replaced in the order of the names
        // map, and "txt" is replaced last. For example, the rule "orgnumber_txt" with org number
        // "A01" and text "adj" becomes "A01_adj".
        String name = rule == null ? "" : rule;
        for (Map.Entry<String, String> kv : names.entrySet()) {
            name = name.replace(kv.getKey(), kv.getValue() == null ? "" : kv.getValue());
        }
        return name.replace("txt", txt == null ? "" : txt);
    }

    /**
     * The captions follow the same order as the values in row(): base fields, then dimensions,
     * then amounts, so every column lines up with its heading.
     */
    private List<Object> captions() {
        List<Object> captions = new ArrayList<>(16);
        baseFieldList.forEach(field -> captions.add(field.p2));
        dimFieldList.forEach(field -> captions.add(field.p2));
        amountFieldList.forEach(field -> captions.add(field.p2));
        return captions;
    }

    private List<Object> row(IDynamicObjectModel adjust, kd.bos.algo.Row entry, DynamicObject org) {
        List<Object> row = new ArrayList<>(16);
        for (Pair<String, String> field : baseFieldList) {
            // The belonging-organization column shows the organization's number and name separated
            // by a space; every other base field is read from the adjustment head.
            row.add(AdjustExportConstant.BELONGORG.equals(field.p1) ? org.getString("number") + " " + org.getString("name")
                    : adjust.getString(field.p1));
        }
        for (Tuple<String, String, String> dim : dimFieldList) {
            String number = entry.getString(dim.p1 + ".number");
            String name = entry.getString(dim.p1 + ".name");
            // The display mode picks the number, the name, or, for any other mode, both. For
            // example, number "1001" and name "Cash" give "1001 Cash".
            if (IntrDimDisplayModeEnum.NUMBER.value.equals(dim.p3)) {
                row.add(number);
            } else if (IntrDimDisplayModeEnum.NAME.value.equals(dim.p3)) {
                row.add(name);
            } else {
                row.add(number + " " + name);
            }
        }
        for (Pair<String, String> field : amountFieldList) {
            row.add(entry.get(field.p1));
        }
        return row;
    }

    private static byte[] toExcel(Map<String, List<List<Object>>> sheets) throws IOException {
        // Sheets are written in the order collect() created them, and each sheet's first row (row
        // 0) is the caption row.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            for (Map.Entry<String, List<List<Object>>> one : sheets.entrySet()) {
                Sheet sheet = workbook.createSheet(sheetName(workbook, one.getKey()));
                int r = 0;
                for (List<Object> values : one.getValue()) {
                    Row row = sheet.createRow(r++);
                    for (int c = 0; c < values.size(); c++) {
                        Object value = values.get(c);
                        // Numbers are written as numeric cells so Excel can total them. A null
                        // becomes an empty text cell, and anything else is written as its text.
                        if (value instanceof Number) {
                            row.createCell(c).setCellValue(((Number) value).doubleValue());
                        } else {
                            row.createCell(c).setCellValue(value == null ? "" : value.toString());
                        }
                    }
                }
            }
            workbook.write(bytes);
            return bytes.toByteArray();
        }
    }

    private static String sheetName(XSSFWorkbook workbook, String name) {
        // The name is made valid for Excel, which allows at most 31 characters. Two different rule
        // names can still turn into the same safe name.
        String safe = WorkbookUtil.createSafeSheetName(name);
        String unique = safe;
        // A taken name gets "(1)", "(2)" and so on, with the base cut so the whole stays within 31
        // characters. For example, when "A01" exists the next one is "A01(1)", and a 31-character
        // name keeps its first 28 characters plus "(1)".
        for (int i = 1; workbook.getSheet(unique) != null; i++) {
            String suffix = "(" + i + ")";
            unique = safe.substring(0, Math.min(safe.length(), 31 - suffix.length())) + suffix;
        }
        return unique;
    }

    private static byte[] zip(Map<String, byte[]> contents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip stream is closed before the bytes are read, so the archive's end records are
        // written into the buffer. Entry names are the map keys, which are unique.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> content : contents.entrySet()) {
                zip.putNextEntry(new ZipEntry(content.getKey()));
                zip.write(content.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}

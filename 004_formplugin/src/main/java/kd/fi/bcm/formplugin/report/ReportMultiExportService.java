package kd.fi.bcm.formplugin.report;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.util.ExportUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.CTMOTService;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Exports reports of several organisations and templates as Excel files, one file per
 * organisation, template and year/period, from the templates' sheets read from the cube; its sheet
 * rules (report period and year, product formulas, data unit, report information formulas) also
 * serve the print of a single report.
 */
public class ReportMultiExportService {

    /** Seconds an exported file stays available. */
    private static final int TIMEOUT = 2 * 60 * 60;
    /**
     * Case-insensitive, with a word boundary before the name: "=A1+v_dm(" and "REF(" match, but
     * "xref(" does not.
     */
    private static final Pattern PRODUCT_FORMULA = Pattern.compile("(?i)\\b(v_dm|ref)\\(");
    /**
     * Compared against formulas that are already lower-cased; its length is also the prefix that
     * formulaArg cuts off.
     */
    private static final String RPT = "rpt(";

    private long modelId;
    private String cube;
    private DynamicObject scene;
    /**
     * With a single pair, file names carry no year and period suffix; an empty list exports
     * nothing.
     */
    private List<FYPeriodPair> fyPeriodPairs = new ArrayList<>(1);
    private DynamicObject process;
    private DynamicObject audittrial;
    private DynamicObject cyObj_view;
    private Map<String, DynamicObject> cyNumber2Dy;
    private DynamicObjectCollection tempDoc;
    private DynamicObjectCollection orgDoc;
    private Map<String, DynamicObject> dimNum2Items = new HashMap<>(4);
    private int viewDataunit;
    /**
     * With divisor one and scale -1, amounts pass through unchanged unless the setters are called.
     */
    private BigDecimal divisor = BigDecimal.ONE;
    private int scale = -1;
    private String fileruleStr;
    private String sheetruleStr;
    private List<String> reportStatus = new ArrayList<>(4);
    private boolean needCheckOrgPerm;

    /** The organisations to export (id, number, name, currency.number), set by initService. */
    private List<DynamicObject> orgs = new ArrayList<>(0);
    private final HashMap<String, String> fileNm2UrlMap = new HashMap<>(16);
    /** The model's member data types (see memberDataTypes): read on first use, dropped when the model is set. */
    private Map<String, DataTypeEnum> memberDataTypes;

    /**
     * Gives the data cells of the spread the report's period where their members leave it open: a
     * Period member without a number, or none.
     */
    public void initCellPeriod(SpreadManager sm, String periodNum) {
        initCellMember(sm, DimTypesEnum.PERIOD.getNumber(), periodNum);
    }

    /**
     * As initCellPeriod, for the report's year.
     */
    public void initCellYear(SpreadManager sm, String fyNum) {
        initCellMember(sm, DimTypesEnum.YEAR.getNumber(), fyNum);
    }

    /**
     * Only data-domain cells change; a cell whose member for the dimension already has a number
     * keeps that member.
     */
    private static void initCellMember(SpreadManager sm, String dimNum, String membNum) {
        for (Sheet sheet : sm.getBook().getSheets()) {
            sheet.iteratorCells(cell -> {
                if (!cell.isMdDataDomain()) {
                    return;
                }
                // The members are copied into a new list, which is edited and then set back as the
                // cell's "member" user object.
                List<IDimMember> members = new ArrayList<>(cell.getNotNullMemberUserObject());
                IDimMember own = members.stream().filter(m -> dimNum.equals(m.getDimension().getNumber())).findFirst().orElse(null);
                if (own == null || StringUtils.isEmpty(own.getNumber())) {
                    members.remove(own);
                    // The new member carries only the number; with no member of the dimension, the
                    // Dimension is built from the dimension number alone.
                    members.add(new DimMember(null, membNum, null, own == null ? new Dimension(dimNum, dimNum, dimNum) : own.getDimension()));
                    cell.setUserObject("member", members);
                }
            });
        }
    }

    /**
     * Calculates the sheet's product formulas (cells whose formula calls V_DM or REF) in the
     * context and writes each result into its cell in the data unit (divided by 10^dataunit); a
     * formula that fails leaves its cell empty.
     */
    public void initRptInfoFormulaV2Model(Sheet sheet, ICalContext ctx, int dataunit) {
        // For example, dataunit 4 gives 10000, so 123456 becomes 12.3456. Dividing by a power of
        // ten is exact, and a negative dataunit makes pow throw ArithmeticException.
        BigDecimal unit = BigDecimal.TEN.pow(dataunit);
        // Only cells whose formula matches PRODUCT_FORMULA are calculated; the call returns their
        // positions as axis strings.
        for (String axis : ReportCalculateHelper.calculateSheet(sheet, ctx, c -> PRODUCT_FORMULA.matcher(c.getFormula()).find())) {
            Point p = ExcelUtils.pos2Point(axis);
            // The point's y is the row and its x the column, so y goes first.
            Cell cell = sheet.getCell(p.y, p.x);
            Object value = cell.getValue();
            // A non-numeric result clears the cell. Going through toString keeps a Double's
            // decimal text, so 0.1 stays 0.1.
            cell.setValue(value instanceof Number ? new BigDecimal(value.toString()).divide(unit) : null);
        }
    }

    /**
     * The cells ("row,col") whose values the cube gives in its own unit and the report shows in
     * the view's data unit: the data cells without a formula whose type is an amount. A cell's
     * type is that of its first member (over the sheet's filter, see CellDimFilterUtil) that has a
     * data type, in the order of DataTypeEnum.getDataTypePerSetDims; currency and default types,
     * and cells without a typed member, are amounts.
     */
    @SuppressWarnings("unchecked")
    public Set<String> getNeedChangeUnitCells(SpreadManager sm, Sheet sheet) {
        // The order of these dimensions decides the type: the first one whose member has a data
        // type wins.
        List<String> typedDims = DataTypeEnum.getDataTypePerSetDims(modelId);
        Map<String, DataTypeEnum> types = memberDataTypes(typedDims);
        Set<String> cells = new HashSet<>(16);
        sheet.iteratorCells(cell -> {
            if (cell.isMdDataDomain() && !cell.hasFormula()) {
                // A cell without a dim filter gets an empty map, so every lookup misses and the
                // cell counts as an amount.
                Map<String, String> dims = (Map<String, String>) cell.getUserObject(CellDimFilterUtil.DIM_FILTER, Collections.emptyMap());
                // Keys take the form "dimension_member", matching the map memberDataTypes builds.
                DataTypeEnum type = typedDims.stream().map(dim -> types.get(dim + "_" + dims.get(dim)))
                        .filter(t -> t != null).findFirst().orElse(DataTypeEnum.CURRENCY);
                if (type == DataTypeEnum.CURRENCY || type == DataTypeEnum.DEFAULT) {
                    // The key takes the form "row,col", for example "3,5", the same form
                    // dealDataUnit builds from "r" and "c".
                    cells.add(cell.getRow() + "," + cell.getCol());
                }
            }
        });
        return cells;
    }

    /** The data types of the typed dimensions' members ("dim_number" -> type), read once for the model. */
    private Map<String, DataTypeEnum> memberDataTypes(List<String> typedDims) {
        // Read once per instance; setModelId clears it, so the types are read again for a new
        // model.
        if (memberDataTypes == null) {
            Map<String, DataTypeEnum> types = new HashMap<>(16);
            typedDims.forEach(dim -> types.putAll(MemberReader.getMemberDataType(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dim)));
            memberDataTypes = types;
        }
        return memberDataTypes;
    }

    /**
     * Shows the number values ("v") of the given cells ("row,col") of the client values ("r", "c",
     * "v") in the data unit: divided by the divisor, and rounded to the scale unless it is negative.
     */
    public void dealDataUnit(List<Map<String, Object>> cellValues, Set<String> needChangeUnitCells) {
        for (Map<String, Object> cellValue : cellValues) {
            Object v = cellValue.get("v");
            // Only numbers in the listed cells change; text, nulls and cells outside the set pass
            // through.
            if (v instanceof Number && needChangeUnitCells.contains(cellValue.get("r") + "," + cellValue.get("c"))) {
                // For example, 1234567 with divisor 10000 and scale 2 gives 123.46, rounded
                // HALF_UP.
                BigDecimal value = new BigDecimal(v.toString()).divide(divisor);
                cellValue.put("v", scale < 0 ? value : value.setScale(scale, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * The report information a formula rpt(item) stands for (the item may be quoted, any case):
     * templatename, templatenumber, orgname, orgnumber, year and period (names), modifier (the
     * name of the user who last changed the report) and modifytime (when, yyyy-MM-dd HH:mm:ss).
     * The report may be the template's row when the report does not exist; an unknown item gives
     * cellValue.
     */
    public String dealRPTFormula(TemplateModel tmplModel, DynamicObject year, DynamicObject period, DynamicObject report,
                                 DynamicObject currentOrg, Cell cell, String cellValue) {
        // Quotes are dropped and case is ignored, so rpt("OrgName") and rpt(orgname) match.
        // Locale.ENGLISH keeps the lower-casing the same whatever the server locale is.
        switch (formulaArg(cell.getFormula(), RPT).replace("\"", "").trim().toLowerCase(Locale.ENGLISH)) {
            case "templatename":
                return tmplModel.getName();
            case "templatenumber":
                return tmplModel.getNumber();
            case "orgname":
                return currentOrg.getString("name");
            case "orgnumber":
                return currentOrg.getString("number");
            case "year":
                return year.getString("name");
            case "period":
                return period.getString("name");
            case "modifier":
                // The modifier may come as a row or as an id; userName handles both.
                return userName(report.get("modifier"));
            case "modifytime":
                // Formatted in the JVM's default time zone; a report without modifytime gives an
                // empty text.
                return report.getDate("modifytime") == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(report.getDate("modifytime"));
            default:
                return cellValue;
        }
    }

    /**
     * The text of a formula currency(label): the label, a space and the name of the currency the
     * report shows (the organisation's own currency when the view's currency is EC or DC).
     */
    public String dealCurrencyFormula(DynamicObject year, DynamicObject period, DynamicObject currentOrg, Cell cell) {
        return formulaArg(cell.getFormula(), WeaveInfoEnum.CURRENCY.getFormlua()) + " " + orgCurrency(currentOrg).getString("name");
    }

    /** The text between the formula's prefix "name(" and its closing parenthesis. */
    private static String formulaArg(String formula, String prefix) {
        // Expects the formula to start with the prefix and end with ")": "unit(Unit:)" with prefix
        // "unit(" gives "Unit:".
        return formula.substring(prefix.length(), formula.length() - 1);
    }

    /** The name of a user given as its row or its id; empty when there is none. */
    private static String userName(Object user) {
        if (user instanceof DynamicObject) {
            return ((DynamicObject) user).getString("name");
        }
        // Any non-row value is taken as a user id; null or an unknown id gives "".
        DynamicObject row = user == null ? null : QueryServiceHelper.queryOne("bos_user", "name", new QFilter("id", "=", user).toArray());
        return row == null ? "" : row.getString("name");
    }

    /** The currency the organisation's report shows: the view's, or the organisation's own for EC and DC. */
    private DynamicObject orgCurrency(DynamicObject org) {
        String cyNum = cyObj_view.getString("number");
        // EC and DC name no currency of their own, so each organisation's currency.number is
        // looked up instead.
        if (!"EC".equals(cyNum) && !"DC".equals(cyNum)) {
            return cyObj_view;
        }
        return ExportUtils.getMemberDy(modelId, org.getString("currency.number"), DimEntityNumEnum.CURRENCY.getEntityNum());
    }

    /**
     * Takes the organisations of orgDoc to export, without those the user may not see when the
     * permission is checked (administrators see all).
     */
    public void initService() {
        // Duplicate organisation rows collapse in the set, so each organisation is exported once.
        Set<Long> orgIds = orgDoc.stream().map(o -> o.getLong("org_number_id")).collect(Collectors.toSet());
        // Ids with no entity row drop out here.
        orgs = QueryServiceHelper.query(DimEntityNumEnum.ENTITY.getEntityNum(), "id,number,name,currency.number",
                new QFilter("id", "in", orgIds).toArray());
        PermissionService permission = PermissionServiceImpl.getInstance(modelId);
        // The filter applies only when needCheckOrgPerm is set and the user is not an
        // administrator.
        if (needCheckOrgPerm && !permission.isAdmin()) {
            Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
            Set<Long> noPerm = permission.matchNoPermMembers(dimId, DimEntityNumEnum.ENTITY.getEntityNum(), orgIds);
            orgs.removeIf(org -> noPerm.contains(org.getLong("id")));
        }
    }

    /**
     * Exports one xlsx file per organisation, template (tempDoc) and year/period pair, named by
     * the file rule with ORGID and TEMID replaced by the ids (followed by the year and period
     * numbers when there are several pairs); an existing report whose status is
     * not one of reportStatus is left out.
     */
    public void doExport_Excels() {
        for (DynamicObject org : orgs) {
            // Resolved once per organisation, since every template and pair of that organisation
            // shares the currency.
            DynamicObject currency = orgCurrency(org);
            for (DynamicObject temp : tempDoc) {
                long tmpId = temp.getLong("report_number_id");
                for (FYPeriodPair pair : fyPeriodPairs) {
                    // A report is keyed by model, scenario, year, period, organisation, template
                    // and currency, so the same template in another currency is another report.
                    DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus,modifier,modifytime",
                            new QFilter("model", "=", modelId).and("scene", "=", scene.getLong("id"))
                                    .and("fyear", "=", pair.getYear().getLong("id")).and("period", "=", pair.getPeriod().getLong("id"))
                                    .and("entity", "=", org.getLong("id")).and("template", "=", tmpId)
                                    .and("currency", "=", currency.getLong("id")).toArray());
                    // With no report yet, the template's row supplies modifier and modifytime for
                    // rpt formulas, and no status filter applies.
                    if (report == null) {
                        report = QueryServiceHelper.queryOne("bcm_templateentity", "modifier,modifytime", new QFilter("id", "=", tmpId).toArray());
                    } else if (!reportStatus.contains(report.getString("reportstatus"))) {
                        continue;
                    }
                    // For example, rule "ORGID_TEMID", organisation 101, template 202 and two
                    // pairs give "101_202_FY1_P1.xlsx". Equal names keep only the last URL in
                    // fileNm2UrlMap.
                    String fileName = fileruleStr.replace("ORGID", org.getString("id")).replace("TEMID", String.valueOf(tmpId))
                            + (fyPeriodPairs.size() > 1 ? "_" + pair.getYear().getString("number") + "_" + pair.getPeriod().getString("number") : "")
                            + ".xlsx";
                    saveFile(fileName, exportSheet(org, tmpId, currency, pair, report));
                }
            }
        }
    }

    /**
     * The report's sheet as spread JSON: the template's sheet under the page members, floated,
     * read from the cube, its formulas calculated and its amounts in the data unit.
     */
    private String exportSheet(DynamicObject org, long tmpId, DynamicObject currency, FYPeriodPair pair, DynamicObject report) {
        String orgNum = org.getString("number");
        String fyNum = pair.getYear().getString("number");
        String periodNum = pair.getPeriod().getString("number");
        String sceneNum = scene.getString("number");
        // Insertion order is kept. The fixed dimensions are put after dimNum2Items, so they
        // replace page items with the same dimension number.
        Map<String, String> dim2Mems = new LinkedHashMap<>(16);
        dimNum2Items.forEach((dim, memb) -> dim2Mems.put(dim, memb.getString("number")));
        dim2Mems.put(DimTypesEnum.SCENARIO.getNumber(), sceneNum);
        dim2Mems.put(DimTypesEnum.YEAR.getNumber(), fyNum);
        dim2Mems.put(DimTypesEnum.PERIOD.getNumber(), periodNum);
        dim2Mems.put(DimTypesEnum.CURRENCY.getNumber(), currency.getString("number"));
        dim2Mems.put(DimTypesEnum.PROCESS.getNumber(), process.getString("number"));
        dim2Mems.put(DimTypesEnum.AUDITTRIAL.getNumber(), audittrial.getString("number"));
        dim2Mems.put(DimTypesEnum.ENTITY.getNumber(), orgNum);
        // the data cells are read from the cube by the reflesh below
        Pair<SpreadManager, TemplateModel> sm2Tmp = CTMOTService.initSpread(tmpId, dim2Mems);
        SpreadManager sm = sm2Tmp.p1;
        // Filled before autoFloat and cellDimFilterBuild, so both work on cells that already carry
        // the report's year and period.
        initCellPeriod(sm, periodNum);
        initCellYear(sm, fyNum);
        OrgRelaMembSupplier orgSupplier = new OrgRelaMembSupplier(org.getLong("id"), orgNum, modelId);
        PeriodRelaMembSupplier periodSupplier = new PeriodRelaMembSupplier(cube, fyNum, periodNum, sceneNum);
        AutoFloatWithoutViewHandle floatHandle = new AutoFloatWithoutViewHandle(sm, sm2Tmp.p2);
        floatHandle.setModelId(modelId);
        floatHandle.setRelaMembSupplier(orgSupplier);
        floatHandle.setPeriodSupplier(periodSupplier);
        floatHandle.autoFloat(false, orgNum);
        // Built after floating so floated cells get filters too; getNeedChangeUnitCells reads
        // these filters.
        CellDimFilterUtil.cellDimFilterBuild(sm);
        // Reads values only after floating, so floated rows are filled as well.
        new ReportDataRefleshService().reflesh(sm, cube, orgSupplier, periodSupplier);
        // Only the first sheet of the template is exported.
        Sheet sheet = sm.getBook().getSheet(0);
        // Runs after the reflesh, so the product formulas see cube values; their results are
        // already in the view's data unit.
        initRptInfoFormulaV2Model(sheet, new CalContext(cube, orgNum, fyNum, periodNum, sceneNum, currency.getString("number")), viewDataunit);
        // Report information text replaces the value of its formula cell; other formula cells keep
        // their calculated values.
        sheet.iteratorCells(cell -> {
            if (cell.hasFormula()) {
                String info = weaveInfo(sm2Tmp.p2, pair, report, org, cell);
                if (info != null) {
                    cell.setValue(info);
                }
            }
        });
        List<Map<String, Object>> cellValues = sheet.createClientValues_All(false);
        // Formula cells are never in the unit set, so the product results divided above are not
        // divided again.
        dealDataUnit(cellValues, getNeedChangeUnitCells(sm, sheet));
        // Any rule other than "reportname" names the sheet by the template's number.
        String sheetName = "reportname".equals(sheetruleStr) ? sm2Tmp.p2.getName() : sm2Tmp.p2.getNumber();
        return toSpreadJson(sheetName, cellValues);
    }

    /** The text of a report information formula (rpt, unit, date, currency); null for other formulas. */
    private String weaveInfo(TemplateModel tmplModel, FYPeriodPair pair, DynamicObject report, DynamicObject org, Cell cell) {
        String formula = cell.getFormula().toLowerCase(Locale.ENGLISH);
        // Matched on the lower-cased formula, while formulaArg cuts the prefix from the original
        // text.
        if (formula.startsWith(RPT)) {
            return dealRPTFormula(tmplModel, pair.getYear(), pair.getPeriod(), report, org, cell, "");
        } else if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
            return formulaArg(cell.getFormula(), WeaveInfoEnum.UNIT.getFormlua()) + " " + org.getString("name");
        } else if (formula.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
            // The year and period names are joined without a space.
            return formulaArg(cell.getFormula(), WeaveInfoEnum.DATE.getFormlua()) + " " + pair.getYear().getString("name")
                    + pair.getPeriod().getString("name");
        } else if (formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
            return dealCurrencyFormula(pair.getYear(), pair.getPeriod(), org, cell);
        }
        return null;
    }

    /** The spread JSON of one sheet holding the values ("v") of the client values at their rows and columns. */
    private static String toSpreadJson(String sheetName, List<Map<String, Object>> cellValues) {
        JSONObject dataTable = new JSONObject(true);
        for (Map<String, Object> cellValue : cellValues) {
            // Rows are keyed by the row number as text; ordered JSON objects keep rows and cells
            // in the order of the client values.
            JSONObject row = (JSONObject) dataTable.computeIfAbsent(String.valueOf(cellValue.get("r")), r -> new JSONObject(true));
            JSONObject cell = new JSONObject();
            cell.put("value", cellValue.get("v"));
            row.put(String.valueOf(cellValue.get("c")), cell);
        }
        JSONObject data = new JSONObject();
        data.put("dataTable", dataTable);
        JSONObject sheet = new JSONObject();
        sheet.put("name", sheetName);
        sheet.put("data", data);
        JSONObject sheets = new JSONObject();
        // The workbook holds this single sheet, keyed by its name.
        sheets.put(sheetName, sheet);
        JSONObject book = new JSONObject();
        book.put("sheets", sheets);
        return book.toJSONString();
    }

    /** Renders the spread JSON as an xlsx file kept under the name, and records its URL. */
    private void saveFile(String fileName, String json) {
        try {
            byte[] bytes = SpreadUtils.getXlsxOutputStream(json).toByteArray();
            // The URL stays valid for TIMEOUT, 7200 seconds; a later file with the same name
            // replaces the entry.
            fileNm2UrlMap.put(fileName, CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bytes, TIMEOUT));
        } catch (IOException e) {
            // The first failed file stops the export; files saved before it keep their URLs in the
            // map.
            throw new UncheckedIOException(e);
        }
    }

    /** The exported files: file name -> URL. */
    public HashMap<String, String> getFileNm2UrlMap() {
        return fileNm2UrlMap;
    }

    public int getViewDataunit() {
        return viewDataunit;
    }

    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
        // Clears the data types read for the previous model.
        this.memberDataTypes = null;
    }

    /** The cube the data is read from (the model's number). */
    public void setCube(String cube) {
        this.cube = cube;
    }

    public void setScene(DynamicObject scene) {
        this.scene = scene;
    }

    public void setScene_view(DynamicObject scene_view) {
        // not used by the export
    }

    public void setCslscheme_view(DynamicObject cslscheme_view) {
        // not used by the export
    }

    public void setFyPeriodPairs(List<FYPeriodPair> fyPeriodPairs) {
        this.fyPeriodPairs = fyPeriodPairs;
    }

    public void setStartYear(DynamicObject startYear) {
        // not used by the export
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        // not used by the export
    }

    public void setEndYear(DynamicObject endYear) {
        // not used by the export
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        // not used by the export
    }

    public void setProcess(DynamicObject process) {
        this.process = process;
    }

    public void setProcessMap(Map<String, DynamicObject> processMap) {
        // not used by the export
    }

    public void setAudittrial(DynamicObject audittrial) {
        this.audittrial = audittrial;
    }

    public void setAuditMap(Map<String, DynamicObject> auditMap) {
        // not used by the export
    }

    /** The currency the reports are shown in; EC and DC stand for each organisation's own. */
    public void setCyObj_view(DynamicObject cyObj_view) {
        this.cyObj_view = cyObj_view;
    }

    public void setCyNumber2Dy(Map<String, DynamicObject> cyNumber2Dy) {
        this.cyNumber2Dy = cyNumber2Dy;
    }

    /** The templates to export: rows with report_number_id, the template id. */
    public void setTempDoc(DynamicObjectCollection tempDoc) {
        this.tempDoc = tempDoc;
    }

    /** The organisations to export: rows with org_number_id, the organisation id. */
    public void setOrgDoc(DynamicObjectCollection orgDoc) {
        this.orgDoc = orgDoc;
    }

    /** Further page members: dimension number -> member row. */
    public void setDimNum2Items(Map<String, DynamicObject> dimNum2Items) {
        this.dimNum2Items = dimNum2Items;
    }

    /** The data unit of the view as a power of ten. */
    public void setViewDataunit(int viewDataunit) {
        this.viewDataunit = viewDataunit;
    }

    /** What amounts are divided by to show them in the data unit. */
    public void setDivisor(BigDecimal divisor) {
        this.divisor = divisor;
    }

    /** The decimals amounts are rounded to; -1 keeps them. */
    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setScaleStr(String scaleStr) {
        // not used by the export
    }

    /** The file name rule: ORGID and TEMID stand for the organisation's and the template's ids. */
    public void setFileruleStr(String fileruleStr) {
        this.fileruleStr = fileruleStr;
    }

    public void setFiletxt(String filetxt) {
        // not used by the export
    }

    /** The sheet name rule: "reportname" names the sheet by the template's name, else by its number. */
    public void setSheetruleStr(String sheetruleStr) {
        this.sheetruleStr = sheetruleStr;
    }

    public void setSheettxt(String sheettxt) {
        // not used by the export
    }

    public void setExcelfiletype(String excelfiletype) {
        // not used by the export
    }

    public void setFiletype(String filetype) {
        // not used by the export
    }

    public void setSchemeName(String schemeName) {
        // not used by the export
    }

    public void setSchemeId(long schemeId) {
        // not used by the export
    }

    public void setZipFileName(String zipFileName) {
        // not used by the export
    }

    public void setrNumbers(List<String> rNumbers) {
        // not used by the export
    }

    /** The statuses of existing reports that are exported. */
    public void setReportStatus(List<String> reportStatus) {
        this.reportStatus = reportStatus;
    }

    /** Whether only the organisations the user may see are exported. */
    public void setNeedCheckOrgPerm(boolean needCheckOrgPerm) {
        this.needCheckOrgPerm = needCheckOrgPerm;
    }

    public void setFromAEF(boolean fromAEF) {
        // not used by the export
    }

    public void setKeepSomeSetting(boolean keepSomeSetting) {
        // not used by the export
    }

    public void setFloat(boolean isFloat) {
        // not used by the export
    }

    public void setReport(boolean isReport) {
        // not used by the export
    }

    public void setSaveByDim(boolean saveByDim) {
        // not used by the export
    }

    public void setUnweave(boolean unweave) {
        // not used by the export
    }

    public void setFilterEfftiveOrg(boolean filterEfftiveOrg) {
        // not used by the export
    }

    public void setPackDownload(boolean packDownload) {
        // not used by the export
    }

    public void setCsl(boolean csl) {
        // not used by the export
    }

    public void setSourcestyle(String sourcestyle) {
        // not used by the export
    }

    public void setFloatdispay(String floatdispay) {
        // not used by the export
    }

    public void setPageSourceEnum(ExportPageSourceEnum pageSourceEnum) {
        // not used by the export
    }
}

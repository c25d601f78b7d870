/*
 * Lays out the floating area of an investment sheet, turns its template formulas into concrete
 * cell formulas, and then calculates the sheet. autoFloatFormula sizes the float area to the
 * number of investment relations and writes each relation's head cells. For each float slice it
 * stores a per-cell template formula in the "ff" user object through walkFloatFormulaCell.
 * floatSheetFormula runs the same template pass without inserting cells or writing heads.
 * calculateSpreadManagerFormulas first calls resolveSpreadManagerFormulas, which resolves each
 * cell's "ff" template against the relation read from that cell's head cells and writes the result
 * as the real formula; ReportCalculateHelper then evaluates the sheet. All work goes through sheet
 * 0 of the book held by the shared InvestFormulaContext, and the NEWDATA marker set by the layout
 * passes decides whether resolving runs.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.model.InvestFormulaLog;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.PositionInfo;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * Bound to one InvestFormulaContext; each public entry point sets the context's sheet, org and
 * flow direction again, so calls on the same instance affect each other through that context.
 */
public class InvestSpreadFormulaHandler {
    /** 参数名：默认公式额外数据 */
    public static final String ORIGINAL_FORMULA = "fo";
    /** 参数名：默认值额外数据 */
    public static final String ORIGINAL_VALUE = "vo";
    /** 参数名：ff */
    public static final String FLOAT_FORMULA = "ff";
    /** 参数名：Of */
    public static final String OUTAREA_FORMULA = "Of";
    /** 参数：FORMULA_PROCESS */
    public static final String FORMULA_PROCESS = "fp";
    /** 参数：FORMULA_SHOWSTYLE */
    public static final String FORMULA_SHOWSTYLE = "fs";
    /** 参数：ELIM_ID消除记录ID */
    public static final String ELIM_ID = "eid";
    /** 投资sheet新标签参数 */
    public static final String NEWDATA_2_0 = "NEWDATA_2.0";
    /**
     * Marker key whose presence on sheet 0 counts, not its value (stored as null); isOldData skips
     * formula resolving for sheets without it.
     */
    public static final String NEWDATA = "NEWDATA";
    /**
     * Set to TRUE on a cell when resolving its formula reported an investment parse error through
     * the calc line.
     */
    public static final String HAS_INV_PARSE_ERR = "hasInvParseErr";

    /**
     * When present, its value decides the cell formula inside the float area: a Boolean keeps the
     * cell's current formula, and any other value is cast to String and becomes the formula.
     */
    public static final String USER_FORMULA = "user_formula";
    /**
     * Marks a cell whose value the user edited; such cells lose their template formula in the
     * float area, and isNeedCalculate skips them when the flag's text parses as true.
     */
    public static final String CELL_CHANGE_FLAG = "isChanged";
    /**
     * Shared per-call state (sheet, merge org, flow direction, relations, model and period data)
     * read by every pass and by InvestFormulaParseHelper.
     */
    private final InvestFormulaContext ctx;
    /**
     * Holds the most recently parsed expression; it is overwritten for each cell in
     * walkFloatFormulaCell and resolveSpreadManagerFormulas and is read only right after being
     * set.
     */
    private Expression tempExpr;

    public InvestSpreadFormulaHandler(InvestFormulaContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 投资表动态追加行列并补充投资公式
     *
     * @param sm
     * @param orgUnitId
     * @param relas
     * @param spreadType 表格类型
     */
    public void autoFloatFormula(final SpreadManager sm, final Long orgUnitId, final List<InvLimSheetHeadInfo> relas, final String spreadType) {
        // 初始化公式解析的上下文
        initInvestFormulaContext(sm, orgUnitId, relas, spreadType);

        // PositionInfo reads the head and float positions from sheet 0; resetFloatCount sizes the
        // float area from the context maximum and the relation count, and the sizes it derives
        // drive the insert and the loop below.
        PositionInfo p = new PositionInfo(getEffectiveSheet(), this.ctx.isFlowRow());

        p.resetFloatCount(this.ctx.getMaxFloatCount(), this.ctx.getRelas().size());

        if (this.ctx.isFlowRow()) { // 行流动表
            // Inserts maxInvFloatCount - 1 rows right after formulaStartRow; e.g. if
            // maxInvFloatCount is 4, three rows go in starting at formulaStartRow + 1.
            getEffectiveSheet().insertRangeRows(0, p.endCol(), p.formulaStartRow() + 1, p.maxInvFloatCount() - 1); // 插入（maxInvFloatCount-1）行
        } else { // 列流动表
            getEffectiveSheet().insertRangeCols(0, p.endRow(), p.formulaStartCol() + 1, p.maxInvFloatCount() - 1);
        }

        // Insertion grew the sheet, so the end bounds are refreshed from its real size; stale
        // bounds would leave the new rows or columns out of the ranges below.
        p.setEndRow(getEffectiveSheet().getMaxRowCount());
        p.setEndCol(getEffectiveSheet().getMaxColumnCount());

        // Head cells are written before the formula pass.
        setInvestRelaHead(p);
        InvCalcLine cal = new InvCalcLine();
        // The bound is inclusive, so maxExtendFloatCount + 1 slices are processed, each first
        // inside the float area and then outside it; one InvCalcLine is shared, and each pass
        // resets its flags.
        for (int flowcount = 0; flowcount <= p.maxExtendFloatCount(); flowcount++) {
            // 浮动区域内公式
            floatInsideFormulaArea(p, flowcount, cal);
            // 浮动区域外公式, 左边和下边
            floatOutsideFormulaArea(p, flowcount, cal);
        }
    }

    /**
     * Besides filling the context, it records the relation count on sheet 0 and marks the sheet as
     * new data so that resolving runs later.
     */
    private void initInvestFormulaContext(SpreadManager sm, Long orgUnitId, List<InvLimSheetHeadInfo> relas, String spreadType) {
        this.ctx.setSheet(sm);
        // 行流动类型表
        this.ctx.setFlowRow(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType));
        this.ctx.setMergeOrgId(orgUnitId);
        this.ctx.setRelas(relas);
        // calculateSpreadManagerFormulas returns early when this is 0, and
        // resolveSpreadManagerFormulas uses it to size the float area.
        getEffectiveSheet().putUserObject("inv_relation_count", relas.size());
        signNewData();
    }

    /**
     * 设置关系头区域内容
     *
     * @param p 位置信息
     */
    private void setInvestRelaHead(PositionInfo p) {
        // Offsets start at 1, so the relation at list index i is written at startRow/startCol + i
        // + 1.
        int offset = 1;
        for (InvLimSheetHeadInfo headInfo : this.ctx.getRelas()) {
            updateInvestRelaHead(p.startRow(), p.startCol(), offset, headInfo);
            offset++;
        }
    }

    /**
     * 浮动区域内的公式解析
     *
     * @param p         定位信息
     * @param cal       浮动坐标
     * @param flowcount 浮动的行数/列数
     */
    private void floatInsideFormulaArea(PositionInfo p, int flowcount, InvCalcLine cal) {
        // A false flag puts walkFloatExpress in inside-area mode; the outside pass sets it to true
        // per cell.
        cal.setHasRelativeCell(false);
        // 有效的浮动命名区域
        RangeModel rangeModel = p.getFloatFormulaRangeModel(flowcount);
        // The first cell of the slice range serves as the template for the whole slice; getCell is
        // called with false, and a missing cell or a fixed head cell skips the slice.
        Cell headCell = getEffectiveSheet().getCell(rangeModel.getY_start(), rangeModel.getX_start(), false);
        if (headCell == null || p.isFixHeadarea(headCell)) {
            return;
        }
        // Caching the template in "fo" lets later runs read it even after this cell's own formula
        // is cleared below, for example when it carries the change flag.
        String formulaStr = getCellOriginalFormula(headCell, ORIGINAL_FORMULA);
        if (StringUtils.isNotEmpty(formulaStr)) {
            headCell.getUserObject().put(ORIGINAL_FORMULA, formulaStr);
        }
        // 单独处理具有额外数据的值类型
        Object value = getCellOriginalValue(headCell, ORIGINAL_VALUE);
        if (Objects.nonNull(value)) {
            headCell.getUserObject().put(ORIGINAL_VALUE, value);
        }
        getEffectiveSheet().iteratorRangeCells(rangeModel, true, cell -> {
            // cal follows the current cell; incrementOffset after each cell gives walkFloatExpress
            // the cell's position within the slice, and resetOffSet returns it to the start at the
            // end.
            cal.setRow(cell.getRow());
            cal.setCol(cell.getCol());
            // The old template is removed first so that cells taking the user-formula,
            // changed-value or default-value branch carry no stale "ff" into resolving.
            cell.removeUserObject(FLOAT_FORMULA);
            // 1.使用标记为用户修改的公式
            // 2.用户修改过值的单元格清除公式
            // 3.使用自动填充的默认公式
            // 4.使用默认值
            if (Objects.nonNull(cell.getUserObject(USER_FORMULA))) {
                Object o = cell.getUserObject().get(USER_FORMULA);
                // E.g. a Boolean TRUE keeps whatever formula the cell already has, while a String
                // such as "=A1" replaces it.
                String uf = o instanceof Boolean ? cell.getFormula() : (String) o;
                cell.setFormula(uf);
            } else if (Objects.nonNull(cell.getUserObject(CELL_CHANGE_FLAG))) {
                cell.setFormula(null);
            } else if (StringUtils.isNotEmpty(formulaStr)) {
                // Only "ff" is written here; the cell's own formula stays as it is until
                // resolveSpreadManagerFormulas.
                walkFloatFormulaCell(this.ctx, cal, formulaStr);
            } else if (Objects.nonNull(value)) {
                // With no formula, isNeedCalculate returns false, so calculation leaves this
                // default value in place.
                cell.setFormula(null);
                cell.setValue(value);
            }
            cal.incrementOffset();
        });
        cal.resetOffSet();
    }

    /**
     * 浮动区域外的公式解析
     *
     * @param p         定位信息
     * @param cal       浮动坐标
     * @param flowcount 浮动的行数/列数
     */
    private void floatOutsideFormulaArea(PositionInfo p, int flowcount, InvCalcLine cal) {
        cal.setHasRelativeCell(false);
        // Two ranges outside the float slice are handled the same way (the one from
        // getNoFloatRangeModel and the left one), and only cells that already hold a formula are
        // touched.
        RangeModel rangeModel = p.getNoFloatRangeModel(flowcount);
        // 1.将所有相对引用改为绝对引用(零公式是相对引用)
        getEffectiveSheet().iteratorRangeCells(rangeModel, false, tempCell -> {
            excuteNofloatArea(cal, tempCell);
        });
        RangeModel leftRangeModel = p.getNoFloatLeftRangeModel(flowcount);
        getEffectiveSheet().iteratorRangeCells(leftRangeModel, false, tempCell -> {
            excuteNofloatArea(cal, tempCell);
        });
    }

    /**
     * The first run caches the cell's current formula in "fo", and later runs reuse that cached
     * text, so repeated passes always start from the same source formula.
     */
    private void excuteNofloatArea(InvCalcLine cal, Cell tempCell) {
        if (tempCell.hasFormula()) {
            String formula = (String) tempCell.getUserObject().get(ORIGINAL_FORMULA);
            if (StringUtils.isEmpty(formula)) {
                formula = tempCell.getFormula();
                tempCell.getUserObject().put(ORIGINAL_FORMULA, formula);
            }
            cal.setHasRelativeCell(true);
            cal.setCol(tempCell.getCol());
            cal.setRow(tempCell.getRow());
            walkFloatFormulaCell(this.ctx, cal, formula);
        }
    }

    /**
     * 投资表动态追加行列并补充投资公式
     *
     * @param sm
     * @param orgUnitId
     * @param spreadType 表格类型
     * @param floatCount
     */
    public void floatSheetFormula(final SpreadManager sm, final Long orgUnitId, final String spreadType, final int floatCount) {
        // Unlike autoFloatFormula, the context is cleared and no rows, columns or heads are added;
        // relations and the relation count are not set, so floatCount alone sizes the float area.
        this.ctx.clear();
        this.ctx.setSheet(sm);
        // 行流动类型表
        this.ctx.setFlowRow(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType));
        this.ctx.setMergeOrgId(orgUnitId);
        signNewData();
        PositionInfo p = new PositionInfo(getEffectiveSheet(), this.ctx.isFlowRow());
        p.resetFloatCount(this.ctx.getMaxFloatCount(), floatCount);
        p.setEndRow(getEffectiveSheet().getMaxRowCount());
        p.setEndCol(getEffectiveSheet().getMaxColumnCount());
        InvCalcLine cal = new InvCalcLine();
        for (int flowcount = 0; flowcount <= p.maxExtendFloatCount(); flowcount++) {
            // 浮动区域内公式
            floatInsideFormulaArea(p, flowcount, cal);
            // 浮动区域外公式, 左边和下边
            floatOutsideFormulaArea(p, flowcount, cal);
        }
    }

    /**
     * 增加一行或者一列
     *
     * @param floatCount
     * @param startRow   开始行
     * @param startCol   开始列
     */
    public void addEndRowOrCol(int floatCount, int startRow, int startCol) {
        // The new row or column goes floatCount past the start; e.g. startRow 5 and floatCount 3
        // insert one row at index 8.
        if (this.ctx.isFlowRow()) { // 行流动类型
            // 在 startRow + floatCount 处插入一行
            getEffectiveSheet().insertRangeRows(0, this.ctx.getMaxFloatCount(), startRow + floatCount, 1);
        } else { // 列流动类型
            getEffectiveSheet().insertRangeCols(0, this.ctx.getMaxFloatCount(), startCol + floatCount, 1);
        }
    }

    /**
     * 更新投资关系头内容
     *
     * @param startRow 开始行
     * @param startCol 开始列
     * @param offset   偏移量
     * @param headInfo 头部信息
     */
    public void updateInvestRelaHead(int startRow, int startCol, int offset, InvLimSheetHeadInfo headInfo) {
        // The head length comes from the "dimSetting_V2.0" setting, and its last three positions
        // hold org, shareholder and invested company.
        int sheetHeadLength = InvestConstant.getSheetHeadLength((String) getEffectiveSheet().getUserObject("dimSetting_V2.0"));
        int investedCompanyOffSet = sheetHeadLength - 1;
        int shareholderOffSet = sheetHeadLength - 2;
        int orgOffSet = sheetHeadLength - 3;
        // E.g. with head length 5 on a row-flow sheet, row startRow + offset gets org at startCol
        // + 2, shareholder at startCol + 3 and invested company at startCol + 4, while the
        // relation type goes in startCol itself.
        if (this.ctx.isFlowRow()) { // 行流动类型
            dealDimensionCellValue(startRow + offset, startCol + orgOffSet, "Entity", this.ctx.getMergeOrgId());
            dealDimensionCellValue(startRow + offset, startCol + shareholderOffSet, "InternalCompany", headInfo.getShareholderId());
            dealDimensionCellValue(startRow + offset, startCol + investedCompanyOffSet, "Entity", headInfo.getInvestedCompanyId());
            signRelationType((startRow + offset), startCol, headInfo);
        } else { // 列流动类型
            dealDimensionCellValue(startRow + orgOffSet, startCol + offset, "Entity", this.ctx.getMergeOrgId());
            dealDimensionCellValue(startRow + shareholderOffSet, startCol + offset, "InternalCompany", headInfo.getShareholderId());
            dealDimensionCellValue(startRow + investedCompanyOffSet, startCol + offset, "Entity", headInfo.getInvestedCompanyId());
            signRelationType(startRow, (startCol + offset), headInfo);
        }
    }

    private void signRelationType(int row, int col, InvLimSheetHeadInfo headInfo) {
        // Relation type and catalog are stored under the enum classes' simple names;
        // resetInvCalcLine and the calculation error logger read them back with the same keys.
        Cell cell = getEffectiveSheet().getCell(row, col);
        cell.setValue(headInfo.getRelationTypeName());
        cell.setUserObject(InvRelaTypeEnum.class.getSimpleName(), headInfo.getRelationType());
        cell.setUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName(), headInfo.getCategorized());
    }

    /**
     * 浮动公式的处理（分公式/零公式）
     *
     * @param ctx
     * @param cal
     * @param formula
     */
    private void walkFloatFormulaCell(InvestFormulaContext ctx, InvCalcLine cal, String formula) {
        // An empty template, or a parse that yields nothing, returns without writing "ff".
        if (StringUtils.isEmpty(formula)) {
            return;
        }
        // getCell with true so the target cell exists before "ff" is written.
        Cell cell = getEffectiveSheet().getCell(cal.getRow(), cal.getCol(), true);
        try {
            tempExpr = ExcelFormulaPaserHelper.parse(formula);
            if (ObjectUtils.isEmpty(tempExpr)) {
                return;
            }
            tempExpr = InvestFormulaParseHelper.walkFloatExpress(ctx, tempExpr, cal);
            cal.setRuleExpr(tempExpr.toString());
        } catch (Exception e) {
            // On failure the formatted error text, not a formula, is kept in "ff" for this cell.
            cal.setRuleExpr(String.format(getErrorMsg(), formula, ThrowableHelper.toString(e)));
        }
        cell.getUserObject().put(FLOAT_FORMULA, cal.getRuleExpr());
    }

    /**
     * 计算投资表公式
     *
     * @param orgUnitId
     * @param sm
     * @return
     */
    public List<String> calculateSpreadManagerFormulas(Long orgUnitId, SpreadManager sm) {
        // Only an explicit relation count of 0 stops the calculation; a missing count still
        // proceeds.
        Integer count = (Integer) sm.getBook().getSheet(0).getUserObject("inv_relation_count");
        if (Objects.nonNull(count) && count == 0) {
            return Collections.emptyList();
        }
        this.ctx.clear();
        this.ctx.setMergeOrgId(orgUnitId);
        this.ctx.setSheet(sm);
        // Concatenating "" turns a missing spreadtype into the text "null", which fails the
        // FLOAT_ROW test and selects column flow.
        String spreadFlowType = sm.getBook().getSheet(0).getUserObject().get("spreadtype") + "";
        this.ctx.setFlowRow(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadFlowType));
        // Built from model, merge-org number, year, period and scenario numbers and the merge
        // org's currency; the properties below add the matching ids.
        CalContext calContext = new InvestCalContext(this.ctx.getModelNum(), this.ctx.queryMergeOrg().getNumber(), this.ctx.getFyNum(), this.ctx.getPeriodNum(), ctx.getScenariodNum(), ctx.queryMergeOrg().getCurrency());
        calContext.setProperty("cslscheme", this.ctx.getCslschemeId());
        calContext.setProperty("model", this.ctx.getModelId());
        calContext.setProperty("modelId", this.ctx.getModelId());
        calContext.setProperty("yearId", this.ctx.getFyId());
        calContext.setProperty("periodId", this.ctx.getPeriodId());
        calContext.setProperty("scenarioId", this.ctx.getScenarioId());
        calContext.setProperty("orgId", orgUnitId);
        calContext.setProperty("orgUnitNumber", MemberReader.findEntityMemberById(this.ctx.getModelNum(), orgUnitId).getNumber());
        // Templates must be turned into real formulas before calculateSheet evaluates them.
        resolveSpreadManagerFormulas(this.ctx);
        // This ThreadCache key is present only while calculateSheet runs, so code on the same
        // thread can test for it.
        ThreadCache.put("calculateSpreadManagerFormulas", "");
        InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sm.getBook().getSheet(0), spreadFlowType);
        List<String> resultList = ReportCalculateHelper.calculateSheet(sm.getBook().getSheet(0), calContext, this::isNeedCalculate, errorMsg -> {
            if (InvestFormulaLog.exist()) {
                // 记录计算出错单元格对应的投资关系及公式错误日志
                Point p = ExcelUtils.pos2Point(errorMsg.getDims());
                iteratorService.findHeadCells(p.y, p.x, (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
                    String holder = null, invest = null;
                    // Holder and invested numbers are looked up only when both head cells carry
                    // ids; otherwise they are logged as null.
                    if (Objects.nonNull(shareholderCell.getUserObject("id")) && Objects.nonNull(investedCell.getUserObject("id"))) {
                        holder = BcmThreadCache.findNodeById(this.ctx.getModelNum(), "InternalCompany", (Long) shareholderCell.getUserObject("id")).getNumber();
                        invest = BcmThreadCache.findNodeById(this.ctx.getModelNum(), "Entity", (Long) investedCell.getUserObject("id")).getNumber();
                    }
                    String relaType = (String) rltCell.getUserObject().get(InvRelaTypeEnum.class.getSimpleName());
                    String catalog = (String) rltCell.getUserObject().get(InvRelationTypeConstant.CatalogEnum.class.getSimpleName());
                    String accNum = (String) accCell.getUserObject().get("number");
                    InvestFormulaLog.addErrorLog(catalog, relaType, holder, invest, accNum, errorMsg.getDims(), errorMsg.getFormula(), errorMsg.getError());
                });
            }
        });
        ThreadCache.remove("calculateSpreadManagerFormulas");
        return resultList;
    }

    /**
     * 解析投资表预公式
     *
     * @param ctx
     */
    public void resolveSpreadManagerFormulas(InvestFormulaContext ctx) {
        if (isOldData()) {
            return;
        }
        // Sheets without the NEWDATA marker returned above, so everything below assumes a layout
        // made by this handler.
        PositionInfo p = new PositionInfo(getEffectiveSheet(), ctx.isFlowRow());
        // 按投资关系数量重置浮动数量
        Integer count = (Integer) getEffectiveSheet().getUserObject("inv_relation_count");
        p.resetFloatCount(ctx.getMaxFloatCount(), count);
        InvCalcLine line = new InvCalcLine();
        // Scans every cell from (0,0) to endRow/endCol on sheet 0, skipping fixed head cells.
        ctx.getSheet().getBook().getSheet(0).iteratorRangeCells(0, p.endRow(), 0, p.endCol(), cell -> {
            if (!p.isFixHeadarea(cell)) {
                // Reads "ff" first and falls back to the current formula, so cells the template
                // pass never touched are still resolved.
                String formula = getRealCellFormula(cell, FLOAT_FORMULA);
                if (StringUtils.isNotEmpty(formula)) {
                    try {
                        // The relation for this cell must be on the line before walkExpress reads
                        // it.
                        resetInvCalcLine(ctx, line, cell);
                        this.tempExpr = ExcelFormulaPaserHelper.parse(formula);
                        // A StringExpr is plain text, so the formula is dropped and the cell keeps
                        // its value.
                        if (this.tempExpr == null || this.tempExpr instanceof StringExpr) {
                            cell.setFormula(null);
                        } else {
                            this.tempExpr = InvestFormulaParseHelper.walkExpress(ctx, tempExpr, line);
                            cell.setFormula(tempExpr.toString());
                            // The show style is kept only for cells that carry a "PFormulaProcess"
                            // entry and is removed from all others.
                            if (cell.getUserObject().containsKey("PFormulaProcess")) {
                                cell.setUserObject(FORMULA_SHOWSTYLE, tempExpr.castSpecShowStyle());
                            } else {
                                cell.removeUserObject(FORMULA_SHOWSTYLE);
                            }
                            if (line.isHasInvParseErr()) {
                                cell.setUserObject(HAS_INV_PARSE_ERR, Boolean.TRUE);
                            }
                        }
                    } catch (Exception e) {
                        // On failure the formatted error message is written as the cell's formula
                        // text.
                        cell.setFormula(String.format(getErrorMsg(), new Object[]{formula, ThrowableHelper.toString(e)}));
                    }
                }
            }
        });
    }

    private boolean isOldData() {
        // 没有新数据标签的是旧投资系统数据
        return !ctx.getSheet().getBook().getSheet(0).getUserObject().containsKey(InvestSpreadFormulaHandler.NEWDATA);
    }

    private void signNewData() {
        // 标记为新投资系统数据
        ctx.getSheet().getBook().getSheet(0).putUserObject(InvestSpreadFormulaHandler.NEWDATA, null);
        // 投资新标签
        ctx.getSheet().getBook().getSheet(0).putUserObject(InvestSpreadFormulaHandler.NEWDATA_2_0, null);
    }


    private void resetInvCalcLine(InvestFormulaContext ctx, InvCalcLine line, Cell cell) {
        // The line object is reused for every cell, so per-cell state is cleared here, the relation
        // too: a cell without both head ids has none.
        line.setLaspPeriod4Esp(null);
        line.setHolderId(null);
        line.setInvestId(null);
        line.setHolder(null);
        line.setInvest(null);
        line.setLastPeriod4V(null);
        line.setHasInvParseErr(false);
        line.setRow(cell.getRow());
        line.setCol(cell.getCol());
        // A new iterator is built for each cell, with the direction taken from the context.
        Sheet sheet = ctx.getSheet().getBook().getSheet(0);
        String spreadType = ctx.isFlowRow()
                ? InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode()
                : InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode();
        InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);

        iteratorService.findHeadCells(line.getRow(), line.getCol(), (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
            if (Objects.nonNull(shareholderCell.getUserObject("id")) && Objects.nonNull(investedCell.getUserObject("id"))) {
                line.setHolderId((Long) shareholderCell.getUserObject("id"));
                line.setInvestId((Long) investedCell.getUserObject("id"));
            }
            line.setRelationType((String) rltCell.getUserObject().get(InvRelaTypeEnum.class.getSimpleName()));
            line.setCatalog((String) rltCell.getUserObject().get(InvRelationTypeConstant.CatalogEnum.class.getSimpleName()));
        });
        // Both numbers stay null (from the reset above) unless both ids were found.
        Long holderId = line.getHolderId();
        Long investId = line.getInvestId();
        if (Objects.nonNull(holderId) && Objects.nonNull(investId)) {
            // The holder is read from "bcm_icmembertree" by model id, while the invested company
            // is read as an entity using the model number derived from that id.
            line.setHolder(
                    MemberReader.findMemberById(ctx.getModelId(), "bcm_icmembertree", holderId)
                            .getNumber());
            line.setInvest(
                    MemberReader.findEntityMemberById(
                            MemberReader.findModelNumberById(Long.valueOf(ctx.getModelId())), investId).getNumber());
        }
    }

    /**
     * Predicate passed to calculateSheet; it also normalizes the cell before deciding.
     */
    private Boolean isNeedCalculate(Cell cell) {
        // 空字符串值置为null
        Object value = cell.getValue();
        if (value instanceof String) {
            if (StringUtils.isEmpty((String) value)) {
                cell.setValue(null);
            }
        }
        // Once "Of" is saved, a cell that still has a formula gets that saved text back before
        // every calculation.
        if (Objects.nonNull(cell.getUserObject(OUTAREA_FORMULA)) && cell.hasFormula()) {
            cell.setFormula((String) cell.getUserObject(OUTAREA_FORMULA));
        }
        // A formula cell without a template has its current formula saved as both "Of" and "ff",
        // so later calls restore it and resolving treats it as the template.
        if (Objects.isNull(cell.getUserObject(FLOAT_FORMULA)) && cell.hasFormula()) {
            cell.setUserObject(OUTAREA_FORMULA, cell.getFormula());
            cell.setUserObject(FLOAT_FORMULA, cell.getFormula());
        }
        // E.g. a formula cell with isChanged "true" is skipped, while "false" or no flag is
        // calculated; cells without a formula never are.
        return cell.hasFormula() && (!cell.getUserObject().containsKey(CELL_CHANGE_FLAG) || !Boolean.parseBoolean(cell.getUserObject().get(CELL_CHANGE_FLAG).toString()));
    }

    private String getErrorMsg() {
        return ResManager.loadKDString("公式%1$s解析失败,失败原因：%2$s", "InvestSpreadFormulaHandler_0", "fi-bcm-business", new Object[0]);
    }

    private void dealDimensionCellValue(int r, int c, String dimNum, Long memId) {
        // When the member is not found, the target cell is left untouched.
        IDNumberTreeNode memTree = MemberReader.findMemberById(ctx.getModelNum(), MemberReader.getEntityNumberByDim(ctx.getModelNum(), dimNum), memId);
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(memTree)) {
            Cell cell = getEffectiveSheet().getCell(r, c);
            cell.setValue(memTree.getNumber());
            cell.setUserObject("number", memTree.getNumber());
            cell.setUserObject("id", memId);
            cell.setUserObject("name", memTree.getName());
        }
    }

    private Sheet getEffectiveSheet() {
        // Sheet 0 of the context's book is the only sheet any method here reads or writes.
        return ctx.getSheet().getBook().getSheet(0);
    }

    public static String getCellFormula(Cell cell) {
        return getCellFormula(cell, FLOAT_FORMULA);
    }

    /**
     * Falls back from the user object to the formula and then to the value; e.g. BigDecimal 1234.5
     * gives "1234.50", while a zero BigDecimal or empty text gives null.
     */
    public static String getCellFormula(Cell cell, String formulaType) {
        Object formula = cell.getUserObject(formulaType);
        if (formula == null) {
            formula = cell.getFormula();
        }
        if (formula == null) {
            Object value = cell.getValue();
            if (Objects.nonNull(value) && !StringUtils.isEmpty(value.toString())) {
                if (cell.getValue() instanceof BigDecimal) {
                    if (BigDecimal.ZERO.compareTo((BigDecimal) cell.getValue()) != 0) {
                        formula = String.format("%.2f", cell.getValue());
                    }
                } else {
                    formula = cell.getValue().toString();
                }
            }
        }
        return Objects.isNull(formula) ? null : formula.toString();
    }

    /**
     * Returns null when nothing is cached and the cell was edited without a user formula.
     */
    public static String getCellOriginalFormula(Cell cell, String formulaType) {
        Object formula = cell.getUserObject(formulaType);
        if (formula == null) {
            // 未缓存目标公式时，单元格未被用户修改过或带有用户公式，则取当前公式
            if (cell.getUserObject(CELL_CHANGE_FLAG) == null || Objects.nonNull(cell.getUserObject(USER_FORMULA))) {
                formula = cell.getFormula();
            }
        }
        return Objects.isNull(formula) ? null : formula.toString();
    }

    public static Object getCellOriginalValue(Cell cell, String formulaType) {
        // A cached "fo" wins over any value, so cells with a template formula report no default
        // value.
        if (cell.getUserObject(ORIGINAL_FORMULA) != null) {
            return null;
        }
        Object value = cell.getUserObject(formulaType);
        if (value == null) {
            if (cell.getUserObject(CELL_CHANGE_FLAG) == null || Objects.nonNull(cell.getUserObject(USER_FORMULA))) {
                value = cell.getValue();
            }
        }
        return value;
    }

    /**
     * Unlike getCellFormula, this never falls back to the cell value.
     */
    public static String getRealCellFormula(Cell cell, String formulaType) {
        Object formula = cell.getUserObject(formulaType);
        if (formula == null) {
            formula = cell.getFormula();
        }
        return Objects.isNull(formula) ? null : formula.toString();
    }
}

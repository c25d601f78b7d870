/*
 * Holds the mutable state of one investment calculation line: the holder and investee by name and
 * id, the rule formula and its computed value, the period strings lastPeriod4V and laspPeriod4Esp,
 * and flags and messages for parse errors, relative cells, P-formula mode and conversion outcome.
 * Most fields are public and also have accessors, so both routes reach the same data. The offset
 * and the four private flags change only through their methods.
 * InvestFormulaParseHelper.createPChildFormula writes the two period fields and the P-formula flag
 * on a line while it builds a formula, and copy gives a shallow duplicate.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.common.Pair;

/**
 * 投资计算行
 */
public class InvCalcLine implements Cloneable {

    /**
     * Grid position of the line; both are boxed, so either may be null until set, and getRow and
     * getCol return them without unboxing.
     */
    public Integer row, col;

    /**
     *持有方
     */
    public String holder;
    /**
     * 被投资方
     */
    public String invest;
    /**
     * 持有方
     */
    public Long holderId;
    /**
     * 被投资方
     */
    public Long investId;

    public String catalog;
    /**
     * 关系类型
     */
    public String relationType;
    /**
     * 规则公式
     */
    public String ruleExpr;
    /**
     * 值
     */
    public BigDecimal value;
    /**
     * 上期期间
     */
    public String lastPeriod4V;
    /**
     * 上期期间
     */
    public String laspPeriod4Esp;
    /**
     * 偏移量
     */
    private Integer offset = 0;
    /**
     * 投资公式解析是否出错
     */
    private boolean hasInvParseErr = false;
    /**
     * 是否有相对坐标(投资行中投资方人员投资比例设置了相对坐标)
     */
    private boolean hasRelativeCell = false;
    /**
     * 是否有p公式
     */
    private boolean hasPFormulaCell = false;
    /**
     * 是否被标记强制走投资公式
     */
    private boolean isForceWalkPass = false;
    /**
     * 错误信息
     */
    public String errorMsg;

    /**
     * 实体标识
     */
    public long entryId;
    /**
     * 规则id
     */
    public Long elimEntryId;
    /**
     * 状态
     */
    public ExpressStatus status;

    public RelaModel relaModel;
    /**
     * 关系类型
     */
    public Pair relaType;

    /**
     * 抵销规则
     */
    public InvElimTemplateEntry entry;

    /**
     * 测试使用
     */
    public String debugFormula;

    /**
     * 变动行，股权被稀释的场景
     */
    public boolean isCvtAlone = false;

    /**
     * 变动行，股权被稀释的场景
     */
    public boolean isCvtSuccess =  true;

    /**
     * notfound次数
     */
    public int seq = 0;

    /**
     * This flag has no accessor, so it is read and written through the field itself.
     */
    public boolean notFoundCurr = false;
    /**
     * 未找到规则
     */
    public boolean hasError = false;

    public boolean isCvtAlone() {
        return isCvtAlone;
    }

    /**
     * The field is primitive, so a line never given an entry id reports 0.
     */
    public long getEntryId() {
        return entryId;
    }

    /**
     * Unboxes the Long elimEntryId into a long, so elimEntryId must be set before this is called;
     * a null value throws NullPointerException.
     */
    public long getELimEntryId() {
        return elimEntryId;
    }

    public ExpressStatus getStatus() {
        return status;
    }

    public RelaModel getRelaModel() {
        return relaModel;
    }

    public Pair getRelaType() {
        return relaType;
    }

    public InvElimTemplateEntry getEntry() {
        return entry;
    }

    public int getSeq() {
        return seq;
    }

    public String getDebugFormula() {
        return debugFormula;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public boolean isHasError() {
        return hasError;
    }

    public boolean isHasInvParseErr() {
        return hasInvParseErr;
    }

    public void setHasInvParseErr(boolean hasInvParseErr) {
        this.hasInvParseErr = hasInvParseErr;
    }

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public String getInvest() {
        return invest;
    }

    public void setInvest(String invest) {
        this.invest = invest;
    }

    public void setHolderId(Long holderId) {
        this.holderId = holderId;
    }

    public Long getHolderId() {
        return holderId;
    }

    public Long getInvestId() {
        return investId;
    }

    public void setInvestId(Long investId) {
        this.investId = investId;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public String getLastPeriod4V() {
        return lastPeriod4V;
    }

    public void setLastPeriod4V(String lastPeriod4V) {
        this.lastPeriod4V = lastPeriod4V;
    }

    public String getLaspPeriod4Esp() {
        return laspPeriod4Esp;
    }

    public void setLaspPeriod4Esp(String laspPeriod4Esp) {
        this.laspPeriod4Esp = laspPeriod4Esp;
    }

    /**
     * The offset starts at 0 and changes only through incrementOffset and resetOffSet, so it
     * counts increments since the last reset; three increments after a reset make it 3.
     */
    public Integer getOffset() {
        return offset;
    }

    public void incrementOffset(){
        offset++;
    }

    public void resetOffSet(){
        offset = 0;
    }

    public boolean hasRelativeCell() {
        return hasRelativeCell;
    }

    public void setHasRelativeCell(boolean hasRelativeCell) {
        this.hasRelativeCell = hasRelativeCell;
    }

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public boolean isHasPFormulaCell() {
        return hasPFormulaCell;
    }

    public boolean isForceWalkPass() {
        return isForceWalkPass;
    }

    public void setForceWalkPass(boolean forceWalkPass) {
        isForceWalkPass = forceWalkPass;
    }

    public void setHasPFormulaCell(boolean hasPFormulaCell) {
        this.hasPFormulaCell = hasPFormulaCell;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    /**
     * A typed wrapper over clone that returns a shallow copy: the new line has its own field slots
     * but shares the objects they point to, such as entry, relaModel and status, so reassigning a
     * field on the copy leaves the source untouched.
     */
    public InvCalcLine copy() {
        return (InvCalcLine)clone();
    }

    @Override
    protected Object clone(){
        InvCalcLine re;
        try{
            // Object.clone copies every field value as is, including the private flags and the
            // offset.
            re = (InvCalcLine)super.clone();
        }catch (CloneNotSupportedException e){
            // The class implements Cloneable, so super.clone does not throw here; this branch
            // would return a line with default field values rather than a copy.
            re = new InvCalcLine();
        }
        return re;
    }

    public boolean isCvtSuccess() {
        return isCvtSuccess;
    }

    public void setCvtSuccess(boolean cvtSuccess) {
        isCvtSuccess = cvtSuccess;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}

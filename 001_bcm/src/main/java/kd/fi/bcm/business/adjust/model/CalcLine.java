/*
 * Carries one calculation line of an adjustment template: the template and entry it belongs to,
 * the organisation, and its row and column position. It also holds the result of evaluating its
 * rule expression, such as the status, debug formula and value. Each line is identified by a
 * lazily built string id, which CalcLinePool uses as its key.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class CalcLine implements Cloneable {
    private static final Log logger = LogFactory.getLog(CalcLine.class);
    private String lineStringId;
    private Integer row;
    private Integer col;
    // 组织id
    private Long orgId;
    // 计算状态
    private ExpressStatus status;
    // 调试公式
    private String debugFormula;
    // 计算值
    private BigDecimal value;
    // 规则表达式
    private String ruleExpr;
    // 组织树节点
    private IDNumberTreeNode unitOrgTreeNode;

    private CommonAdjustTemplateModel tmp;

    private CommonTemplateEntry entry;

    private SpreadManager spreadManager;


    public Long getOrgId() {
        return orgId;
    }

    @Override
    public CalcLine clone() {
        // super.clone copies each field as is, so the copy shares the template, entry, tree node
        // and spread manager and keeps any line id already cached. A failed clone is logged and
        // yields an empty line.
        try {
            return (CalcLine) super.clone();
        } catch (CloneNotSupportedException e) {
            logger.error(e);
            return new CalcLine();
        }
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getRuleExpr() {
        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }

    public ExpressStatus getStatus() {
        return status;
    }

    public void setStatus(ExpressStatus status) {
        this.status = status;
    }

    public String getDebugFormula() {
        return debugFormula;
    }

    public void setDebugFormula(String debugFormula) {
        this.debugFormula = debugFormula;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public CommonTemplateEntry getEntry() {
        return entry;
    }

    public void setEntry(CommonTemplateEntry entry) {
        this.entry = entry;
    }

    public void setTmp(CommonAdjustTemplateModel tmp) {
        this.tmp = tmp;
    }

    public CommonAdjustTemplateModel getTmp() {
        return tmp;
    }

    public void setUnitOrgTreeNode(IDNumberTreeNode unitOrgTreeNode) {
        this.unitOrgTreeNode = unitOrgTreeNode;
    }

    public IDNumberTreeNode getUnitOrgTreeNode() {
        return unitOrgTreeNode;
    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Integer getCol() {
        return col;
    }

    public Integer getRow() {
        return row;
    }

    public String getLineStringId() {
        // Built once from the template number, org id and row; for example, template T1, org 100
        // and row 3 give T1#100#3. The template must be set before the first call, and later
        // changes to org or row do not alter the cached id.
        if(lineStringId==null){
            lineStringId = getTmp().getNumber()+"#"+getOrgId()+"#"+getRow();
        }
        return lineStringId;
    }
}

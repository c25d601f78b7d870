/*
 * Fills blank arguments of the function registered under AcctTypeEnum.ACCT's name once the line
 * tag has been removed. This applies only when there are at least seven arguments. Entity defaults
 * to the line's org, book type to a thread-cached default, and year and period to the context's
 * current ones. Arguments 2, 3 and 6 are never changed.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AcctTypeEnum;

public class AcctFormulaHandler extends AbstractFormulaHandler{

    @Override
    void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {
        String modelNum = MemberReader.findModelNumberById(_ctx.getModelId());

        ParamList params = f.getParamList();
        // With fewer than seven arguments nothing is filled, which also keeps the get(4) and
        // get(5) calls below within range.
        if (params.size() >= 7) {
            // The org node is looked up even when argument 0 is already filled; this needs a
            // non-null line.
            IDNumberTreeNode orgNode= BcmThreadCache.findNodeById(modelNum, "Entity", line.getOrgId());
            if (isBlank(handelParam(params.get(0)))) {
                //实体为空处理
                params.set(0, new ParamItem(orgNode.getNumber()));
            }
            if (isBlank(handelParam(params.get(1)))) {
                //账簿默认
                params.set(1, new ParamItem(ThreadCache.get("BookTypeDefaultValue", FormulaAnalyze::setBookTypeDefaultValue)));
            }
            // For the year, "0" counts the same as blank, so both are replaced by the current
            // year's number passed through setFYOrPeriodDefaultValue.
            if (isBlank(handelParam(params.get(4))) || "0".equals(handelParam(params.get(4)))) {
                //年 默认本年
                params.set(4, new ParamItem(FormulaAnalyze.setFYOrPeriodDefaultValue(BcmThreadCache.findNodeById(modelNum, "Year", _ctx.getYearId().longValue()).getNumber())));
            }
            // The period follows the same rule, using the context's period id.
            if (isBlank(handelParam(params.get(5))) || "0".equals(handelParam(params.get(5)))) {
                //期间 默认本期
                params.set(5, new ParamItem(FormulaAnalyze.setFYOrPeriodDefaultValue(BcmThreadCache.findNodeById(modelNum, "Period", _ctx.getPeriodId().longValue()).getNumber())));
            }
        }
    }

    @Override
    public String getName() {
        return AcctTypeEnum.ACCT.name;
    }
}

/*
 * Before calculation, fills defaults and resolves $Cur in the parameters of the function named
 * GETJLENTRY. Parameter positions come from GetJLEntryCalculate.indexMap, keyed by meaning. merge,
 * mergescope and computetype get defaults when empty, and merge also turns $Cur into the line's
 * entity. dimensionMem is rebuilt as a full "dim.member" list over all scheme dimensions.
 * Everything is resolved against the current calc line and context.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class GetJLFormulaHandler extends AbstractFormulaHandler{

    @Override
    void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {

        ParamList params = f.getParamList();
        // Only counts are compared: the work is skipped when there are fewer parameters than
        // indexMap entries.
        if (GetJLEntryCalculate.indexMap.size() > params.size()){
            //参数长度和对应参数位置没达成的 什么也不用处理
            return;
        }
        String val = null;
        ParamItem item = null;
        for (Map.Entry<String, Integer> entry : GetJLEntryCalculate.indexMap.entrySet()) {
            // Positions refer to the user's arguments, because the base class has already removed
            // the line tag.
            item = params.get(entry.getValue());
            if (item == null) {
                //说明没填，跳过
                continue;
            }
            // Quotes are stripped and the value trimmed, so "$cur" written in quotes still
            // matches.
            val = handelParam(item.getParam());
            // 合并，合并范围，维度。计算类型
            switch (entry.getKey()) {
                case "merge":
                    if (StringUtils.isEmpty(val)) {
                        //  合并  赋予默认值 单据行的组织
                        params.set(entry.getValue(), new ParamItem(line.getUnitOrgTreeNode().getNumber()));
                        // Moves to the next indexMap entry; the $Cur check is not needed once a
                        // default is set.
                        continue;
                    }
                    // 替换$Cur为实体
                    if (AdjustFormulaParseHelper.SIGN_CURSTR.equalsIgnoreCase(val)) {
                        //$Cur
                        params.set(entry.getValue(),
                                new ParamItem(AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, "Entity")));
                    }
                    break;
                case "mergescope":
                    //  合并范围  赋默认值 RangeEnum.VALUE_10
                    if (StringUtils.isEmpty(val)) {
                        // Only an empty value is replaced; any value already written is kept as
                        // is.
                        params.set(entry.getValue(), new ParamItem(RangeEnum.VALUE_10.getNumber()));
                    }
                    break;
                case "dimensionMem":
                    //维度.成员      支持 $Cur
                    //先转成map   成员顺序不用改， 维度不写，要填到后面。 (维度.成员) 逗号分隔
                    Map<String, String[]>  paramItemMap = new LinkedHashMap<>(16);
                    for (String paramItemStr : val.split(",")) {
                        String[] paramItem = GetJLEntryFormula.splitDimAndMemb(handelParam(paramItemStr));
                        // Keyed by the first element, the dimension short number, so a repeated
                        // dimension keeps its last written member in its first written position.
                        paramItemMap.put(paramItem[0], paramItem);
                    }
                    SchemeContext _sctx = AdjustFormulaParseHelper.getSctx(_ctx.getModelId());
                    //补维度
                    for (Dimension dim : _sctx.getDimensions()) {
                        // Every scheme dimension ends up in the map. For example, "X.$Cur" for a
                        // dimension with short number X becomes "X.<current member>", followed by
                        // ",Y.<current member>" for each scheme dimension Y that was not written.
                        String[] paramItem = paramItemMap.get(dim.getShortnum());
                        if (paramItem == null) {
                            //取当前单据行的维度成员(这个方法会设置默认时间维度)
                            paramItemMap.put(dim.getShortnum(), new String[]{dim.getShortnum(), AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, dim.getNumber())});
                            continue;
                        }
                        // Index 0 holds the short number, so $Cur is looked for from index 1
                        // onward.
                        for (int i = 0; i < paramItem.length; i++) {
                            if (i == 0) {
                                //跳过第一个 维度简码
                                continue;
                            }
                            if (AdjustFormulaParseHelper.SIGN_CURSTR.equalsIgnoreCase(handelParam(paramItem[i]))) {
                                //处理$Cur
                                Dimension dimension = _sctx.getDimensionByShortNum(handelParam(paramItem[i - 1]));
                                // An unknown short number leaves $Cur as written.
                                if (dimension != null) {
                                    paramItem[i] = AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, dimension.getNumber());
                                }
                                // Only the first $Cur in an item is replaced.
                                break;
                            }
                        }
                    }
                    StringJoiner sj = new StringJoiner(",");
                    // Each item is rejoined with "." and the items with ",", giving the same form
                    // the user wrote.
                    paramItemMap.values().forEach(paramItemVal -> sj.add(String.join(".", paramItemVal)));
                    params.set(entry.getValue(), new ParamItem(sj.toString()));
                    break;
                case "computetype":
                    //计算类型 默认 -
                    if (StringUtils.isEmpty(val)) {
                        // An empty compute type becomes "-".
                        params.set(entry.getValue(), new ParamItem("-"));
                    }
                    break;
            }
        }
    }

    @Override
    public String getName() {
        return "GETJLENTRY";
    }
}

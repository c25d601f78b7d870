/*
 * Prepares a V formula for calculation by filling in a full set of dimension parameters and
 * running a currency translation for them. Explicit "dim.member" parameters are read first, and
 * each scheme dimension still missing is filled from the current line's cell. Entity, currency,
 * my-company, year and period are then normalised in that order, because currency and my-company
 * depend on the resolved organisation node. A translation failure is attached to the formula as an
 * exception, and the parameter list is rebuilt from the map either way.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.CollectionUtil;

public class VFormulaHandler extends AbstractFormulaHandler {

    @Override
    public void dealBeforeCalFormula(ICalContext _ctx, IFormula f, CalcLine line) {

        ParamList params = f.getParamList();
        // A LinkedHashMap keeps explicit parameters first, in their given order, followed by
        // defaulted dimensions in scheme order; the rebuilt parameter list follows this order.
        Map<String, String> paramMap = new LinkedHashMap<>(16);
        // 处理参数，优先级：主动传入的 > 从当前单元格位置获取
        for (ParamItem item : params) {
            if (item != null) {
                // Items that do not split into exactly a dimension and a member are dropped. A
                // repeated dimension keeps its last value.
                String[] splitArr = VFormula.splitDimAndMemb(handelParam(item.getParam()));
                if (splitArr.length == 2) {
                    paramMap.put(splitArr[0], handelParam(splitArr[1]));
                }
            }
        }

        // 此处清空 param 并在后面重新添加
        params.clear();
        SchemeContext _sctx = AdjustFormulaParseHelper.getSctx(_ctx.getModelId());

        // computeIfAbsent leaves explicitly passed members untouched and fills only absent
        // dimensions.
        _sctx.getDimensions().forEach(dim -> {
            // 未指定参数则从单元格中拿出
            paramMap.computeIfAbsent(dim.getShortnum(), key -> AdjustFormulaParseHelper.getCurEntryDimMemStr(_ctx, line, dim.getNumber()));
        });

        // 读取所有相关参数
        String sceneNum = paramMap.get(DimTypesEnum.SCENARIO.getShortNumber());
        String fyNum = paramMap.get(DimTypesEnum.YEAR.getShortNumber());
        String periodNum = paramMap.get(DimTypesEnum.PERIOD.getShortNumber());

        String entityNum = paramMap.get(DimTypesEnum.ENTITY.getShortNumber());
        String processNum = paramMap.get(DimTypesEnum.PROCESS.getShortNumber());
        String currencyNum = paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());
        String myCompanyNum = paramMap.get(DimTypesEnum.MYCOMPANY.getShortNumber());

        // 1、处理组织：未指定时取当前行组织；关联过程取父子组织编码，否则取组织编码
        IDNumberTreeNode orgNode = StringUtils.isEmpty(entityNum) ?
                BcmThreadCache.findNodeById(_sctx.getModelNumber(), "Entity", line.getOrgId()) : BcmThreadCache.findMemberByNum(_sctx.getModelNumber(), "Entity", entityNum);
        // For a related process the parent-son organisation number is used, so the translation
        // runs against the relationship member rather than the plain organisation.
        entityNum = OrgRelaProcessMembPool.isRelaProcess(processNum) ? orgNode.getParent_SonNumber() : orgNode.getNumber();
        paramMap.put(DimTypesEnum.ENTITY.getShortNumber(), entityNum);

        // 2、处理币别：未指定时取组织本位币，为 DC/EC/PC 时转换为对应币别
        if (StringUtils.isEmpty(currencyNum)) {
            // A related process takes its currency from the line's unit organisation node;
            // otherwise it comes from the line's own organisation.
            if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                currencyNum = line.getUnitOrgTreeNode().getCurrency();
            } else {
                currencyNum = BcmThreadCache.findNodeById(_sctx.getModelNumber(), "Entity", line.getOrgId()).getCurrency();
            }
        } else if ("DC".equals(currencyNum)
                || "EC".equals(currencyNum)
                || "PC".equals(currencyNum)) {
            // 获取币别转换的映射值
            currencyNum = TransMemberUtil.getTransOrgAndCurbyOrgId(orgNode, _ctx.getModelId(),
                    processNum, currencyNum).p2;
            // Only the DC/EC/PC branch writes the mapped currency back into the parameter map.
            paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), currencyNum);
        }

        // 3、处理我的公司：为关联组织变量时取当前组织编码
        if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(myCompanyNum)) {
            // The relate-entity system variable is replaced by the resolved organisation's number.
            myCompanyNum = orgNode.getNumber();
            paramMap.put(DimTypesEnum.MYCOMPANY.getShortNumber(), myCompanyNum);
        }

        // 4、转换年与期间
        Pair<String, String> yearAndPeriod = InvestServiceHelper.cvtPeriodAndYear(_ctx.getModelId(),
                _ctx.getScenarioId(), _ctx.getYearId(), _ctx.getPeriodId(), fyNum, periodNum);
        // The conversion helper resolves the passed year and period against the context's
        // scenario, year and period ids, and its results replace both map entries.
        fyNum = yearAndPeriod.p1;
        periodNum = yearAndPeriod.p2;
        paramMap.put(DimTypesEnum.YEAR.getShortNumber(), fyNum);
        paramMap.put(DimTypesEnum.PERIOD.getShortNumber(), periodNum);

        // 根据获取到的参数执行折算
        Set<String> errorMsg = ConvertServiceHelper.convert4ProcessSpilt(_ctx.getModelId(), sceneNum, fyNum, periodNum, entityNum, processNum, currencyNum, true);
        // 错误信息中列出公式，方便排查
        if (!CollectionUtil.isEmpty(errorMsg)) {
            // The message embeds the formula text and the error set so the failing formula can be
            // identified; calculation is not stopped here.
            f.setException(new InvalidParamException(String.format(
                    ResManager.loadKDString("公式%1$s折算失败：%2$s", "VFormulaHandler_3", "fi-bcm-business", new Object[0])
                    , f, errorMsg)));
        }

        // 将所有参数重新添加回公式
        paramMap.forEach((dimShortNum, memNum) -> {
            // Each entry is re-added in "shortnum.member" form, the same form parsed at the start.
            params.add(new ParamItem(dimShortNum + '.' + memNum));
        });
    }

    @Override
    public String getName() {
        return "V";
    }
}

package kd.fi.bcm.business.convert.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExchangeEnum;

/**
 * Currency conversion of an org's cube data.
 */
public class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    /**
     * Converts the org's cells of one process from the org's own currency into the currency at the
     * closing rate of the org's rate schema, so that they can be read in that currency. Nothing is
     * done when the currency is the org's own; a missing rate is returned as a message and nothing
     * is converted.
     */
    public static Set<String> convert4ProcessSpilt(Long modelId, String scenarioNum, String fyNum, String periodNum,
                                                   String entityNum, String processNum, String currencyNum, boolean isNeedUpdateDataStatus) {
        Set<String> msgs = new LinkedHashSet<>();
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNum, entityNum);
        String source = org.getCurrency();
        if (source == null || source.equals(currencyNum)) {
            return msgs;
        }
        BaseData baseData = new BaseData(modelId,
                Pair.onePair(MemberReader.findScenaMemberByNum(modelNum, scenarioNum).getId(), scenarioNum),
                Pair.onePair(MemberReader.findFyMemberByNum(modelNum, fyNum).getId(), fyNum),
                Pair.onePair(MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId(), periodNum));
        RateModel rateModel = ExchangeQueryHelper.getRateData(baseData, SimpleVo.newOne(org), source, currencyNum);
        BigDecimal rate = ConvertUtil.getRate(rateModel, ExchangeEnum.TERMINAL);
        if (rate == null) {
            msgs.add(String.format("%s: no closing rate from %s to %s", entityNum, source, currencyNum));
            return msgs;
        }
        List<DimensionFilterItem> filters = new ArrayList<>(6);
        filters.add(filter(PresetConstant.ENTITY_DIM, entityNum));
        filters.add(filter(PresetConstant.FY_DIM, fyNum));
        filters.add(filter(PresetConstant.PERIOD_DIM, periodNum));
        filters.add(filter(PresetConstant.SCENE_DIM, scenarioNum));
        filters.add(filter(PresetConstant.PROCESS_DIM, processNum));
        filters.add(filter(PresetConstant.CURRENCY_DIM, source));
        CellSet cells = OlapServiceHelper.getOlapConnection(modelNum).query(new String[]{"fmoney"}, filters);
        int currency = Arrays.asList(cells.getDimensions()).indexOf(PresetConstant.CURRENCY_DIM);
        CellSet converted = new CellSet(cells.getDimensions(), new String[]{"fmoney"});
        for (String[] members : cells.getMembers()) {
            Object value = cells.get(members, "fmoney");
            if (!(value instanceof Number)) {
                continue;
            }
            BigDecimal amount = new BigDecimal(value.toString());
            String[] to = members.clone();
            to[currency] = currencyNum;
            converted.set(to, "fmoney", rateModel.isMultiply() ? amount.multiply(rate) : amount.divide(rate, 10, RoundingMode.HALF_UP));
        }
        OlapServiceHelper.saveData(new SaveCommandInfo(), converted, modelNum, isNeedUpdateDataStatus);
        return msgs;
    }

    private static DimensionFilterItem filter(String dim, String member) {
        DimensionFilterItem filter = new DimensionFilterItem();
        filter.setName(dim);
        filter.getValues().add(member);
        return filter;
    }
}

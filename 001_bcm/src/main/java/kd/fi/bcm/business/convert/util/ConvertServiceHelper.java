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
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * Currency conversion of an org's cube data.
 */
public class ConvertServiceHelper {

    /** The change-type member of year-to-date values, the one cells are entered and calculated in. */
    private static final String YTD = "YTD";
    /** The change-type member of the values of the period alone. */
    private static final String CURR_PERIOD = "CurrPeriod";

    private ConvertServiceHelper() {
    }

    /**
     * The currency path of the org's conversion, (currency id, currency number) source first: from
     * its own currency to its parent's; empty when the two are the same (or the org is at the top).
     */
    public static PairList<Long, String> getOrgConvertPath(BaseData baseData, SimpleVo org) {
        // The path is either empty or two entries, the org's currency then its parent's.
        PairList<Long, String> path = new PairList<>();
        String modelNum = baseData.getModel().number;
        IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, org.id);
        IDNumberTreeNode parent = node.getParent();
        // Orgs directly under the root "Entity", and those whose parent has no currency or the
        // same one, get an empty path.
        if (parent == null || "Entity".equals(parent.getNumber()) || parent.getCurrency() == null
                || parent.getCurrency().equals(node.getCurrency())) {
            return path;
        }
        path.addPair(MemberReader.findCurrencyMemberByNum(modelNum, node.getCurrency()).getId(), node.getCurrency());
        path.addPair(MemberReader.findCurrencyMemberByNum(modelNum, parent.getCurrency()).getId(), parent.getCurrency());
        return path;
    }

    /**
     * Converts the org's cells step by step along the path (each currency into the next) at the
     * closing rate of the org's rate schema: the entity-currency processes (EIRpt, ERAdj, ...) go
     * into their processes without the leading E (IRpt, RAdj, ...), where a process of that number
     * exists. With isControl nothing is done unless the org's data period is open. With execPcRule
     * the IRpt and RAdj rules then run in the last currency. A missing rate is returned as a
     * message and that step converts nothing.
     */
    public static Set<String> convertByPath(List<Pair<Long, String>> paths, Pair<Long, String> model, Pair<Long, String> entity,
                                            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scenario,
                                            boolean isControl, boolean execPcRule) {
        Set<String> msgs = new LinkedHashSet<>();
        // Fewer than two currencies leave nothing to convert. The period status is only checked
        // with isControl.
        if (paths.size() < 2 || isControl && !PeriodSettingHelper.checkPeriodStatus(model.p1, entity.p2, scenario.p1, fy.p1, period.p1, "datastatus")) {
            return msgs;
        }
        BaseData baseData = new BaseData(model.p1, scenario, fy, period);
        // Each step reads the cells the previous step saved. With path CNY, HKD, USD, step one
        // saves HKD and step two converts that HKD into USD, so the steps must stay in order and
        // each save must finish first.
        for (int i = 1; i < paths.size(); i++) {
            String source = paths.get(i - 1).p2;
            String target = paths.get(i).p2;
            // Rates are read again for every step, one full rate query each.
            RateModel rateModel = ExchangeQueryHelper.getRateData(baseData, SimpleVo.newOne(entity.p2, entity.p1), source, target);
            BigDecimal rate = ConvertUtil.getRate(rateModel, ExchangeEnum.TERMINAL);
            // Returning here skips the remaining steps and the rules. Cells saved by earlier steps
            // stay saved.
            if (rate == null) {
                msgs.add(String.format("no closing rate from %s to %s", source, target));
                return msgs;
            }
            // There is no process filter, so every process in the source currency is converted and
            // shifted.
            List<DimensionFilterItem> filters = new ArrayList<>(5);
            filters.add(filter(PresetConstant.ENTITY_DIM, entity.p2));
            filters.add(filter(PresetConstant.FY_DIM, fy.p2));
            filters.add(filter(PresetConstant.PERIOD_DIM, period.p2));
            filters.add(filter(PresetConstant.SCENE_DIM, scenario.p2));
            filters.add(filter(PresetConstant.CURRENCY_DIM, source));
            // Only the closing rate is applied. rateModel decides whether it multiplies or
            // divides.
            convertCells(model.p2, filters, target, rateModel, rate, true, true);
        }
        if (execPcRule) {
            ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(model.p1, model.p2), SimpleItem.newOne(entity.p1, entity.p2),
                    SimpleItem.newOne(fy.p1, fy.p2), SimpleItem.newOne(period.p1, period.p2), SimpleItem.newOne(scenario.p1, scenario.p2), false);
            // The rules run in the last currency of the path, the one the final step wrote.
            new BizRuleExecuteService(ctx).executeRule(Arrays.asList("IRpt", "RAdj"), paths.get(paths.size() - 1).p2);
        }
        return msgs;
    }

    /**
     * Generates the other view of the org's cells in the currency for the period: the cube keeps
     * year-to-date values under the change-type member YTD and the values of the period alone under
     * CurrPeriod. Where a cell has a YTD value, its CurrPeriod value is worked back from it (YTD less
     * the YTD of the period before in the same year; the first period's is its YTD); where a cell
     * only has a CurrPeriod value, its YTD value is accumulated (CurrPeriod plus the YTD of the
     * period before). Nothing is done when the model has no change-type dimension, nor, with
     * isControl, unless the org's data period is open.
     */
    public static void generateDataOfCurrPeriodOrYDT(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
                                                     Pair<Long, String> period, Pair<Long, String> scenario, Pair<Long, String> currency,
                                                     boolean isControl) {
        if (!MemberReader.isExistChangeTypeDimension(model.p1)
                || isControl && !PeriodSettingHelper.checkPeriodStatus(model.p1, entity.p2, scenario.p1, fy.p1, period.p1, "datastatus")) {
            return;
        }
        List<DimensionFilterItem> filters = new ArrayList<>(6);
        filters.add(filter(PresetConstant.ENTITY_DIM, entity.p2));
        filters.add(filter(PresetConstant.FY_DIM, fy.p2));
        filters.add(filter(PresetConstant.SCENE_DIM, scenario.p2));
        filters.add(filter(PresetConstant.CURRENCY_DIM, currency.p2));
        DimensionFilterItem periodFilter = filter(PresetConstant.PERIOD_DIM, period.p2);
        // With no previous period (the first period of the year), the previous YTD counts as zero.
        String lastPeriod = PeriodUtils.getLastPeriod(model.p2, fy.p2, period.p2, false).orElse(null);
        if (lastPeriod != null) {
            // The previous period is read in the same query, so its YTD can be looked up in the
            // same CellSet.
            periodFilter.getValues().add(lastPeriod);
        }
        filters.add(periodFilter);
        CellSet cells = OlapServiceHelper.getOlapConnection(model.p2).query(new String[]{"fmoney"}, filters);
        List<String> dims = Arrays.asList(cells.getDimensions());
        int periodIdx = dims.indexOf(PresetConstant.PERIOD_DIM);
        int changeType = dims.indexOf(PresetConstant.CHANGETYPE_DIM);
        // Without a change-type dimension in the result, no cell can be told apart as YTD or
        // CurrPeriod.
        if (changeType < 0) {
            return;
        }
        CellSet generated = new CellSet(cells.getDimensions(), new String[]{"fmoney"});
        for (String[] members : cells.getMembers()) {
            // Cells of the previous period are read only as the basis. Only the current period's
            // cells are generated.
            if (!period.p2.equals(members[periodIdx])) {
                continue;
            }
            String other;
            BigDecimal sign;
            // YTD to CurrPeriod subtracts. Example: YTD 300 with previous YTD 100 gives CurrPeriod
            // 200.
            if (YTD.equals(members[changeType])) {
                other = CURR_PERIOD;
                sign = BigDecimal.ONE.negate();
            } else if (CURR_PERIOD.equals(members[changeType])) {
                // When the cell also has a YTD value, the YTD branch generates its CurrPeriod.
                // That value overwrites the one entered here.
                if (cells.get(with(members, changeType, YTD), "fmoney") != null) {
                    continue;
                }
                other = YTD;
                // CurrPeriod to YTD adds. Example: CurrPeriod 50 with previous YTD 100 gives YTD
                // 150.
                sign = BigDecimal.ONE;
            } else {
                continue;
            }
            // A missing or non-numeric value counts as zero.
            BigDecimal value = amount(cells.get(members, "fmoney"));
            BigDecimal last = lastPeriod == null ? BigDecimal.ZERO
                    : amount(cells.get(with(with(members, periodIdx, lastPeriod), changeType, YTD), "fmoney"));
            generated.set(with(members, changeType, other), "fmoney", value.add(sign.multiply(last)));
        }
        // Saves only when some cell was generated.
        if (!generated.getMembers().isEmpty()) {
            save(generated, model.p2, true);
        }
    }

    private static void save(CellSet cells, String modelNum, boolean isNeedUpdateDataStatus) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(cells.getDimensions());
        info.setMeasures(cells.getMeasures());
        OlapServiceHelper.saveData(info, cells, modelNum, isNeedUpdateDataStatus);
    }

    private static String[] with(String[] members, int index, String member) {
        // A copy, so the member arrays of the queried CellSet stay usable as lookup keys.
        String[] result = members.clone();
        result[index] = member;
        return result;
    }

    private static BigDecimal amount(Object value) {
        // Going through toString keeps a Double's printed value, e.g. 0.1, rather than its binary
        // expansion.
        return value instanceof Number ? new BigDecimal(value.toString()) : BigDecimal.ZERO;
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
        // Nothing is converted when the org has no currency or already holds the target currency.
        if (source == null || source.equals(currencyNum)) {
            return msgs;
        }
        BaseData baseData = new BaseData(modelId,
                Pair.onePair(MemberReader.findScenaMemberByNum(modelNum, scenarioNum).getId(), scenarioNum),
                Pair.onePair(MemberReader.findFyMemberByNum(modelNum, fyNum).getId(), fyNum),
                Pair.onePair(MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId(), periodNum));
        // The rate schema is looked up by the org's id, with the model's preset schema as
        // fallback.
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
        // shiftProcess is false, so cells keep their process and only the currency member changes.
        convertCells(modelNum, filters, currencyNum, rateModel, rate, false, isNeedUpdateDataStatus);
        return msgs;
    }

    /**
     * Converts the cells the filters select into the currency at the rate and saves them; with
     * shiftProcess an entity-currency process (EIRpt, ERAdj, ...) becomes its process without the
     * leading E (IRpt, RAdj, ...) where the model has that process.
     */
    private static void convertCells(String modelNum, List<DimensionFilterItem> filters, String currencyNum, RateModel rateModel,
                                     BigDecimal rate, boolean shiftProcess, boolean isNeedUpdateDataStatus) {
        CellSet cells = OlapServiceHelper.getOlapConnection(modelNum).query(new String[]{"fmoney"}, filters);
        List<String> dims = Arrays.asList(cells.getDimensions());
        int currency = dims.indexOf(PresetConstant.CURRENCY_DIM);
        // -1 turns the process shift off.
        int process = shiftProcess ? dims.indexOf(PresetConstant.PROCESS_DIM) : -1;
        CellSet converted = new CellSet(cells.getDimensions(), new String[]{"fmoney"});
        for (String[] members : cells.getMembers()) {
            Object value = cells.get(members, "fmoney");
            // Empty and non-numeric cells are skipped and not written in the target currency.
            if (!(value instanceof Number)) {
                continue;
            }
            BigDecimal amount = new BigDecimal(value.toString());
            String[] to = with(members, currency, currencyNum);
            // The leading "E" is dropped only when the shorter process exists, e.g. EIRpt to IRpt.
            // Other processes starting with "E" keep their number.
            if (process >= 0 && to[process] != null && to[process].startsWith("E")
                    && MemberReader.isExistMember(modelNum, PresetConstant.PROCESS_DIM, to[process].substring(1))) {
                to[process] = to[process].substring(1);
            }
            // Division rounds HALF_UP to 10 decimals: 100 at reverse rate 7 gives 14.2857142857.
            // Multiplication keeps full scale. A zero reverse rate makes divide throw
            // ArithmeticException.
            converted.set(to, "fmoney", rateModel.isMultiply() ? amount.multiply(rate) : amount.divide(rate, 10, RoundingMode.HALF_UP));
        }
        save(converted, modelNum, isNeedUpdateDataStatus);
    }

    private static DimensionFilterItem filter(String dim, String member) {
        // The filter starts with one member. Callers may add more values to the returned list, as
        // the previous period is added in generateDataOfCurrPeriodOrYDT.
        DimensionFilterItem filter = new DimensionFilterItem();
        filter.setName(dim);
        filter.getValues().add(member);
        return filter;
    }
}

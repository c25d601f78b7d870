/*
 * Evaluates V_DM formulas by reading the money measure from the OLAP cube. Each formula holds a
 * model show number as parameter 0 and a comma-separated list of dimension.member pairs as
 * parameter 1. initFormula runs first on originalFormulas and works per model group: each formula
 * is checked, padded with default and placeholder members until it names every cube dimension,
 * checked for member existence, and has its currency, year and period tokens resolved against the
 * context. The checks record failures on the formula with setException, and later steps skip
 * marked formulas. execCalculate then sorts each formula's pairs into dimension order, sends one
 * query per model and lets each formula fill back its own value.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * V_DM 取数公式计算
 *
 *
 */
public class VDmCalculate extends AbstractCalculate<VDmFormula> {

    /**
     * Position of the model show number in a formula's parameter list.
     */
    private static final int MODEL_INDEX = 0;

    /**
     * Position of the comma-separated dimension.member list; several methods replace this
     * parameter in place by removing it and re-adding it at this index.
     */
    private static final int DIMS_INDEX = 1;

    /**
     * Short numbers are lowercased here but only used as keys of case-insensitive maps, so the
     * case used in the formula text does not matter for these lookups.
     */
    private String processShortNum = DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH);

    private String currencyShortNumber = DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH);

    private String yearShortNumber = DimTypesEnum.YEAR.getShortNumber().toLowerCase(Locale.ENGLISH);

    private String periodShortNumber = DimTypesEnum.PERIOD.getShortNumber().toLowerCase(Locale.ENGLISH);

    private String sceneShortNumber = DimTypesEnum.SCENARIO.getShortNumber().toLowerCase(Locale.ENGLISH);

    /**
     * The caches built per model group are shared by every formula of that group, so an
     * organization's currency, the previous year, the previous period and the exchange period are
     * each looked up once per key. The order of checks matters: checkDimParamSize only makes sense
     * after handleDefaultParamVal has padded the list, and each step skips a formula already
     * carrying an exception.
     */
    @Override
    protected void initFormula() {
        //1.按体系分组，减少维度信息处理量,异常维度相关校验
        Map<String, List<VDmFormula>> formulaGroupByCube = groupFormulasByModel(originalFormulas);
        //2.补全维度参数
        for (List<VDmFormula> formulas : formulaGroupByCube.values()) {
            String cube = "";
            Map<String, String> shortNumber2Num = new HashMap<>(16);
            if (formulas == null || formulas.size() <= 0) {
                continue;//下次循环
            }
            // The cube comes from the group's first formula. If it can't be resolved,
            // shortNumber2Num stays empty, and each formula still without an exception then fails
            // in getFormulaDim2member, because no short number matches.
            cube = getCube(formulas.get(0));
            if (StringUtils.isNotEmpty(cube)) {
                shortNumber2Num = getShortNumber2Num(cube);
            }

            // Number of dimensions in the cube; each formula must end up with exactly this many
            // pairs.
            int size = shortNumber2Num.size();
            HashBasedTable<String, String, String> orgProcess2Currency = HashBasedTable.create();
            HashBasedTable<String, String, String[]> lastPeriodMap = HashBasedTable.create();
            HashBasedTable<String, String, String> exchangePeriodMap = HashBasedTable.create();
            Map<String, String> lastYearMap = new HashMap<>(16);

            String currentYear = _ctx.getYear();

            String currentPeriod = _ctx.getPeriod();

            Long modelId = _ctx.getModelId();

            for (Formula f : formulas) {

                checkParams(f);

                handleDefaultParamVal(f, shortNumber2Num);

                checkDimParamSize(f, size);

                checkMemberIsExit(f, shortNumber2Num, cube);

                fixYearAndPeroidAndCurrency(cube, orgProcess2Currency, currentYear, currentPeriod, modelId, f,lastYearMap,lastPeriodMap,exchangePeriodMap);
            }
            // Permission is checked once per group, after all formulas were filled in, so a single
            // status query covers every valid formula.
            checkMemberPerm(formulas, shortNumber2Num, cube);
        }

    }

    /**
     *
     * 处理年份、期间和币种
     * 当年份是LastYear且公式中未指定期间时，取情景对应的汇兑期间作为期间
     * 当币种写DC、EC或PC时，自动取组织对应的币种成员
     * @param cube
     * @param orgProcess2Currency
     * @param currentYear
     * @param currentPeriod
     * @param modelId
     * @param f
     * @param lastPeriodMap
     */
    private void fixYearAndPeroidAndCurrency(String cube, HashBasedTable<String, String, String> orgProcess2Currency, String currentYear, String currentPeriod, Long modelId, Formula f, Map<String, String> lastYearMap,HashBasedTable<String, String, String[]> lastPeriodMap,HashBasedTable<String, String, String> exchangePeriodMap) {
        // The pairs are parsed only when the text contains one of the tokens below. Otherwise
        // shortNum2MemNum stays empty, nothing is resolved and parameter 1 is left as it is.
        if (!f.hasException()) {
            //解析维度参数
            String dimAndMembers = getParam(f, DIMS_INDEX);
            String upperCase = dimAndMembers.toUpperCase();
            // Case-insensitive TreeMap: lookups by lowercase short numbers find keys written in
            // any case. When the list is rebuilt, the pairs come out sorted alphabetically by
            // short number rather than in their original order; execCalculate re-sorts them later.
            Map<String, String> shortNum2MemNum = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // The token test is case-insensitive, so 'fy.lastyear' also matches. The year and
            // period comparisons further down are case-sensitive, so only 'CurrentYear',
            // 'LastYear', 'CurrentPeriod' and 'LastPeriod' are replaced.
            if (upperCase.contains("C.DC") || upperCase.contains("C.EC") || upperCase.contains("C.PC") || upperCase.contains("FY.CURRENTYEAR") ||
                    upperCase.contains("FY.LASTYEAR") || upperCase.contains("P.CURRENTPERIOD") || upperCase.contains("P.LASTPERIOD")) {
                String[] dim2MemArr = dimAndMembers.split(",");
                for (String dim2num : dim2MemArr) {
                    String[] dim2numArr = VDmFormula.splitDimAndMembNew(dim2num);
                    shortNum2MemNum.put(dim2numArr[0], dim2numArr[1]);
                }
            }
            //处理币种
            String currency = shortNum2MemNum.get(currencyShortNumber);
            // A null currency, meaning no currency pair, matches none of these, and the block is
            // skipped.
            if ("EC".equalsIgnoreCase(currency) || "DC".equalsIgnoreCase(currency) || "PC".equalsIgnoreCase(currency)) {
                // The entity and process members of the formula pick the currency. The result is
                // cached in orgProcess2Currency per organization and process, so later formulas
                // with the same pair skip the member lookup.
                String orgnum = shortNum2MemNum.get(DimTypesEnum.ENTITY.getShortNumber());
                String process = shortNum2MemNum.get(processShortNum);
                if (orgnum != null) {
                    if (orgProcess2Currency.contains(orgnum, process)) {
                        shortNum2MemNum.put(currencyShortNumber, orgProcess2Currency.get(orgnum, process));
                    } else {
                        try {
                            // 获取组织的币种
                            IDNumberTreeNode entityMemberByNum = MemberReader.findEntityMemberByNum(cube, orgnum);
                            Long orgId = entityMemberByNum.getId();
                            // An id of 0 or -1 is treated as an unknown organization. The
                            // exception thrown here is caught just below and stored on the
                            // formula, and the method still goes on to year and period.
                            if (orgId == 0 || orgId == -1) {
                                throw new KDBizException(String.format(ResManager.loadKDString("组织编码不存在：%s。", "SpecialcalLogic_2", "fi-bcm-business", new Object[0]), orgnum));
                            }
                            // The second element of the returned pair is taken as the currency
                            // member number.
                            Pair<String, String>  msg= TransMemberUtil.transOrgAndCurbyOrgId(cube, orgId, process, currency, 0L, 0L);
                            shortNum2MemNum.put(currencyShortNumber, msg.p2);
                            orgProcess2Currency.put(orgnum, process, msg.p2);
                        } catch (Exception e) {
                            f.setException(e);
                        }
                    }
                }
            }
            //处理年份和期间
            String year = shortNum2MemNum.get(yearShortNumber);
            String scene = shortNum2MemNum.get(sceneShortNumber);
            if (StringUtils.isNotEmpty(year)) {
                if ("CurrentYear".equals(year)) {
                    year = currentYear;
                } else if ("LastYear".equals(year)) {
                	// For LastYear without a period of the formula's own (the flag is set by
                	// fillDefaultParamItem), the context period is replaced by the exchange period
                	// configured for the scenario. That value is cached per scenario and current
                	// period.
                	if(!f.isPeriodInFormula()) {
                		if(!exchangePeriodMap.contains(scene, currentPeriod)) {
                			String exchangePeriodNum = ConfigServiceHelper.getExchangePeriodForLastYear(modelId, scene, currentPeriod);
                			shortNum2MemNum.put(periodShortNumber, exchangePeriodNum);
                			exchangePeriodMap.put(scene, currentPeriod, exchangePeriodNum);
                		}else {
                			shortNum2MemNum.put(periodShortNumber, exchangePeriodMap.get(scene, currentPeriod));
                		}
                	}
                    // The previous year is cached under the context year. If PeriodUtils finds
                    // none, the literal 'LastYear' is cached and kept, and that also skips the
                    // LastPeriod handling below.
                    if(!lastYearMap.containsKey(currentYear)) {
                    	Optional<String> lastYear = PeriodUtils.getLastYear(cube, currentYear);
                    	if (lastYear.isPresent()) {
                            year = lastYear.get();
                    	}
						lastYearMap.put(currentYear, year);
                    }else {
                    	year = lastYearMap.get(currentYear); 
                    }
                }
            }
            String period = shortNum2MemNum.get(periodShortNumber);
            // Period tokens are resolved only when a year is known and it is not the unresolved
            // 'LastYear'.
            if (StringUtils.isNotEmpty(period) && StringUtils.isNotEmpty(year) && ObjectUtils.notEqual(year, "LastYear")) {
                if ("CurrentPeriod".equals(period)) {
                    period = currentPeriod;
                } else if ("LastPeriod".equals(period)) {
                    // If getLastPeriodIncludeYear throws, the default holds no year, so year and
                    // period stay as they are.
                    String[] yearandperiod = new String[2];
                    // The cache key is the already resolved year plus the context period. The
                    // returned array is read as [year, period], and both replace the current
                    // values, so the year can change along with the period.
                    if(!lastPeriodMap.contains(year, currentPeriod)) {
                        try {
                            yearandperiod = PeriodUtils.getLastPeriodIncludeYear(cube, year, currentPeriod, true);
                            lastPeriodMap.put(year, currentPeriod, yearandperiod);
                        } catch (Exception e) {
                            log.error(e);
                        }
                    }else {
                        yearandperiod = lastPeriodMap.get(year, currentPeriod);
                    }
                    if (yearandperiod[0] != null) {
                        year = yearandperiod[0];
                        period = yearandperiod[1];
                    }
                }
            }
            // Resolved year and period are written back; a currency resolved above is already in
            // the map.
            if(StringUtils.isNotEmpty(year)){
                shortNum2MemNum.put(yearShortNumber, year);
            }
            if(StringUtils.isNotEmpty(period)){
                shortNum2MemNum.put(periodShortNumber, period);
            }
            // Rebuilds the parameter as 'short.member' pairs joined by commas with no trailing
            // comma. For example, entries C→CNY and E→A give 'C.CNY,E.A'.
            if(MapUtils.isNotEmpty(shortNum2MemNum)){
                StringBuilder sb = new StringBuilder();
                int last = shortNum2MemNum.size();
                int index = 0;
                for (Map.Entry<String, String> dim2num : shortNum2MemNum.entrySet()) {
                    sb.append(dim2num.getKey()).append('.').append(dim2num.getValue());
                    if(++index != last){
                        sb.append(",");
                    }
                }
                f.getParamList().remove(DIMS_INDEX);
                f.getParamList().add(DIMS_INDEX, new ParamItem(new StringExpr(sb.toString())));
            }
        }

    }

    /**
     * Works per model group. First each formula's pairs are rewritten into dimension-sequence
     * order, then one OLAP query is issued for the whole group. kvMap is ordered by the sequence
     * of each dimension number, so the query's select fields and filters follow the cube's
     * dimension order.
     */
    @Override
    protected void execCalculate(List<VDmFormula> formulas) {
        if (formulas.isEmpty()) {
            return;
        }
        Map<String, List<VDmFormula>> formulaGroup = groupFormulasByModel(formulas);
        if (formulaGroup.size() == 0) {
            return;
        }
        formulaGroup.entrySet().forEach(model -> {
            String cube = MemberReader.findModelNumberByShowNum(model.getKey());
            // Copied into a case-insensitive map, so short numbers written in any case in the
            // formula still find their sequence.
            Map<String, Integer> dimOrderMap = MemberReader.getMemberShortNum2Dseq(cube);
            Map<String, Integer> dimOrder = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            dimOrder.putAll(dimOrderMap);
            //1.按维度顺序排一下,重新set
            sortFormulaParamList(model.getValue(), dimOrder);
            Map<String, String> shortNumber2Num = getShortNumber2Num(cube);
            //重新set时，按维度顺序取,用TreeMap
            Map<String, Integer> memberNum2Dseq = MemberReader.getMemberNum2Dseq(cube);
            TreeMap<String, Collection<String>> kvMap = new TreeMap<String, Collection<String>>((k1, k2) -> memberNum2Dseq.get(k1) - memberNum2Dseq.get(k2));
            //2.查表，组sql
            caculateOlapValue(cube, shortNumber2Num, kvMap, model.getValue());
        });
    }

    /**
     * 按体系分组
     *
     * @param formulas
     * @return
     */
    private Map<String, List<VDmFormula>> groupFormulasByModel(List<VDmFormula> formulas) {
        // Groups by the text of parameter 0, so formulas of different models are kept apart;
        // groupingBy keeps the encounter order within each group.
        return formulas.stream().collect(Collectors.groupingBy(formula -> formula.getParamList().get(MODEL_INDEX).toString()));
    }

    /**
     * 拼装SQL查数并回填公式
     *
     * @param cube
     * @param shortNumber2Num
     * @param kvMap
     */
    private void caculateOlapValue(String cube, Map<String, String> shortNumber2Num, TreeMap<String, Collection<String>> kvMap, List<VDmFormula> formulas) {
        // kvMap is cleared first because it is refilled here from the multimap, with each
        // dimension number mapped to the set of members wanted by any formula of the group.
        kvMap.clear();
        HashMultimap<String, String> dim2MembMap = getSqlFilterDims(shortNumber2Num, formulas);
        dim2MembMap.asMap().forEach((k, v) -> kvMap.put(k, v));
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // Each dimension becomes both a select field and a filter over its member set, so one
        // query covers every combination the formulas name. For example, two formulas using E.A
        // and E.B are both served by the filter E in {A, B}.
        kvMap.forEach((k, v) -> {
            sql.addSelectField(k);
            sql.addFilter(k, v.toArray(new String[0]));
        });
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, Object> result = rs.asMap();
        // Each formula reads its own value out of the shared result map.
        formulas.forEach(f-> f.fillBack(result));
    }

    /**
     * 过滤条件
     * @param shortNumber2Num
     * @param formulas
     * @return
     */
    private HashMultimap<String, String> getSqlFilterDims(Map<String, String> shortNumber2Num, List<VDmFormula> formulas) {
        // HashMultimap drops duplicate members: ten formulas that all use FY.2024 add 2024 to the
        // year filter only once. Short numbers are uppercased and turned into dimension numbers
        // through the case-insensitive map. Empty segments, as produced by doubled commas, are
        // skipped.
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        for (VDmFormula f : formulas) {
            String[] arrays = null;
            String dimAndMembers = getParam(f, DIMS_INDEX);
            List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
            for (String s: dim2MemList) {
                if (StringUtils.isEmpty(s)) continue;
                arrays = VDmFormula.splitDimAndMembNew(s);
                dim2MembMap.put(shortNumber2Num.get(arrays[0].toUpperCase(Locale.ENGLISH)), arrays[1]);
            }
        }
        return dim2MembMap;
    }

    /**
     * Sorts each formula's pairs by the sequence of their short number in dimOrder. For example,
     * with E at 1 and FY at 2, 'FY.2024,E.A' becomes 'E.A,FY.2024'. The sorted list replaces
     * parameter 1.
     */
    private void sortFormulaParamList(List<VDmFormula> formulas, Map<String, Integer> dimOrder) {
        formulas.forEach(f -> {
            String dimAndMembers = getParam(f, DIMS_INDEX);
            List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
            dim2MemList.sort((p1, p2) -> {
                String s1 = VDmFormula.splitDimAndMembNew(p1)[0];
                String s2 = VDmFormula.splitDimAndMembNew(p2)[0];
                return dimOrder.get(s1) - dimOrder.get(s2);
            });
            changeDimParam(f, dim2MemList);
        });
    }

    /**
     * 取体系
     *
     * @param f
     * @return
     */
    private String getCube(Formula f) {
        // Returns an empty string when the formula already has an exception or the lookup throws;
        // a throwing lookup also marks the formula.
        String cube = "";
        try {
            if (!f.hasException()) {
                String showNumber = getParam(f, MODEL_INDEX);
                cube = MemberReader.findModelNumberByShowNum(showNumber);
            }
        } catch (Exception e) {
            f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。", "VDmCalculate_0", "fi-bcm-business", new Object[0])));
        }
        return cube;
    }

    /**
     * 校验维度和成员参数个数
     *
     * @param f
     * @param dimCount
     */
    private void checkDimParamSize(Formula f, int dimCount) {
        // Counts the comma-separated pairs after padding. A dimension written twice yields one
        // pair more than the cube has dimensions and fails here, because padding is based on the
        // deduplicated map while the list keeps both pairs.
        if (!f.hasException()) {
            String dimStr = getParam(f, DIMS_INDEX);
            String[] split = dimStr.split(",");
            if (split.length != dimCount) {
                f.setException(new InvalidParamException(ResManager.loadKDString("参数个数与体系维度数量不同，请检查公式。", "VDmCalculate_9", "fi-bcm-business", new Object[0])));
            }
        }
    }

    /**
     * 校验参数个数及体系是否存在
     *
     * @param f
     */
    private void checkParams(Formula f) {
        // Requires at least the model and dimension parameters. It then confirms that a bcm_model
        // record with that show number exists, using the cached lookup; only the presence of the
        // record is used.
        if (!f.hasException()) {
            if (f.getParamList().size() < 2) {
                f.setException(new InvalidParamException(ResManager.loadKDString("参数个数少于2，请检查公式。", "VDmCalculate_7", "fi-bcm-business", new Object[0])));
                return;
            }
            String showNumber = getParam(f, MODEL_INDEX);
            Optional<DynamicObject> model = Optional.ofNullable(BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "number", new QFBuilder().add("shownumber", "=", showNumber).toArray()));
            if (!model.isPresent()) {
                f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。", "VDmCalculate_2", "fi-bcm-business", new Object[0])));
                return;
            }
        }
    }

    /**
     * StringExpr parameters give their raw value; any other expression falls back to toString.
     */
    private String getParam(Formula f, int index) {
        ParamItem modelParam = f.getParamList().get(index);
        String paramStr = " ";
        if (modelParam.getParam() instanceof StringExpr) {
            paramStr = ((StringExpr) modelParam.getParam()).getValue();
        } else {
            paramStr = modelParam.getParam().toString();
        }
        return paramStr;
    }

    /**
     * 处理可空维度成员，若参数中无此维度则添加默认参数
     *
     * @param f
     */
    private void handleDefaultParamVal(Formula f, Map<String, String> shortNumber2Num) {
        // getFormulaDim2member returns null only for an empty list or a parse failure. After an
        // invalid pair it returns a partial map with the exception already set, and the padding
        // below still runs on that formula.
        if (!f.hasException()) {
            Map<String, String> formulaDim2member = getFormulaDim2member(f, shortNumber2Num);
            if (formulaDim2member == null) return;
            fillDefaultParamItem(formulaDim2member, f);
            // 添加数据模型中有，但是公式中没有的维度
            fillMissParamItem(shortNumber2Num, f, formulaDim2member);
        }
    }

    /**
     * 把dim.member转换成map dim member
     *
     * @param f
     * @param shortNumber2Num
     * @return
     */
    private Map<String, String> getFormulaDim2member(Formula f, Map<String, String> shortNumber2Num) {
        // Keys are stored uppercase, matching the uppercase checks in fillDefaultParamItem and
        // fillMissParamItem. A later pair for the same dimension overwrites the member of an
        // earlier one.
        Map<String, String> formulaDim2member = new HashMap<>(16);
        String dimAndMembers = getParam(f, DIMS_INDEX);
        if (StringUtils.isEmpty(dimAndMembers)) {
            f.setException(new InvalidParamException(String.format(ResManager.loadKDString("维度参数不能为空。", "VDmCalculate_4", "fi-bcm-business", new Object[]{}))));
            return null;
        }
        String[] dim2MemArr = dimAndMembers.split(",");
        try {
            for (String item : dim2MemArr) {
                String[] splitArr = VDmFormula.splitDimAndMembNew(item);
                // A pair fails when it doesn't split into exactly two parts or its short number is
                // not a dimension of the cube. Processing stops at the first such pair.
                if (splitArr.length != 2 || !shortNumber2Num.containsKey(splitArr[0].toUpperCase(Locale.ENGLISH))) {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("参数“%s”无效。", "VDmCalculate_5", "fi-bcm-business", new Object[]{}), item)));
                    return formulaDim2member;
                }
                formulaDim2member.put(splitArr[0].toUpperCase(Locale.ENGLISH), splitArr[1]);
            }
        } catch (Exception e) {
            f.setException(new InvalidParamException(ResManager.loadKDString("参数格式错误。", "VDmCalculate_6", "fi-bcm-business", new Object[]{})));
            log.error(e);
            return null;
        }
        return formulaDim2member;
    }

    private Map<String, Integer> getDimOrdMapByCache(String cube) {
        return MemberReader.getMemberShortNum2Dseq(cube);
    }

    private Map<String, String> getShortNumber2Num(String cube) {
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(cube);
        // Case-insensitive copy, so 'e', 'E' and other spellings of a short number resolve to the
        // same dimension number.
        Map<String, String> dimensionShortNumber2NumberTreeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        dimensionShortNumber2NumberTreeMap.putAll(dimensionShortNumber2NumberMap);
        return dimensionShortNumber2NumberTreeMap;
    }

    /**
     * 补充默认参数
     *
     * @param formulaDim2member
     * @param f
     */
    private void fillDefaultParamItem(Map<String, String> formulaDim2member, Formula f) {
        // dimKeys is a live view of formulaDim2member, which this method grows. Each check tests a
        // different key, so additions made here don't affect later checks. Missing entity, year,
        // period, scenario and currency members are taken from the calculation context.
        Set<String> dimKeys = formulaDim2member.keySet();
        String dimAndMembers = getParam(f, DIMS_INDEX);
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        if (!dimKeys.contains(DimTypesEnum.ENTITY.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.ENTITY.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + _ctx.getOrg());
            formulaDim2member.put(DimTypesEnum.ENTITY.getShortNumber().toUpperCase(Locale.ENGLISH), _ctx.getOrg());
        }
        if (!dimKeys.contains(DimTypesEnum.YEAR.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.YEAR.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + _ctx.getYear());
            formulaDim2member.put(DimTypesEnum.YEAR.getShortNumber().toUpperCase(Locale.ENGLISH), _ctx.getYear());
        }
        if (!dimKeys.contains(DimTypesEnum.PERIOD.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.PERIOD.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + _ctx.getPeriod());
            formulaDim2member.put(DimTypesEnum.PERIOD.getShortNumber().toUpperCase(Locale.ENGLISH), _ctx.getPeriod());
        }else {
        	// Records that the formula wrote its own period, which stops LastYear from swapping in
        	// the exchange period.
        	f.setPeriodInFormula(true);
        }
        if (!dimKeys.contains(DimTypesEnum.SCENARIO.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.SCENARIO.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + _ctx.getScenario());
            formulaDim2member.put(DimTypesEnum.SCENARIO.getShortNumber().toUpperCase(Locale.ENGLISH), _ctx.getScenario());
        }
        if (!dimKeys.contains(DimTypesEnum.CURRENCY.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.CURRENCY.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + _ctx.getCurrency());
            formulaDim2member.put(DimTypesEnum.CURRENCY.getShortNumber().toUpperCase(Locale.ENGLISH), _ctx.getCurrency());
        }
        if (!dimKeys.contains(DimTypesEnum.PROCESS.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            // Process takes the context property when one is set.
            if (_ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber()) != null) {
                dim2MemList.add(DimTypesEnum.PROCESS.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + _ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber()));
                formulaDim2member.put(DimTypesEnum.PROCESS.getShortNumber().toUpperCase(Locale.ENGLISH), (String) _ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber()));
            } else {
                // Process, audit trail and change type fall back to the fixed members IRpt,
                // EntityInput and YTD; like the defaults above they go into formulaDim2member too,
                // so fillMissParamItem does not add them a second time.
                dim2MemList.add(DimTypesEnum.PROCESS.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + "IRpt");
                formulaDim2member.put(DimTypesEnum.PROCESS.getShortNumber().toUpperCase(Locale.ENGLISH), "IRpt");
            }
        }
        if (!dimKeys.contains(DimTypesEnum.AUDITTRIAL.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.AUDITTRIAL.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + "EntityInput");
            formulaDim2member.put(DimTypesEnum.AUDITTRIAL.getShortNumber().toUpperCase(Locale.ENGLISH), "EntityInput");
        }
        if (!dimKeys.contains(DimTypesEnum.CHANGETYPE.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.CHANGETYPE.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + "YTD");
            formulaDim2member.put(DimTypesEnum.CHANGETYPE.getShortNumber().toUpperCase(Locale.ENGLISH), "YTD");
        }
        // Defaults are appended after the formula's own pairs; their final order is set later by
        // sortFormulaParamList.
        changeDimParam(f, dim2MemList);
    }

    /**
     * 增加缺失的维度到参数上
     *
     * @param shortNum2Num
     * @param f
     * @param formulaShortNum2Num
     */
    private void fillMissParamItem(Map<String, String> shortNum2Num, Formula f, Map<String, String> formulaShortNum2Num) {
        // dimKeys keep the case stored in the cube map while formula keys are uppercase, hence the
        // toUpperCase before each lookup.
        String dimAndMembers = getParam(f, DIMS_INDEX);
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        Set<String> dimKeys = shortNum2Num.keySet();
        Set<String> formulaDimKeys = formulaShortNum2Num.keySet();
        // The remaining dimensions of the cube get the "<dim>None" member, for example a dimension
        // with short number X becomes X.XNone.
        dimKeys.forEach(dim -> {
            if (!formulaDimKeys.contains(dim.toUpperCase())) {
                dim2MemList.add(dim + '.' + dim + "None");
            }
        });
        f.getParamList().remove(DIMS_INDEX);
        f.getParamList().add(DIMS_INDEX, new ParamItem(new StringExpr(String.join(",", dim2MemList))));
    }

    /**
     * Each pair is looked up by dimension number and member number. The loop continues after a
     * miss, so a formula with several unknown members has setException called once per miss.
     */
    private void checkMemberIsExit(Formula f, Map<String, String> shortNumber2Num, String cube) {
        if (!f.hasException()) {
            String dimAndMembers = getParam(f, DIMS_INDEX);
            String[] dim2MemArr = dimAndMembers.split(",");
            for (String item : dim2MemArr) {
                String[] splitArr = VDmFormula.splitDimAndMembNew(item);
                IDNumberTreeNode member = MemberReader.findMemberByNumber(cube, shortNumber2Num.get(splitArr[0].toUpperCase(Locale.ENGLISH)), splitArr[1]);
                if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
                    f.setException(new InvalidParamException("Member "+"\""+splitArr[1]+"\""+" not found"));
                }
            }
        }
    }

    /**
     * 校验公式中维度组合的权限，无权的公式设置异常
     *
     * @param formulas
     * @param shortNumber2Num
     * @param cube
     */
    private void checkMemberPerm(List<VDmFormula> formulas, Map<String, String> shortNumber2Num, String cube) {
        if (formulas.size() > 0) {
            // The first formula without an exception fixes dimsOrder, the list of dimension
            // numbers in its pair order. Other formulas are read by dimension number, so their own
            // pair order doesn't matter.
            VDmFormula vDmFormula = formulas.stream().filter(f -> !f.hasException()).findFirst().orElse(null);
            if (vDmFormula == null) return;
            String dimstr = getParam(vDmFormula, DIMS_INDEX);
            String[] dim2nums = dimstr.split(",");
            List<String> dimsOrder = new ArrayList<>(16);
            for (String dim2num : dim2nums) {
                //只取维度部分，保持参数中的维度顺序
                String[] dimAndMem = VDmFormula.splitDimAndMembNew(dim2num);
                dimsOrder.add(shortNumber2Num.get(dimAndMem[0]));
            }
            QueryStatusCommandInfo queryInfo = new QueryStatusCommandInfo(cube);
            queryInfo.setFormulaCal(true);
            queryInfo.setCrossDimensions(dimsOrder);
            // The query asks for the no-permission status type. Each key present in the result is
            // treated as a denied combination, and every formula stored under that key is marked.
            queryInfo.setBizStatusQueryTypes(Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode()));
            HashMap<String, List<VDmFormula>> formulaDims2formula = new HashMap<>(16);
            for (VDmFormula formula : formulas) {
                if (formula.hasException()) continue;
                List<String> mems = new ArrayList<>(16);
                HashMap<String, String> dimNum2memNum = new HashMap<>(16);
                String dimMemParamStr = getParam(formula, DIMS_INDEX);
                // Pairs are split on '.', and short numbers are resolved into dimension numbers
                // through the case-insensitive map.
                for (String dim2num : dimMemParamStr.split("\\,")){
                    String[] dimAndMem = dim2num.split("\\.");
                    dimNum2memNum.put(shortNumber2Num.get(dimAndMem[0]), dimAndMem[1]);
                }
                for (String dim : dimsOrder) {
                    mems.add(dimNum2memNum.get(dim));
                }
                queryInfo.addCrossMembers(mems);
                // The key joins the members in dimsOrder with '|'; the key packer must build the
                // same string for results to map back. Formulas with identical members share one
                // key, and each of them gets marked.
                formulaDims2formula.computeIfAbsent(String.join("|", mems), k -> new ArrayList<>(4)).add(formula);
            }
            // Reads each dimension of crossDimensions from the member map it is given. For
            // example, with entity A, year 2024 and period M01 in that order, it gives
            // 'A|2024|M01'.
            queryInfo.setKeyPacker(membs -> {
                List<String> list = new ArrayList<>(16);
                queryInfo.getCrossDimensions().forEach(dim -> {
                    list.add(membs.get(dim));
                });
                return String.join("|", list);
            });
            BizStatusContext bsCTX = new BizStatusContext(queryInfo);
            Map<String, StatusResult> result = BizStatusServer.queryStatus(bsCTX);
            result.forEach((key, status) -> {
                if (formulaDims2formula.containsKey(key)) {
                    for (VDmFormula formula : formulaDims2formula.get(key)) {
                        formula.setException(new InvalidParamException(ResManager.loadKDString("公式中的维度组合无权。", "VDmCalculate_8", "fi-bcm-business", new Object[0])));
                    }
                }
            });
        }
    }
    
    //调整公式参数顺序
    private void changeDimParam(Formula f, List<String> dim2MemList) {
        // Removing and then re-adding at DIMS_INDEX keeps the parameter in position 1, so
        // MODEL_INDEX and any later parameters are not shifted.
        f.getParamList().remove(DIMS_INDEX);
        f.getParamList().add(DIMS_INDEX, new ParamItem(new StringExpr(String.join(",", dim2MemList))));
    }
}

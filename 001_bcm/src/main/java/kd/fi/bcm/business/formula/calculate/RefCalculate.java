/*
 * Evaluates reference formulas that read a cell from another stored report. Each formula names an
 * organization, scenario, year, period, currency, report template and cell position in its first
 * seven parameters. initFormula checks the position and template of the original formulas, and
 * rewrites relative year and period values and the EC currency to concrete numbers. execCalculate
 * groups formulas by report identity and by cell, then queries each report. It passes the group's
 * cell map and the report's data string to a reflectively loaded utility that sets the values.
 * Failures are recorded on the formulas as exceptions instead of being thrown.
 */
package kd.fi.bcm.business.formula.calculate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.util.VirtualCurrencyUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections.CollectionUtils;

/**
 * 引用取数计算：按报表分组，先取回报表模型数据，再按单元格逐个设值。
 */
public class RefCalculate extends AbstractCalculate<RefFormula> {

    @Override
    protected void execCalculate(List<RefFormula> formulas) {
        Map<RptEntity, Map<CellInfo, List<RefFormula>>> map = new HashMap<>();
        // Either set may be absent from the context; CollectionUtils treats null as empty.
        Set<String> noPermOrgs = (Set<String>) _ctx.getProperty("noPermOrgs");
        Set<String> rateOrgs = (Set<String>) _ctx.getProperty("rateOrgs");
        for (RefFormula formula : formulas) {
            ParamList paramList = formula.getParamList();
            // Blank parameters fall back to context values through getFromCxt. A formula that
            // omits org or period therefore lands in the same group as one that names the
            // context's values explicitly. The cube number completes the key.
            RptEntity rptEntity = new RptEntity(getFromCxt(0, paramList), getFromCxt(1, paramList), getFromCxt(2, paramList), getFromCxt(3, paramList), getFromCxt(4, paramList), getFromCxt(5, paramList), _ctx.getCubeNumber());
            // The condition below lets an org pass when it is in rateOrgs or absent from
            // noPermOrgs. For example, an org found only in noPermOrgs gets the no-permission
            // exception, with its number and member name.
            String org = getFromCxt(0, paramList);
            // rateOrgs中的组织不做数据权限校验
            if (!(CollectionUtils.isEmpty(rateOrgs) || !rateOrgs.contains(org))
                    || !(CollectionUtils.isNotEmpty(noPermOrgs) && noPermOrgs.contains(org))) {
                String position = getFromCxt(6, paramList);
                // A missing position is skipped here without an exception; initFormula is where a
                // null position gets one.
                if (position == null) {
                    continue;
                }
                if (position.contains("$")) {
                    position = position.replace("$", "");
                }
                position = position.trim();
                // Dollar signs of absolute references are removed first, so "$B$3" becomes "B3".
                // The point's y becomes the row and its x the column.
                Point point = ExcelUtils.pos2Point(position);
                CellInfo cell = new CellInfo(point.y, point.x);
                // Formulas that ask for the same cell of the same report share one list, so each
                // report is queried once for its whole group.
                Map<CellInfo, List<RefFormula>> cellListMap = map.get(rptEntity);
                if (cellListMap == null) {
                    cellListMap = new HashMap<>();
                    cellListMap.computeIfAbsent(cell, k -> new ArrayList<>()).add(formula);
                    map.put(rptEntity, cellListMap);
                } else
                    cellListMap.computeIfAbsent(cell, k -> new ArrayList<>()).add(formula);

            } else {
                formula.setException(new KDBizException(String.format(
                        ResManager.loadKDString("无权从组织“%s”获取数据。", "RefCalculate_5",
                                "fi-bcm-business", new Object[0]),
                        org + "|" + MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(), org).getName())));
            }
        }
        for (Map.Entry<RptEntity, Map<CellInfo, List<RefFormula>>> entry : map.entrySet()) {
            RptEntity key = entry.getKey();
            Map<CellInfo, List<RefFormula>> value = entry.getValue();
            // try-with-resources closes the DataSet even when reading a row fails.
            try (DataSet report = getReport(key)) {
                Boolean hasNormalReportTyp = false;
                while (report.hasNext()) {
                    Row row = report.next();
                    // Rows of the CSTE report type are skipped. If every row is skipped, or no row
                    // comes back, the flag stays false and the whole group gets the not-compiled
                    // exception below.
                    if (!isNormalReporttype(row)) {
                        continue;
                    }
                    hasNormalReportTyp = true;
                    String data = row.getString("data");
                    String reportNum = row.getString("template.number");
                    // The exception is built once per row. When the data string is empty, every
                    // formula of the group shares that one object.
                    KDBizException msg = new KDBizException(String.format(ResManager.loadKDString("%s:报表编制记录缺少模型数据，无法获取数据", "RefCalculate_6", "fi-bcm-business", new Object[0]), reportNum));
                    if (StringUtils.isEmpty(data)) {
                        for (List<RefFormula> refFormulas : value.values()) {
                            for (RefFormula refFormula : refFormulas) {
                                refFormula.setException(msg);
                            }
                        }
                    } else {
                        // The utility is loaded by class name, and its static initRpt(Map, String)
                        // is invoked with the group's cell map and the data string. A failure to
                        // find or invoke it falls to the catch below.
                        Class<?> clazz = Class.forName("kd.fi.bcm.spread.util.RefCalculateUtils");
                        Method initRpt = clazz.getMethod("initRpt", Map.class, String.class);
                        initRpt.invoke(null, value, data);
                    }
                }
                if (!hasNormalReportTyp) {
                    for (List<RefFormula> list : value.values()) {
                        list.forEach(f -> {
                            // The message names the template number taken from parameter 5 of each
                            // formula.
                            String fromCxt = getFromCxt(5, f.getParamList());
                            f.setException(new KDBizException(String.format(ResManager.loadKDString("%s:报表未编制。无法获取数据。", "RefCalculate_4", "fi-bcm-business", new Object[0]), fromCxt)));
                        });
                    }
                }
            } catch (Exception e) {
                // A failure is logged and becomes an exception on every formula of this group
                // only; the remaining groups are still processed.
                log.error(e);
                for (List<RefFormula> list : value.values()) {
                    list.forEach(formula -> formula.setException(new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10))));
                }
            }
        }
    }

    //常规报表取数
    private boolean isNormalReporttype(Row row) {
        // Compares the row's reporttype string with the CSTE index. Any other value, including
        // null, counts as normal.
        return !ReportType.CSTE.index.equals(row.getString("reporttype"));
    }

    /**
     * Each number is resolved to a member id within the cube named by modelNumber. The filter also
     * excludes CSTE reports and selects the data, report type and template number fields.
     */
    private DataSet getReport(RptEntity key) {
        QFBuilder qf = new QFBuilder();
        qf.add("entity", "=", MemberReader.findEntityMemberByNum(key.modelNumber, key.entityNumber).getId());
        qf.add("scene", "=", MemberReader.findScenaMemberByNum(key.modelNumber, key.sceneNumber).getId());
        qf.add("fyear", "=", MemberReader.findFyMemberByNum(key.modelNumber, key.fyearNumber).getId());
        qf.add("period", "=", MemberReader.findPeriodMemberByNum(key.modelNumber, key.periodNumber).getId());
        qf.add("currency", "=", MemberReader.findCurrencyMemberByNum(key.modelNumber, key.currencyNumber).getId());
        qf.add("template.number", "=", key.templateNumber);
        qf.add("model", "=", MemberReader.findModelIdByNum(key.modelNumber));
        qf.add("reporttype", "!=", ReportType.CSTE.index);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_reportentity", "data,reporttype, template.number", qf.toArray(), null, 1);
    }

    private int getCol(String s) {
        // Reads column letters as base-27 digits with a as 1, after lower-casing. For example,
        // "ab" gives 1*27+2 = 29.
        int val = 0;
        char[] chars = s.toLowerCase(Locale.ENGLISH).toCharArray();
        for (char aChar : chars) {
            val = val * 27 + (int) aChar - (int) ('a') + 1;
        }
        return val;
    }

    @Override
    protected void initFormula() {
        // Checks and rewrites each original formula in place. Most failed checks set an exception
        // and move on to the next formula.
        for (RefFormula formula : originalFormulas) {
            ParamList paramList = formula.getParamList();
            String tem = getFromCxt(5, paramList);
            String pos = getFromCxt(6, paramList);
            // A null position sets an exception but does not skip the formula, so the template
            // check below still runs.
            if (pos == null) {
                String msg = ResManager.loadKDString("单元格位置不能为空。", "RefCalculate_0", "fi-bcm-business",
                        new Object[0]);
                formula.setException(new IllegalArgumentException(msg));
            } else {
                if (pos.contains("$")) {
                    pos = pos.replace("$", "");
                }
                try {
                    // The parsed point is discarded. This call only tests that the position
                    // parses, and any exception it throws becomes the formula's.
                    ExcelUtils.pos2Point(pos.trim());
                } catch (Exception e) {
                    formula.setException(e);
                    continue;
                }
            }
            if (tem == null) {
                String msg = ResManager.loadKDString("报表模板不能为空。", "RefCalculate_1", "fi-bcm-business",
                        new Object[0]);
                formula.setException(new IllegalArgumentException(msg));
                continue;
            }
            // Year is parameter 2. A non-empty value is resolved against the context year into a
            // specific fiscal year. An empty value is filled with the context year through
            // getFromCxt, so the later steps see a concrete number.
            ParamItem yearItem = paramList.get(2);
            String year = " ";
            if (yearItem.getParam() instanceof StringExpr) {
                year = ((StringExpr) yearItem.getParam()).getValue();
            } else if (yearItem.getParam() != null) {
                year = yearItem.getParam().toString();
            }

            if (StringUtils.isNotEmpty(year)) {
                Optional<String> s = PeriodUtils.trans2SpecificFy(_ctx.getCubeNumber(), _ctx.getYear(), year);
                // When present, the result is fixed twice, once here and once below, and both
                // calls write the same value.
                s.ifPresent(x -> yearItem.fixParam(new StringExpr(x)));
                if(!s.isPresent()){
                    formula.setException(new IllegalArgumentException(ResManager.loadKDString("财年数据获取失败。", "RefCalculate_2", "fi-bcm-business", new Object[0])));
                    continue;
                }
                yearItem.fixParam(new StringExpr(s.get()));
            } else {
                String yearNum = getFromCxt(2, paramList);
                yearItem.fixParam(new StringExpr(yearNum));
            }

            // Period is handled after the year because LastPeriod reads the year parameter. An
            // empty period is left unchanged; getFromCxt later supplies the context period.
            ParamItem periodItem = paramList.get(3);
            String period = " ";
            if (periodItem.getParam() instanceof StringExpr) {
                period = ((StringExpr) periodItem.getParam()).getValue();
            } else if (periodItem.getParam() != null) {
                period = periodItem.getParam().toString();
            }

            if (StringUtils.isNotEmpty(period)) {
                if ("LastPeriod".equals(period)) {
                    String yearNum = ((StringExpr)yearItem.getParam()).getValue();
                    // The previous period can lie in the prior year, so both the year and the
                    // period are rewritten from the returned pair.
                    String[] str = PeriodUtils.getLastPeriodIncludeYear(_ctx.getCubeNumber(), yearNum, _ctx.getPeriod(), true);
                    // A null in either slot means no previous period was found.
                    if (str[0] == null || str[1] == null) {
                        formula.setException(new IllegalArgumentException(ResManager.loadKDString("获取期间数据失败。", "RefCalculate_3", "fi-bcm-business", new Object[0])));
                        continue;
                    }
                    yearItem.fixParam(new StringExpr(str[0]));
                    periodItem.fixParam(new StringExpr(str[1]));
                } else {
                    // Any other period value is resolved relative to the context period.
                    Optional<String> s = PeriodUtils.trans2SpecificPeriod(_ctx.getCubeNumber(), _ctx.getPeriod(), period, true);
                    if (!s.isPresent()) {
                        formula.setException(new IllegalArgumentException(ResManager.loadKDString("获取期间数据失败。", "RefCalculate_3", "fi-bcm-business", new Object[0])));
                        continue;
                    }
                    periodItem.fixParam(new StringExpr(s.get()));
                }

            }

            ParamItem currencyItem = paramList.get(4);
            String currency = " ";
            if (currencyItem.getParam() instanceof StringExpr) {
                currency = ((StringExpr) currencyItem.getParam()).getValue();
            } else {
                currency = currencyItem.getParam().toString();
            }
            // Currency is handled last. "EC" is replaced by the number VirtualCurrencyUtil returns
            // for the formula's org, year and period; any other currency is left as written.
            if ("EC".equals(currency)) {
                String ecNumber = VirtualCurrencyUtil.getECNumber(_ctx.getCubeNumber(), getFromCxt(0, paramList), getFromCxt(2, paramList), getFromCxt(3, paramList));
                currencyItem.fixParam(new StringExpr(ecNumber));
            }
        }
    }

    /**
     * Reads a StringExpr by its value and any other parameter by toString. Empty text falls back
     * by index: 0 org, 1 scenario, 2 year, 3 period and 4 currency take the context value. Indexes
     * 5 (template) and 6 (cell position) return null instead.
     */
    private String getFromCxt(int idx, ParamList paramList) {
        ParamItem paramItem = paramList.get(idx);
        String param = " ";
        if (paramItem.getParam() instanceof StringExpr) {
            param = ((StringExpr) paramItem.getParam()).getValue();
        } else
            param = paramItem.getParam().toString();
        if (!StringUtils.isEmpty(param)) {
            return param;
        }
        switch (idx) {
            case 0:
                return _ctx.getOrg();
            case 1:
                return _ctx.getScenario();
            case 2:
                return _ctx.getYear();
            case 3:
                return _ctx.getPeriod();
            case 4:
                return _ctx.getCurrency();
            default:
                return null;
        }
    }

    /**
     * Value key for one cell, used as the inner map key so formulas on the same row and column
     * share a list.
     */
    public static class CellInfo {
        public final int row;
        public final int col;

        private CellInfo(int row, int col) {
            this.row = row;
            this.col = col;
        }

        @Override
        public int hashCode() {
            // For example, row 2 and col 3 hash to 2 + 31*3 = 95, and equals compares both fields.
            return Integer.hashCode(row) + 31 * Integer.hashCode(col);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CellInfo) {
                CellInfo c = (CellInfo) obj;
                return c.col == col && c.row == row;
            }
            return false;
        }
    }

    /**
     * Identifies one stored report by the numbers of its entity, scenario, fiscal year, period,
     * currency, template and cube. It serves as the outer grouping key and as the input to
     * getReport.
     */
    private static class RptEntity {
        private String entityNumber;
        private String sceneNumber;
        private String fyearNumber;
        private String periodNumber;
        private String currencyNumber;
        private String templateNumber;
        private String modelNumber;

        private RptEntity(String entity, String scene, String fyear, String period, String currency, String template, String model) {
            entityNumber = entity;
            sceneNumber = scene;
            fyearNumber = fyear;
            periodNumber = period;
            currencyNumber = currency;
            templateNumber = template;
            this.modelNumber = model;
        }

        @Override
        public int hashCode() {
            // The model number is left out of the hash but checked in equals, so keys that are
            // equal still hash alike.
            int hash = entityNumber.hashCode();
            hash += 31 * sceneNumber.hashCode();
            hash += 31 * fyearNumber.hashCode();
            hash += 31 * periodNumber.hashCode();
            hash += 31 * currencyNumber.hashCode();
            hash += 31 * templateNumber.hashCode();
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof RptEntity) {
                RptEntity rpt = (RptEntity) obj;
                return rpt.templateNumber.equals(templateNumber) &&
                        rpt.periodNumber.equals(periodNumber) &&
                        rpt.sceneNumber.equals(sceneNumber) &&
                        rpt.currencyNumber.equals(currencyNumber) &&
                        rpt.fyearNumber.equals(fyearNumber) &&
                        rpt.entityNumber.equals(entityNumber) &&
                        rpt.modelNumber.equals(modelNumber);
            }
            return false;
        }
    }

}

package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.gl.AcctCFFormula;
import kd.fi.bcm.business.formula.model.gl.AcctFormula;
import kd.fi.bcm.business.model.CashflowQueryParamApi;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * ACCT and ACCTCF: balances and cash flows of the general ledger, asked of the ledger's balance
 * service through the host's dispatch (getBalance, getCashFlow), as the integration reaches it.
 * An empty org (0), book type (1), year (4) or period (5, also "0") is the context's org, the main
 * book type, the context's year and period as the ledger numbers them (FY2025 -> 2025, M_M09 -> 9).
 * The value is the fetch field (3; ACCT endlocal, ACCTCF amount when empty) summed over the rows of
 * the account or item (2) with its auxiliary members ("6601|dept|D01|..."), in the currency (6)
 * when one is given, within the common auxiliary members of the context ("commonDimension",
 * "dim|m1,m2|dim2|m3"). An auxiliary member "@" floats: the value is then the batch result a
 * collect report's result handle picks its float rows out of, the sums by the floating members
 * (joined with '|' in the order written).
 */
public class AcctCalculate extends AbstractCalculate<AcctFormula> {

    private static final int ORG = 0;
    private static final int BOOK_TYPE = 1;
    private static final int ACCOUNT = 2;
    private static final int FETCH = 3;
    private static final int YEAR = 4;
    private static final int PERIOD = 5;
    private static final int CURRENCY = 6;
    private static final String FLOAT = "@";

    /**
     * Cached for the instance's lifetime, so the default book type is fetched at most once across
     * formulas and calls.
     */
    private String bookType;

    @Override
    protected void initFormula() {
        for (AcctFormula f : originalFormulas) {
            // Extra parameters are allowed and ignored, since only the first seven are read.
            if (f.getParamList().size() < 7) {
                f.setException(new IllegalArgumentException(f.getName() + " takes 7 parameters."));
            }
        }
    }

    @Override
    protected void execCalculate(List<AcctFormula> formulas) {
        // Keyed by the query contents. Balance queries leave out account and book type, so all
        // accounts with the same org, year, period and currency share one ledger call.
        Map<Object, List<Map<String, Object>>> queried = new HashMap<>(8);
        // Read on the first formula only. An empty result is a non-null array, so it is not read
        // again.
        String[] common = null;
        for (AcctFormula f : formulas) {
            try {
                String[] params = params(f);
                // Index 0 is the account or item code, then dimension/member pairs. For example,
                // "6601|dept|D01" gives ["6601", "dept", "D01"].
                String[] account = params[ACCOUNT].split("\\|");
                boolean cashFlow = f instanceof AcctCFFormula;
                String fetch = params[FETCH].isEmpty() ? (cashFlow ? "amount" : "endlocal") : params[FETCH];
                Map<String, Object> query = cashFlow ? cashFlowQuery(params, account, fetch) : balanceQuery(params);
                // When ledgerRows throws, nothing is cached, so the next formula with the same
                // query calls the ledger again.
                List<Map<String, Object>> rows = queried.computeIfAbsent(Arrays.asList(cashFlow, query), k -> ledgerRows(cashFlow, query));
                if (common == null) {
                    common = commonDimension();
                }
                f.setValue(sum(rows, cashFlow ? "cfitem" : "account", account, params[BOOK_TYPE], fetch, common));
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    private static Map<String, Object> balanceQuery(String[] params) {
        Map<String, Object> query = new HashMap<>(8);
        query.put("org", params[ORG]);
        query.put("year", params[YEAR]);
        query.put("period", params[PERIOD]);
        query.put("currency", params[CURRENCY]);
        return query;
    }

    private static Map<String, Object> cashFlowQuery(String[] params, String[] item, String fetch) {
        CashflowQueryParamApi query = new CashflowQueryParamApi();
        String period = params[PERIOD];
        query.setOrgNumber(params[ORG]);
        // The period is padded to two digits. For example, year 2025 with period 9 gives "202509",
        // and with period 12 gives "202512".
        query.setPeriodNumber(params[YEAR] + (period.length() == 1 ? "0" : "") + period);
        query.setBookTypeNumber(params[BOOK_TYPE]);
        query.setCurrencyNumber(params[CURRENCY]);
        // Only the code goes in the query. Auxiliary dimensions are grouped by with no member, and
        // their members are matched in sum, which lets "@" float.
        query.setCfitemNumbers(new String[]{item[0]});
        query.addSelector(fetch);
        query.addGroupBy("cfitem.number");
        for (int i = 1; i < item.length; i += 2) {
            query.setAssgrp(item[i], null);
            query.addGroupBy(item[i]);
        }
        return query.toMap();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> ledgerRows(boolean cashFlow, Map<String, Object> query) {
        Object rows = DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", cashFlow ? "getCashFlow" : "getBalance", query);
        // No result gives an empty list, so the value is zero or an empty map. A non-List result
        // throws ClassCastException, which lands on the formula.
        return rows == null ? new ArrayList<>(0) : (List<Map<String, Object>>) rows;
    }

    /**
     * The fetch field summed over the matching rows; a map of the sums by floating members when the
     * account has a floating auxiliary member.
     */
    private static Object sum(List<Map<String, Object>> rows, String codeField, String[] account, String bookType, String fetch,
            String[] common) {
        Map<String, BigDecimal> sums = new LinkedHashMap<>(8);
        for (Map<String, Object> row : rows) {
            // The book type is checked only when the row carries one. It must equal the parameter
            // text, so a non-String row value never matches.
            if (!account[0].equals(String.valueOf(row.get(codeField))) || !inCommonDimension(row, common)
                    || !bookType.isEmpty() && row.get("booktype") != null && !bookType.equals(row.get("booktype"))) {
                continue;
            }
            List<String> floatMembers = new ArrayList<>(2);
            boolean matched = true;
            // A trailing dimension without a member is ignored. The loop stops at the first pair
            // that does not match.
            for (int i = 1; i + 1 < account.length && matched; i += 2) {
                String member = member(row, "assgrp", account[i]);
                if (FLOAT.equals(account[i + 1])) {
                    floatMembers.add(member);
                }
                // A row lacking the dimension never matches, even for "@".
                matched = member != null && (FLOAT.equals(account[i + 1]) || account[i + 1].equals(member));
            }
            Object amount = row.get(fetch);
            if (matched && amount != null) {
                // The key is "" when nothing floats. For example, "6601|dept|@|proj|@" on a row
                // with D01 and P02 adds to "D01|P02". Rows of 100 and 50.5 under one key sum to
                // 150.5.
                sums.merge(String.join("|", floatMembers), new BigDecimal(amount.toString()), BigDecimal::add);
            }
        }
        // With no float and no matching row, the value is BigDecimal.ZERO.
        return Arrays.asList(account).contains(FLOAT) ? sums : sums.getOrDefault("", BigDecimal.ZERO);
    }

    /**
     * The context's common auxiliary members split at '|': dimension, members, dimension, ...
     */
    private String[] commonDimension() {
        String common = _ctx.getProperty("commonDimension");
        // Empty or unset means no restriction.
        return StringUtils.isEmpty(common) ? new String[0] : common.split("\\|");
    }

    private static boolean inCommonDimension(Map<String, Object> row, String[] items) {
        for (int i = 0; i + 1 < items.length; i += 2) {
            String member = member(row, "comassist", items[i]);
            // comassist is tried first, then assgrp.
            member = member == null ? member(row, "assgrp", items[i]) : member;
            // Members are comma-separated. A row without the dimension has a null member and is
            // always left out.
            if (!Arrays.asList(items[i + 1].split(",")).contains(member)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The member number of the dimension in the row's group (assgrp, comassist: dim -> {number}).
     */
    @SuppressWarnings("unchecked")
    private static String member(Map<String, Object> row, String group, String dim) {
        Object members = row.get(group);
        Object member = members instanceof Map ? ((Map<String, Object>) members).get(dim) : null;
        // A member with no number comes back as the text "null", which is then compared like any
        // number.
        return member instanceof Map ? String.valueOf(((Map<String, Object>) member).get("number")) : null;
    }

    /**
     * The parameters as text, the empty ones given their defaults; the formula keeps them as
     * written (a collect report finds its batch result by the formula's text).
     */
    private String[] params(AcctFormula f) {
        String[] params = new String[7];
        for (int i = 0; i < params.length; i++) {
            Object param = f.getParamList().get(i).getParam();
            // StringExpr values are unwrapped and all values are trimmed, so a blank parameter
            // counts as empty.
            params[i] = String.valueOf(param instanceof StringExpr ? ((StringExpr) param).getValue() : param).trim();
        }
        params[ORG] = params[ORG].isEmpty() ? _ctx.getOrg() : params[ORG];
        if (params[BOOK_TYPE].isEmpty()) {
            bookType = bookType == null ? FormulaAnalyze.setBookTypeDefaultValue().getValue() : bookType;
            params[BOOK_TYPE] = bookType;
        }
        params[YEAR] = ledgerNumber(params[YEAR], _ctx.getYear());
        params[PERIOD] = ledgerNumber(params[PERIOD], _ctx.getPeriod());
        return params;
    }

    /**
     * A year or period as the ledger numbers it, the context's when empty or "0".
     */
    private static String ledgerNumber(String value, String contextValue) {
        // A null context value is passed on as "".
        String number = value.isEmpty() || "0".equals(value) ? contextValue : value;
        return FormulaAnalyze.setFYOrPeriodDefaultValue(number == null ? "" : number).getValue();
    }
}

// Stand-in for the host platform's general-ledger balance service (app "gl"), reached through DispatchServiceHelper.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

/**
 * The ledger's balances are the rows stored under gl_balance: one row per org, year, period,
 * account, currency and auxiliary members, with its amounts (beginlocal, endfor, ...). A nested
 * row (assgrp, comassist) is answered as a map, a missing auxiliary member as null. The books are
 * the rows of gl_accountbook (org, booktype, curperiod: the first open period, yyyymm) and the cash
 * flow the rows of gl_cashflow (org, period yyyymm, booktype, currency, cfitem, amount, yearamount,
 * assgrp).
 */
final class LedgerBalanceService {

    static final String SERVICE = "BalanceService";

    private LedgerBalanceService() {
    }

    /**
     * getBalance(param): the balance rows of param's org, year and period; with a non-empty
     * currency only the rows in that currency.
     */
    static Object invoke(String methodName, Object... paras) {
        if ("isClosed".equals(methodName)) {
            return isClosed(map(paras[0]));
        }
        if ("getCashFlow".equals(methodName)) {
            return getCashFlow(map(paras[0]));
        }
        if (!"getBalance".equals(methodName)) {
            throw new UnsupportedOperationException("gl " + SERVICE + "." + methodName);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> param = (Map<String, Object>) paras[0];
        Object currency = param.get("currency");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : MemoryStore.rows("gl_balance")) {
            if (!same(param.get("org"), row.get("org")) || !same(param.get("year"), row.get("year"))
                    || !same(param.get("period"), row.get("period"))) {
                continue;
            }
            if (currency != null && !"".equals(currency) && !same(currency, row.get("currency"))) {
                continue;
            }
            rows.add(toMap(row));
        }
        return rows;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            map.put(e.getKey(), e.getValue() instanceof DynamicObject ? toMap((DynamicObject) e.getValue()) : e.getValue());
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object param) {
        return (Map<String, Object>) param;
    }

    /**
     * isClosed(param): whether the book of param's org (and book type, when given) is closed for
     * param's year and period: its row of gl_accountbook has a current period (yyyymm) after it.
     */
    private static boolean isClosed(Map<String, Object> param) {
        int asked = Integer.parseInt(String.valueOf(param.get("year")).trim()) * 100
                + Integer.parseInt(String.valueOf(param.get("period")).replaceAll("\\D", ""));
        for (DynamicObject book : MemoryStore.rows("gl_accountbook")) {
            Object bookType = param.get("booktype");
            if (same(param.get("org"), book.get("org")) && (bookType == null || same(bookType, book.get("booktype")))) {
                return asked < Integer.parseInt(String.valueOf(book.get("curperiod")).trim());
            }
        }
        return false;
    }

    /**
     * getCashFlow(param): the rows of gl_cashflow of param's org and period (yyyymm), book type and
     * currency (when given) and cash-flow items, their selected amounts summed per item and per
     * member of each auxiliary dimension grouped by; a row answers cfitem, the amounts and assgrp
     * (dim -> {number}, null for a row without that member).
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getCashFlow(Map<String, Object> param) {
        List<String> cfitems = (List<String>) param.get("cfitems");
        List<String> selectors = (List<String>) param.get("selectors");
        List<String> dims = new ArrayList<>();
        for (String groupBy : (List<String>) param.get("groupbys")) {
            if (!groupBy.startsWith("cfitem")) {
                dims.add(groupBy);
            }
        }
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (DynamicObject row : MemoryStore.rows("gl_cashflow")) {
            if (!same(param.get("org"), row.get("org")) || !same(param.get("period"), row.get("period"))
                    || !blankOrSame(param.get("booktype"), row.get("booktype"))
                    || !blankOrSame(param.get("currency"), row.get("currency"))
                    || !cfitems.contains(String.valueOf(row.get("cfitem")))) {
                continue;
            }
            Object assgrp = row.get("assgrp");
            Map<String, Object> members = new LinkedHashMap<>();
            List<Object> key = new ArrayList<>();
            key.add(row.get("cfitem"));
            for (String dim : dims) {
                Object member = assgrp instanceof DynamicObject ? ((DynamicObject) assgrp).get(dim) : null;
                Map<String, Object> number = null;
                if (member != null) {
                    number = new LinkedHashMap<>();
                    number.put("number", member instanceof DynamicObject ? ((DynamicObject) member).get("number") : member);
                }
                members.put(dim, number);
                key.add(number);
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> g = new LinkedHashMap<>();
                g.put("cfitem", row.get("cfitem"));
                selectors.forEach(sel -> g.put(sel, BigDecimal.ZERO));
                g.put("assgrp", members);
                return g;
            });
            for (String sel : selectors) {
                Object v = row.get(sel);
                if (v != null) {
                    group.put(sel, ((BigDecimal) group.get(sel)).add(new BigDecimal(v.toString())));
                }
            }
        }
        return new ArrayList<>(groups.values());
    }

    private static boolean blankOrSame(Object wanted, Object value) {
        return wanted == null || "".equals(wanted) || same(wanted, value);
    }
}

// Stand-in for the host platform's general-ledger balance service (app "gl"), reached through DispatchServiceHelper.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

/**
 * The ledger's balances are the rows stored under gl_balance: one row per org, year, period,
 * account, currency and auxiliary members, with its amounts (beginlocal, endfor, ...). A nested
 * row (assgrp, comassist) is answered as a map, a missing auxiliary member as null.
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
}

package kd.fi.bcm.business.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;

/**
 * Calls of the general ledger an integration makes through the host's service dispatch: whether a
 * book is closed for a period, and the cash-flow amounts of a query.
 */
public class GlServiceHelper {

    /**
     * The cloud, app and service names the dispatch is addressed to.
     */
    private static final String CLOUD = "fi";
    private static final String APP = "gl";
    private static final String SERVICE = "BalanceService";

    private GlServiceHelper() {
    }

    /**
     * Whether the org's book (of that book type, any when null) is closed for the year and period.
     */
    public static boolean isAccountBookClose(IIntegrateContext ctx, String orgNumber, String bookType, String year,
            String period) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("org", orgNumber);
        param.put("booktype", bookType);
        param.put("year", year);
        param.put("period", period);
        // A null answer, or any answer other than Boolean.TRUE, counts as not closed.
        return Boolean.TRUE.equals(DispatchServiceHelper.invokeBizService(CLOUD, APP, SERVICE, "isClosed", param));
    }

    /**
     * The cash-flow amounts of the query: "getSuccess" whether the ledger answered, "getData" its
     * rows as JSON (cfitem, amount, yearamount, assgrp: dim -> {number}), "getMsg" why it did not.
     */
    public static Map<String, Object> getCashFlowAmount(CashflowQueryParamApi param, IIntegrateContext ctx) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            Object rows = DispatchServiceHelper.invokeBizService(CLOUD, APP, SERVICE, "getCashFlow", param.toMap());
            // Success only when the answer is a list. Any other answer still has its JSON put
            // under "getData".
            result.put("getSuccess", rows instanceof List);
            result.put("getData", JSONUtils.toString(rows));
        } catch (Exception e) {
            result.put("getSuccess", false);
            result.put("getMsg", e.getMessage());
        }
        return result;
    }
}

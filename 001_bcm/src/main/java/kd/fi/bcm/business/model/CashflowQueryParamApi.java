package kd.fi.bcm.business.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cash-flow query of the general ledger: organization, period (yyyymm), book type, currency, the
 * cash-flow items, the amounts selected (amount, yearamount), the auxiliary dimensions with their
 * members (null: any member) and the fields the amounts are summed by.
 */
public class CashflowQueryParamApi {

    private String orgNumber;
    private String periodNumber;
    private String bookTypeNumber;
    private String currencyNumber;
    /**
     * Starts empty so the map always has a list. A null array makes Arrays.asList throw.
     */
    private String[] cfitemNumbers = new String[0];
    private final List<String> selectors = new ArrayList<>(2);
    /**
     * Dimensions keep the order they were first set in. Setting a dimension again replaces its
     * members but keeps its place.
     */
    private final Map<String, Object> assgrp = new LinkedHashMap<>(4);
    private final List<String> groupBys = new ArrayList<>(4);

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public void setCfitemNumbers(String[] cfitemNumbers) {
        this.cfitemNumbers = cfitemNumbers;
    }

    public void addSelector(String selector) {
        selectors.add(selector);
    }

    public void setAssgrp(String dim, Object members) {
        assgrp.put(dim, members);
    }

    public Map<String, Object> getAssgrp() {
        return assgrp;
    }

    public void addGroupBy(String field) {
        groupBys.add(field);
    }

    /**
     * The query as the ledger's cash-flow service takes it.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(16);
        map.put("org", orgNumber);
        map.put("period", periodNumber);
        map.put("booktype", bookTypeNumber);
        map.put("currency", currencyNumber);
        // A view of the array, so later changes to the array show in the map.
        map.put("cfitems", Arrays.asList(cfitemNumbers));
        // The lists and the map go in as themselves, not copies. Adding after toMap changes a map
        // already handed out.
        map.put("selectors", selectors);
        map.put("assgrp", assgrp);
        map.put("groupbys", groupBys);
        return map;
    }

    @Override
    public String toString() {
        // Same content and order as toMap.
        return toMap().toString();
    }
}

/*
 * Holds the organization, book type, period, currency and auxiliary-dimension set that cash-flow
 * formulas share, and compares them by value. Two formulas with the same five values therefore
 * land on the same key and can be answered by one ledger query. All fields are set once in the
 * constructor and only read afterwards.
 */
package kd.fi.bcm.business.model;

import java.util.Objects;
import java.util.Set;

/**
 * What cash-flow formulas share when they are read in one query of the ledger: organization, book
 * type, period (yyyymm), currency and the auxiliary dimensions they float on. Equal parameters
 * are one query.
 */
public class CashflowCommonParam {

    private final String orgNumber;
    private final String bookTypeNumber;
    private final String periodNumber;
    private final String currencyNumber;
    /**
     * The caller's set is kept as given, not copied. Set equality ignores order, so {a,b} and
     * {b,a} give equal parameters. The set must not change while the object is a map key, or its
     * hash moves.
     */
    private final Set<String> asstSet;

    public CashflowCommonParam(String orgNumber, String bookTypeNumber, String periodNumber, String currencyNumber,
            Set<String> asstSet) {
        this.orgNumber = orgNumber;
        this.bookTypeNumber = bookTypeNumber;
        this.periodNumber = periodNumber;
        this.currencyNumber = currencyNumber;
        this.asstSet = asstSet;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public Set<String> getAsstSet() {
        return asstSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CashflowCommonParam)) {
            return false;
        }
        CashflowCommonParam that = (CashflowCommonParam) o;
        // Every field must match, and null equals only null. For example, the same org and period
        // with another currency is a separate query.
        return Objects.equals(orgNumber, that.orgNumber) && Objects.equals(bookTypeNumber, that.bookTypeNumber)
                && Objects.equals(periodNumber, that.periodNumber) && Objects.equals(currencyNumber, that.currencyNumber)
                && Objects.equals(asstSet, that.asstSet);
    }

    @Override
    public int hashCode() {
        // This hashes exactly the fields that equals compares, so equal parameters always share a
        // hash.
        return Objects.hash(orgNumber, bookTypeNumber, periodNumber, currencyNumber, asstSet);
    }
}

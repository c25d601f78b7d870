/*
 * Holds the shared data the exchange-rate form tests build on. store resets StandIn and seeds
 * model M1, three currencies, four leaf currency members, and an account tree of one non-leaf
 * parent and two leaf rate accounts, keeping handles in static fields. rate adds one
 * bd_exrate_tree row. Each field is null until store runs and is replaced on every call, so tests
 * call store first in setUp.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.math.BigDecimal;
import java.sql.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.StandIn;

/** The model, currencies, rate accounts and rates the exchange-rate forms read. */
final class RateForms {

    static DynamicObject model;
    static DynamicObject usd;
    static DynamicObject cny;
    static DynamicObject hkd;
    static DynamicObject endRate;
    static DynamicObject avgRate;

    private RateForms() {
    }

    static void store() {
        // Reset first, so each test starts from only the rows seeded here and in its own setUp.
        StandIn.reset();
        model = StandIn.row("bcm_model", "number", "M1");
        usd = StandIn.row("bd_currency", "number", "USD", "name", "US Dollar");
        cny = StandIn.row("bd_currency", "number", "CNY", "name", "Yuan");
        hkd = StandIn.row("bd_currency", "number", "HKD", "name", "HK Dollar");
        for (String number : new String[] {"USD", "CNY", "HKD", "EC"}) {
            StandIn.row("bcm_currencymembertree", "model", model, "number", number, "isleaf", true);
        }
        // Parent node (isleaf false, dseq 1), which the single-member picker refuses.
        StandIn.row("bcm_accountmembertree", "model", model, "number", "ExchangeRate", "name", "Rates", "isleaf", false,
                "iscaltype", false, "dseq", 1);
        // Leaf, non-calculated account with dseq 2; the picker returns it and the mapping tests
        // use it as the already-mapped account.
        endRate = StandIn.row("bcm_accountmembertree", "model", model, "number", "EndRate", "name", "Closing rate",
                "longnumber", "Account!ExchangeRate!EndRate", "isleaf", true, "iscaltype", false, "dseq", 2);
        // Leaf but calculated (iscaltype true), so the picker refuses it even though it is a
        // detail node.
        avgRate = StandIn.row("bcm_accountmembertree", "model", model, "number", "AvgRate", "name", "Average rate",
                "longnumber", "Account!ExchangeRate!AvgRate", "isleaf", true, "iscaltype", true, "dseq", 3);
    }

    /**
     * Stores an enabled rate of table from currency from into to, effective on date (Date.valueOf
     * format, yyyy-mm-dd), with value parsed as an exact BigDecimal, e.g. "7.10".
     */
    static DynamicObject rate(long table, DynamicObject from, DynamicObject to, String date, String value) {
        return StandIn.row("bd_exrate_tree", "exctable", table, "enable", "1", "orgcur", from, "cur", to,
                "effectdate", Date.valueOf(date), "excval", new BigDecimal(value));
    }
}

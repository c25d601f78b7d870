/*
 * Builds the shared data for the batch-operation task tests. Each new instance resets the seeded
 * data, then seeds the model, five system dimensions, the org and IC trees, single process,
 * account and currency members, the version and a coding rule, so constructing one gives a test
 * fresh state. adjust and data then add adjustments and their rows, which refer to these members
 * by number.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import static kd.fi.bcm.common.StandIn.row;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.StandIn;

/**
 * Model M1 (owned by user 1) with the org tree Group -> Sub1 -> A, B and Group -> C, the relational process ERAdj,
 * version Actual/FY2025/M01 and a coding rule for adjustments; audited adjustments made at Group.
 */
class ShareFixture {

    /**
     * model and orgs are package-visible so that tests can seed more rows against them, such as
     * period M02; orgs are keyed by number.
     */
    final DynamicObject model;
    final Map<String, DynamicObject> orgs = new HashMap<>();
    /**
     * IC members are keyed by number too. Their numbers A, B and C repeat the org numbers, but
     * they are separate rows with ids 71 to 73.
     */
    private final Map<String, DynamicObject> ics = new HashMap<>();
    private final DynamicObject scenario;
    private final DynamicObject year;
    private final DynamicObject period;
    private final DynamicObject process;
    private final DynamicObject account;
    private final DynamicObject currency;

    ShareFixture() {
        StandIn.reset();
        model = row("bcm_model", "id", 1L, "number", "M1", "creator", 1L);
        DynamicObject entityDim = dim(101L, "Entity", "entity", "bcm_entitymembertree");
        DynamicObject processDim = dim(102L, "Process", "process", "bcm_processmembertree");
        DynamicObject accountDim = dim(106L, "Account", "account", "bcm_accountmembertree");
        DynamicObject icDim = dim(109L, "InternalCompany", "internalcompany", "bcm_icmembertree");
        DynamicObject currencyDim = dim(105L, "Currency", "currency", "bcm_currencymembertree");
        // Order matters: member reads the parent's longnumber, so Sub1 is seeded before A and B,
        // and Group before both Sub1 and C.
        member(orgs, "bcm_entitymembertree", 10L, "Group", entityDim, null);
        member(orgs, "bcm_entitymembertree", 13L, "Sub1", entityDim, orgs.get("Group"));
        member(orgs, "bcm_entitymembertree", 11L, "A", entityDim, orgs.get("Sub1"));
        member(orgs, "bcm_entitymembertree", 14L, "B", entityDim, orgs.get("Sub1"));
        member(orgs, "bcm_entitymembertree", 12L, "C", entityDim, orgs.get("Group"));
        member(ics, "bcm_icmembertree", 71L, "A", icDim, null);
        member(ics, "bcm_icmembertree", 72L, "B", icDim, null);
        member(ics, "bcm_icmembertree", 73L, "C", icDim, null);
        process = row("bcm_processmembertree", "id", 20L, "number", "ERAdj", "name", "ERAdj", "dimension", processDim, "model", model);
        account = row("bcm_accountmembertree", "id", 52L, "number", "2001", "name", "Loans", "dimension", accountDim, "model", model);
        currency = row("bcm_currencymembertree", "id", 41L, "number", "CNY", "name", "CNY", "dimension", currencyDim, "model", model);
        scenario = row("bcm_scenemembertree", "id", 2L, "number", "Actual", "model", model);
        year = row("bcm_fymembertree", "id", 3L, "number", "FY2025", "model", model);
        period = row("bcm_periodmembertree", "id", 4L, "number", "M01", "model", model);
        // A coding rule for bcm_rptadjust with prefix "SHR-", length 3 and serial 0.
        row("bos_coderule", "bizobject", "bcm_rptadjust", "prefix", "SHR-", "length", 3, "serial", 0L);
    }

    /**
     * dseq is the id minus 100, so the currency dimension, 105, gets 5.
     */
    private DynamicObject dim(long id, String number, String field, String memberModel) {
        return row("bcm_dimension", "id", id, "number", number, "shortnumber", number, "fieldmapped", field,
                "issysdimension", true, "membermodel", memberModel, "dseq", (int) (id - 100), "model", model);
    }

    private void member(Map<String, DynamicObject> into, String entity, long id, String number, DynamicObject dim, DynamicObject parent) {
        // The long number chains ancestors with "!", so A under Sub1 under Group becomes
        // Group!Sub1!A.
        String longNumber = parent == null ? number : parent.getString("longnumber") + "!" + number;
        into.put(number, row(entity, "id", id, "number", number, "name", number, "longnumber", longNumber, "storagetype", "1",
                "dimension", dim, "parent", parent, "model", model));
    }

    DynamicObject adjust(long id, String number, String processNum) {
        // process is stored as a number string, not a member row. Every adjustment has status D,
        // entrysource "0", sourcetype 0, header org Group, the fixture's version and an empty
        // shareentry collection.
        return row("bcm_rptadjust", "id", id, "number", number, "status", "D", "process", processNum, "entrysource", "0", "sourcetype", 0,
                "entity", orgs.get("Group"), "scenario", scenario, "year", year, "period", period, "model", model,
                "shareentry", new DynamicObjectCollection());
    }

    void data(long id, DynamicObject adjust, String group, String org, String ic, String money) {
        // dseq is the last digit of the id, so 601 gives "1". merge is Group, olaporg is Sub1, and
        // the money is parsed from text, so "-100" stays negative.
        row("bcm_rptadjustdata", "id", id, "adjust", adjust, "groupnum", group, "dseq", String.valueOf(id % 10), "isdefaultcurrency", true,
                "entity", orgs.get(org), "internalcompany", ics.get(ic), "process", process, "account", account, "currency", currency, "merge", orgs.get("Group"),
                "olaporg", "Sub1", "summoney", new BigDecimal(money));
    }
}

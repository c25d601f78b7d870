/*
 * Builds, through StandIn.row, one model with its dimensions, an entity tree G over the trading
 * orgs A and B, and intercompany template 601, whose seller, buyer and merge-node models share the
 * fields DOC, AMT and DIFF. load starts with StandIn.reset, so the test classes call it from
 * @BeforeEach before they add rows of their own. tradeRow then adds trade data that names the
 * members load created by number. The id constants tie the two together: tests pass them as ids in
 * merge and report parameters.
 */
package kd.fi.bcm.business.innertrade.report;

import static kd.fi.bcm.common.StandIn.row;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.StandIn;

/**
 * One model with a group G over two orgs A and B that trade with each other, and one
 * intercompany template 601 (catalog IntrTrade): seller model S1, buyer model P1, merge node MG;
 * fields of MG: DOC (text, join key, unique, required), AMT (number, unique) and
 * DIFF = seller.AMT - buyer.AMT.
 */
final class IntrFixture {

    /**
     * Ids of the model, the template and the scenario, year, period and currency members. Tests
     * hand these to the helpers as ids, while tradeRow names the same members by number (M1,
     * Actual, FY2025, M01, CNY).
     */
    static final long MODEL = 1L;
    static final long TMPL = 601L;
    static final long SCENE = 2L;
    static final long YEAR = 3L;
    static final long PERIOD = 4L;
    static final long CNY = 41L;
    /**
     * G is the parent entity, and A and B are its two leaf orgs.
     */
    static final long G = 10L;
    static final long A = 11L;
    static final long B = 12L;

    private IntrFixture() {
    }

    static void load() {
        // Runs before any row is built, once per test through the callers' @BeforeEach.
        StandIn.reset();
        DynamicObject model = row("bcm_model", "id", MODEL, "number", "M1", "shownumber", "M1");
        // Dimension ids 101 to 107 are kept apart from member ids. Each dimension row names its
        // member entity, so Entity points at bcm_entitymembertree.
        DynamicObject entityDim = dim(101L, "Entity", "bcm_entitymembertree", model);
        DynamicObject icDim = dim(107L, "InternalCompany", "bcm_icmembertree", model);
        DynamicObject currencyDim = dim(105L, "Currency", "bcm_currencymembertree", model);
        DynamicObject cny = row("bcm_currencymembertree", "id", CNY, "number", "CNY", "name", "CNY", "longnumber", "CNY",
                "dimension", currencyDim, "model", model);
        row("bcm_scenemembertree", "id", SCENE, "number", "Actual", "name", "Actual", "longnumber", "Actual",
                "dimension", dim(102L, "Scenario", "bcm_scenemembertree", model), "model", model);
        row("bcm_fymembertree", "id", YEAR, "number", "FY2025", "name", "FY2025", "longnumber", "FY2025",
                "dimension", dim(103L, "Year", "bcm_fymembertree", model), "model", model);
        row("bcm_periodmembertree", "id", PERIOD, "number", "M01", "name", "M01", "longnumber", "M01",
                "dimension", dim(104L, "Period", "bcm_periodmembertree", model), "model", model);
        // G is built first because A and B take it as their parent. Their long numbers G!A and G!B
        // put '!' between levels, the same form the common-parent test passes to IntrEntityHelper.
        DynamicObject g = org(G, "G", "G", false, null, entityDim, cny, model);
        org(A, "A", "G!A", true, g, entityDim, cny, model);
        org(B, "B", "G!B", true, g, entityDim, cny, model);
        // The internal-company members carry the same numbers as the orgs, so a trade row's
        // internalcompany (B for A's sale) names the counterparty.
        row("bcm_icmembertree", "id", 111L, "number", "A", "name", "A", "longnumber", "A", "dimension", icDim, "model", model);
        row("bcm_icmembertree", "id", 112L, "number", "B", "name", "B", "longnumber", "B", "dimension", icDim, "model", model);

        // Seller S1, buyer P1 and merge node MG all belong to extension group IC, the value
        // tradeRow writes into extendsgroup.
        DynamicObject group = row("bcm_extendsgroup", "id", 200L, "number", "IC");
        DynamicObject seller = row("bcm_extendsmodel", "id", 201L, "number", "S1", "model", model, "extendsgroup", group);
        DynamicObject buyer = row("bcm_extendsmodel", "id", 202L, "number", "P1", "model", model, "extendsgroup", group);
        DynamicObject merge = row("bcm_extendsmodel", "id", 203L, "number", "MG", "model", model, "extendsgroup", group);
        // DOC, AMT and DIFF live in the columns txtext1, numext1 and numext2 that tradeRow fills.
        // DOC has datatype "3", while AMT and DIFF share "2".
        DynamicObject doc = row("bcm_structofextend", "id", 301L, "number", "DOC", "name", "Doc no", "fieldmapped", "txtext1",
                "datatype", "3", "exchange", "0", "enumitem", null, "model", model);
        DynamicObject amt = row("bcm_structofextend", "id", 302L, "number", "AMT", "name", "Amount", "fieldmapped", "numext1",
                "datatype", "2", "exchange", "0", "enumitem", null, "model", model);
        DynamicObject diff = row("bcm_structofextend", "id", 303L, "number", "DIFF", "name", "Difference", "fieldmapped", "numext2",
                "datatype", "2", "exchange", "0", "enumitem", null, "model", model);
        // Only the seller and buyer models get field rows here. Each has DOC required and unique,
        // and AMT unique but optional; DIFF exists only on the merge node.
        for (DynamicObject extModel : Arrays.asList(seller, buyer)) {
            row("bcm_extmodelfield", "extmodelid", extModel.getLong("id"), "extfield", doc, "isnecessary", true, "uniquecheck", true);
            row("bcm_extmodelfield", "extmodelid", extModel.getLong("id"), "extfield", amt, "isnecessary", false, "uniquecheck", true);
        }
        // Template entries for MG come in the order DOC, AMT, DIFF. Only DOC is flagged as the
        // join key, and only DIFF has a formula.
        DynamicObjectCollection fields = new DynamicObjectCollection();
        fields.add(field(1, row("bcm_extmodelfield", "extmodelid", 203L, "extfield", doc, "isnecessary", true, "uniquecheck", true),
                true, null));
        fields.add(field(2, row("bcm_extmodelfield", "extmodelid", 203L, "extfield", amt, "isnecessary", false, "uniquecheck", true),
                false, null));
        fields.add(field(3, row("bcm_extmodelfield", "extmodelid", 203L, "extfield", diff, "isnecessary", false, "uniquecheck", false),
                false, "seller.AMT - buyer.AMT"));
        row("bcm_papertemplatecatalog", "id", 501L, "number", "IntrTrade", "model", model);
        // The template ties seller, purchaser and merge node to catalog 501 (IntrTrade), and its
        // group field holds its own id, 601.
        row("bcm_papertemplate", "id", TMPL, "number", "T1", "name", "Trade", "model", model, "group", TMPL,
                "templatecatalog", 501L, "areapoint", "A3:F20", "usage", "1", "status", "1", "versionnumber", 1,
                "effectivedate", new Date(0L), "seller", seller, "purchaser", buyer, "mergenode", merge,
                "papertemplatefield", fields);
    }

    /** A row of a seller's or buyer's own data (process IRpt). */
    static DynamicObject tradeRow(String dataModel, String org, String ic, String docNo, String amount) {
        // Writes the dimensions as member numbers, sets entity to the org itself, and leaves
        // numext2 (DIFF) and sid null. The amount goes through new BigDecimal, so "100" becomes
        // 100 and a non-numeric string throws NumberFormatException. docNo may be null, which the
        // required-field check test relies on.
        return row("bcm_extenddata_bus", "modelnumber", "M1", "datamodel", dataModel, "extendsgroup", "IC", "org", org,
                "scenario", "Actual", "year", "FY2025", "period", "M01", "currency", "CNY", "process", "IRpt",
                "audittrail", "EntityInput", "entity", org, "internalcompany", ic, "txtext1", docNo,
                "numext1", new BigDecimal(amount), "numext2", null, "sid", null);
    }

    /**
     * The name repeats the number, and fieldmapped is its lower case, so "Period" gives "period".
     */
    private static DynamicObject dim(long id, String number, String memberModel, DynamicObject model) {
        return row("bcm_dimension", "id", id, "number", number, "name", number, "membermodel", memberModel,
                "fieldmapped", number.toLowerCase(), "model", model);
    }

    /**
     * Every org is an inner org without an exchange rate and is named after its number, so A
     * becomes "A Co". Leaf flag and parent come from the caller.
     */
    private static DynamicObject org(long id, String number, String longNumber, boolean leaf, DynamicObject parent,
            DynamicObject dim, DynamicObject currency, DynamicObject model) {
        return row("bcm_entitymembertree", "id", id, "number", number, "name", number + " Co", "longnumber", longNumber,
                "storagetype", "1", "isleaf", leaf, "isinnerorg", true, "isexchangerate", false, "parent", parent,
                "currency", currency, "dimension", dim, "model", model);
    }

    /**
     * Builds one template entry. joinKey is stored as ismerge and executeseq copies seq, so DOC,
     * AMT and DIFF get 1, 2 and 3 for both; no dimension field is set.
     */
    private static DynamicObject field(int seq, DynamicObject extModelField, boolean joinKey, String formula) {
        DynamicObject entry = new DynamicObject("papertemplatefield");
        entry.set("seq", seq);
        entry.set("extmodelfield", extModelField);
        entry.set("dimmodelfield", null);
        entry.set("ismerge", joinKey);
        entry.set("formula", formula);
        entry.set("executeseq", seq);
        return entry;
    }
}

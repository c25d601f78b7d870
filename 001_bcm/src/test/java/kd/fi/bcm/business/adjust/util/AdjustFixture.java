/*
 * Builds the model, dimensions, members and adjustments that AdjustOperationHelperTest saves and
 * checks, all as StandIn rows read back through MemoryStore. model must run first, because member,
 * dimension, adjust and data all reference bcm_model 1 and other members through ref. ref looks
 * rows up at the moment it is called. adjust and data each add one head or one entry row on top of
 * that model.
 */
package kd.fi.bcm.business.adjust.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;

/**
 * Model M1 (id 1, owned by user 1) with Entity, Account, Process and Currency dimensions: orgs
 * Group(40) > A(41), B(42); accounts 1001(81), 2001(82); processes EIRpt(71), ERAdj(72); CNY(61);
 * scenario Actual(11), year FY2024(21), period M_M06(31).
 */
final class AdjustFixture {

    /**
     * Private so the class is used only through its static builders.
     */
    private AdjustFixture() {
    }

    /**
     * Returns the row already stored under that entity and id, so a referenced row must be created
     * before the call that refers to it.
     */
    static DynamicObject ref(String entity, long id) {
        return MemoryStore.get(entity, id);
    }

    /**
     * name repeats number, and every member is storage type 1 in model 1 with currency CNY (61);
     * parent is stored as given, 0L for a root or the parent's id.
     */
    private static void member(String entity, long id, String number, String longNumber, Object parent) {
        StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", longNumber, "storagetype", "1",
                "model", ref("bcm_model", 1L), "parent", parent, "currency", ref("bcm_currencymembertree", 61L));
    }

    /**
     * shortnumber is the first letter of number, for example E for Entity; dseq sets the
     * dimension's position from 1 to 4.
     */
    private static void dimension(long id, String number, String field, String entity, int dseq) {
        StandIn.row("bcm_dimension", "id", id, "number", number, "shortnumber", number.substring(0, 1), "fieldmapped", field,
                "membermodel", entity, "issysdimension", true, "dseq", dseq, "model", ref("bcm_model", 1L));
    }

    /**
     * The currency member is created before any other member, and A and B hang under Group (40)
     * through both parent and the longnumbers Group!A and Group!B.
     */
    static void model() {
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "creator", 1L);
        dimension(501, "Entity", "entity", "bcm_entitymembertree", 1);
        dimension(502, "Account", "account", "bcm_accountmembertree", 2);
        dimension(503, "Process", "process", "bcm_processmembertree", 3);
        dimension(504, "Currency", "currency", "bcm_currencymembertree", 4);
        member("bcm_currencymembertree", 61, "CNY", "CNY", 0L);
        member("bcm_scenemembertree", 11, "Actual", "Actual", 0L);
        member("bcm_fymembertree", 21, "FY2024", "FY2024", 0L);
        member("bcm_periodmembertree", 31, "M_M06", "M_M06", 0L);
        member("bcm_processmembertree", 71, "EIRpt", "EIRpt", 0L);
        member("bcm_processmembertree", 72, "ERAdj", "ERAdj", 0L);
        member("bcm_accountmembertree", 81, "1001", "1001", 0L);
        member("bcm_accountmembertree", 82, "2001", "2001", 0L);
        member("bcm_entitymembertree", 40, "Group", "Group", 0L);
        member("bcm_entitymembertree", 41, "A", "Group!A", 40L);
        member("bcm_entitymembertree", 42, "B", "Group!B", 40L);
    }

    /**
     * Every head uses process EIRpt (71), scenario Actual, FY2024, M_M06, status D and entry
     * source 0, with empty share and member entry collections; only id, number, org and
     * linkcreatetype vary.
     */
    static DynamicObject adjust(long id, String number, long org, String linkCreateType) {
        return StandIn.row("bcm_rptadjust", "id", id, "number", number, "model", ref("bcm_model", 1L),
                "entity", ref("bcm_entitymembertree", org), "process", ref("bcm_processmembertree", 71L),
                "scenario", ref("bcm_scenemembertree", 11L), "year", ref("bcm_fymembertree", 21L), "period", ref("bcm_periodmembertree", 31L),
                "status", "D", "entrysource", "0", "multiplecurrency", false, "linkcreatetype", linkCreateType,
                "shareentry", new DynamicObjectCollection(), "commembentry", new DynamicObjectCollection());
    }

    static DynamicObject data(long id, long adjust, String dseq, long org, Object account, String debit, String credit) {
        BigDecimal dr = debit == null ? null : new BigDecimal(debit);
        // debit and credit are text parsed to BigDecimal or left null; summoney is debit minus
        // credit with null taken as zero, so ("100", null) gives 100 and (null, "100") gives -100.
        BigDecimal cr = credit == null ? null : new BigDecimal(credit);
        // Every row goes to group G1 with merge equal to its own org; olaporg is A for org 41 and
        // B for any other id.
        return StandIn.row("bcm_rptadjustdata", "id", id, "adjust", adjust, "groupnum", "G1", "dseq", dseq, "showseq", 1,
                "isdefaultcurrency", "1", "entrysource", 1, "entity", ref("bcm_entitymembertree", org), "merge", ref("bcm_entitymembertree", org),
                "account", account, "process", ref("bcm_processmembertree", 71L), "currency", ref("bcm_currencymembertree", 61L),
                "olaporg", org == 41L ? "A" : "B", "debit", dr, "credit", cr,
                "summoney", (dr == null ? BigDecimal.ZERO : dr).subtract(cr == null ? BigDecimal.ZERO : cr));
    }
}

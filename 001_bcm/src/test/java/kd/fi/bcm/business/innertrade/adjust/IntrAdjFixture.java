/*
 * Builds the shared model data for the inner-trade adjustment tests, with rows made by StandIn.row
 * and read back through MemoryStore.get. model() creates M1 with eight system dimensions, members,
 * inner orgs, accounts, IC members and a code rule. template() then adds the IC data model,
 * template IT01, its assignment to Group and setting S01, and icRow() and report() add stored IC
 * rows and IC reports. template(), icRow() and report() refer to rows made earlier through ref(),
 * so model() has to run first and template() before report().
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;

/**
 * Model M1 (id 1) with orgs Group(40) > A(41), B(42) and Group2(45) > C(46), IC members A, B, C,
 * ICNone; accounts 1122 receivable(81), 2202 payable(82), 6711 difference(85); process EIT(73);
 * CNY(61), Actual(11), FY2024(21), M06(31). Template IT01(301) reads the merge-node data ICM
 * with fields INTR_001 (business type), SAMT (seller amount, 902) and BAMT (buyer amount, 903);
 * it is assigned to Group only; setting S01(701) for business type SALE debits BAMT to the buyer's payable, credits SAMT to
 * the seller's receivable and balances on 6711 (Bn()).
 */
final class IntrAdjFixture {

    private IntrAdjFixture() {
    }

    static DynamicObject ref(String entity, long id) {
        return MemoryStore.get(entity, id);
    }

    /**
     * more holds field/value pairs that are set over the defaults, for example org() replacing
     * longnumber with "Group!A". The row is then put into MemoryStore again so the stored row
     * carries those fields.
     */
    private static void member(String entity, long id, String number, long parent, Object... more) {
        DynamicObject row = StandIn.row(entity, "id", id, "number", number, "name", number, "longnumber", number,
                "storagetype", "1", "model", ref("bcm_model", 1L), "parent", parent);
        for (int i = 0; i < more.length; i += 2) {
            row.set((String) more[i], more[i + 1]);
        }
        MemoryStore.put(entity, row);
    }

    private static void org(long id, String number, String longNumber, long parent, boolean leaf) {
        // Every org is an inner org with currency CNY(61), so the currency member has to exist
        // before any org() call.
        member("bcm_entitymembertree", id, number, parent, "longnumber", longNumber, "isleaf", leaf, "isinnerorg", true,
                "isexchangerate", false, "currency", ref("bcm_currencymembertree", 61L));
    }

    private static void dimension(long id, String number, String field, String entity) {
        // The short number is the first two letters, for example "En" for Entity, so a number
        // shorter than two characters would fail; dseq is the id itself, 501 to 508.
        StandIn.row("bcm_dimension", "id", id, "number", number, "shortnumber", number.substring(0, 2), "fieldmapped", field,
                "membermodel", entity, "issysdimension", true, "dseq", (int) id, "model", ref("bcm_model", 1L));
    }

    static void model() {
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1", "name", "M1", "isspptdatasort", false,
                "isspptmultrule", false);
        dimension(501, "Entity", "entity", "bcm_entitymembertree");
        dimension(502, "Account", "account", "bcm_accountmembertree");
        dimension(503, "Process", "process", "bcm_processmembertree");
        dimension(504, "Currency", "currency", "bcm_currencymembertree");
        dimension(505, "InternalCompany", "internalcompany", "bcm_icmembertree");
        dimension(506, "Scenario", "scenario", "bcm_scenemembertree");
        dimension(507, "Year", "year", "bcm_fymembertree");
        dimension(508, "Period", "period", "bcm_periodmembertree");
        // The currency comes before the orgs because org() reads member 61 through ref().
        member("bcm_currencymembertree", 61, "CNY", 0L);
        member("bcm_scenemembertree", 11, "Actual", 0L);
        member("bcm_fymembertree", 21, "FY2024", 0L);
        member("bcm_periodmembertree", 31, "M06", 0L);
        member("bcm_processmembertree", 73, "EIT", 0L);
        // Only 2202 gets drcrdirect "2"; 1122 and 6711 get "1".
        account(81, "1122", "1");
        account(82, "2202", "2");
        account(85, "6711", "1");
        org(40, "Group", "Group", 0L, false);
        org(41, "A", "Group!A", 40L, true);
        org(42, "B", "Group!B", 40L, true);
        org(45, "Group2", "Group2", 0L, false);
        org(46, "C", "Group2!C", 45L, true);
        member("bcm_icmembertree", 91, "A", 0L);
        member("bcm_icmembertree", 92, "B", 0L);
        member("bcm_icmembertree", 93, "C", 0L);
        member("bcm_icmembertree", 94, "ICNone", 0L);
        // The code rule for bcm_rptadjust gives prefix "IC-", length 3 and serial 0.
        StandIn.row("bos_coderule", "bizobject", "bcm_rptadjust", "prefix", "IC-", "length", 3, "serial", 0L);
    }

    private static void account(long id, String number, String drcrdirect) {
        // Each account carries an accountpart with isaccountoffset set to true.
        DynamicObject part = new DynamicObject("accountpart");
        part.set("isaccountoffset", true);
        member("bcm_accountmembertree", id, number, 0L, "drcrdirect", drcrdirect, "accountpart", part);
    }

    /** Template IT01 over merge-node data ICM and the setting S01 of business type SALE. */
    static void template() {
        // The group and the data model come first because ICM and the template read them through
        // ref().
        StandIn.row("bcm_extendsgroup", "id", 360L, "number", "EG1");
        StandIn.row("bcm_extendsmodel", "id", 350L, "number", "ICM", "model", ref("bcm_model", 1L),
                "extendsgroup", ref("bcm_extendsgroup", 360L));
        DynamicObjectCollection fields = new DynamicObjectCollection();
        // The fields get ids 901 to 903 and their model fields 1001 to 1003, and their columns
        // text1, amount1 and amount2 are the ones icRow() fills.
        extField(fields, 901, "INTR_001", "text1", "1");
        extField(fields, 902, "SAMT", "amount1", "2");
        extField(fields, 903, "BAMT", "amount2", "2");
        StandIn.row("bcm_papertemplatecatalog", "id", 340L, "number", "IntrTrade", "model", ref("bcm_model", 1L));
        StandIn.row("bcm_papertemplate", "id", 301L, "number", "IT01", "name", "Sales IC", "usage", "1",
                "model", ref("bcm_model", 1L), "mergenode", ref("bcm_extendsmodel", 350L), "papertemplatefield", fields,
                "templatecatalog", ref("bcm_papertemplatecatalog", 340L), "status", "1", "group", 301L, "versionnumber", 1,
                "effectivedate", java.sql.Date.valueOf("2024-01-01"));
        // The template is assigned only to Group(40), so Group2's org C has no assignment.
        StandIn.row("bcm_templateassignrecord", "model", ref("bcm_model", 1L), "template", ref("bcm_papertemplate", 301L),
                "entity", ref("bcm_entitymembertree", 40L), "range", 10, "isexcept", "0");
        DynamicObjectCollection entries = new DynamicObjectCollection();
        // Entry 1 debits BAMT (903) to 2202 with entity buyer and opcompany seller, entry 2
        // credits SAMT (902) to 1122 with entity seller, and entry 3 debits Bn() to 6711.
        entries.add(settingEntry(1, 82, "2202", "1", "2", "903", ""));
        entries.add(settingEntry(2, 81, "1122", "2", "1", "", "902"));
        entries.add(settingEntry(3, 85, "6711", "2", "1", "Bn()", ""));
        StandIn.row("bcm_adjsetting", "id", 701L, "number", "S01", "name", "IC sales", "model", ref("bcm_model", 1L),
                "templateid", 301L, "status", "1", "businesstype", "SALE", "journaltype", "1",
                "process", ref("bcm_processmembertree", 73L), "islinkage", 2, "adjustcatalog", 0L, "description", "",
                "entryentity", entries);
    }

    private static void extField(DynamicObjectCollection fields, long id, String number, String column, String dataType) {
        StandIn.row("bcm_structofextend", "id", id, "number", number, "name", number, "fieldmapped", column, "datatype", dataType,
                "model", ref("bcm_model", 1L));
        StandIn.row("bcm_extmodelfield", "id", id + 100, "extfield", ref("bcm_structofextend", id), "isnecessary", false,
                "uniquecheck", false);
        DynamicObject field = new DynamicObject("papertemplatefield");
        // seq counts the fields already added, so the three fields get 1, 2 and 3 in call order.
        field.set("seq", fields.size() + 1);
        field.set("extmodelfield", ref("bcm_extmodelfield", id + 100));
        field.set("formula", "");
        field.set("executeseq", 0);
        field.set("ismerge", false);
        fields.add(field);
    }

    /** entity/opcompany: "1" buyer, "2" seller. */
    private static DynamicObject settingEntry(int seq, long account, String accountNum, String entity, String opcompany,
            String debit, String credit) {
        // The account row is built here rather than read from the store and holds only the id and
        // number.
        DynamicObject accountRow = new DynamicObject("bcm_accountmembertree");
        accountRow.set("id", account);
        accountRow.set("number", accountNum);
        DynamicObject entry = new DynamicObject("entryentity");
        // Entry ids are 7100 plus seq, 7101 to 7103, and mycompany is "3" for every entry.
        entry.set("id", 7100L + seq);
        entry.set("seq", seq);
        entry.set("accountdyn", accountRow);
        entry.set("accountclasstype", "bcm_accountmembertree");
        entry.set("entity", entity);
        entry.set("mycompany", "3");
        entry.set("opcompany", opcompany);
        entry.set("debit", debit);
        entry.set("credit", credit);
        return entry;
    }

    /** One stored row of the IC report of the merge org: seller, buyer, business type, amounts. */
    static void icRow(String mergeOrg, String seller, String buyer, String businessType, String sellerAmount, String buyerAmount) {
        // Every row uses process ADJ and sid "AIT_1"; the seller goes into entity and the buyer
        // into internalcompany. The amounts are parsed from strings, so their scale is kept, for
        // example "100.00".
        StandIn.row("bcm_extenddata_bus", "modelnumber", "M1", "datamodel", "ICM", "extendsgroup", "EG1", "org", mergeOrg,
                "scenario", "Actual", "year", "FY2024", "period", "M06", "currency", "CNY", "process", "ADJ",
                "audittrail", "EntityInput", "entity", seller, "internalcompany", buyer, "text1", businessType,
                "amount1", new BigDecimal(sellerAmount), "amount2", new BigDecimal(buyerAmount), "sid", "AIT_1");
    }

    /** An IC report of template IT01 for the merge org. */
    static DynamicObject report(long id, long mergeOrg) {
        // The report points at the fixed members Actual, FY2024, M06 and CNY and at template IT01,
        // which template() must already have stored.
        return StandIn.row("bcm_intrreportentity", "id", id, "model", ref("bcm_model", 1L),
                "papertemplate", ref("bcm_papertemplate", 301L), "entity", ref("bcm_entitymembertree", mergeOrg),
                "scenario", ref("bcm_scenemembertree", 11L), "year", ref("bcm_fymembertree", 21L),
                "period", ref("bcm_periodmembertree", 31L), "currency", ref("bcm_currencymembertree", 61L));
    }
}

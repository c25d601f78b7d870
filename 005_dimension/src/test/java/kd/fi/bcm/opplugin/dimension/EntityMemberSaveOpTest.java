/*
 * Drives EntityMemberSaveOp through OperationServiceHelper.executeSave against an in-memory model
 * M1, then checks the stored rows and the OLAP members. Before every test, setUp rebuilds the same
 * store: four dimensions with ids 10 to 13, an entity tree Entity > G1 > A1, a currency root, a
 * process node TCF and an intercompany node ICEntity. Each test asserts the list of messages the
 * save returns; an empty list means the save went through.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bcm.common.StandIn;

class EntityMemberSaveOpTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        // Clears what earlier tests stored, so the ids and row order below are the same in every
        // test.
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 10L, "number", "Entity", "model", 1L);
        StandIn.row("bcm_dimension", "id", 11L, "number", "Currency", "model", 1L);
        StandIn.row("bcm_dimension", "id", 12L, "number", "Process", "model", 1L);
        StandIn.row("bcm_dimension", "id", 13L, "number", "InternalCompany", "model", 1L);
        // Long numbers chain the parent numbers with "!", and level counts from 1 at the root; new
        // rows are expected to follow both rules.
        StandIn.row("bcm_entitymembertree", "id", 100L, "number", "Entity", "longnumber", "Entity", "level", 1, "model", 1L, "dimension", 10L);
        StandIn.row("bcm_entitymembertree", "id", 101L, "number", "G1", "longnumber", "Entity!G1", "level", 2, "parent", 100L, "model", 1L, "dimension", 10L);
        StandIn.row("bcm_entitymembertree", "id", 102L, "number", "A1", "longnumber", "Entity!G1!A1", "level", 3, "isleaf", true, "parent", 101L, "model", 1L, "dimension", 10L);
        StandIn.row("bcm_currencymembertree", "id", 200L, "number", "Currency", "model", 1L, "dimension", 11L);
        StandIn.row("bcm_processmembertree", "id", 301L, "number", "TCF", "model", 1L, "dimension", 12L);
        // ICEntity starts as a leaf so the first test can see it lose that flag. Its long number
        // already holds the ICTotal prefix.
        StandIn.row("bcm_icmembertree", "id", 401L, "number", "ICEntity", "longnumber", "ICTotal!ICEntity", "isleaf", true, "model", 1L, "dimension", 13L);
    }

    /**
     * Builds an unsaved org of dimension 10 under the stored row with that id. The helper sets no
     * id and no name change records; tests add them where needed.
     */
    private DynamicObject org(String number, Object parentId) {
        DynamicObject org = new DynamicObject("bcm_entitymembertree");
        org.set("number", number);
        org.set("name", number + " Co");
        org.set("aggoprt", 1);
        org.set("model", model);
        org.set("dimension", 10L);
        org.set("parent", MemoryStore.get("bcm_entitymembertree", parentId));
        return org;
    }

    /**
     * Takes name/value pairs and returns a collection holding one row of that entry type. An odd
     * count fails on the last name.
     */
    private static DynamicObjectCollection entries(String entry, Object... nameValues) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        DynamicObject row = new DynamicObject(entry);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        rows.add(row);
        return rows;
    }

    /**
     * Returns the first stored row with that number, or null.
     */
    private static DynamicObject one(String entity, String number) {
        return MemoryStore.rows(entity).stream().filter(r -> number.equals(r.getString("number"))).findFirst().orElse(null);
    }

    @Test
    void aNewInnerOrgGetsItsCurrencyProcessIntercompanyAndCubeMembers() {
        DynamicObject usd = new DynamicObject("bd_currency");
        usd.set("number", "USD");
        usd.set("name", "US Dollar");
        DynamicObject b1 = org("B1", 101L);
        b1.set("isinnerorg", true);
        b1.set("namechangerds", entries("namechangerds", "nameeffdate", new Date()));
        b1.set("currencychangerds", entries("currencychangerds", "currencyrds", usd));

        assertEquals(Collections.emptyList(), OperationServiceHelper.executeSave(new EntityMemberSaveOp(), "bcm_entitymembertree", "save", b1));

        DynamicObject saved = one("bcm_entitymembertree", "B1");
        // G1 is at level 2, so B1 is expected at Entity!G1!B1 with level 3.
        assertEquals(Arrays.asList("Entity!G1!B1", 3), Arrays.asList(saved.getString("longnumber"), saved.getInt("level")));
        // The currency from B1's currency record is expected as a member under the Currency root
        // and under the process node TCF.
        assertEquals("Currency!USD", one("bcm_currencymembertree", "USD").getString("longnumber"));
        assertEquals("Process!TCF!USD", one("bcm_processmembertree", "USD").getString("longnumber"));
        // the process member is of the Process dimension (it looked up a dimension numbered "TCF" and got none)
        assertEquals(12L, one("bcm_processmember", "USD").getLong("dimension.id"));
        // B1's intercompany member hangs under ICEntity, whose leaf flag is expected to be
        // cleared.
        assertEquals("ICTotal!ICEntity!B1", one("bcm_icmembertree", "B1").getString("longnumber"));
        assertEquals(false, MemoryStore.get("bcm_icmembertree", 401L).getBoolean("isleaf"));
        Map<String, Map<String, String>> members = new OlapConnection("M1").getMembers();
        // The cube is expected to hold the org both by its number and as G1_B1.
        assertTrue(members.get("Entity").keySet().containsAll(Arrays.asList("B1", "G1_B1")));
        assertEquals("ICEntity", members.get("InternalCompany").get("B1"));
        assertEquals("TCF", members.get("Process").get("USD"));
    }

    @Test
    void anInnerAndOuterOrgThatStaysOuterKeepsItsIntercompanyMembers() {
        // Adds the ICOEntity root that an outer org needs; the last test shows the save is
        // rejected without it.
        StandIn.row("bcm_icmembertree", "id", 402L, "number", "ICOEntity", "longnumber", "ICTotal!ICOEntity", "isleaf", true, "model", 1L, "dimension", 13L);
        DynamicObject b2 = org("B2", 101L);
        b2.set("isinnerorg", true);
        b2.set("isouterorg", true);
        b2.set("namechangerds", entries("namechangerds", "nameeffdate", new Date()));
        assertEquals(Collections.emptyList(), OperationServiceHelper.executeSave(new EntityMemberSaveOp(), "bcm_entitymembertree", "save", b2));
        // Inner and outer together give one intercompany row per root, so two rows are numbered
        // B2.
        assertEquals(2L, MemoryStore.rows("bcm_icmembertree").stream().filter(r -> "B2".equals(r.getString("number"))).count());

        // the org is edited to be an outer organization only
        DynamicObject edit = org("B2", 101L);
        // Carrying the stored id makes this an edit, so the validator does not treat it as new.
        edit.set("id", one("bcm_entitymembertree", "B2").getLong("id"));
        edit.set("isinnerorg", false);
        edit.set("isouterorg", true);
        edit.set("namechangerds", entries("namechangerds", "nameeffdate", new Date()));
        assertEquals(Collections.emptyList(), OperationServiceHelper.executeSave(new EntityMemberSaveOp(), "bcm_entitymembertree", "save", edit));

        // Dropping the inner flag leaves both intercompany rows and the cube member in place.
        assertEquals(2L, MemoryStore.rows("bcm_icmembertree").stream().filter(r -> "B2".equals(r.getString("number"))).count());
        assertTrue(new OlapConnection("M1").getMembers().get("InternalCompany").containsKey("B2"));
    }

    @Test
    void anExpiryDateAndTheClearFlagArePushedDownToTheDescendants() {
        // the descendants were loaded with the fields of the independent-org branch, not the two it sets
        Date expiry = new Date();
        // G1 is taken from the store and saved again. As an existing row, it needs no name change
        // record.
        DynamicObject g1 = MemoryStore.get("bcm_entitymembertree", 101L);
        g1.set("model", model);
        g1.set("parent", MemoryStore.get("bcm_entitymembertree", 100L));
        g1.set("expdate", expiry);
        g1.set("isclearorg", true);

        assertEquals(Collections.emptyList(), OperationServiceHelper.executeSave(new EntityMemberSaveOp(), "bcm_entitymembertree", "save", g1));

        DynamicObject a1 = MemoryStore.get("bcm_entitymembertree", 102L);
        // A1 sits under G1 and is expected to take over both values.
        assertEquals(Arrays.asList(expiry, true), Arrays.asList(a1.getDate("expdate"), a1.getBoolean("isclearorg")));
    }

    @Test
    void rowsTheSaveCannotTakeAreRejected() {
        DynamicObject twin = org("A1", 101L);
        // Two messages come back in this order: the number clash from the member checks, then the
        // missing name record.
        assertEquals(Arrays.asList("编码“A1”已存在。", "请录入名称变更记录。"),
            OperationServiceHelper.executeSave(new EntityMemberSaveOp(), "bcm_entitymembertree", "save", twin));

        DynamicObject outer = org("C1", 101L);
        outer.set("isouterorg", true);
        outer.set("namechangerds", entries("namechangerds", "nameeffdate", new Date()));
        // Only the ICOEntity check fails: C1 is new but has its name record, and no ICOEntity node
        // was stored.
        assertEquals(Collections.singletonList("往来单位维度缺少成员ICOEntity。"),
            OperationServiceHelper.executeSave(new EntityMemberSaveOp(), "bcm_entitymembertree", "save", outer));

        DynamicObject elsewhere = org("D1", 101L);
        elsewhere.set("dimension", 11L);
        elsewhere.set("namechangerds", entries("namechangerds", "nameeffdate", new Date()));
        // D1 claims dimension 11 while its parent G1 is of dimension 10.
        assertEquals(Collections.singletonList("上级成员不在同一维度中。"),
            OperationServiceHelper.executeSave(new EntityMemberSaveOp(), "bcm_entitymembertree", "save", elsewhere));

        List<String> stored = MemoryStore.rows("bcm_entitymembertree").stream().map(r -> r.getString("number")).collect(Collectors.toList());
        // None of the rejected rows was stored; the three rows from setUp remain, in their order.
        assertEquals(Arrays.asList("Entity", "G1", "A1"), stored);
    }
}

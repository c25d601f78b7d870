/*
 * Checks SchemeContext, which loads a model's dimensions in dseq order and looks them up by short
 * number, mapped field or number. It also checks the property-based dimension members that resolve
 * to entity ids. setUp takes the script fixture's dimensions, sets Entity to dseq 1 and the
 * dimension with id 6 to dseq 3, and gives Entity its mapped field and member entity. It then adds
 * Account at dseq 2 with the highest id, so dseq order differs from id order.
 */
package kd.fi.bcm.business.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.scheme.model.PrefPropertyDimensionMember;
import kd.fi.bcm.business.scheme.model.SysPropertyDimensionMember;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.computing.ScriptFixture;

/**
 * Model M1 with the dimensions Entity (dseq 1, tree Group > (A, B > (B1, B2))), Account (dseq 2)
 * and InternalCompany (dseq 3).
 */
class SchemeContextTest {

    @BeforeEach
    void setUp() {
        ScriptFixture.setUp(Collections.emptyMap());
        DynamicObject entity = MemoryStore.get("bcm_dimension", 5L);
        entity.set("dseq", 1);
        entity.set("fieldmapped", "entity");
        entity.set("membermodel", "bcm_entitymembertree");
        MemoryStore.put("bcm_dimension", entity);
        DynamicObject ic = MemoryStore.get("bcm_dimension", 6L);
        ic.set("dseq", 3);
        MemoryStore.put("bcm_dimension", ic);
        StandIn.row("bcm_dimension", "id", 7L, "number", "Account", "shortnumber", "A", "dseq", 2, "fieldmapped", "account",
                "membermodel", "bcm_accountmembertree", "model", ScriptFixture.model);
    }

    @Test
    void dimensionsComeInDseqOrderAndResolveByKey() {
        SchemeContext ctx = new SchemeContext(1L, 3L);
        // Dseq 1, 2 and 3 give Entity, Account, InternalCompany.
        assertEquals("[Entity, Account, InternalCompany]", ctx.getDimensions().stream().map(Dimension::getNumber).collect(Collectors.toList()).toString());
        assertEquals("M1", ctx.getModelNumber());
        assertEquals(3L, ctx.getTemplateId());
        assertEquals("bcm_accountmembertree", ctx.getDimensionByShortNum("A").getEntity());
        assertEquals(5L, ctx.getDimensionByField("entity").getId());
        // Lookup by number matches "account" to Account (7), though the case differs.
        assertEquals(7L, ctx.getDimensionByNumber("account").getId());
    }

    @Test
    void aRemovedDimensionIsGoneFromEveryLookup() {
        SchemeContext ctx = new SchemeContext(1L);
        // removeIf returns true when a dimension was removed, and the short-number and field
        // lookups no longer find it.
        assertTrue(ctx.removeIf(d -> "Account".equals(d.getNumber())));
        assertNull(ctx.getDimensionByShortNum("A"));
        assertNull(ctx.getDimensionByField("account"));
        // A new context for the same model still has all three dimensions, so removal affects only
        // that one instance.
        assertEquals(3, new SchemeContext(1L).getDimensions().size());
    }

    @Test
    void propertyMembersResolveToTheMembersHoldingTheValue() {
        Dimension entity = new SchemeContext(1L).getDimensionByShortNum("E");
        // Property value tree All > North. Member A (11) is then given North in dpropertyid1 and
        // org type SUB.
        StandIn.row("bcm_definedpropertyvalue", "id", 70L, "number", "All", "longnumber", "All", "parentid", 0L, "model", ScriptFixture.model);
        StandIn.row("bcm_definedpropertyvalue", "id", 71L, "number", "North", "longnumber", "All!North", "parentid", 70L, "model", ScriptFixture.model);
        DynamicObject a = MemoryStore.get("bcm_entitymembertree", 11L);
        a.set("dpropertyid1", MemoryStore.get("bcm_definedpropertyvalue", 71L));
        a.set("orgtype", "SUB");
        MemoryStore.put("bcm_entitymembertree", a);

        SysPropertyDimensionMember region = new SysPropertyDimensionMember(entity, "Region:North", 71L, 10);
        // Range 10 on North matches members holding exactly North, which is A alone.
        assertEquals(Collections.singleton(11L), region.resolveItemIds("1", null));
        assertEquals(Collections.singleton("A"), region.resolveItems("1", null));
        assertEquals("North", region.getNumber());
        // On All, range 50 also covers values under All and finds A through North. Range 10 asks
        // for All itself and finds none.
        assertEquals(Collections.singleton(11L), new SysPropertyDimensionMember(entity, "Region:All", 70L, 50).resolveItemIds("1", null));
        assertEquals(Collections.emptySet(), new SysPropertyDimensionMember(entity, "Region:All", 70L, 10).resolveItemIds("1", null));

        // Matches entity members whose orgtype property is SUB.
        PrefPropertyDimensionMember orgType = new PrefPropertyDimensionMember(entity, "orgtype:SUB", 10);
        Set<Long> ids = orgType.resolveItemIds("1", null);
        assertEquals(Collections.singleton(11L), ids);
        // With an empty map, toString gives the value followed by the given key:value text in
        // brackets and a closing ';'.
        assertEquals("SUB(orgtype:SUB);", orgType.toString(Collections.emptyMap()));
    }
}

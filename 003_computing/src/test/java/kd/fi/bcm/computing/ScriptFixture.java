/*
 * Builds model M1 for the computing tests: its Entity and InternalCompany dimensions, their member
 * trees, a cube connection, and an outline whose computing context carries the given scope. setUp
 * must run before member and dimension, because member reads the static model and the dimension
 * rows, and dimension uses the static connection and outline.
 */
package kd.fi.bcm.computing;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * Model M1 with an entity tree Group > (A, B > (B1, B2)) and an internal company tree
 * ICTotal > (ICEntity > (IC_A, IC_B)), and the outline a rule of M1 runs on.
 */
public final class ScriptFixture {

    /**
     * These fields are static, so tests read what the last setUp built; each setUp replaces them.
     */
    public static DynamicObject model;
    public static DynamicObject entityDim;
    public static OlapConnection connection;
    public static Outline outline;

    private ScriptFixture() {
    }

    public static void setUp(Map<String, Pair<Long, String>> scope) {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        entityDim = StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "shortnumber", "E", "model", model);
        StandIn.row("bcm_dimension", "id", 6L, "number", "InternalCompany", "shortnumber", "I", "model", model);
        DynamicObject group = member("bcm_entitymembertree", 10L, "Group", null, "Group");
        member("bcm_entitymembertree", 11L, "A", group, "Group!A");
        DynamicObject b = member("bcm_entitymembertree", 12L, "B", group, "Group!B");
        member("bcm_entitymembertree", 13L, "B1", b, "Group!B!B1");
        // B2 gets the extra field aggoprt "-", which the aggregation test in ScriptDimensionTest
        // relies on.
        member("bcm_entitymembertree", 14L, "B2", b, "Group!B!B2", "aggoprt", "-");
        DynamicObject total = member("bcm_icmembertree", 20L, "ICTotal", null, "ICTotal");
        DynamicObject icEntity = member("bcm_icmembertree", 21L, "ICEntity", total, "ICTotal!ICEntity");
        member("bcm_icmembertree", 22L, "IC_A", icEntity, "ICTotal!ICEntity!IC_A");
        member("bcm_icmembertree", 23L, "IC_B", icEntity, "ICTotal!ICEntity!IC_B");
        connection = new OlapConnection("M1");
        outline = new Outline(connection);
        outline.setComputingContext(new ComputingContext(connection, outline, scope));
    }

    /**
     * Builds key/value pairs for a member row and appends the extra pairs from more. The member's
     * dimension is row 6 (InternalCompany) for bcm_icmembertree and row 5 (Entity) for any other
     * entity.
     */
    public static DynamicObject member(String entity, long id, String number, DynamicObject parent, String longNumber, Object... more) {
        Object[] values = {"id", id, "number", number, "name", number + " name", "longnumber", longNumber,
                "storagetype", "1", "parent", parent, "model", model,
                "dimension", MemoryStore.get("bcm_dimension", entity.equals("bcm_icmembertree") ? 6L : 5L)};
        // copyOf pads with nulls to the joint length, and arraycopy then fills that tail with the
        // extra pairs in their given order.
        Object[] all = java.util.Arrays.copyOf(values, values.length + more.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        return StandIn.row(entity, all);
    }

    /**
     * Each call makes a new ScriptDimension that shares the fixture's connection and outline.
     */
    public static ScriptDimension dimension(String number) {
        return ScriptDimension.create(number, connection, outline);
    }
}

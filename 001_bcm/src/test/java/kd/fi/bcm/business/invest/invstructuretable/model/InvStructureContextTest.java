/*
 * Checks that InvStructureContext resolves a shareholder's org path against whichever effective
 * org set is current, using a model M1 and one entity A with id 11.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.StandIn;

class InvStructureContextTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "model", model);
    }

    /** The path of a shareholder follows the effective orgs set after an earlier query on the same thread. */
    @Test
    void orgPathFollowsTheEffectiveOrgs() {
        InvStructureContext ctx = new InvStructureContext(1L, 2L, 3L, 4L);
        ctx.setEffectiveOrg(Collections.singleton(11L));
        assertNotSame(OrgPathNode.emptyOrgPathNode, ctx.queryOrgPathNode("A"));
        // Emptying the set must change the next answer: a path found for A while 11 was effective
        // is not served again once no org is effective.
        ctx.setEffectiveOrg(Collections.emptySet());
        assertSame(OrgPathNode.emptyOrgPathNode, ctx.queryOrgPathNode("A"));
    }
}

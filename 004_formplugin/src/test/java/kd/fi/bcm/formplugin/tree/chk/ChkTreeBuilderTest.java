/*
 * Tests ChkTreeBuilder's org tree and template tree against seeded rows of model 1. rows() builds
 * an org hierarchy with Group (10) over A, B and D, and C under B. A and B sit in permission class
 * 900, and D is flagged not to merge for one scenario, year and period. The two org tests differ
 * in the model's creator and in getOrgTree's string argument. The template test seeds its own
 * catalogs and templates.
 */
package kd.fi.bcm.formplugin.tree.chk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.PageCache;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.StandIn;

class ChkTreeBuilderTest {

    @BeforeEach
    void rows() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "creator", 9L);
        StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "membermodel", "bcm_entitymembertree", "model", 1L);
        org(10L, "Group", 0L);
        org(11L, "A", 10L);
        org(12L, "B", 10L);
        org(13L, "C", 12L);
        org(14L, "D", 10L);
        // A and B are in a permission class the user (1) was given nothing on; C is below B
        StandIn.row("bcm_permclass_entity", "id", 1L, "model", 1L, "entityname", "bcm_entitymembertree", "entityid", 11L, "permclass", 900L);
        StandIn.row("bcm_permclass_entity", "id", 2L, "model", 1L, "entityname", "bcm_entitymembertree", "entityid", 12L, "permclass", 900L);
        // D is set not to merge in the period
        StandIn.row("bcm_mergecontrol", "id", 1L, "model", 1L, "scenario", 2L, "year", 3L, "period", 4L, "entity", 14L, "isnomerge", true);
    }

    /**
     * Each org's name is its number plus " Co" and its dseq is its id, so name and number can be
     * told apart in the asserted strings.
     */
    private static void org(long id, String number, long parent) {
        StandIn.row("bcm_entitymembertree", "id", id, "number", number, "name", number + " Co", "parent", parent,
                "model", 1L, "dimension", 5L, "dseq", (int) id);
    }

    @Test
    void orgTreeDropsNoMergeOrgsAndMembersTheUserMayNotSee() {
        PageCache cache = new PageCache();
        // 3, 2 and 4 are the same ids the merge-control row holds for year, scenario and period;
        // names come back as bare numbers, e.g. "Group" rather than "Group Co".
        OrgTreeNode root = ChkTreeBuilder.getOrgTree(1L, "FY2026", 3L, 2L, 4L, 0L, "0", cache);

        OrgTreeNode group = root.getChildren().get(0);
        assertEquals("Group", group.getName());
        // A hidden, B kept for its visible child C, D not merged
        assertEquals("B", names(group.getChildren()));
        assertEquals("C", names(group.getChildren().get(0).getChildren()));
        // A build by a user who is not the creator leaves an org permission entry in the page
        // cache.
        assertNotNull(cache.get(PermCacheKey.ORG_PERM_CACHE_KEY));
    }

    @Test
    void ownerSeesEveryMergedOrg() {
        // Seeds model 1 again, now with creator 1, the user named in the comment in rows().
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "creator", 1L);
        PageCache cache = new PageCache();
        OrgTreeNode root = ChkTreeBuilder.getOrgTree(1L, "FY2026", 3L, 2L, 4L, 0L, "2", cache);

        // With "2" instead of "0", names come back as number and name, e.g. "A A Co"; D is still
        // absent, while A is no longer hidden.
        assertEquals("A A Co,B B Co", names(root.getChildren().get(0).getChildren()));
        // The creator's build puts no org permission entry in the cache.
        assertNull(cache.get(PermCacheKey.ORG_PERM_CACHE_KEY));
    }

    @Test
    void templateTreeKeepsReportTemplatesInUseUnderTheirCatalogs() {
        StandIn.row("bcm_templatecatalog", "id", 20L, "number", "Rpt", "name", "Reports", "parent", 0L, "model", 1L, "catalogtype", "1", "sequence", 1);
        StandIn.row("bcm_templatecatalog", "id", 21L, "number", "Month", "name", "Monthly", "parent", 20L, "model", 1L, "catalogtype", "1", "sequence", 2);
        StandIn.row("bcm_templatecatalog", "id", 22L, "number", "Other", "name", "Other", "parent", 0L, "model", 1L, "catalogtype", "2", "sequence", 3);
        // All four sit in catalog 21, and only T1 is expected to stay: T2 has template type "2",
        // T3 has status "0", and T4 has a permission class the user lacks.
        tmpl(30L, "T1", "0", "1");
        tmpl(31L, "T2", "2", "1");
        tmpl(32L, "T3", "0", "0");
        tmpl(33L, "T4", "0", "1");
        // the user has no permission on T4's class
        StandIn.row("bcm_permclass_entity", "id", 3L, "model", 1L, "entityname", "bcm_templateentity", "entityid", 33L, "permclass", 901L);

        TemplateTreeNode root = ChkTreeBuilder.getTempTree(1L, "1", true);

        // Catalog 22, whose catalogtype is "2", is left out; a node named by the literal string
        // comes first, then Reports.
        assertEquals("不区分模板,Reports", names(root.getChildren()));
        ITreeNode<?> month = root.getChildren().get(1).getChildren().get(0);
        assertEquals("T1", names(month.getChildren()));
        assertEquals(true, root.isOpened());
    }

    private static void tmpl(long id, String number, String type, String status) {
        StandIn.row("bcm_templateentity", "id", id, "number", number, "name", number, "model", 1L, "templatecatalog", 21L,
                "templatetype", type, "status", status, "sequence", (int) id);
    }

    /**
     * Joins node names with commas in list order; an empty list gives an empty string.
     */
    private static String names(List<?> nodes) {
        return nodes.stream().map(n -> n instanceof OrgTreeNode ? ((OrgTreeNode) n).getName() : ((ITreeNode<?>) n).getName())
                .collect(Collectors.joining(","));
    }
}

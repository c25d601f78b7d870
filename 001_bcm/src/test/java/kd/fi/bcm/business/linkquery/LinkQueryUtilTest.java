/*
 * Tests LinkQueryUtil's link parameters, template matching, and leaf and storage checks over a
 * small model M1. setUp stores six dimensions with their member tables. It adds an entity Group
 * with child A, both in CNY, and an account Assets with storage type 3 above the leaf 1001. It
 * also stores template BS, assigned to Group, whose area and one row name Account 1001 with
 * Currency EC. Each test passes a cell as an ordered map from dimension number to member number,
 * built by cell.
 */
package kd.fi.bcm.business.linkquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.StandIn;

class LinkQueryUtilTest {

    private DynamicObject model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        // Model id 1 and number M1 are the values the tests pass to the utility methods. Every
        // dimension and member row points at this object.
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1", "creator", 1L);
        // Each entry is number, short number and member table. Index i gives the dimension id
        // 101+i and dseq i, so Entity is 101 and Account is 106, the ids the member calls below
        // pass.
        String[][] dims = {{"Entity", "E", "bcm_entitymembertree"}, {"Scenario", "S", "bcm_scenemembertree"},
                {"Year", "Y", "bcm_fymembertree"}, {"Period", "P", "bcm_periodmembertree"},
                {"Currency", "C", "bcm_currencymembertree"}, {"Account", "A", "bcm_accountmembertree"}};
        for (int i = 0; i < dims.length; i++) {
            StandIn.row("bcm_dimension", "id", 101L + i, "number", dims[i][0], "shortnumber", dims[i][1],
                    "membermodel", dims[i][2], "dseq", i, "model", model);
        }
        // CNY, id 41, is the currency set on Group and A, and it is the id the link-parameter test
        // expects. EC is the currency named in the template's area and row.
        DynamicObject cny = member("bcm_currencymembertree", 41L, "CNY", null, "1", 105L);
        member("bcm_currencymembertree", 42L, "EC", null, "1", 105L);
        DynamicObject group = member("bcm_entitymembertree", 10L, "Group", null, "1", 101L, "currency", cny);
        member("bcm_entitymembertree", 11L, "A", group, "1", 101L, "currency", cny);
        member("bcm_scenemembertree", 2L, "Actual", null, "1", 102L);
        member("bcm_fymembertree", 3L, "FY2025", null, "1", 103L);
        member("bcm_periodmembertree", 4L, "M01", null, "1", 104L);
        // Assets is the only member with storage type 3; every other member uses "1". This is what
        // makes isStorage false for an Assets cell.
        DynamicObject assets = member("bcm_accountmembertree", 50L, "Assets", null, "3", 106L);
        member("bcm_accountmembertree", 51L, "1001", assets, "1", 106L);
        // The data JSON holds one area that leaves Entity, Scenario, Year and Period open and
        // fixes Currency EC and Account 1001.
        DynamicObject tpl = StandIn.row("bcm_templateentity", "id", 71L, "number", "BS", "name", "Balance sheet", "group", 71L,
                "versionnumber", 1, "effectivedate", java.sql.Date.valueOf("2020-01-01"), "model", model,
                "data", "{\"areas\":[{\"Entity\":[],\"Scenario\":[],\"Year\":[],\"Period\":[],\"Currency\":[\"EC\"],\"Account\":[\"1001\"]}]}");
        // The only template assignment, linking template 71 to entity 10, Group.
        StandIn.row("bcm_templateassignrecord", "id", 81L, "template", 71L, "entity", 10L, "range", "40", "isexcept", "0", "model", model);
        DynamicObjectCollection rowCols = new DynamicObjectCollection();
        DynamicObject rowCol = new DynamicObject("rowcolinfo");
        rowCol.set("dimension", "Account|Currency");
        rowCol.set("member", "Account:1001#Currency:EC");
        rowCol.set("isfloat", false);
        rowCols.add(rowCol);
        // Template member with page view Scenario Actual and one non-floating row whose member
        // string pairs Account 1001 with Currency EC.
        StandIn.row("bcm_templatemember", "id", 301L, "template", tpl, "pageviewdim", "Scenario", "pageviewmember", "Actual", "rowcolinfo", rowCols);
    }

    /**
     * Builds id, number, name (set equal to the number), parent, storagetype, dimension id and
     * model, then appends any extra key/value pairs, such as currency, before storing the row.
     */
    private DynamicObject member(String entity, long id, String number, DynamicObject parent, String storageType, long dimId,
            Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("id", id, "number", number, "name", number, "parent", parent,
                "storagetype", storageType, "dimension", dimId, "model", model));
        Collections.addAll(values, more);
        return StandIn.row(entity, values.toArray());
    }

    /**
     * Reads the arguments in pairs as key then value, so cell("Entity","A","Account","1001") gives
     * {Entity=A, Account=1001} in that order. An odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static Map<String, String> cell(String... dimMembers) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < dimMembers.length; i += 2) {
            map.put(dimMembers[i], dimMembers[i + 1]);
        }
        return map;
    }

    @Test
    void linkParamsNameTheMembersAndTheTemplateHoldingTheCell() {
        // A's cell in CNY with an extra EntityId entry. The result carries entity 11, currency 41
        // and template 71, and EntityId is not among the numtomems members.
        Map<String, Object> param = LinkQueryUtil.getLinkParam(1L, cell("Entity", "A", "EntityId", "11", "Scenario", "Actual",
                "Year", "FY2025", "Period", "M01", "Currency", "CNY", "Account", "1001"), null);

        assertEquals(11L, param.get("entity"));
        assertEquals(41L, param.get("currency"));
        assertEquals(71L, param.get("tem"));
        assertFalse(((Map<?, ?>) param.get("numtomems")).containsKey("EntityId"));
    }

    @Test
    void aCellMissingADimensionHasNoLinkParams() {
        // Same cell but without Account, so getLinkParam returns null.
        assertNull(LinkQueryUtil.getLinkParam(1L, cell("Entity", "A", "Scenario", "Actual", "Year", "FY2025",
                "Period", "M01", "Currency", "CNY"), null));
    }

    @Test
    void matchingTemplateIsFoundByItsRowsInTheEntityCurrency() {
        // A cell in CNY, A's own currency, matches BS even though the template row names EC; the
        // value is rendered as "number|name". The same cell with Assets instead of 1001 matches
        // nothing and gives an empty map.
        Map<Long, String> templates = LinkQueryUtil.getMatchTemplates(1L, cell("Entity", "A", "Scenario", "Actual",
                "Year", "FY2025", "Period", "M01", "Currency", "CNY", "Account", "1001"));
        assertEquals(Collections.singletonMap(71L, "BS|Balance sheet"), templates);
        assertTrue(LinkQueryUtil.getMatchTemplates(1L, cell("Entity", "A", "Scenario", "Actual",
                "Year", "FY2025", "Period", "M01", "Currency", "CNY", "Account", "Assets")).isEmpty());
    }

    @Test
    void leafAndStorageChecksSkipTheEntityWhereTheRulesSaySo() {
        // A has no children, so it passes; Group has child A, so it fails. Adding Process CSTE
        // makes the Group cell pass the leaf check.
        assertTrue(LinkQueryUtil.isAllLeaf4DataTrace("M1", cell("Entity", "A", "Account", "1001")));
        assertFalse(LinkQueryUtil.isAllLeaf4DataTrace("M1", cell("Entity", "Group", "Account", "1001")));
        assertTrue(LinkQueryUtil.isAllLeaf4DataTrace("M1", cell("Entity", "Group", "Account", "1001", "Process", "CSTE")));
        // Group has storage type 1, so its cell passes the storage check even though Group is not
        // a leaf. Assets has type 3, so its cell fails.
        assertTrue(LinkQueryUtil.isStorage("M1", cell("Entity", "Group", "Account", "1001")));
        assertFalse(LinkQueryUtil.isStorage("M1", cell("Entity", "A", "Account", "Assets")));
    }

    @Test
    void newLinkIsSupportedByTheAcctFunction() {
        // Needs no rows from setUp; the result depends only on what isSupportNewLink checks.
        assertTrue(LinkQueryUtil.isSupportNewLink());
    }
}

/*
 * Exercises ICVersionServiceHelper against model M1, whose internal-company tree has ICTotal over
 * ICEntity, ICOEntity and ICNone, with leaves A, B and C below them. Two leaves numbered A carry
 * ban records. setUp registers that tree, a CM060 parameter row for model 1, an entity A, the year
 * FY2024 and the periods M_M01 to M_M06. ic and ban build the member rows, while member and names
 * read the built cube members back through getFactorsV2. The tests check the formulas after
 * opening and rebuilding, which members each period treats as invalid, and that nothing is invalid
 * once the CM060 row is gone.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

class ICVersionServiceHelperTest {

    /**
     * The bcm_model row for model 1; ic() reads this field, so setUp assigns it before the first
     * ic call.
     */
    private DynamicObject model;

    @BeforeEach
    void setUp() throws ParseException {
        StandIn.reset();
        model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // The last test deletes this CM060 row for model 1 and then expects every member to be
        // valid.
        StandIn.row("epbs_paramsetting", "model", 1L, "number", "CM060", "value", "true");
        DynamicObject total = ic(20L, "ICTotal", null, "1");
        DynamicObject inner = ic(21L, "ICEntity", total, "1");
        DynamicObject outer = ic(22L, "ICOEntity", total, "1");
        ic(23L, "ICNone", total, "1");
        // Leaf A (24) under ICEntity has a ban of type "0" effective from month 03 with no expiry,
        // so no later period in the fixture ends it.
        ic(24L, "A", inner, "2", ban("0", "2024-03-01", null));
        ic(25L, "B", inner, "1");
        // A second leaf numbered A (26), under ICOEntity, has a ban of type "1" running from month
        // 03 to the end of month 04; the rebuild test expects exactly that range.
        ic(26L, "A", outer, "2", ban("1", "2024-03-01", "2024-04-30"));
        ic(27L, "C", outer, "1");
        DynamicObject part = new DynamicObject("entitypart");
        part.set("isouterorg", true);
        StandIn.row("bcm_entitymembertree", "id", 30L, "number", "A", "model", model, "isinnerorg", true, "entitypart", part);
        DynamicObject allYear = StandIn.row("bcm_fymembertree", "id", 40L, "number", "AllYear", "model", model);
        StandIn.row("bcm_fymembertree", "id", 41L, "number", "FY2024", "parent", allYear, "dseq", 1, "model", model);
        DynamicObject period = StandIn.row("bcm_periodmembertree", "id", 50L, "number", "Period", "model", model);
        // Registers M_M01..M_M06 as ids 51..56 with dseq 1..6, so M_M03 is 53 and M_M05 is 55, the
        // ids the VersionParam calls pass; 41 is FY2024.
        for (int m = 1; m <= 6; m++) {
            StandIn.row("bcm_periodmembertree", "id", 50L + m, "number", "M_M0" + m, "parent", period, "dseq", m, "model", model);
        }
    }

    /**
     * Each member gets aggregation "+", the given storage type and the ban records as
     * forbiddenrecords; with no bans the collection stays empty.
     */
    private DynamicObject ic(long id, String number, DynamicObject parent, String storage, DynamicObject... bans) {
        DynamicObjectCollection records = new DynamicObjectCollection();
        records.addAll(Arrays.asList(bans));
        return StandIn.row("bcm_icmembertree", "id", id, "number", number, "parent", parent, "aggoprt", "+",
                "storagetype", storage, "model", model, "forbiddenrecords", records);
    }

    private static DynamicObject ban(String type, String from, String to) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject ban = new DynamicObject("forbiddenrecords");
        ban.set("forbiddentype", type);
        ban.set("forbiddeneffdate", format.parse(from));
        // A null end leaves forbiddenexpdate null, which is the open-ended case used for leaf 24.
        ban.set("forbiddenexpdate", to == null ? null : format.parse(to));
        return ban;
    }

    private static JSONObject member(String number) {
        PropertyBag params = new PropertyBag();
        params.set("path", "InternalCompany@" + number);
        // Asks M1's OLAP connection for the factors at InternalCompany@number and returns the
        // first object of the JSON array in its result property.
        return JSON.parseArray(new OlapConnection("M1").executeFunction("getFactorsV2", params).<String>get("result")).getJSONObject(0);
    }

    private static String names(JSONArray items) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // Joins the names with commas and puts no separator before the first, so an empty
            // array yields "".
            names.append(names.length() == 0 ? "" : ",").append(items.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }

    @Test
    void openAndRebuildPutLeavesUnderICTotalAndBansIntoDatedFormulas() {
        ICVersionServiceHelper.openICVersion(1L);
        // After opening, ICTotal lists leaves A, B and C with A only once, although two rows share
        // that number, while ICEntity lists no direct factors.
        assertEquals("A,B,C", names(member("ICTotal").getJSONArray("factors")));
        assertEquals("", names(member("ICEntity").getJSONArray("factors")));
        JSONObject base = member("ICOEntity").getJSONObject("calcExpression").getJSONArray("expressions").getJSONObject(0);
        assertEquals("IC_FUN_ICOEntity", base.getString("name"));
        assertEquals("A,C", names(base.getJSONArray("factors")));

        // Rebuild adds one dated expression after the base one: for ICOEntity the month 03 to 04
        // ban on A leaves only C, with both ends of the range in the name.
        ICVersionServiceHelper.rebuildPiecewise(1L);
        JSONArray outer = member("ICOEntity").getJSONObject("calcExpression").getJSONArray("expressions");
        assertEquals(2, outer.size());
        JSONObject dated = outer.getJSONObject(1);
        assertEquals("IC_FUN_ICOEntity_FY2024M_M03_FY2024M_M04", dated.getString("name"));
        assertEquals(100, dated.getIntValue("priority"));
        assertEquals("C", names(dated.getJSONArray("factors")));
        // The open-ended ban on ICEntity's A is expected to run to M_M06, the last period
        // registered, which leaves B.
        JSONObject innerDated = member("ICEntity").getJSONObject("calcExpression").getJSONArray("expressions").getJSONObject(1);
        assertEquals("IC_FUN_ICEntity_FY2024M_M03_FY2024M_M06", innerDated.getString("name"));
        assertEquals("B", names(innerDated.getJSONArray("factors")));
        // The last data scope returned is taken as ICOEntity's; its white points are the year and
        // period pairs of the ban range.
        JSONArray scopes = JSON.parseArray(new OlapConnection("M1").executeFunction("getCubeDataScopes", new PropertyBag()).<String>get("result"));
        JSONObject outerScope = scopes.getJSONObject(scopes.size() - 1);
        assertEquals("[\"FY2024,M_M03\",\"FY2024,M_M04\"]",
                outerScope.getJSONArray("whites").getJSONObject(0).getJSONArray("points").toJSONString());
    }

    @Test
    void bansOfThePeriodGiveInvalidMembersAndTheValidShare() {
        // M_M03 (53) with ICOEntity (22) as the last argument: only 26 is invalid, and passing 0
        // there adds ICEntity's banned A (24).
        VersionParam march = new VersionParam(1L, 0L, 41L, 53L, 22L);
        assertEquals(Collections.singleton(26L), ICVersionServiceHelper.getInvalidIdByParent(march));
        assertEquals(new HashSet<>(Arrays.asList(24L, 26L)),
                ICVersionServiceHelper.getInvalidIdByParent(new VersionParam(1L, 0L, 41L, 53L, 0L)));
        assertEquals(Collections.singleton("A"), ICVersionServiceHelper.getInvalidNumbers(march));
        // The A under ICOEntity is banned in M_M03, so the lookup returns the NotFoundTreeNode
        // sentinel instead of a node.
        assertSame(IDNumberTreeNode.NotFoundTreeNode, ICVersionServiceHelper.getValidIC(march, "A"));

        // The four-argument form with M_M05 (55), after 26's ban ends: no number is reported
        // invalid and A resolves to 26.
        VersionParam may = new VersionParam(1L, 0L, 41L, 55L);
        assertTrue(ICVersionServiceHelper.getInvalidNumbers(may).isEmpty());
        assertEquals(26L, ICVersionServiceHelper.getValidIC(may, "A").getId());
        assertEquals(25L, ICVersionServiceHelper.getValidIC(may, "B").getId());
    }

    @Test
    void withoutTheICVersionEveryMemberIsValid() {
        // Once the CM060 row is deleted, the same queries return empty sets, and so does one for
        // model 0.
        DeleteServiceHelper.delete("epbs_paramsetting", new QFilter[]{new QFilter("number", "=", "CM060")});
        VersionParam march = new VersionParam(1L, 0L, 41L, 53L, 22L);
        assertTrue(ICVersionServiceHelper.getInvalidIdByParent(march).isEmpty());
        assertTrue(ICVersionServiceHelper.getInvalidNumbers(march).isEmpty());
        assertTrue(ICVersionServiceHelper.getInvalidIdByParent(new VersionParam(0L, 0L, 41L, 53L)).isEmpty());
    }
}

/*
 * Tests AssoStorageMemUtil on models seeded by model(). For model id n, that helper seeds
 * dimensions n*10+1 (Account) and n*10+2 (MyCompany). Each dimension gets one member whose
 * assostoremem points to a bd_account or bos_org row numbered n*100+1 or n*100+2. The first test
 * shows that CM043 parameters are read per model. For M1, whose CM043 names org A, only the
 * MyCompany row key is returned, while for M2 both dimensions are returned. The second test shows
 * an enum member reporting its enum item's datatype.
 */
package kd.fi.bcm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.StandIn;

class AssoStorageMemUtilTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @Test
    void exceptionOrgsOfCm043AreReadForEachModel() {
        model(1L, "M1");
        model(2L, "M2");
        // The org row refers to the stored model 1 object itself, and its id is written into M1's
        // CM043 entry.
        DynamicObject org = StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A", "name", "A Co",
                "longnumber", "A", "model", MemoryStore.get("bcm_model", 1L));
        // The save callback receives the old value and returns the new JSON. Only model 1's JSON
        // carries an entryentity naming the org.
        ParamSettingServiceHelper.save(1L, "CM043",
                old -> "{\"config\":1,\"entryentity\":[{\"entity\":" + org.getLong("id") + ",\"rangevalue\":10}]}");
        ParamSettingServiceHelper.save(2L, "CM043", old -> "{\"config\":1}");

        assertEquals(2, AssoStorageMemUtil.getAllAssoMembersExcludeOrg("M2", "A").size());
        Table<String, String, String> m1 = AssoStorageMemUtil.getAllAssoMembersExcludeOrg("M1", "A");
        assertEquals(Collections.singleton("MyCompany"), m1.rowKeySet());
    }

    @Test
    void enumMemberTakesTheTypeOfItsEnumItem() {
        StandIn.row("bcm_enumitem", "id", 81L, "dimension", 5L, "datatype", "1");
        StandIn.row("bcm_enumitem", "id", 82L, "dimension", 5L, "datatype", "3");
        DynamicObject member = new DynamicObject("bcm_accountmembertree");
        member.set("dimension", 5L);
        member.set("datatype", "6");
        member.set("enumitem", 82L);

        // The member's own datatype "6" is replaced by item 82's "3", and the item id 82 is listed
        // under edatatype.
        Map<String, List<Object>> types = AssoStorageMemUtil.getDataTypeByMem(member);

        assertEquals(Collections.singletonList("3"), types.get("datatype"));
        assertEquals(Arrays.asList(82L), types.get("edatatype"));
    }

    /**
     * Example for id 2: dimensions 21 and 22, an account row with id 201, and an org row with id
     * 202.
     */
    private static void model(long id, String number) {
        DynamicObject model = StandIn.row("bcm_model", "id", id, "number", number);
        StandIn.row("bcm_dimension", "id", id * 10 + 1, "model", id, "number", "Account", "membermodel", "bcm_accountmembertree");
        StandIn.row("bcm_dimension", "id", id * 10 + 2, "model", id, "number", "MyCompany", "membermodel", "bcm_mycompanymembertree");
        StandIn.row("bcm_accountmembertree", "model", model, "dimension", id * 10 + 1, "number", "1001",
                "assostoremem", StandIn.row("bd_account", "id", id * 100 + 1, "number", "GL1001"));
        StandIn.row("bcm_mycompanymembertree", "model", model, "dimension", id * 10 + 2, "number", "C1",
                "assostoremem", StandIn.row("bos_org", "id", id * 100 + 2, "number", "ORG1"));
    }
}

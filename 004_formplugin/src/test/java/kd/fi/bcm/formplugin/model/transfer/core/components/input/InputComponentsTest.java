/*
 * Tests the import components that carry a model's rows into a target model. Each component maps
 * old ids to new ones, and the maps are shared through one PKExchanger. transfer() runs the
 * framework's steps in order: exchangePk on the rows' ids, registering the map in the exchanger,
 * then updateEntityPK, updateEntityReferPK, updateEntityNonPKProps and saveData. Maps of referred
 * entities must be put into the exchanger before a component's references are rewritten. The usual
 * context imports into a target numbered " M2 " (spaces included), named "Model two", with
 * olapsource 9.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

class InputComponentsTest {

    /**
     * The exchanger is an instance field, so each test starts with empty maps under JUnit's
     * default instance-per-test lifecycle.
     */
    private final PKExchanger exchanger = new PKExchanger();
    private TransferContext ctx;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        // The spaces around M2 are kept on purpose: shownumber keeps them, while the cube number
        // in the first test is built without them.
        ctx = new TransferContext(ModelTransferType.IMPORT, " M2 ", "Model two", Collections.singletonMap("olapsource", 9L));
    }

    private static List<DynamicObjWrap> rows(DynamicObject... rows) {
        List<DynamicObjWrap> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            list.add(new DynamicObjWrap(row));
        }
        return list;
    }

    /**
     * Arguments come in key and value pairs set onto a new row of the entity, for example ("id",
     * "5", "name", "Model one").
     */
    private static DynamicObject row(String entity, Object... kv) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    /** The framework's steps for the entity's rows. */
    private void transfer(CommonBillInputComponent component, EntityName name, List<DynamicObjWrap> rows) {
        // Each row's id is read as a string and collected into a set. The map exchangePk returns
        // is stored under the entity name before the update steps, so they can look up new ids.
        exchanger.put(name, component.exchangePk(new HashSet<>(Arrays.asList(rows.stream().map(r -> r.getValue().getString("id")).toArray(String[]::new)))));
        component.updateEntityPK();
        component.updateEntityReferPK();
        component.updateEntityNonPKProps();
        component.saveData();
    }

    @Test
    void theModelTakesTheTargetsNumberNameCubeAndDataSource() {
        EntityName name = new EntityName("bcm_model");
        // The source row's number, name and datasource_id "0" are all replaced by the target's
        // values.
        List<DynamicObjWrap> model = rows(row("bcm_model", "id", "5", "shownumber", "M1", "name", "Model one", "datasource_id", "0"));
        transfer(new ModelInputComponent(ctx, name, exchanger, model), name, model);

        DynamicObject saved = MemoryStore.rows("bcm_model").iterator().next();
        // Asking the exchanger for the new id of old id "5" gives the id the model got. The
        // expected cube number is "CUBE" + "M2" + that id, for example CUBEM21234 for new id 1234.
        Object newId = exchanger.getNewPK(null, java.util.Optional.of(name), "5", true);
        assertEquals(" M2 |Model two|CUBEM2" + newId + "|9", saved.getString("shownumber") + "|" + saved.getString("name") + "|"
                + saved.getString("number") + "|" + saved.get("datasource_id"));
        // Two model rows make updateEntityReferPK throw IllegalStateException, because one
        // transfer takes a single model.
        List<DynamicObjWrap> two = rows(row("bcm_model", "id", "6"), row("bcm_model", "id", "7"));
        assertThrows(IllegalStateException.class, () -> new ModelInputComponent(ctx, name, exchanger, two).updateEntityReferPK());
    }

    @Test
    void theDataSourceIsKeptOnACopyElseTheGivenOrAnEnabledOneAndNeverSaved() {
        EntityName name = new EntityName("epbs_datasource");
        List<DynamicObjWrap> ds = rows(row("epbs_datasource", "id", "3"));
        // A local copy keeps data source 3 as {3=3}. An import with olapsource 9 maps it to {3=9}.
        // An import with no parameters picks the enabled row 42 and skips the disabled row 41.
        TransferContext copy = new TransferContext(ModelTransferType.LOCAL_COPY, "M2", "Model two", null);
        assertEquals("{3=3}", new OlapDataSourceInputComponent(copy, name, exchanger, ds).exchangePk(Collections.singleton("3")).toString());
        assertEquals("{3=9}", new OlapDataSourceInputComponent(ctx, name, exchanger, ds).exchangePk(Collections.singleton("3")).toString());
        StandIn.row("epbs_datasource", "id", 41L, "enable", false);
        StandIn.row("epbs_datasource", "id", 42L, "enable", true);
        TransferContext none = new TransferContext(ModelTransferType.IMPORT, "M2", "Model two", null);
        OlapDataSourceInputComponent chosen = new OlapDataSourceInputComponent(none, name, exchanger, ds);
        assertEquals("{3=42}", chosen.exchangePk(Collections.singleton("3")).toString());
        // After saveData the table still holds only the two seeded rows, so the imported data
        // source is never written.
        chosen.saveData();
        assertEquals(2, MemoryStore.rows("epbs_datasource").size());
    }

    @Test
    void aDefaultValueGetsItsDimensionAndMembersNewIdsAndAnUnknownOneFails() {
        // the target's metadata: a default value refers to its dimension
        StandIn.row("bcm_defaultvalue", "id", 1L, "dimension", StandIn.row("bcm_dimension", "id", 2L, "number", "Account"));
        EntityName dims = new EntityName("bcm_dimension");
        // Dimension 70 maps to 700 and account member 71 maps to 710. Both maps must exist before
        // transfer() rewrites references.
        exchanger.put(dims, Collections.singletonMap("70", "700"));
        exchanger.put(new EntityName("bcm_accountmembertree"), Collections.singletonMap("71", "710"));
        EntityName name = new EntityName("bcm_defaultvalue");
        List<DynamicObjWrap> values = rows(row("bcm_defaultvalue", "id", "8", "dimension_id", 70L, "dimension", "Account", "defaultvalueid", 71L));
        transfer(new DefaultValueInputComponent(ctx, name, exchanger, values), name, values);
        DynamicObject saved = values.get(0).getValue();
        assertEquals("700 710", saved.get("dimension_id") + " " + saved.get("defaultvalueid"));

        // Member 99 has no entry in the account member map, so transfer fails with a message
        // naming the entity, the old id, the row and the field.
        List<DynamicObjWrap> bad = rows(row("bcm_defaultvalue", "id", "9", "dimension_id", 70L, "dimension", "Account", "defaultvalueid", 99L));
        KDBizException e = assertThrows(KDBizException.class, () -> transfer(new DefaultValueInputComponent(ctx, name, exchanger, bad), name, bad));
        assertEquals("No new id for bcm_accountmembertree 99 referenced by bcm_defaultvalue[9].defaultvalueid.", e.getMessage());
    }

    @Test
    void presetParametersGetTheirJsonIdsRemappedAndKnownNumbersAnEntryRow() {
        exchanger.put(new EntityName("bcm_scenemembertree"), Collections.singletonMap("11", "111"));
        exchanger.put(new EntityName("bcm_entitymembertree"), Collections.singletonMap("12", "112"));
        // The target already holds preset parameter CM001 with id 500, while CM002 is new.
        StandIn.row("epbs_preset_param", "id", 500L, "number", "CM001");
        EntityName bills = new EntityName("epbs_preset_param");
        EntityName entries = new EntityName("epbs_preset_param", "entryentity");
        DynamicObject known = row("epbs_preset_param", "id", "500", "number", "CM001");
        DynamicObject fresh = row("epbs_preset_param", "id", "501", "number", "CM002");
        // The params JSON holds old ids in the "scenario" array and in entry objects whose
        // basedatatype names the map to use; e2's params is not JSON at all.
        DynamicObject e1 = row("entryentity", "model_id", 1L, "modifier_id", 2L, "params",
                "{\"scenario\":[11],\"entryentity\":[{\"basedatatype\":\"bcm_entitymembertree\",\"entity\":12,\"userId\":7}]}");
        DynamicObject e2 = row("entryentity", "model_id", 1L, "params", "not json");
        known.set("entryentity", new DynamicObjectCollection(null, Collections.singletonList(e1)));
        fresh.set("entryentity", new DynamicObjectCollection(null, Collections.singletonList(e2)));

        List<DynamicObjWrap> billRows = rows(known, fresh);
        EpbsPreParamInputComponent bill = new EpbsPreParamInputComponent(ctx, bills, exchanger, billRows);
        // The bill ids are exchanged and registered first, so the entry rows' references can then
        // be rewritten against them.
        exchanger.put(bills, bill.exchangePk(new HashSet<>(Arrays.asList("500", "501"))));
        bill.updateEntityPK();
        // The entry component is built with an entity name that includes entryentity, and only its
        // reference step is run.
        new EpbsPreParamInputComponent(ctx, entries, exchanger, rows(e1, e2)).updateEntityReferPK();
        JSONObject params = JSON.parseObject(e1.getString("params"));
        // Scenario 11 becomes 111 through the bcm_scenemembertree map, and entity 12 becomes 112
        // through the map its basedatatype names.
        assertEquals("[111] 112", params.getJSONArray("scenario") + " " + params.getJSONArray("entryentity").getJSONObject(0).get("entity"));
        // Params that do not parse are left unchanged, and no error is raised.
        assertEquals("not json", e2.getString("params"));

        bill.saveData();
        // Both preset rows are stored. The first row of t_epbs_param_set holds fid 500 and model
        // 1.
        assertEquals(2, MemoryStore.rows("epbs_preset_param").size());
        try (DataSet ds = DB.queryDataSet("t", new DBRoute("epm"), "select fid, fmodelid from t_epbs_param_set")) {
            Row r = ds.next();
            assertEquals("500 1", r.getLong("fid") + " " + r.getLong("fmodelid"));
        }
    }

    @Test
    void anAssociatedMemberOfAnExtendedDimensionGetsItsNewId() {
        // Dimension 300's membermodel names the member map that assomem is looked up in.
        StandIn.row("bcm_dimension", "id", 300L, "number", "Product", "membermodel", "bcm_userdefinedmembertree");
        exchanger.put(new EntityName("bcm_userdefinedmembertree"), Collections.singletonMap("31", "310"));
        EntityName asso = new EntityName("bcm_structofextend", "entryentityasso");
        DynamicObject entry = row("entryentityasso", "id", 1L, "assomem", 31L, "assodim_id", 300L, "dproperty_id", 0L);
        // Only the non-key step runs: assodim_id 300 leads to the bcm_userdefinedmembertree map,
        // where 31 maps to 310.
        new ExtendDimInputComponent(ctx, asso, exchanger, rows(entry)).updateEntityNonPKProps();
        assertEquals(310L, entry.get("assomem"));
    }
}

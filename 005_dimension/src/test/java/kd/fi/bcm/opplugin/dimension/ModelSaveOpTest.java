/*
 * Saves new models through ModelSaveOp and checks what the save is expected to create: the cube
 * number, parameters, preset dimensions, exchange-rate members, the OLAP cube and a library row.
 * setUp stores model 1 with shown number M1 and data source 900, whose enabledynamic flag is true.
 */
package kd.fi.bcm.opplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.StandIn;

class ModelSaveOpTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1", "shownumber", "M1");
        StandIn.row("epbs_datasource", "id", 900L, "number", "DS1", "serveraddress", "olap.local", "port", "8100",
            "enabledynamic", true);
    }

    /**
     * Builds an unsaved model with the given shown number, begin period 1 and the stored data
     * source of that id.
     */
    private static DynamicObject model(String showNumber, Object datasourceId) {
        DynamicObject model = new DynamicObject("bcm_model");
        model.set("shownumber", showNumber);
        model.set("name", showNumber);
        model.set("reporttype", "1");
        model.set("beginyearofmonth", "0");
        model.set("beginperiod", "1");
        model.set("datasource", MemoryStore.get("epbs_datasource", datasourceId));
        return model;
    }

    @Test
    void aNewModelGetsItsNumberParametersPresetDimensionsRateMembersAndLibraryRow() {
        assertEquals(Collections.emptyList(), OperationServiceHelper.executeSave(new ModelSaveOp(), "bcm_model", "save", model(" M02 ", 900L)));

        // Index 1 is the new model, because setUp's M1 is row 0.
        DynamicObject saved = MemoryStore.rows("bcm_model").get(1);
        long id = saved.getLong("id");
        // The shown number is trimmed to M02 before it becomes the cube number; for example, id 2
        // gives CUBEM022.
        String cube = "CUBEM02" + id;
        // The dynamic flag is expected to follow the data source's enabledynamic value.
        assertEquals(Arrays.asList(cube, "C", "本年1月", true), Arrays.asList(saved.getString("number"), saved.getString("status"),
            saved.getString("beginperiodtext"), saved.getBoolean("isdynamic")));
        assertTrue(ParamSettingServiceHelper.getBoolean(id, "CM006"));
        List<String> dims = MemoryStore.rows("bcm_dimension").stream().map(d -> d.getString("number")).collect(Collectors.toList());
        // Eight preset dimensions are expected, in this order.
        assertEquals(Arrays.asList("Entity", "Account", "Scenario", "Year", "Period", "Currency", "Process", "InternalCompany"), dims);
        List<DynamicObject> rates = MemoryStore.rows("bcm_entitymembertree").stream()
            .filter(r -> r.getString("number").startsWith("Rate")).collect(Collectors.toList());
        long scheme = MemoryStore.rows("bcm_cslscheme").get(0).getLong("id");
        // Each rate member is expected to point at the first stored consolidation scheme, with
        // dseq 10000 and the exchange-rate flag set.
        rates.forEach(r -> assertEquals(Arrays.asList(scheme, 10000, true),
            Arrays.asList(r.getLong("cslscheme"), r.getInt("dseq"), r.getBoolean("ISEXCHANGERATE"))));
        assertEquals(2, rates.size());
        assertEquals("RateEntity", new OlapConnection(cube).getMembers().get("Entity").get("RatePreset"));
        assertEquals(cube, MemoryStore.get("epbs_model", id).getString("number"));
    }

    @Test
    void aModelWithAShownNumberInUseOrWithoutDataSourceIsRejected() {
        // Both messages come from ModelSaveValidator, number first, and no new model is stored.
        assertEquals(Arrays.asList("体系编码“M1”已存在。", "请选择数据源。"), OperationServiceHelper.executeSave(new ModelSaveOp(), "bcm_model", "save", model("M1", 0L)));
        assertEquals(1, MemoryStore.rows("bcm_model").size());
    }
}

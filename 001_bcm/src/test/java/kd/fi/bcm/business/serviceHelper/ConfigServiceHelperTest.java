/*
 * Checks ConfigServiceHelper reading model parameters written through ParamSettingServiceHelper,
 * the defaults stored by upgradeConfig, the CmConfigAdapterService reader and the keyed cache.
 * Each test starts from an empty store holding only model M1 (id 1).
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.config.CmConfigAdapterService;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.config.ConfigEnum;

class ConfigServiceHelperTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1");
    }

    @Test
    void parametersReadBackAfterWriting() {
        // lockCM034 alone is enough for CM034 to read true below.
        ConfigServiceHelper.lockCM034(1L);
        // save takes a function of the old value; here each function returns a fixed new value.
        ParamSettingServiceHelper.save(1L, "CM031", old -> true);
        ParamSettingServiceHelper.save(1L, "CM027", old -> "-0.25");
        ParamSettingServiceHelper.save(1L, "CM056", old -> "{\"config\":1,\"entryentity\":[{\"sceario\":\"Actual\","
                + "\"currentPeriod\":\"M_M03\",\"exchangePeriod\":\"M_M12\"}]}");

        assertTrue(ConfigServiceHelper.getBoolParam(1L, "CM034"));
        assertTrue(ConfigServiceHelper.getBoolParam(1L, "CM031"));
        // A parameter that was never written reads false.
        assertFalse(ConfigServiceHelper.getBoolParam(1L, "CM012"));
        // CM027, stored as the text -0.25, comes back as an equal BigDecimal, with the same scale,
        // since equals compares scale.
        assertEquals(new BigDecimal("-0.25"), ConfigServiceHelper.getAdjustBalance(1L));
        // The CM056 entry for Actual maps current period M_M03 to exchange period M_M12. M_M06 has
        // no entry, so it is returned unchanged.
        assertEquals("M_M12", ConfigServiceHelper.getExchangePeriodForLastYear(1L, "Actual", "M_M03"));
        assertEquals("M_M06", ConfigServiceHelper.getExchangePeriodForLastYear(1L, "Actual", "M_M06"));
    }

    @Test
    void cm052IsReturnedOnlyForAnIntegerCount() {
        ParamSettingServiceHelper.save(1L, "CM052", old -> "{\"config\":1,\"config_num\":\"8\"}");
        // A config_num given as the text "8" makes the call return null; only the number 8 gets
        // the map back.
        assertNull(ConfigServiceHelper.getCM052(1L));
        ParamSettingServiceHelper.save(1L, "CM052", old -> "{\"config\":1,\"config_num\":8}");
        assertEquals(8, ConfigServiceHelper.getCM052(1L).get("config_num"));
    }

    @Test
    void upgradeStoresDefaultsOnceForModelAndGlobal() {
        // A CM012 row already exists for model 1, and upgrade must not add a second one.
        StandIn.row("bcm_configsetting", "model", 1L, "number", "CM012", "config", "1");
        ConfigServiceHelper.upgradeConfig(1L);

        assertEquals(1, QueryServiceHelper.query("bcm_configsetting", "id",
                new QFilter[]{new QFilter("model", "=", 1L), new QFilter("number", "=", "CM012")}).size());
        // After upgrade, model 1 has one row per local default and model 0 one row per global
        // default.
        assertEquals(ConfigEnum.getLocalConfigData().size(), QueryServiceHelper.query("bcm_configsetting", "id",
                new QFilter("model", "=", 1L).toArray()).size());
        assertEquals(ConfigEnum.getGlobalConfigData().size(), QueryServiceHelper.query("bcm_configsetting", "id",
                new QFilter("model", "=", 0L).toArray()).size());
        // Upgrade also creates a bcm_adjustbiztypeconfig row whose first entry has business type
        // value writenoleaf.
        DynamicObject child = MemoryStore.rows("bcm_adjustbiztypeconfig").get(0);
        assertEquals("writenoleaf", child.getDynamicObjectCollection("entryentity").get(0).getString("businesstypevalue"));
    }

    @Test
    void localAdapterReadsSettingRowsAndChildOptions() {
        StandIn.row("bcm_configsetting", "model", 1L, "number", "CM012", "config", "1");
        ConfigServiceHelper.upgradeConfig(1L);
        CmConfigAdapterService cm = new CmConfigAdapterService();

        // CM012 was seeded with config "1" and reads true. CM060 reads false after upgrade.
        assertTrue(cm.getBool(1L, "CM012"));
        assertFalse(cm.getBool(1L, "CM060"));
        // The writenoleaf child option of CM045 reads false after upgrade.
        assertFalse(cm.getBoolChildParam(1L, "CM045", "writenoleaf"));
        // An unknown number gives an empty string.
        assertEquals("", cm.getString(1L, "CM999"));
    }

    @Test
    void flaggedCacheEntryIsKeptApartFromThePlainOne() {
        // With flag F the loaded value is returned, but it is not stored under the plain key
        // 1.p003.
        assertEquals("v1", ConfigServiceHelper.getCacheOrLoad(1L, "p003", "F", () -> "v1"));
        assertNull(AppCacheServiceHelper.get("1.p003"));

        // After the thread cache is cleared, v1 still comes back, not the loader's v2. The flagged
        // entry therefore outlives the thread cache.
        ThreadCache.clear();
        assertEquals("v1", ConfigServiceHelper.getCacheOrLoad(1L, "p003", "F", () -> "v2"));
    }
}

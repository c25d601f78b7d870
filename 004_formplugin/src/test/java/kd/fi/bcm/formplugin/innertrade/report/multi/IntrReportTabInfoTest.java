/*
 * Checks IntrReportTabInfo, which describes one tab of a multi-entity inner-trade report, and
 * IntrReportCacheService, which keeps the tab manager in a page cache. setUp seeds a model, its
 * Entity dimension, two entities in CNY, a CNY currency member and paper template 301. It then
 * builds an IntrReportPostmanByTemplate for template 301 holding the two entities, and a tab built
 * from it takes the first of them.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.common.StandIn;

class IntrReportTabInfoTest {

    private IntrReportPostmanByTemplate postman;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 5L, "number", "Entity", "shortnumber", "E", "membermodel", "bcm_entitymembertree", "model", model);
        DynamicObject cny = StandIn.row("bd_currency", "id", 41L, "number", "CNY");
        StandIn.row("bcm_entitymembertree", "id", 21L, "number", "E01", "name", "Org one", "currency", cny, "model", model);
        StandIn.row("bcm_entitymembertree", "id", 22L, "number", "E02", "name", "Org two", "currency", cny, "model", model);
        StandIn.row("bcm_currencymembertree", "id", 31L, "number", "CNY", "name", "Yuan", "model", model);
        StandIn.row("bcm_papertemplate", "id", 301L, "model", model, "number", "PT1", "name", "Trade", "data", "{\"sheets\":[{\"name\":\"Sheet1\"}]}", "areapoint", "");
        postman = new IntrReportPostmanByTemplate(1L, 2L, 3L, 4L, 5L, 301L, false, false);
        // Entities are added in order; a tab built from this postman describes the first one, E01.
        postman.addEntity(21L, "E01 Org one");
        postman.addEntity(22L, "E02 Org two");
    }

    @Test
    void theTabIsNamedKeyedAndSetForItsOwnEntity() {
        IntrReportTabInfo tab = new IntrReportTabInfo(postman);
        assertEquals("21|301", tab.getTabKey());
        assertEquals("E01 Org one", tab.getTabName());
        assertEquals(Long.valueOf(21L), tab.getEntityId());
        assertEquals(Long.valueOf(31L), tab.getEntityCurrencyId());
        assertEquals("PT1", tab.getNumber());
    }

    @Test
    void theCachedTabManagerComesBackAndIsReleasedWithItsTabs() {
        IPageCache cache = new FormView("bcm_intrreport").getPageCache();
        IntrReportCacheService service = new IntrReportCacheService(cache);
        assertNull(service.getReportTabInfoManager());
        service.cacheReportTabInfoManager(new IntrReportTabManager(Collections.singletonList(new IntrReportTabInfo(postman))));
        // Stored under the tab key only to show that release clears it.
        cache.put("21|301", "tab data");
        IntrReportTabManager back = service.getReportTabInfoManager();
        assertEquals("E01 Org one", back.iterator().next().getTabName());
        service.releaseTabManager(back);
        assertNull(service.getReportTabInfoManager());
        assertNull(cache.get("21|301"));
    }
}

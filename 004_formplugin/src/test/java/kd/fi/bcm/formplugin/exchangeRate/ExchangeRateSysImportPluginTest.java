/*
 * Exercises ExchangeRateSysImportPlugin, a list over bd_exrate_tree rows whose tree nodes are rate
 * tables, to check which rates it offers and what OK returns. setUp seeds rates for tables 501 and
 * 502, builds the billlistap list and three buttons, and passes the model id plus a serialized
 * FixedItem context of four SimpleItems ending in M02. initialize and afterBindData run before
 * refreshLists fills the list. Tests click tree nodes and buttons, then read list rows, selected
 * keys, shown messages, return data and shown forms.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class ExchangeRateSysImportPluginTest {

    private ListView view;
    private BillList list;
    private long usdInJan;
    private long usdInFeb;
    private long hkdInJan;
    private long usdOtherTable;
    private ExchangeRateSysImportPlugin plugin;

    @BeforeEach
    void setUp() {
        RateForms.store();
        // Older USD rate of table 501; the February USD rate supersedes it, so it must not be
        // listed.
        usdInJan = (Long) RateForms.rate(501, RateForms.usd, RateForms.cny, "2024-01-10", "7.10").getPkValue();
        usdInFeb = (Long) RateForms.rate(501, RateForms.usd, RateForms.cny, "2024-02-15", "7.20").getPkValue();
        // A USD rate past the M02 context, so the list leaves it out; its id is not kept because
        // no assertion needs it.
        RateForms.rate(501, RateForms.usd, RateForms.cny, "2024-03-20", "7.30");
        hkdInJan = (Long) RateForms.rate(501, RateForms.hkd, RateForms.cny, "2024-01-05", "0.91").getPkValue();
        // A CNY-to-CNY rate of table 501; the expected rows of node 501 do not include it.
        RateForms.rate(501, RateForms.cny, RateForms.cny, "2024-01-01", "1");
        // The only rate of table 502, used to show that a node switch changes which table's rates
        // are listed.
        usdOtherTable = (Long) RateForms.rate(502, RateForms.usd, RateForms.cny, "2024-02-01", "7.25").getPkValue();
        view = new ListView("bcm_exrate_sysimport");
        list = new BillList("billlistap");
        list.setEntityId("bd_exrate_tree");
        list.setListFieldKeys(Arrays.asList("orgcur.name", "cur.name", "effectdate"));
        view.addControl(list);
        for (String key : new String[] {"btnok", "btncancel", "btnfield"}) {
            view.addControl(new Control(key));
        }
        long modelId = (Long) RateForms.model.getPkValue();
        view.getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
        // The context travels as bytes from ObjectSerialUtil; its last item, M02, is the period
        // the listed rates must not be later than.
        view.getFormShowParameter().setCustomParam("context", ObjectSerialUtil.toByteSerialized(FixedItem.newOne(
                new SimpleItem(modelId, "M1"), new SimpleItem(1L, "Actual"), new SimpleItem(2L, "FY2024"), new SimpleItem(3L, "M02"))));
        plugin = new ExchangeRateSysImportPlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.afterBindData(new EventObject(view));
        view.refreshLists();
    }

    private List<Object> shownIds() {
        return list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    private void click(String key) {
        plugin.click(new EventObject(view.getControl(key)));
    }

    @Test
    void aTableShowsTheLatestRateOfEachPairUpToThePeriodAndOkReturnsThePickedIds() {
        StandIn.row("bcm_ratefieldsetting", "model", RateForms.model, "sourcefield", "excval", "rateaccount", RateForms.endRate);
        assertTrue(list.getRows().isEmpty(), "the root node shows no rates");

        view.clickTreeNode("501");
        assertEquals(Arrays.asList(hkdInJan, usdInFeb), shownIds());
        assertEquals("US Dollar-Yuan", list.getRows().get(1).get("name"));
        assertFalse(shownIds().contains(usdInJan));

        list.selectRows(0, 1);
        click("btnok");
        assertEquals(Arrays.asList(hkdInJan, usdInFeb), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void okWithoutPickedRowsOrWithoutFieldMappingOnlyWarns() {
        view.clickTreeNode("501");
        click("btnok");
        list.selectRows(0);
        click("btnok");
        assertEquals(Arrays.asList("请选择需要导入汇率数据。", "汇率表未配置值字段与汇率科目映射，将不会导入任何汇率数据。"),
                view.getShownMessages().stream().map(m -> m.getText()).collect(Collectors.toList()));
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
    }

    @Test
    void eachTableKeepsItsOwnRatesWithinOneRequest() {
        view.clickTreeNode("502");
        assertEquals(Arrays.asList(usdOtherTable), shownIds());
        list.selectRows(0);
        view.clickTreeNode("501");
        assertEquals(Arrays.asList(hkdInJan, usdInFeb), shownIds());
        assertArrayEquals(new Object[0], list.getSelectedRows().getPrimaryKeyValues(), "a node change drops the picked rows");
    }

    @Test
    void theFieldButtonOpensTheMappingOfTheModel() {
        click("btnfield");
        Map<String, Object> params = view.getShownForms().get(0).getCustomParams();
        assertEquals("bcm_ratefieldmapping", view.getShownForms().get(0).getFormId());
        assertEquals(RateForms.model.getPkValue(), params.get("KEY_MODEL_ID"));
    }
}

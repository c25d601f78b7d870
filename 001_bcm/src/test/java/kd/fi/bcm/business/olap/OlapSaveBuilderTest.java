/*
 * Tests OlapSaveBuilder and OlapServiceHelper.saveData writing cells of model M1 and reading them
 * back with an OlapConnection query. setUp gives scenario Actual a CNY scale of 1, gives account
 * 1002 a scale of -3, and stores process member TCF. builder fixes Scenario Actual, Currency CNY
 * and the given process, with Entity then Account as cross dimensions. cell queries one measure
 * for one entity/account pair and returns null when nothing is stored.
 */
package kd.fi.bcm.business.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.OlapSourceEnum;

class OlapSaveBuilderTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        // A scale entry tying currency CNY to scale 1, held in the scenario's scaleentry
        // collection.
        DynamicObject scale = new DynamicObject("scaleentry");
        scale.set("currency", StandIn.row("bcm_currencymembertree", "id", 31L, "number", "CNY", "model", model));
        scale.set("scale", 1);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(scale);
        StandIn.row("bcm_scenemembertree", "id", 2L, "number", "Actual", "model", model, "scaleentry", entries);
        // Scale -3 rounds to thousands, so 12345.6 on account 1002 is saved as 12000.
        StandIn.row("bcm_accountscale", "model", model, "accountnumber", "1002", "scale", -3);
        StandIn.row("bcm_processmembertree", "id", 20L, "number", "TCF", "longnumber", "Process!TCF", "model", model);
    }

    private static OlapSaveBuilder builder(String process) {
        OlapSaveBuilder builder = new OlapSaveBuilder("M1");
        builder.addFixedDimension("Scenario", "Actual");
        builder.addFixedDimension("Currency", "CNY");
        builder.addFixedDimension("Process", process);
        builder.setCrossDimensions("Entity", "Account");
        return builder;
    }

    private static Object cell(String entity, String account, String measure) {
        DimensionFilterItem e = new DimensionFilterItem();
        e.setName("Entity");
        e.getValues().add(entity);
        DimensionFilterItem a = new DimensionFilterItem();
        a.setName("Account");
        a.getValues().add(account);
        CellSet cells = new OlapConnection("M1").query(new String[]{measure}, Arrays.asList(e, a));
        // Returns the measure of the first member found; an empty result gives null rather than
        // throwing.
        return cells.getMembers().isEmpty() ? null : cells.get(cells.getMembers().get(0), measure);
    }

    @Test
    void doSaveRoundsMoneyByAccountOrCurrencyScaleAndStampsTheSource() {
        OlapSaveBuilder builder = builder("EIRpt");
        // The test expects this source to be stored as 1001 in the fsource measure.
        builder.setSourceEnum(OlapSourceEnum.M1);
        List<Pair<String[], Object>> values = new ArrayList<>();
        // Account 1001 has no account scale, so the CNY scale of 1 applies: 123.456 is saved as
        // 123.5.
        values.add(Pair.onePair(new String[]{"E1", "1001"}, new BigDecimal("123.456")));
        values.add(Pair.onePair(new String[]{"E1", "1002"}, new BigDecimal("12345.6")));
        // A pair with a null account member. After doSave the caller's list holds 2 pairs, so this
        // pair is removed from the list that was passed in.
        values.add(Pair.onePair(new String[]{"E1", null}, new BigDecimal("9")));
        builder.setCellSet(values);
        builder.doSave();

        assertEquals(new BigDecimal("123.5"), cell("E1", "1001", "fmoney"));
        // compareTo is used because the rounded value's scale may differ from that of new
        // BigDecimal("12000").
        assertEquals(0, new BigDecimal("12000").compareTo((BigDecimal) cell("E1", "1002", "fmoney")));
        assertEquals(1001L, cell("E1", "1001", "fsource"));
        assertEquals(2, values.size());
    }

    @Test
    void tcfProcessCellsKeepTheirDecimals() {
        OlapSaveBuilder builder = builder("TCF");
        // Under process TCF, 1.23456 is saved unrounded.
        builder.setCellSet(new ArrayList<>(Arrays.asList(Pair.onePair(new String[]{"E1", "1001"}, new BigDecimal("1.23456")))));
        builder.doSave();
        assertEquals(new BigDecimal("1.23456"), cell("E1", "1001", "fmoney"));
    }

    @Test
    void moneyListedAfterAnotherMeasureIsStillRounded() {
        SaveCommandInfo info = new SaveCommandInfo();
        info.addfixedDimension("Scenario", "Actual");
        info.addfixedDimension("Currency", "CNY");
        info.addfixedDimension("Process", "EIRpt");
        // fmoney is listed second, after flock, and is still rounded.
        info.setMeasures(new String[]{"flock", "fmoney"});
        info.setDimensions(new String[]{"Entity", "Account"});
        CellSet cells = new CellSet(new String[]{"Entity", "Account"}, new String[]{"flock", "fmoney"});
        cells.set(new String[]{"E1", "1001"}, "fmoney", new BigDecimal("1.05"));
        OlapServiceHelper.saveData(info, cells, "M1");
        // 1.05 at scale 1 comes back as 1.1, so the halfway digit rounds up.
        assertEquals(new BigDecimal("1.1"), cell("E1", "1001", "fmoney"));
    }

    @Test
    void saveNeedsCrossDimensionsAndTheProcessMember() {
        OlapSaveBuilder noCross = new OlapSaveBuilder("M1");
        noCross.setCellSet(new ArrayList<>());
        // Without cross dimensions, doSave throws a RuntimeException, even with an empty cell
        // list.
        assertThrows(RuntimeException.class, noCross::doSave);

        OlapSaveBuilder noProcess = new OlapSaveBuilder("M1");
        noProcess.addFixedDimension("Scenario", "Actual");
        noProcess.setCrossDimensions("Account");
        noProcess.setCellSet(new ArrayList<>(Arrays.asList(Pair.onePair(new String[]{"1001"}, BigDecimal.ONE))));
        // A fixed Scenario without a Process member throws a KDBizException whose message mentions
        // Process, and the query after it shows nothing was saved.
        KDBizException e = assertThrows(KDBizException.class, noProcess::doSave);
        assertTrue(e.getMessage().contains("Process"));
        assertTrue(new OlapConnection("M1").query(new String[]{"fmoney"}, new ArrayList<>()).getMembers().isEmpty());
    }
}

/*
 * Tests several helper classes in bcm common against in-memory data. Rows are added with
 * StandIn.row and read back with MemoryStore.rows, or written and queried through DB, and the
 * download test reads the cache entry it leaves. The tests cover member-number checks, investment
 * change status rows, amount and long conversion, RangeModel cell ranges, download authorisation
 * and temp files, ResultBox, and the two dynamic object models.
 */
package kd.fi.bcm.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.dynamicObjectModel.DataSetDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.model.ResultBox;

class CommonHelpersTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @Test
    void memberNumbersAreChecked() {
        // checkNumber returns null for a valid number and a message otherwise; letters, digits,
        // '-', '.' and '_' are accepted inside a number.
        assertNull(DimensionUtils.checkNumber("A-1.b_2"));
        // "ALL" is refused even though it is all letters.
        assertNotNull(DimensionUtils.checkNumber("ALL"));
        // A leading '_', '.' or '-', a doubled dot, a space and the empty string are each refused;
        // the bad value is the assertion message.
        for (String bad : Arrays.asList("_a", ".a", "-a", "a..b", "a b", "")) {
            assertNotNull(DimensionUtils.checkNumber(bad), bad);
        }
    }

    @Test
    void investChangeStatusIsResetForThePeriodAndClearedFromTheEarliestInvestment() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The status row points at these year and period rows by id, 21 for FY2024 and 31 for M02,
        // both in model 1.
        StandIn.row("bcm_fymembertree", "id", 21L, "number", "FY2024", "model", 1L);
        StandIn.row("bcm_periodmembertree", "id", 31L, "number", "M02", "model", 1L);
        StandIn.row("bcm_invchangestatus", "modelid", 1L, "scenarioid", 2L, "fyid", 21L, "periodid", 31L, "status", false);

        // The row is kept and set back to true, with start and end dates spanning period M02 of
        // FY2024. Because 2024 is a leap year, the end date is 2024-02-29.
        InvestUtils.deleteInvChangeStatus(1L, 2L, 21L, 31L);
        List<DynamicObject> rows = MemoryStore.rows("bcm_invchangestatus");
        assertEquals(1, rows.size());
        assertEquals(Boolean.TRUE, rows.get(0).get("status"));
        assertEquals(day.parse("2024-02-01"), rows.get(0).getDate("starttime"));
        assertEquals(day.parse("2024-02-29"), rows.get(0).getDate("endtime"));

        DynamicObject early = new DynamicObject("bcm_invrelation");
        early.set("investdate", day.parse("2024-01-15"));
        DynamicObject late = new DynamicObject("bcm_invrelation");
        late.set("investdate", day.parse("2024-03-01"));
        // The relations are passed latest first. The earliest date (2024-01-15) comes before the
        // February period, and the row's status becomes false.
        InvestUtils.updateInvChangeStatus(1L, new DynamicObject[]{late, early});
        assertEquals(Boolean.FALSE, MemoryStore.rows("bcm_invchangestatus").get(0).get("status"));
    }

    @Test
    void amountsAndLongsConvert() {
        // A value with thirteen integer digits counts as out of range, while 1.1234567 does not.
        assertTrue(InvestUtils.checkAmountOutOfRange(new BigDecimal("1234567890123.123456")));
        assertFalse(InvestUtils.checkAmountOutOfRange(new BigDecimal("1.1234567")));
        // Trailing zeros are stripped ("12.500" becomes 12.5), and text that is not a number gives
        // null.
        assertEquals(new BigDecimal("12.5"), InvestUtils.convertToBigDecimal("12.500"));
        assertNull(InvestUtils.convertToBigDecimal("x"));
        // A blank string converts to 0. isvalidLong refuses "0" and accepts "7".
        assertEquals(Long.valueOf(0L), LongUtil.toLong(" "));
        assertFalse(LongUtil.isvalidLong("0"));
        assertTrue(LongUtil.isvalidLong("7"));
    }

    @Test
    void rangesParseAndMoveByRowsAndColumns() {
        // Columns B to D give x 1 to 3, and rows 2 to 5 give y 1 to 4, so both count from zero;
        // the row size is 4.
        RangeModel range = new RangeModel("B2:D5");
        assertEquals(Arrays.asList(1, 3, 1, 4), Arrays.asList(range.getX_start(), range.getX_end(), range.getY_start(), range.getY_end()));
        assertEquals(4, range.getRowSize().intValue());
        // One row and two columns taken at the top left move the range up one and left two.
        assertEquals("A1", new RangeModel("C2").getLeft_UpOne(1, 2));
        // Taking one row and one column moves B2:D5 up one and left one, to A1:C4.
        assertEquals("A1:C4", range.getLeft_UpOne(1, 1));
        // spiltToCol lists the column letters and spiltToRow lists the row numbers as strings.
        assertEquals(Arrays.asList("B", "C", "D"), range.spiltToCol());
        assertEquals(Arrays.asList("2", "3", "4", "5"), range.spiltToRow());
        // Lower-case column letters are upper-cased by toString.
        assertEquals("AA10", new RangeModel("aa10").toString());
        // B2:D5 lies inside A1:E9, so the check gives true.
        assertTrue(range.checkIsInArea(new RangeModel("A1:E9")));
        // "12" has no column letters and ":B2" has no start cell; both are refused with
        // KDBizException.
        assertThrows(KDBizException.class, () -> new RangeModel("12"));
        assertThrows(KDBizException.class, () -> new RangeModel(":B2"));
    }

    @Test
    void downloadsAreAuthorisedAndWrittenToATempFile() throws Exception {
        DownFileUtil.authorizedDownLoadFileUrl4CM("/tempfile/download.do?id=f1&x=2", "bcm_report", "perm1");
        // The id parameter "f1" from the URL makes the cache key. The stored value carries appId
        // "cm" and the permission item.
        String auth = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("").get("TempFileCheckId:f1");
        assertTrue(auth.contains("\"appId\":\"cm\"") && auth.contains("perm1"));
        // The stream is written to a new file named with an ".xlsx" suffix, holding the same
        // bytes; the test deletes the file afterwards.
        File file = DownFileUtil.downloadFile(new ByteArrayInputStream("xlsx".getBytes()));
        assertTrue(file.getName().endsWith(".xlsx"));
        assertArrayEquals("xlsx".getBytes(), Files.readAllBytes(file.toPath()));
        file.delete();
    }

    @Test
    void resultBoxStopsAtTheFirstFailure() {
        ResultBox box = ResultBox.of();
        box.addSuccess("ok");
        box.addTip("tip");
        // After the tip, this error is not added: the list holds two messages and the text is the
        // tip's.
        box.addError(() -> "never");
        assertTrue(box.isTip());
        assertEquals("tip", box.getMessageText());
        assertEquals(2, box.getMessageList().size());
    }

    @Test
    void dynamicModelsReadRowsAndDataSetRows() {
        DynamicObject data = new DynamicObject("bcm_rptadjust");
        data.set("id", 5L);
        data.set("amount", "2.5");
        data.set("entity", StandIn.row("bcm_entitymembertree", "id", 11L, "number", "A"));
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
        entries.add(new DynamicObject("entryentity"));
        // The model reads "2.5", stored as a string, as a BigDecimal, and takes the id (11) of the
        // referenced entity row as its base data id.
        LoadDynamicModel model = new LoadDynamicModel(data);
        assertEquals(new BigDecimal("2.5"), model.getBigDecimal("amount"));
        assertEquals(11L, model.getBaseDataId("entity"));
        // copy(true) resets the id to 0 but keeps the one entry row.
        IDynamicObjectModel copy = model.copy(true);
        assertEquals(0L, copy.getLong("id"));
        assertEquals(1, copy.getDynamicObjectCollection("entryentity").size());

        // A row written with DB.execute is read back as a DataSet row. fid comes back as the long
        // 501, and containsProperty is true only for a selected column.
        DB.execute(DBRoute.of("bcm"), "insert into t_bcm_structofent (fid, fmodelid) values (501, 1)");
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("bcm"), "select fid, fmodelid from t_bcm_structofent", null)) {
            DataSetDynamicModel row = new DataSetDynamicModel(ds.next());
            assertEquals(501L, row.getLong("fid"));
            assertTrue(row.containsProperty("fmodelid"));
            assertFalse(row.containsProperty("x"));
        }
    }
}

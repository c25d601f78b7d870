/*
 * Runs each upgrade service against rows inserted with plain SQL on the "bcm" route, or seeded
 * into entities. The stored rows are then compared with expected strings. rows() renders every
 * result row as its values joined by "/", and assertSuccess requires the result map's "success"
 * entry to be Boolean.TRUE. Some tests run a service twice to show the second run adds no
 * duplicates.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.fi.bcm.business.upgrade.epbs.BcmOlapTraceLogUpgradeTask;
import kd.fi.bcm.business.upgrade.epbs.EpbsDataSourceUpgradeService;
import kd.fi.bcm.business.upgrade.epbs.EpbsModelUpgradeService;
import kd.fi.bcm.business.upgrade.epbs.EpbsOlapTraceLogUpdateUpgradeService;
import kd.fi.bcm.business.upgrade.epbs.EpbsOlapTraceLogUpgradeService;
import kd.fi.bcm.business.upgrade.epbs.EpbsParamSetUpgradeService;
import kd.fi.bcm.common.StandIn;

/**
 * Each upgrade step as the host's upgrade framework runs it: upgrade() on old-layout rows, then
 * the rows now stored and the result map.
 */
class UpgradeServicesTest {

    /**
     * All SQL in this class goes through this one route, so the inserts and the services' reads
     * meet in the same tables.
     */
    private static final DBRoute ROUTE = DBRoute.of("bcm");

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    /**
     * Statements run in the given order.
     */
    private static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(ROUTE, statement);
        }
    }

    /** Each row as its values joined by "/". */
    private static List<String> rows(String query) {
        List<String> rows = new ArrayList<>();
        // Field names come from the row meta, so values follow the select order. String.valueOf
        // turns a null column into "null", which is why expected strings such as "5/null" contain
        // it.
        try (DataSet ds = DB.queryDataSet("t", ROUTE, query, new Object[0])) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                StringJoiner one = new StringJoiner("/");
                for (String name : names) {
                    one.add(String.valueOf(row.get(name)));
                }
                rows.add(one.toString());
            }
        }
        return rows;
    }

    private static void assertSuccess(Map<String, Object> result) {
        assertEquals(Boolean.TRUE, result.get("success"));
    }

    @Test
    void permissionItemsGoToHoldersOfTheRelatedItemOnce() {
        // Three roles and one user each start with one permission item. Role 503's item is on
        // bcm_model and not on bcm_rptadjust_list. Running AdjustMutexLockPermUpgradeService twice
        // still yields one row per item.
        sql("insert into t_perm_roleperm (fid, froleid, fentitytypeid, fpermitemid) values (1, 501, 'bcm_rptadjust_list', '47150e89000000ac'),"
                + " (2, 502, 'bcm_rptadjust_list', '1G2FW/G3YIL8'), (3, 503, 'bcm_model', '47150e89000000ac')",
                "insert into t_perm_userperm (fid, fuserid, forgid, fentitytypeid, fpermitemid) values (4, 7, 100, 'bcm_rptadjust_list', '47150e89000000ac')");
        assertSuccess(new AdjustBatchExportPermUpgradeService().upgrade());
        assertSuccess(new AdjustMutexLockPermUpgradeService().upgrade());
        assertSuccess(new AdjustMutexLockPermUpgradeService().upgrade());
        assertSuccess(new AdjustOperationPermUpgradeService().upgrade());
        // Role 501 and user 7 each gain three items and role 502 gains one, while role 503 gains
        // none.
        assertEquals(Arrays.asList("501/4+SVUNI1USG7", "501/4338LG5=MJ10", "501/4338P+H43Y7K", "501/47150e89000000ac",
                "502/1G2FW/G3YIL8", "502/44W56EJ0U031", "503/47150e89000000ac"),
                rows("select froleid, fpermitemid from t_perm_roleperm order by froleid, fpermitemid"));
        assertEquals(Arrays.asList("7/100/4+SVUNI1USG7", "7/100/4338LG5=MJ10", "7/100/4338P+H43Y7K", "7/100/47150e89000000ac"),
                rows("select fuserid, forgid, fpermitemid from t_perm_userperm order by fpermitemid"));
    }

    @Test
    void checkEntryAdjustmentsGetOneLinkMappingEach() {
        // Adjustment 301 has check entry 901 and gets a mapping with biztype "4". Adjustment 302
        // has check entry 0 and gets none. Adjustment 303 already has a mapping, so the two runs
        // leave it single.
        sql("insert into t_bcm_rptadjustdata (fid, fmodelid, fcheckentryid, fadjustid) values (301, 1, 901, 3001), (302, 1, 0, 3002), (303, 2, 903, 3003)",
                "insert into t_bcm_adjustlinkmapping (fid, fmodelid, flinkid, felimid, felimentry, fbiztype) values (1, 2, 903, 3003, 303, '4')");
        assertSuccess(new CheckLinkAdjustUpgradeService().upgrade());
        new CheckLinkAdjustUpgradeService().upgrade();
        assertEquals(Arrays.asList("1/901/3001/301/4", "2/903/3003/303/4"),
                rows("select fmodelid, flinkid, felimid, felimentry, fbiztype from t_bcm_adjustlinkmapping order by felimentry"));
    }

    @Test
    void mergeStatusIsCompleteWhenFlowOrCalculationIsAndOnlyBlankRowsChange() {
        // For model 1: row 1 has calculate status 'c' in lower case and ends as C. Row 2 has a
        // flow status of C and a blank merge status, and ends as C. Row 3 ends as B. Row 4 already
        // holds B and keeps it although both statuses are C. Row 5 belongs to model 2 and is
        // untouched until upgrade() covers all models.
        sql("insert into t_bcm_mergecontrol (fid, fmodelid, fcalculatestatus, fflowstatus, fmergestatus) values"
                + " (1, 1, 'c', 'A', null), (2, 1, 'A', 'C', ' '), (3, 1, 'A', null, null), (4, 1, 'C', 'C', 'B'), (5, 2, 'C', 'A', null)");
        assertSuccess(new MergeStatusUpgradeService().updateByModelId(1L));
        assertEquals(Arrays.asList("1/C", "2/C", "3/B", "4/B", "5/null"),
                rows("select fid, fmergestatus from t_bcm_mergecontrol order by fid"));
        assertSuccess(new MergeStatusUpgradeService().upgrade());
        assertEquals("5/C", rows("select fid, fmergestatus from t_bcm_mergecontrol where fid = 5").get(0));
    }

    @Test
    void checkStatusFollowsTheUnpassedCheckReportsOfTheOrgsProcesses() {
        // Org O1 has check reports of result type "2" for process 42 in CNY and in USD. Row 1
        // (calculate C) becomes U, and row 2 (USD, blank) becomes C. Row 3 (flow C) becomes C and
        // row 4 (neither) becomes B. Row 5, whose org XX has no struct row, stays null.
        sql("insert into t_bd_currency (fid, fnumber) values (1, 'CNY')",
                "insert into t_bcm_structofent (fid, fmodelid, fnumber, fcurrencyid, fstatus, fcopyfrom) values (21, 1, 'O1', 1, 'C', 0)",
                "insert into t_bcm_structofcurrency (fid, fmodelid, fnumber, fstatus, fcopyfrom) values (31, 1, 'CNY', 'C', 0), (32, 1, 'USD', 'C', 0)",
                "insert into t_bcm_structofprocess (fid, fmodelid, fnumber, fstatus, fcopyfrom) values (42, 1, 'ERAdj', 'C', 0), (45, 1, 'RAdj', 'C', 0)",
                "insert into t_bcm_chkreport (fid, fmodel, forg, fsence, fyear, fperiod, fcurrency, fprocessld, fchkresulttype) values (51, 1, 21, 7, 8, 9, 31, 42, '2'), (52, 1, 21, 7, 8, 9, 32, 42, '2')",
                "insert into t_bcm_mergecontrol (fid, fmodelid, fscenarioid, fyearid, fperiodid, forgnumber, fcurrencynumber, fcalculatestatus, fflowstatus, fchkstatus) values"
                        + " (1, 1, 7, 8, 9, 'O1', 'CNY', 'C', 'A', null), (2, 1, 7, 8, 9, 'O1', 'USD', 'C', 'A', ' '), (3, 1, 7, 8, 9, 'O1', 'CNY', 'A', 'C', null),"
                        + " (4, 1, 7, 8, 9, 'O1', 'CNY', 'A', 'A', null), (5, 1, 7, 8, 9, 'XX', 'CNY', 'C', 'A', null)");
        assertSuccess(new ChkStatusUpgradeService().upgrade());
        assertEquals(Arrays.asList("1/U", "2/C", "3/C", "4/B", "5/null"), rows("select fid, fchkstatus from t_bcm_mergecontrol order by fid"));
    }

    @Test
    void dataExtractionEntriesGetTheirSubPageConfig() {
        // Only dataextraction entries of models with report type 1 or 2 get a config, with appid
        // cm or rpt respectively. Entry 13 (type 3) and entry 14 (calculate) get none. Param 102's
        // blank row is overwritten rather than duplicated.
        sql("insert into t_bcm_model (fid, freporttype) values (1, '1'), (2, '2'), (3, '3')",
                "insert into T_BCM_IntelSchedule (fid, fmodelid) values (11, 1), (12, 2), (13, 3), (14, 1)",
                "insert into T_BCM_IntelScheduleEntry (fid, fexecparamid, fexecoperation) values (11, 101, 'dataextraction'), (12, 102, 'dataextraction'),"
                        + " (13, 103, 'dataextraction'), (14, 104, 'calculate')",
                "insert into t_bcm_dspparamentity (fid, fdatapushschemeid) values (101, 'S1'), (102, 'S2'), (103, 'S3'), (104, 'S4')",
                "insert into t_bcm_dspparamentity_s (fid, fsubpageconfig) values (102, ' ')");
        assertSuccess(new DispatchDataExtractUpgradeService().upgrade());
        assertEquals(Arrays.asList("101/{\"appid\":\"cm\",\"datapushscheme\":\"S1\",\"iscover\":\"false\"}",
                "102/{\"appid\":\"rpt\",\"datapushscheme\":\"S2\",\"iscover\":\"false\"}"),
                rows("select fid, fsubpageconfig from t_bcm_dspparamentity_s order by fid"));
    }

    @Test
    void modelDocumentsBecomeAttachments() {
        // Only type "0" documents become attachments. The extension is the part after the last
        // dot, so "a.b.xlsx" gives "xlsx" and "readme" gives an empty value. The creator fills
        // both creator and modifier. The last column checks that the create and modify times match
        // and that the number starts with "rc-upload-", even for 403, which has no create time.
        sql("insert into t_bcm_model (fid) values (1), (2)",
                "insert into t_bcm_docmodel (fid, fmodelid, ftype, furl, fname, fcreatorid, fcreatetime) values (401, 1, '0', '/f/a.b.xlsx', 'a.b.xlsx', 7, '2026-03-01 10:00:00'),"
                        + " (402, 1, '1', '/f/dir', 'dir', 7, null), (403, 2, '0', '/f/readme', 'readme', 8, null)");
        assertSuccess(new DocumentAttachedUpgradeService().upgrade());
        assertEquals(Arrays.asList("bcm_document/401/7/7//f/a.b.xlsx/a.b.xlsx/xlsx/true", "bcm_document/403/8/8//f/readme/readme//true"),
                rows("select fbilltype, finterid, fcreatemen, fmodifymen, ffileid, fattachmentname, fextname,"
                        + " fcreatetime = fmodifytime and fnumber like 'rc-upload-%' from t_bas_attachment order by finterid"));
    }

    @Test
    void cmAndReportModelsWithoutRateSettingsGetTheClosingRateOne() {
        // The current user, 9, becomes the creator of the new settings.
        RequestContext.get().setCurrUserId(9L);
        // Models 1 and 2 have no rate setting and get excval on their ClosingRate account with seq
        // 0. Model 3 (type 3) gets none. Model 4's existing avgval row is left as it was.
        sql("insert into t_bcm_model (fid, freporttype) values (1, '1'), (2, '2'), (3, '3'), (4, '1')",
                "insert into t_bcm_structofaccount (fid, fmodelid, fnumber) values (61, 1, 'ClosingRate'), (62, 2, 'ClosingRate'), (63, 3, 'ClosingRate'), (64, 4, 'ClosingRate')",
                "insert into t_bcm_ratefieldsetting (fid, fmodelid, fsourcefield, faccountid) values (71, 4, 'avgval', 99)");
        assertSuccess(new ExchangeRateFieldSettingUpgradeService().upgrade());
        assertEquals(Arrays.asList("1/excval/61/0/9", "2/excval/62/0/9", "4/avgval/99/null/null"),
                rows("select fmodelid, fsourcefield, faccountid, fseq, fcreatorid from t_bcm_ratefieldsetting order by fmodelid"));
    }

    @Test
    void investmentTemplatesMoveToTheEffectTableForModelsNotMovedYet() {
        // Model 1 has no effect rows yet, so templates 9001 and 9002 of relation 201 and 9101 of
        // ratio 301 are copied in with type bcm_invelimtemplatebase. Model 2 already has an effect
        // row, so its ratio template 9102 is not moved, and the second run adds nothing.
        sql("insert into t_bcm_model (fid) values (1), (2)",
                "insert into t_bcm_invrelation (fid, fmodelid) values (201, 1), (203, 2)",
                "insert into t_bcm_dynamicstockratio (fid, fmodelid) values (301, 1), (302, 2)",
                "insert into t_bcm_invrelation_temp (fid, fpkid, fbasedataid) values (201, 1, 9001), (201, 2, 9002), (203, 3, 9003)",
                "insert into t_bcm_dynstockratiotemp (fid, fpkid, fbasedataid) values (301, 4, 9101), (302, 5, 9102)",
                "insert into t_bcm_invrlteffecttemp (fid, fentryid, ftempid) values (203, 1, 9003)");
        assertSuccess(new InvRltEffectTempUpgradeService().upgrade());
        new InvRltEffectTempUpgradeService().upgrade();
        assertEquals(Arrays.asList("201/9001/bcm_invelimtemplatebase", "201/9002/bcm_invelimtemplatebase", "203/9003/ ", "301/9101/bcm_invelimtemplatebase"),
                rows("select fid, ftempid, ftemtype from t_bcm_invrlteffecttemp order by fid, ftempid"));
    }

    @Test
    void peerModelsLinkToOneDataCenterPerAddressWithTheEncryptedAppSecret() {
        // Row 811 (usertype 1, datasource "0") gets no data center. Row 812's URL matches 801's
        // address apart from the trailing slash and links to NgModel1. Rows 813 and 814 share an
        // address up to the trailing slash, so both link to one new center, NgModel2.
        sql("insert into t_bcm_tdp_datacenter (fid, fnumber, faddress, fdatasource) values (801, 'NgModel1', 'http://a/app', 'acct-a')",
                "insert into t_bcm_isngmodel (fid, fusertype, fdatasource, fuserurl) values (811, '1', '0', 'http://self'),"
                        + " (812, '2', 'acct-a', 'http://a/app/'), (813, '2', 'acct-b', 'http://b/'), (814, '1', 'acct-b', 'http://b')");
        assertSuccess(new NgmodelUpgradeService().upgrade());
        assertEquals(Arrays.asList("811/null", "812/NgModel1", "813/NgModel2", "814/NgModel2"),
                rows("select i.fid, d.fnumber from t_bcm_isngmodel i left join t_bcm_tdp_datacenter d on d.fid = i.ftdpdatacenterid order by i.fid"));
        // The new center's password is "DataPwd_" followed by AES cipher text of the expected app
        // secret.
        String password = rows("select fpassword from t_bcm_tdp_datacenter where fnumber = 'NgModel2'").get(0);
        assertTrue(password.startsWith("DataPwd_"));
        assertEquals("V0ahHDEEDEstandin-cm-2026", EncryptUtils.aesDecrypt(password.substring("DataPwd_".length())));
    }

    @Test
    void dataSourcePasswordsMoveFromBase64ToAesAndOnToTheLibraryTable() {
        // Each service here builds on the one before it: the first rewrites the stored passwords,
        // the second changes their encryption type, and the third moves the rows into the epbs
        // tables.
        sql("insert into t_bcm_datasource (fid, fnumber, fname, fpassword, fdiscription) values (701, 'DS1', 'One', 'p1', 'first'), (702, 'DS2', 'Two', 'p2', null)");
        StandIn.row("epbs_datasource", "id", 701L, "password", "p1");
        StandIn.row("epbs_datasource", "id", 702L, "password", "");
        assertSuccess(new OlapDataSourceUpgradeService().upgrade());
        assertTrue(rows("select fpassword from t_bcm_datasource where fid = 701").get(0).startsWith("OlapPwd_rO0"));
        assertSuccess(new OlapDsEncryTypeChangeUpgradeService().upgrade());
        assertSuccess(new EpbsDataSourceUpgradeService().upgrade());
        List<String> moved = rows("select fid, fnumber, fname, fdesc, fpassword from t_epbs_datasource order by fid");
        assertEquals(2, moved.size());
        // The other column values are cut off as a known prefix, so only the cipher text is
        // decrypted. fdiscription lands in fdesc, and a zh_CN locale row is written per source.
        assertEquals("p1", EncryptUtils.aesDecrypt(moved.get(0).substring("701/DS1/One/first/".length())));
        assertEquals("p2", EncryptUtils.aesDecrypt(moved.get(1).substring("702/DS2/Two/null/".length())));
        assertEquals(Arrays.asList("701/zh_CN/One/first", "702/zh_CN/Two/null"), rows("select fid, flocaleid, fname, fdesc from t_epbs_datasource_l order by fid"));
    }

    @Test
    void aPasswordThatIsNoCipherTextStopsTheLibraryMove() {
        // A password that is not cipher text makes the move throw, and no row reaches
        // t_epbs_datasource.
        sql("insert into t_bcm_datasource (fid, fnumber, fpassword) values (701, 'DS1', 'not-encrypted')");
        assertThrows(RuntimeException.class, () -> new EpbsDataSourceUpgradeService().upgrade());
        assertEquals(0, rows("select fid from t_epbs_datasource").size());
    }

    @Test
    void cmReportAndPublishModelsMoveToTheLibraryModelTable() {
        // Report types 1, 2 and 5 map to appnum cm, rpt and pub, and type 3 is not moved. Existing
        // row 1 ("OLD") is replaced by CM1, and name rows are copied for the models that have
        // them.
        sql("insert into t_bcm_model (fid, fnumber, fname, freporttype, fdatasource) values (1, 'CM1', 'C', '1', '701'), (2, 'R1', 'R', '2', '701'), (3, 'U1', 'U', '3', '701'), (5, 'P1', 'P', '5', '702')",
                "insert into t_bcm_model_l (fpkid, fid, flocaleid, fname) values ('a1', 1, 'zh_CN', 'C'), ('a2', 2, 'zh_CN', 'R')",
                "insert into t_epbs_model (fid, fnumber) values (1, 'OLD')");
        assertSuccess(new EpbsModelUpgradeService().upgrade());
        assertEquals(Arrays.asList("1/CM1/C/701/cm", "2/R1/R/701/rpt", "5/P1/P/702/pub"),
                rows("select fid, fnumber, fname, fdatasource, fappnum from t_epbs_model order by fid"));
        assertEquals(Arrays.asList("1/C", "2/R"), rows("select fid, fname from t_epbs_model_l order by fid"));
    }

    @Test
    void traceLogUniqueIdsLoseTheirEightTrailingZeros() {
        // Worked numbers: 12300000000 becomes 123 and 100000000 becomes 1. 4567 does not end in
        // eight zeros and is kept.
        sql("insert into t_epbs_traceoplog (fid, funiqueid) values (1, 12300000000), (2, 4567), (3, 100000000)");
        assertSuccess(new EpbsOlapTraceLogUpdateUpgradeService().upgrade());
        assertEquals(Arrays.asList("1/123", "2/4567", "3/1"), rows("select fid, funiqueid from t_epbs_traceoplog order by fid"));
    }

    @Test
    void traceLogUpgradePlansOneJobThatTheTaskRunsMonthByMonth() {
        // Two runs still leave a single schedule, and the job's params hold that job's own id.
        assertSuccess(new EpbsOlapTraceLogUpgradeService().upgrade());
        assertSuccess(new EpbsOlapTraceLogUpgradeService().upgrade());
        assertEquals(1, MemoryStore.rows("sch_schedule").size());
        String jobId = (String) MemoryStore.rows("sch_job").get(0).getPkValue();
        assertEquals("{\"job\":\"" + jobId + "\"}", MemoryStore.rows("sch_job").get(0).getString("params"));

        // Row 1 lies before the start and row 5 after the end. Row 4 sits exactly on the end and
        // is copied. The stale copy of row 2 is replaced by d2.
        sql("insert into t_bcm_traceoplog (fid, fopdate, fdetail) values (1, '2026-01-10 09:00:00', 'd1'), (2, '2026-01-20 09:00:00', 'd2'),"
                + " (3, '2026-02-15 00:00:00', 'd3'), (4, '2026-03-01 00:00:00', 'd4'), (5, '2026-03-05 09:00:00', 'd5')",
                "insert into t_epbs_traceoplog (fid, fopdate, fdetail) values (2, '2026-01-20 09:00:00', 'stale')");
        Map<String, Object> params = new HashMap<>();
        params.put("job", jobId);
        params.put("starttime", "2026-01-15 00:00:00");
        params.put("endtime", "2026-03-01 00:00:00");
        new BcmOlapTraceLogUpgradeTask().execute(RequestContext.get(), params);
        assertEquals(Arrays.asList("2/d2", "3/d3", "4/d4"), rows("select fid, fdetail from t_epbs_traceoplog order by fid"));
        // After the run, the job's stored start has moved to the previous end, so the next run
        // continues from there.
        assertTrue(MemoryStore.rows("sch_job").get(0).getString("params").contains("\"starttime\":\"2026-03-01 00:00:00\""));
    }

    @Test
    void parametersMoveToTheLibraryParameterTableByTheirPresets() {
        // The existing param rows (5002 with 'false', 5001 with 'stale') are overwritten, not
        // duplicated.
        sql("insert into t_bcm_model (fid) values (1), (2)",
                "insert into t_epbs_param_set (fid, fentryid, fmodelid, fparams) values (5002, 1, 0, 'false'), (5001, 2, 1, 'stale')");
        StandIn.row("epbs_preset_param", "id", 5001L, "number", "CM001", "formtype", 0, "type", 1, "isolate", true, "issys", true);
        StandIn.row("epbs_preset_param", "id", 5002L, "number", "CM002", "formtype", 0, "type", 1, "isolate", false, "issys", true);
        StandIn.row("epbs_preset_param", "id", 5030L, "number", "CM030", "formtype", 1, "type", 3, "isolate", true, "issys", true);
        // CM001 has two model 1 values, and the newer "A" wins over "older". Its model 0 value "G"
        // leaves no row. CM002 (isolate false) is stored under model 0 as "true". CM030's json "0"
        // becomes {"ismerge":"0","config":true} under model 2.
        config(1, "CM001", 1L, "A", null, 1);
        config(2, "CM001", 1L, "older", null, 0);
        config(3, "CM001", 0L, "G", null, 2);
        config(4, "CM002", 0L, "true", null, 3);
        config(5, "CM030", 2L, "true", "0", 4);
        StandIn.row("bcm_configsetting", "id", 6L, "number", "EXT01", "name", "Ext", "model", 1L, "config", "on", "isenable", "0",
                "modifier", 7L, "modifytime", new Date(5000L));
        assertSuccess(new EpbsParamSetUpgradeService().upgrade());
        assertEquals(Arrays.asList("5001/1/A/7", "5002/0/true/7", "5030/2/{\"ismerge\":\"0\",\"config\":true}/7"),
                rows("select fid, fmodelid, fparams, fmodifierid from t_epbs_param_set order by fid, fmodelid"));
        // EXT01 has no preset yet, so a fourth preset row is created with its value "on" as an
        // entry.
        assertEquals("EXT01", MemoryStore.rows("epbs_preset_param").get(3).getString("number"));
        assertEquals("on", MemoryStore.rows("epbs_preset_param").get(3).getDynamicObjectCollection("entryentity").get(0).getString("params"));
    }

    @Test
    void anOlderGlobalExtendedParameterKeepsTheNewerModelValue() {
        sql("insert into t_bcm_model (fid) values (1)");
        // Both settings share the number EXT02. The model 1 value ("model") is newer than the
        // global one ("global"). One preset results, with the model 1 entry kept first and the
        // global value added as a model 0 entry.
        StandIn.row("bcm_configsetting", "id", 1L, "number", "EXT02", "name", "Ext", "model", 1L, "config", "model", "isenable", "0",
                "modifier", 7L, "modifytime", new Date(6000L));
        StandIn.row("bcm_configsetting", "id", 2L, "number", "EXT02", "name", "Ext", "model", 0L, "config", "global", "isenable", "0",
                "modifier", 7L, "modifytime", new Date(5000L));
        assertSuccess(new EpbsParamSetUpgradeService().upgrade());
        List<String> entries = new ArrayList<>();
        MemoryStore.rows("epbs_preset_param").get(0).getDynamicObjectCollection("entryentity")
                .forEach(entry -> entries.add(entry.getLong("model") + "=" + entry.getString("params")));
        assertEquals(Arrays.asList("1=model", "0=global"), entries);
    }

    /**
     * The time is given in seconds and stored as milliseconds, so the ids 1 to 5 above get ordered
     * modify times.
     */
    private static void config(long id, String number, long model, String config, String json, long time) {
        StandIn.row("bcm_configsetting", "id", id, "number", number, "model", model, "config", config, "json", json,
                "modifier", 7L, "modifytime", new Date(time * 1000L));
    }
}

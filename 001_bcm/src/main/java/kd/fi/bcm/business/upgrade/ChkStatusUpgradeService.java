/*
 * Fills in the check-report status of t_bcm_mergecontrol rows whose fchkstatus is blank or null,
 * for one model or for all. Each pending row becomes a task that derives a status from the flow
 * and calculation statuses and, when needed, from counts of failed check reports in
 * t_bcm_chkreport. Tasks run in batches on a thread pool, and their results are written back with
 * batch updates. Org-currency and member-id lookups are memoised in two shared concurrent maps,
 * which are cleared when each run ends.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 合并台账表校核报告状态升级
 */
public class ChkStatusUpgradeService extends BcmUpgradeService {
    /**
     * Shared by all instances and used by the tasks to log rows they skip.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ChkStatusUpgradeService.class);
    public static final int BATCH_SIZE = 10000;
    /**
     * The first parameter is the new status and the second is the row fid, which matches Pair p1
     * and p2 in updateData.
     */
    public static final String UPDATESQL = "update t_bcm_mergecontrol set fchkstatus = ? where fid = ?;";
    /**
     * Both the query and copyMap use this list, so any column read by the tasks must appear here.
     */
    public static final String SELECT_FIELD = "fid,fflowstatus,fcalculatestatus,fmodelid,fscenarioid,fyearid,fperiodid,forgnumber,fcurrencynumber";
    /**
     * Maps a model and org-number key to a currency number. A blank entry is stored when nothing
     * resolves, so each org is queried only once per run.
     */
    private final Map<String, String> orgCurrencyCache = new ConcurrentHashMap<>(16);
    /**
     * Maps a model, table and member-number key to member ids. Empty sets are cached as well.
     */
    private final Map<String, Set<Long>> memberCache = new ConcurrentHashMap<>(16);

    public Map<String, Object> updateByModelId(long modelId) {
        return upgradeStatus(modelId);
    }

    @Override
    public Map<String, Object> upgrade() {
        return upgradeStatus(null);
    }

    /**
     * A null or zero modelId means every model. Any failure is rethrown unchecked, and the finally
     * block empties both caches so the next run reads fresh data.
     */
    public Map<String, Object> upgradeStatus(Long modelId) {
        try {
            Map<Long, String> sysCurrencyMap = new HashMap<>(16);
            // Loads the platform currency ids and numbers once, so that getOrgCurrency can turn an
            // org's fcurrencyid into a number without another query.
            try (DataSet currencyDs = DB.queryDataSet("find_bd_currency", DBRoute.of("basedata")
                    , "select fid, fnumber from t_bd_currency", null)) {
                while (currencyDs != null && currencyDs.hasNext()) {
                    Row row = currencyDs.next();
                    sysCurrencyMap.put(row.getLong("fid"), row.getString("fnumber"));
                }
            }

            StringBuilder sql = new StringBuilder();
            sql.append("select ").append(SELECT_FIELD).append(" from t_bcm_mergecontrol ");
            if (modelId != null && modelId != 0L) {
                sql.append(" where fmodelid=").append(modelId).append(" and (fchkstatus = ' ' or fchkstatus is null)");
            } else {
                sql.append(" where fchkstatus = ' ' or fchkstatus is null");
            }
            List<Callable<Pair<String, Long>>> taskList = new ArrayList<>(16);
            try (DataSet ds = DB.queryDataSet("find_chkstatus_bcm_mergecontrol", DBRoute.of("bcm")
                    , sql.toString(), null)) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    // The selected columns are copied into a plain map so each task keeps its own
                    // values, whatever the cursor does after this point.
                    Map<String, Object> rowMap = copyMap(row);
                    taskList.add(() -> updateChkStatus(rowMap, sysCurrencyMap));
                    // Holds at most 10,000 pending tasks. Each full batch is run and written
                    // before more rows are read.
                    if (taskList.size() == BATCH_SIZE) {
                        updateData(ThreadPoolService.runInWaiting4MergeStatusTaskThread(taskList.toArray(new Callable[0])));
                        taskList.clear();
                    }
                }
                if (!taskList.isEmpty()) {
                    updateData(ThreadPoolService.runInWaiting4MergeStatusTaskThread(taskList.toArray(new Callable[0])));
                }
            }
            return success();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            this.orgCurrencyCache.clear();
            this.memberCache.clear();
        }
    }

    /**
     * A null result stands for a row whose lookups failed, and that row keeps its blank status.
     */
    private void updateData(List<Pair<String, Long>> result) {
        List<Object[]> paramList = result.stream()
                .filter(Objects::nonNull).map(e -> new Object[]{e.p1, e.p2}).collect(Collectors.toList());
        if (!CollectionUtil.isEmpty(paramList)) {
            DB.executeBatch(DBRoute.of("bcm"), UPDATESQL, paramList);
        }
    }

    /**
     * Flow status C gives C. Otherwise calculation status C triggers a check, and any other case
     * gives B. For example, with flow A, calc C, org currency CNY and row currency CNY, the
     * E-prefixed processes are used, and zero UNPASS reports give C while any give U. A different
     * currency uses IRpt, RAdj and Rpt instead. A missing org currency, org, currency or process
     * set returns null.
     */
    private Pair<String, Long> updateChkStatus(Map<String, Object> row, Map<Long, String> sysCurrencyMap) {
        String chkReportStatus = "B";
        String flowStatus = row.getOrDefault("fflowstatus", "").toString();
        String calStatus = row.getOrDefault("fcalculatestatus", "").toString();
        if ("C".equalsIgnoreCase(flowStatus)) {
            chkReportStatus = "C";
        } else if ("C".equalsIgnoreCase(calStatus)) {
            Long modelId = LongUtil.toLong(row.get("fmodelid"));
            String orgCurrency = getOrgCurrency(modelId, sysCurrencyMap, row.getOrDefault("forgnumber", "").toString());
            if ( StringUtils.isBlank(orgCurrency)) {
                log.error(String.format("can't find org currency,modelId=%s,org=%s", modelId, row.getOrDefault("forgnumber", "").toString()));
                return null;
            }
            Optional<Long> orgOpt = getMemberIds(modelId, "t_bcm_structofent", Sets.newHashSet(row.getOrDefault("forgnumber", "").toString())).stream().findFirst();
            if (!orgOpt.isPresent()) {
                log.error(String.format("can't find org,modelId=%s,org=%s", modelId, row.getOrDefault("forgnumber", "").toString()));
                return null;
            }
            Optional<Long> currencyOpt = getMemberIds(modelId, "t_bcm_structofcurrency", Sets.newHashSet(row.getOrDefault("fcurrencynumber", "").toString())).stream().findFirst();
            if (!currencyOpt.isPresent()) {
                log.error(String.format("can't find currency,modelId=%s,currency=%s", modelId, row.getOrDefault("fcurrencynumber", "").toString()));
                return null;
            }
            if (orgCurrency.equalsIgnoreCase(row.getOrDefault("fcurrencynumber", "").toString())) {
                Set<Long> processIds = getMemberIds(modelId, "t_bcm_structofprocess", Sets.newHashSet("EIRpt", "ERAdj", "ERpt"));
                if (processIds.isEmpty()) {
                    log.error(String.format("can't find process,modelId=%s,process=EIRpt,ERADJ,ERPT", modelId));
                    return null;
                }
                chkReportStatus = isChkReportPass(row, processIds) ? "C" : "U";
            } else {
                Set<Long> processIds = getMemberIds(modelId, "t_bcm_structofprocess", Sets.newHashSet("IRpt", "RAdj", "Rpt"));
                if (processIds.isEmpty()) {
                    log.error(String.format("can't find process,modelId=%s,process=IRpt,RADJ,RPT", modelId));
                    return null;
                }
                chkReportStatus = isChkReportPass(row, processIds) ? "C" : "U";
            }
        }
        return Pair.onePair(chkReportStatus, LongUtil.toLong(row.get("fid")));
    }

    /**
     * The org and currency ids come from the cache that updateChkStatus has already filled, so the
     * get() calls depend on that caller having checked they exist. The method returns true when no
     * UNPASS report matches, or when the query yields no row.
     */
    private boolean isChkReportPass(Map<String, Object> row, Set<Long> processIds){
        Long modelId = LongUtil.toLong(row.get("fmodelid"));
        Optional<Long> orgOpt = getMemberIds(modelId, "t_bcm_structofent", Sets.newHashSet(row.getOrDefault("forgnumber", "").toString())).stream().findFirst();
        Optional<Long> currencyOpt = getMemberIds(modelId, "t_bcm_structofcurrency", Sets.newHashSet(row.getOrDefault("fcurrencynumber", "").toString())).stream().findFirst();
        // Process ids and the UNPASS index are written into the SQL text, while the remaining six
        // values are bound in the order given.
        String sql = String.format("select count(1) as count from t_bcm_chkreport where fmodel = ? and forg = ? and fsence =? and fyear = ? and fperiod = ? and fcurrency = ? and fprocessld in(%s) and fchkresulttype = '%s'", org.apache.commons.lang3.StringUtils.join(processIds,","), ChkResultTypeEnum.UNPASS.getIndex());
        try(DataSet ds = DB.queryDataSet("find_mergestatus_bcm_chkreport", DBRoute.of("bcm"), sql, new Object[]{modelId, orgOpt.get(), LongUtil.toLong(row.get("fscenarioid"))
                , LongUtil.toLong(row.get("fyearid")), LongUtil.toLong(row.get("fperiodid")), currencyOpt.get()})){
            if(ds!=null && ds.hasNext()){
                Row next = ds.next();
                return next.getLong("count") <= 0L;
            }
            return true;
        }
    }
    /**
     * Returns ids of members with fstatus C and fcopyfrom 0 whose numbers match. The cache key
     * includes the table and the joined numbers, so the same lookup on different tables is kept
     * apart.
     */
    private Set<Long> getMemberIds(Long modelId, String table, Set<String> memberNums){
        return memberCache.computeIfAbsent(String.format("chkupdate_member_%s_%s_%s", modelId, table, String.join("_", memberNums)), e ->{
            Set<Long> result = new HashSet<>(16);
            // Builds one placeholder per number. For three numbers this gives "in(?,?,?)" after
            // the modelId placeholder.
            String sql = String.format("select fid from %s where fmodelid=? and fstatus='C' and fcopyfrom=0 and fnumber in(%s)", table, String.join(",", Collections.nCopies(memberNums.size(), "?")));
            List<Object> params = new ArrayList<>(memberNums.size() + 1);
            params.add(modelId);
            params.addAll(memberNums);
            try(DataSet ds = DB.queryDataSet("find_mergestatus_bcm_structofmember", DBRoute.of("bcm"), sql, params.toArray())){
                while (ds!=null && ds.hasNext()){
                    result.add(ds.next().getLong("fid"));
                }
            }
            return result;
        });
    }

    /**
     * Returns the currency number of the first matching org row whose fcurrencyid resolves to a
     * non-blank number, or "" when none does. The caller treats blank as not found.
     */
    private String getOrgCurrency(Long modelId, Map<Long, String> sysCurrencyMap, String orgNum){
        return orgCurrencyCache.computeIfAbsent(String.format("chkupdate_%s_%s", modelId, orgNum), e ->{
            try(DataSet ds = DB.queryDataSet("find_mergestatus_bcm_structofent", DBRoute.of("bcm")
                    , "select fid, fnumber,fcurrencyid from t_bcm_structofent where fmodelid=? and fstatus='C' and fcopyfrom=0 and fnumber =?"
                    , new Object[]{modelId, orgNum})){
                while (ds!=null && ds.hasNext()){
                    Row row = ds.next();
                    String currency = sysCurrencyMap.get(row.getLong("fcurrencyid"));
                    if(!StringUtils.isBlank(currency)){
                        return currency;
                    }
                }
            }
            return "";
        });
    }

    private Map<String, Object> copyMap(Row row){
        Map<String, Object> result = new HashMap<>(16);
        for(String field: SELECT_FIELD.split(",")){
            result.put(field, row.get(field));
        }
        return result;
    }
}

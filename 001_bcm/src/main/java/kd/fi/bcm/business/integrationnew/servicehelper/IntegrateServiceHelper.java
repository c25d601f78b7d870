/*
 * Collects data for consolidation schemes. doCollect resolves the model, scenario, year and period
 * members and loads the scheme assignment rows, and getSchemeOrgIdTable expands each row's member
 * range into a scheme-by-org table for the requested orgs. doCollect then drops a pair when its
 * scheme fails the scenario and date filter, its org was not requested, or its existing collection
 * record status is not among the target statuses. The remaining pairs go into one IntegrateEntity,
 * once per rate currency for orgs with rate conversion, and the entity is handed to
 * IntegrateDispatcher2.
 */
package kd.fi.bcm.business.integrationnew.servicehelper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @Description 方案数据采集
 */
public class IntegrateServiceHelper {

    /**
     * Key looked up in the first map of the filterSingleMapMems result; a scheme listed under it
     * passes the inclusion check for every org.
     */
    private static final String ALL = "*";

    /**
     * 合并方案数据采集
     *
     * @param isSync       是否同步
     * @param logId        日志ID
     * @param modelId      模型ID
     * @param orgIds       归集组织ID
     * @param scenarioId   场景ID
     * @param yearId       年ID
     * @param periodId     期间ID
     * @param schemeIds    归集方案ID
     * @param tarCollectStatus 目标归集状态
     */
    public static void doCollect(boolean isSync, Long logId, Long modelId, List<Long> orgIds, Long scenarioId,
                                 Long yearId, Long periodId, List<Long> schemeIds, Set<String> tarCollectStatus) {
        //入参归集数据状态集去空值
        tarCollectStatus.remove(" ");
        // 1、获取基础数据
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode scenario = MemberReader.findScenaMemberById(modelNum, scenarioId);
        IDNumberTreeNode year = MemberReader.findFyMemberById(modelNum, yearId);
        IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelNum, periodId);

        //根据模型ID，方案ID，查询方案分配表信息
        DynamicObject[] schemeAssigns = getSchemeAssignRecords(modelId, schemeIds);
        // Maps org number to org id, because assignment ranges are matched by member number while
        // the table and the request use ids; if two ids shared a number, the later one would win.
        Map<String, Long> orgMap = new HashMap<>();

        orgIds.forEach(e -> {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, e);
            orgMap.put(org.getNumber(), e);
        });
        Table<Long, Long, DynamicObject> schemeOrgIdTable = getSchemeOrgIdTable(modelId, orgMap, schemeAssigns);
        // A copy of the row keys is taken; filterSchemeByScenarioAndDate removes from it the
        // schemes outside the scenario, year or period, and the cells of those schemes are dropped below.
        List<Long> schemes = new ArrayList<>(schemeOrgIdTable.rowKeySet());
        // 按场景和期间移除非所属方案
        IntegrationUtil.filterSchemeByScenarioAndDate(modelId, scenario.getNumber(), period.getNumber(), year.getNumber(), schemes);
        //获取已经存在的采集记录
        Map<String, String> recordStatusMap = collectRecordStatus(modelId, orgIds, scenarioId, yearId, periodId, schemeIds);
        //重复数据判定规则 方案id_组织id
        List<String> needRemove = Lists.newArrayList();
        // Keys use the same schemeId_orgId form as collectRecordStatus, so the status lookup below
        // finds a pair's record.
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdTable.cellSet()) {
            String key = cell.getRowKey() + "_" + cell.getColumnKey();
            // Assignment ranges can reach orgs outside the request, so any cell whose scheme was
            // filtered out or whose org was not asked for is dropped.
            if (!schemes.contains(cell.getRowKey()) || !orgIds.contains(cell.getColumnKey())) {
                needRemove.add(key);
                continue;
            }
            //按目标归集状态过滤，无采集记录视为未归集
            if (tarCollectStatus.size() > 0 && tarCollectStatus.stream().noneMatch(status -> status.equals(recordStatusMap
                    .getOrDefault(key, Integer.toString(CollectStatusEnum.READY.getValue()))))) {
                needRemove.add(key);
            }
        }
        // Removal waits until here because changing the table while iterating its cellSet would
        // break the iteration; the ids are parsed back from the key.
        for (String s : needRemove) {
            String[] idArray = s.split("_");
            schemeOrgIdTable.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
        }
        IntegrateEntity intEntity = new IntegrateEntity();
        intEntity.setModel(modelId, modelNum);
        intEntity.setScene(scenario.getId(), scenario.getNumber());
        intEntity.setYear(year.getId(), year.getNumber());
        intEntity.setPeriod(period.getId(), period.getNumber());
        intEntity.setCurrency(MemberReader.findCurrencyMemberByNum(modelNum, "EC").getId(), "EC");
        intEntity.putCustomParam("isEntryIntegrate", false);
        //合并方案数据归集（包含汇率转换）：
        //同一个组织，按汇率转换设置匹配币别
        intEntity.putCustomParam("scheduleLogId", logId);
        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(modelId);
        for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdTable.cellSet()) {
            Long orgId = cell.getColumnKey();
            Long schemeId = cell.getRowKey();
            String orgNum = MemberReader.findEntityMemberById(modelNum, orgId).getNumber();
            QFilter filter = new QFilter("id", "=", schemeId);
            // The scheme number is queried once per cell, so a scheme reaching several orgs is
            // read several times.
            String schemeNum = QueryServiceHelper.queryOne("bcm_isscheme", "number", filter.toArray()).getString("number");
            // For an org with rate conversion, the scheme's currencies are stored on the entity
            // first, then the same org-scheme pair is added once per entry of getCurrency4Rate, so
            // three rate currencies give three calls; other orgs get one pair.
            if (rateOrgIdList.contains(orgId)) {
                IntegrationUtil.saveRateSchemeCurrency2IntEntity(intEntity, schemeId, orgNum);
                List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
                for (int i = 0; i < currency4Rate.size(); i++) {
                    intEntity.addOrgSchemePair(orgId, orgNum, schemeId, schemeNum);
                }
            } else {
                intEntity.addOrgSchemePair(orgId, orgNum, schemeId, schemeNum);
            }
        }
        IntegrateDispatcher2.submitTaskDistribute(intEntity, isSync, false, null);
    }

    /**
     * 获取已经存在的采集记录
     *
     * @return 方案id_组织id 到归集状态的映射
     */
    private static Map<String, String> collectRecordStatus(Long modelId, List<Long> orgIds, Long scenarioId, Long yearId, Long periodId, List<Long> schemeIds) {
        // Execution records are filtered on the same model, scenario, year and period, the
        // requested schemes, and the orgs' numbers converted from ids through the entity member
        // tree.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("fy", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("scheme", "in", schemeIds);
        qf.add("org.number", "in", MemberReader.change2MemberNumsById(modelId.longValue(), "bcm_entitymembertree", orgIds));
        Map<String, String> result = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_isschemeexecuterec",
                "scheme,org,collectstatus", qf.toArray(), null)) {
            // Each row is keyed scheme_org to match doCollect's cell keys; if several records
            // share a pair, the last one read wins.
            ds.forEachRemaining(row -> result.put(row.getString("scheme")
                    + "_" + row.getString("org"), row.getString("collectstatus")));
        }
        return result;
    }

    /**
     * 根据模型id和方案id 获取分配数据
     */
    public static DynamicObject[] getSchemeAssignRecords(Long modelId, List<Long> schemeIds) {

        //获取方案对应的分配要素、分配组织等
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        // A null schemeIds leaves out the scheme condition, so all assignments of the model are
        // loaded.
        if (schemeIds != null) {
            qfBuilder.add("scheme", "in", schemeIds);
        }
        // Only rows whose scheme is enabled and whose istarg number is NG are loaded.
        qfBuilder.add(QFilter.of("scheme.enable = ?", true));
        qfBuilder.add(QFilter.of("scheme.istarg.number = ?", "NG"));
        String selectProperties = "scheme,entity,property,propertyvalue,range,applytype";
        // getSchemeOrgIdTable applies rows in this order, so within a scheme, applytype 0 rows
        // come after rows whose applytype sorts above 0, and the pairs they remove are not put
        // back by those rows.
        return BusinessDataServiceHelper.load(
                "bcm_isschemeassignentity",
                selectProperties,
                qfBuilder.toArray(),
                "scheme,applytype desc");
    }

    /**
     * 根据方案分配表信息和组织，获取方案-组织对应表
     */
    public static Table<Long, Long, DynamicObject> getSchemeOrgIdTable(Long modelId, Map<String, Long> orgMap, DynamicObject[] assignRecords) {
        // Scheme ids from every row, duplicates included, are passed with the org numbers and the
        // Entity dimension id to filterSingleMapMems.
        Long entityId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        List<Long> schemeIds = new ArrayList<>(10);
        for (DynamicObject schemeAssign : assignRecords) {
            schemeIds.add(schemeAssign.getDynamicObject("scheme").getLong("id"));
        }
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> orgMember2Pair = IntegrationUtil.filterSingleMapMems(entityId,
                schemeIds, new ArrayList<>(orgMap.keySet()));
        Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
        for (DynamicObject schemeAssign : assignRecords) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            boolean isCustom = false;
            long id;
            String number;
            // A row without an entity takes its member from propertyvalue and is marked custom; a
            // row with neither is skipped.
            if (entity == null) {
                isCustom = true;
                DynamicObject propertyValue = schemeAssign.getDynamicObject("propertyvalue");
                if (ObjectUtils.isEmpty(propertyValue)) {
                    continue;
                }
                id = propertyValue.getLong("id");
                number = propertyValue.getString("number");
            } else {
                id = entity.getLong("id");
                number = entity.getString("number");
            }
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", id, number,
                    schemeAssign.getInt("range"), isCustom, modelId);

            String applytype = schemeAssign.getString("applytype");
            // Members matched from this row's member and range reach the callback; only those
            // whose number is a requested org are used.
            rangItem.matchItems(c -> {
                if (orgMap.containsKey(c.number)) {
                    DynamicObject scheme = schemeAssign.getDynamicObject("scheme");
                    if (scheme == null) {
                        return;
                    }
                    Long schemeid = scheme.getLong("id");
                    // A pair passes when the scheme is listed in p1 under the org's number or
                    // under ALL, and not listed in p2 under that number; for example, p1 {*: [5]}
                    // and p2 {A01: [5]} let scheme 5 reach org A02 but not A01.
                    if ((orgMember2Pair.p1.get(c.number) != null && orgMember2Pair.p1.get(c.number).contains(schemeid)
                            || orgMember2Pair.p1.get(IntegrateServiceHelper.ALL) != null && orgMember2Pair.p1.get(IntegrateServiceHelper.ALL).contains(schemeid))
                            && (orgMember2Pair.p2.get(c.number) == null || !orgMember2Pair.p2.get(c.number).contains(schemeid))) {
                        // An applytype 0 row takes the pair out of the table; any other value puts
                        // it in with the scheme object as the cell value, and a repeated put only
                        // replaces that value.
                        if ("0".equals(applytype)) {
                            schemeOrgIdMaps.remove(schemeid, orgMap.get(c.number));
                        } else {
                            schemeOrgIdMaps.put(schemeid, orgMap.get(c.number), scheme);
                        }
                    }
                }
            });
        }
        return schemeOrgIdMaps;
    }

}

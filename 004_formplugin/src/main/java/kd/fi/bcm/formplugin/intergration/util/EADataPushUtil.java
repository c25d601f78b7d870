/*
 * Prepares and writes the data-push intermediate table. buildDefaultF7Data turns a scheme's member
 * entries into member lists keyed by lowercase dimension number. sortDims orders dimensions, and
 * queryDataByDime and dealWithDataByProcess read filter values from an SQLBuilder, falling back to
 * every member of the model. transformSqlByECOrDC expands EC/DC currency codes per entity using
 * the maps from addNodeCurrency and getDCCurrency. The SQLBuilder's filter list is shared mutable
 * state: dealWithDataByProcess and transformSqlByECOrDC replace its Process or Currency pair in
 * place. dropTable, createTable, insertData and pollAndInsertData manage the table on the "bcm"
 * route, with column names in the form addFToFieId produces.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 方案相关工具类
 */
public class EADataPushUtil {
    private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(EADataPushUtil.class);
    private static final String COMMEN_ENTRY = "commembentry";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_SCOPE = "scope";
    private static final String FMONEY = "FMONEY";
    /**
     * Fixed order for preset dimensions in sortDims; a preset dimension whose lowercase number is
     * not in this list does not appear in that method's result.
     */
    private static final List<String> sortDims = Arrays.asList(new String[]{"entity", "account", "scenario", "year", "period", "process", "changetype", "audittrail", "internalcompany", "currency", "multigaap", "mycompany", "datasort"});

    /**
     * 根据方案的成员分录构建默认的维度成员F7数据，按维度编码分组
     */
    public static Map<String, List<Map<String, String>>> buildDefaultF7Data(DynamicObject scheDy, long modelId) {
        LOG.info("param is " + scheDy);
        Map<String, List<Map<String, String>>> f7datas = new HashMap<>(16);
        // Each entry adds one map to the list of its dimension, so list order follows entry order.
        DynamicObjectCollection entryDys = scheDy.getDynamicObjectCollection(COMMEN_ENTRY);
        for (DynamicObject entry : entryDys) {
            DynamicObject dimension = entry.getDynamicObject("comdimension");
            String dimNumber = dimension.getString(FIELD_NUMBER);
            String memberModel = dimension.getString("membermodel");
            // A non-zero pid makes queryMemberById look the id up as a defined property value
            // instead of a dimension member.
            long pid = entry.getLong("pid");
            Long mid = entry.getLong("commembid");
            int range = entry.getInt("range");
            DynamicObject memOrPro = queryMemberById(memberModel, mid, pid, modelId);
            if (null == memOrPro) {
                // 方案中的“%s”维度有成员已被删除，请重新设置方案。
                throw new KDBizException(String.format(ResManager.loadKDString("方案中的“%s”维度有成员已被删除，请重新设置方案。", "EADataPushBillPlugin_14", "fi-bcm-formplugin", new Object[0]), dimNumber));
            }
            // The key is lowercased with the English locale, so entries whose dimension numbers
            // differ only in case share one list; the integer range is stored as text under
            // "scope".
            buildF7SaveData(dimNumber.toLowerCase(Locale.ENGLISH), memOrPro, f7datas, String.valueOf(range), pid);
        }
        // Only the dimension keys are logged, not the member maps.
        LOG.info("return data is " + String.join(",", f7datas.keySet()));
        return f7datas;
    }

    /**
     * 构建存储的结构
     */
    private static void buildF7SaveData(String key, DynamicObject member, Map<String, List<Map<String, String>>> f7datas, String range, long pid) {
        Map<String, String> map = new HashMap<>(16);
        map.put("id", member.getString("id"));
        map.put(FIELD_SCOPE, range);
        map.put(FIELD_NUMBER, member.getString(FIELD_NUMBER));
        map.put("name", member.getString("name"));
        // A pid of 0 (plain dimension member) is stored as an empty string, otherwise as its
        // decimal text.
        map.put("pid", pid == 0 ? "" : String.valueOf(pid));
        map.put("dimKey", key);
        // The first map for a key creates that key's list; later maps are appended to it.
        List<Map<String, String>> datas = f7datas.get(key);
        if (datas == null) {
            datas = new ArrayList<Map<String, String>>(10);
            datas.add(map);
            f7datas.put(key, datas);
        } else {
            datas.add(map);
        }

    }

    /**
     * With pid 0 the member comes from the member cache for entityName and modelId; otherwise
     * bcm_definedpropertyvalue is queried by id alone, and entityName and modelId are not used.
     */
    public static DynamicObject queryMemberById(String entityName, Object id, long pid, long modelId) {
        if (pid == 0) {
            return getMemberByCache(entityName, id, modelId);
        } else {
            QFilter filter = new QFilter("id", "=", id);
            return QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,number,name", new QFilter[]{filter});
        }
    }

    private static DynamicObject getMemberByCache(String entityName, Object id, long modelId) {
        // The id goes through String.valueOf and then Long.valueOf, so a Long or a numeric string
        // are both accepted.
        IDNumberTreeNode memberById = MemberReader.findMemberById(modelId, entityName, Long.valueOf(String.valueOf(id)));
        // Both a null result and the NotFoundTreeNode sentinel count as a missing member, which
        // the caller reports as deleted.
        if (memberById == null || memberById == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        // A new, unsaved object of the member entity type is filled with only id, number and name
        // from the cache node.
        DynamicObject memDy = BusinessDataServiceHelper.newDynamicObject(entityName);
        memDy.set("id", memberById.getId());
        memDy.set(FIELD_NUMBER, memberById.getNumber());
        memDy.set("name", memberById.getName());
        return memDy;
    }

    /**
     * 预置维度按固定顺序排序，自定义维度按短编码排序后追加在后面
     */
    public static List<DynamicObject> sortDims(DynamicObjectCollection dyObject) {
        // Dimensions are split on the issysdimension flag: custom ones are sorted by short number,
        // preset ones by the fixed list.
        List<DynamicObject> undifineDims = dyObject.stream().filter(x -> !((boolean) x.get("issysdimension"))).collect(Collectors.toList());
        List<DynamicObject> presetDims = dyObject.stream().filter(x -> ((boolean) x.get("issysdimension"))).collect(Collectors.toList());
        List<DynamicObject> sortedDims = new ArrayList<>(16);
        // The outer loop runs over the fixed list, so presets Account and Entity come out as
        // Entity, Account.
        for (int i = 0; i < sortDims.size(); i++) {
            for (int j = 0; j < presetDims.size(); j++) {
                String number = (String) presetDims.get(j).get(FIELD_NUMBER);
                if (number.toLowerCase(Locale.ENGLISH).equals(sortDims.get(i))) {
                    sortedDims.add(presetDims.get(j));
                }
            }
        }
        // Custom dimensions are compared by shortnumber ignoring case, e.g. "b2" before "C1", and
        // are placed after all preset ones.
        List<DynamicObject> sortedUndifineDims = undifineDims.stream().sorted((dim1, dim2) -> dim1.get("shortnumber").toString().compareToIgnoreCase(dim2.get("shortnumber").toString())).collect(Collectors.toList());
        sortedDims.addAll(sortedUndifineDims);
        return sortedDims;
    }

    public static List<String> queryDataByDime(SQLBuilder sql, long modelId, String dime, String memberTree) {

        List<String> numberList = new ArrayList<>(16);
        // Only the first filter pair whose dimension matches dime, ignoring case, is used.
        List<Pair<String, String[]>> pairs = sql.getFilters().stream().filter(pair -> dime.equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(pairs)) {
            QFilter filter = new QFilter("model", "=", modelId);
            // With no filter for the dimension, the number of every row of the memberTree entity
            // in this model is taken.
            DynamicObject[] list = BusinessDataServiceHelper.load(memberTree, FIELD_NUMBER, new QFilter[]{filter});
            for (DynamicObject entity : list) {
                numberList.add(entity.getString(FIELD_NUMBER));
            }
        } else {
            numberList = Arrays.asList(pairs.get(0).p2);
        }
        // Duplicates are removed, and the first occurrence keeps its place.
        return numberList.stream().distinct().collect(Collectors.toList());
    }

    //获取组织对应的DC币别
    public static Map<String, Set<String>> getDCCurrency(long modelId, List<Long> entityIdList, List<String> processNumNodeList) {
        // For each entity id, one DC currency is resolved per process number, and the set is
        // stored under the entity's number. An empty process list gives an empty set, and two ids
        // with the same number keep the last set.
        Map<String, Set<String>> DCDataMap = new HashMap<>();
        entityIdList.forEach(orgId -> {
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId, "bcm_entitymembertree", orgId);
            Set<String> DCSet = new HashSet<>(16);
            for (String bpNum : processNumNodeList) {
                // Only p2, the currency of the returned pair, is kept.
                Pair<String, String> DCPair = TransMemberUtil.getTransOrgAndCurbyOrgId(numberTreeNode, modelId, bpNum, "DC");
                DCSet.add(DCPair.p2);
            }
            DCDataMap.put(numberTreeNode.getNumber(), DCSet);
        });
        return DCDataMap;
    }

    //增加节点对应的EC币别
    public static Map<String, String> addNodeCurrency(String cubecatalog, List<Long> entityIdList) {
        // Maps each entity number to the currency of its cube-catalog node, the EC value used by
        // transformSqlByECOrDC.
        Map<String, String> nodeCurrMap = new HashMap<>(16);
        for (Long orgId : entityIdList) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(cubecatalog, orgId);
            nodeCurrMap.put(node.getNumber(), node.getCurrency());
        }
        return nodeCurrMap;
    }

    /**
     * 表存在时删除表
     */
    public static void dropTable(String table) {
        // The existence check keeps the drop from running on a table that is not there; the log
        // line is written only after a drop.
        boolean flag = DB.exitsTable(DBRoute.of("bcm"), table);
        if (flag) {
            String dropSql = "drop table " + table;
            DB.execute(new DBRoute("bcm"), dropSql);
            LOG.info("全量数据清除表成功! DBRoute:bcm table:" + table);
        }
    }

    public static boolean createTable(List<String> tableFieIdList, String table) {
        // Every field column is VARCHAR(50) except one named FMONEY in any case, which gets
        // VARCHAR(2048).
        String cont = "VARCHAR(50) DEFAULT '' NOT NULL", fMoneyCont = "VARCHAR(2048) DEFAULT '' NOT NULL";
        StringBuilder sbDDL = new StringBuilder();
        // The KSQL_USERTABLES guard leaves an existing table as it is. For fields [FENTITY,
        // FMONEY] this builds "CREATE TABLE t (fid bigint default 0 not null,FENTITY VARCHAR(50)
        // ...,FMONEY VARCHAR(2048) ...);".
        sbDDL.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '").append(table).append("')    CREATE TABLE ").append(table).append(" (");
        sbDDL.append("fid bigint default 0 not null,");
        int count = tableFieIdList.size();
        for (int i = 0; i < count; i++) {
            String fileId = tableFieIdList.get(i);
            String fileIdCont = "FMONEY".equalsIgnoreCase(fileId) ? fMoneyCont : cont;
            String commaCont = i == count - 1 ? "" : ",";
            sbDDL.append(fileId).append(" ").append(fileIdCont).append(commaCont);
        }
        sbDDL.append(");");
        boolean result = DB.execute(new DBRoute("bcm"), sbDDL.toString());
        // A primary key PK_<table> on FID is added unless an index of that name exists; the return
        // value reflects only the CREATE statement.
        DB.execute(new DBRoute("bcm"), "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'PK_" + table + "') ALTER  TABLE " + table + " ADD CONSTRAINT PK_" + table + " PRIMARY KEY( FID );");
        return result;
    }

    /**
     * 将f加入到字段集合里面（FMONEY除外），并转为大写
     */
    public static List<String> addFToFieId(List<String> fieIdList) {
        List<String> list = new ArrayList<>(10);
        fieIdList.forEach(fieId -> {
            // Only the exact-case "FMONEY" skips the prefix; other names get "f" and are
            // uppercased, e.g. "entity" becomes "FENTITY".
            String str = "FMONEY".equals(fieId) ? fieId : "f" + fieId;
            list.add(str.toUpperCase(Locale.ENGLISH));
        });
        return list;
    }

    public static Map<String, String> dealWithDataByProcess(SQLBuilder sql, Long modelId) {
        Map<String, String> dataMap = new HashMap<>(16);
        List<String> processList = new ArrayList<>(16);
        // Process values come from the first Process filter pair, or from every process member of
        // the model when there is none.
        List<Pair<String, String[]>> processPairs = sql.getFilters().stream().filter(pair -> "Process".equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        if (processPairs == null || processPairs.size() == 0) {
            QFilter filter = new QFilter("model", "=", modelId);
            DynamicObjectCollection entityList = QueryServiceHelper.query("bcm_processmembertree", FIELD_NUMBER, new QFilter[]{filter});
            for (DynamicObject entity : entityList) {
                processList.add(entity.getString(FIELD_NUMBER));
            }
        } else {
            processList = Arrays.asList(processPairs.get(0).p2);
        }
        // Duplicates are removed before the EIRpt/ERAdj checks, so each replacement sees each
        // value only once.
        processList = processList.stream().distinct().collect(Collectors.toList());
        //如果存在EIRpt，记录标识并替换为IRpt
        if (processList.contains("EIRpt")) {
            dataMap.put("isContainsEIRpt", "1");
            Collections.replaceAll(processList, "EIRpt", "IRpt");
        }
        //如果存在ERAdj，记录标识并替换为RAdj
        if (processList.contains("ERAdj")) {
            dataMap.put("isContainsERAdj", "1");
            Collections.replaceAll(processList, "ERAdj", "RAdj");
        }
        // The filter is rewritten only when the query already had a Process filter. With [EIRpt,
        // IRpt], isContainsEIRpt is set to "1" and the filter becomes Process=[IRpt].
        if (processPairs != null && processPairs.size() > 0) {
            processList = processList.stream().distinct().collect(Collectors.toList());
            // All Process pairs, in any case, are removed and a single "Process" pair is appended
            // at the end of the filter list.
            sql.getFilters().removeIf(pair -> "Process".equalsIgnoreCase(pair.p1));
            sql.getFilters().add(new Pair("Process", processList.toArray(new String[0])));
        }
        LOG.info("queryDataByProcess输出dataMap:" + dataMap.toString());
        return dataMap;
    }

    public static void transformSqlByECOrDC(SQLBuilder sql, Map<String, List<String>> DCCurrencyMap, Map<String, String> nodeCurrMap, String entity) {
        List<Pair<String, String[]>> currencyPairs = sql.getFilters().stream().filter(pair -> "Currency".equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        // Only the first Currency pair is read.
        List<String> currencyData = (currencyPairs.size() == 0) ? new ArrayList<>() : Arrays.asList(currencyPairs.get(0).p2);
        // The values are copied because the list from Arrays.asList has a fixed size and cannot be
        // appended to.
        List<String> currencyList = new ArrayList<>(currencyData);
        // The filter is left unchanged unless it contains the literal code EC or DC.
        if (currencyList.size() == 0 || (!currencyList.contains("EC") && !currencyList.contains("DC"))) {
            return;
        }
        if (currencyList.contains("EC")) {
            currencyList.add(nodeCurrMap.get(entity));
            LOG.info("组织:" + entity + "解析出EC:" + nodeCurrMap.get(entity));
        }
        if (currencyList.contains("DC")) {
            List<String> setDCData = DCCurrencyMap.get(entity);
            currencyList.addAll(setDCData);
            LOG.info("组织:" + entity + "解析出DC:" + setDCData);
        }
        // The EC and DC codes stay in the list next to the resolved currencies. For [EC, DC],
        // EC=CNY and DC=[USD, CNY], the result is [EC, DC, CNY, USD].
        List<String> dupCyList = currencyList.stream().distinct().collect(Collectors.toList());
        sql.getFilters().removeIf(pair -> "Currency".equalsIgnoreCase(pair.p1));
        sql.getFilters().add(new Pair("Currency", dupCyList.toArray(new String[0])));

    }

    /**
     * Returns the index of the last case-insensitive match, or 0 when there is none, so a missing
     * field cannot be told apart from one at index 0. For [fid, entity, Entity] and "ENTITY" it
     * returns 2.
     */
    public static int getSelectFieldIndex(List<String> selectFieldList, String field) {
        int index = 0;
        for (int i = 0; i < selectFieldList.size(); i++) {
            String value = selectFieldList.get(i);
            if (field.equalsIgnoreCase(value)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * 向中间表插入数据
     */
    public static void insertData(List<Object[]> obParams, List<String> selectFieldList, String table) {
        // The caller's list is changed: "fid" is inserted in front unless it is already first
        // (case-sensitive), so each row array must start with the fid value.
        if (selectFieldList.isEmpty() || !"fid".equals(selectFieldList.get(0))) {
            selectFieldList.add(0, "fid");
        }
        String sbInsertFile = StringUtils.join(selectFieldList.toArray(), ",");
        final StringBuilder sbInsertValueIndex = new StringBuilder();
        int size = selectFieldList.size();
        for (int i = 0; i < size; i++) {
            String commaCont = i == size - 1 ? "" : ",";
            // One placeholder per column: [fid, FENTITY, FMONEY] gives "values (?,?,?)".
            sbInsertValueIndex.append("?").append(commaCont);
        }
        String insertSql = "insert into " + table + "(" + sbInsertFile + ") values (" +
                sbInsertValueIndex + ")";
        // All rows are sent in one batch.
        DB.executeBatch(DBRoute.of("bcm"), insertSql, obParams);
    }

    public static int pollAndInsertData(List<Object[]> resultList, int totalCount, List<String> selectFieldList, String table) {

        // Writes the buffered rows, adds their count to totalCount and clears the buffer for
        // reuse; an empty buffer returns totalCount unchanged.
        if (resultList.size() > 0) {
            insertData(resultList, selectFieldList, table);
            totalCount += resultList.size();
            resultList.clear();
        }
        return totalCount;
    }

    public static String buildLogOfDimension(Map<String, List<Map<String, String>>> f7data, String modelNum) {
        // Each value from MemberReader is split on ";" into number and name. The number is
        // lowercased as the key, and the first name is kept when keys collide.
        Map<String, String> dimNum2Names = MemberReader.getDimensionNumber2nameMap(modelNum).values().stream()
                .map(x -> x.split(";")).collect(Collectors.toMap(k -> k[0].toLowerCase(Locale.ENGLISH), v -> v[1],
                        (v1, v2) -> v1));
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = f7data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Map<String, String>>> next = iterator.next();
            String key = next.getKey();
            List<Map<String, String>> value = next.getValue();
            // Dimensions with no members, and keys with no known name, are left out of the text.
            if (value.size() == 0) {
                continue;
            }
            String dimName = dimNum2Names.get(key.toLowerCase(Locale.ENGLISH));
            if (!StringUtils.isEmpty(dimName)) {
                // Each dimension is written as "key name：number name,number name" and followed by
                // "; ".
                sb.append(key).append(" ").append(dimName).append('：');
                for (int i = 0; i < value.size(); i++) {
                    Map<String, String> data = value.get(i);
                    if (i == value.size() - 1) {
                        sb.append(data.get(FIELD_NUMBER)).append(" ").append(data.get("name"));
                    } else {
                        sb.append(data.get(FIELD_NUMBER)).append(" ").append(data.get("name")).append(",");
                    }
                }
                // The length is checked only after a whole dimension is written, so the text can
                // pass 490 characters before "..." ends it.
                if (sb.length() >= 49 * 10) {
                    return sb.append("...").toString();
                }
                sb.append(";").append(" ");
            }
        }
        return sb.toString();
    }
}

/*
 * Creates and queries investment change-type records for each model. A static list of sixteen
 * tuples (number, localized name resource, change-kind code) is filled once at class load. For
 * each model id passed to a setDefaultChangeType variant, insertChangeType batch-writes those
 * tuples into a main table and a per-locale name table, and returns the main rows so callers can
 * read back the generated ids. The other helpers test whether a number is one of the sixteen
 * defaults, query a model's enabled change types, and build filters for enabled types, optionally
 * leaving out BD998 and BD999.
 */
package kd.fi.bcm.business.invest.changecase;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LanguageTranslateUtil;
import kd.fi.bcm.common.util.UserUtils;

public class InvChangeTypeServiceHelper {

    /**
     * Each tuple holds the number, the localized name resource and the change-kind code written to
     * fchange.
     */
    public static final  List<Tuple<String, MultiLangEnumBridge,String>> DEFAULT_DATA_MAPPER = new ArrayList<>();

    static {
        // Order matters here: insertChangeType pairs the i-th tuple with the i-th generated id.
        // The third element is one of "0", "1", "2" or "3" and is stored unchanged in fchange.
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD001", new MultiLangEnumBridge("系统上线初始化新增", "InvChangeTypeUpgradeService_0", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD002", new MultiLangEnumBridge("新设子公司", "InvChangeTypeUpgradeService_1", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD003", new MultiLangEnumBridge("并购子公司（非同控）新增", "InvChangeTypeUpgradeService_2", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD004", new MultiLangEnumBridge("并购子公司（同控）新增", "InvChangeTypeUpgradeService_3", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD005", new MultiLangEnumBridge("子公司（同控）处置", "InvChangeTypeUpgradeService_4", "fi-bcm-business"),"2"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD006", new MultiLangEnumBridge("子公司（非同控）处置", "InvChangeTypeUpgradeService_5", "fi-bcm-business"),"2"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD007", new MultiLangEnumBridge("清算后重新回购新增", "InvChangeTypeUpgradeService_6", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD008", new MultiLangEnumBridge("新设合并变更启用", "InvChangeTypeUpgradeService_7", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD009", new MultiLangEnumBridge("新设合并变更禁用", "InvChangeTypeUpgradeService_8", "fi-bcm-business"),"3"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD010", new MultiLangEnumBridge("控制权不变增资", "InvChangeTypeUpgradeService_9", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD011", new MultiLangEnumBridge("控制权不变购买少数股权", "InvChangeTypeUpgradeService_10", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD012", new MultiLangEnumBridge("控制权不变处置少数股权", "InvChangeTypeUpgradeService_11", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD013", new MultiLangEnumBridge("控制权不变减资", "InvChangeTypeUpgradeService_12", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD014", new MultiLangEnumBridge("控制权不变少数股东增资导致股权变动", "InvChangeTypeUpgradeService_13", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD998", new MultiLangEnumBridge("同控处置的共同父级", "InvChangeTypeUpgradeService_14", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD999", new MultiLangEnumBridge("同控新增的共同父级", "InvChangeTypeUpgradeService_15", "fi-bcm-business"),"0"));
    }

    /**
     * Wraps the single id in a singleton list, so a null id still produces one call to
     * insertChangeType with a null model id.
     */
    public static List<Object[]> setDefaultChangeType(Long modelid){
        return setDefaultChangeType(Collections.singletonList(modelid));
    }
    /**
     * The time and user id are read once, so every model in the call gets the same creator,
     * modifier and timestamps. Each model gets its own fresh ids, and the returned rows follow the
     * collection's iteration order. An empty collection returns an empty list and writes nothing.
     */
    public static List<Object[]> setDefaultChangeType(Collection<Long> modelids) {
        Date now = new Date();
        Long userid = UserUtils.getUserId();
        List<Object[]> allInsertChangeType = new ArrayList<>(16);
        modelids.forEach(mid -> allInsertChangeType.addAll(insertChangeType(mid, now, userid, DEFAULT_DATA_MAPPER)));

        return allInsertChangeType;
    }

    /**
     * Works like the default variant but takes the tuples from the caller. For example, a list of
     * two tuples with three model ids inserts six main rows.
     */
    public static List<Object[]> setDefaultChangeType(Collection<Long> modelIds, List<Tuple<String, MultiLangEnumBridge, String>> resMap) {
        Date now = new Date();
        Long userid = UserUtils.getUserId();
        List<Object[]> allInsertChangeType = new ArrayList<>(16);
        modelIds.forEach(mid -> allInsertChangeType.addAll(insertChangeType(mid, now, userid, resMap)));
        return allInsertChangeType;
    }

    /**
     * Copies DEFAULT_DATA_MAPPER into a new list before the inserts, so the shared static list
     * itself is not the one passed down. The rows written are the same as with
     * setDefaultChangeType(Collection).
     */
    public static List<Object[]> setDefaultChangeTypeNew(Collection<Long> modelIds) {
        Date now = new Date();
        Long userid = UserUtils.getUserId();
        List<Object[]> allInsertChangeType = new ArrayList<>(16);
        List<Tuple<String, MultiLangEnumBridge, String>> resMap = new ArrayList<Tuple<String, MultiLangEnumBridge, String>>(16);
        resMap.addAll(DEFAULT_DATA_MAPPER);
        modelIds.forEach(mid -> allInsertChangeType.addAll(insertChangeType(mid, now, userid, resMap)));
        return allInsertChangeType;
    }

    /**
     * Writes nothing. For each tuple, in list order, it builds a language-to-text map from the
     * bridge's description, resource id and system type, then hands the tuple's number and that
     * map to func.
     */
    public static void getTranslateMap(List<Tuple<String, MultiLangEnumBridge, String>> resMap, BiConsumer<String, Map<Lang, String>> func){
        resMap.forEach(t -> {
            MultiLangEnumBridge bridge = t.p2;
            String description = bridge.getDescription();
            String resourceID = bridge.getResourceID();
            String systemType = bridge.getSystemType();

            Map<Lang, String> translate = LanguageTranslateUtil.getTranslate(description, resourceID, systemType);
            func.accept(t.p1, translate);
        });
    }

    /**
     * Makes one main row per tuple and one locale row per entry returned by getLocaleString. One
     * batch of n global ids is generated; with 16 tuples, tuple i gets ids[i]. That id is the fid
     * of the main row and also of all its locale rows, while each locale row's fpkid gets its own
     * fresh string id.
     */
    private static List<Object[]> insertChangeType(Long modelId, Date time, Long userid, List<Tuple<String, MultiLangEnumBridge, String>> defaultDataMapper) {
        String insertChangeTypeSql = "INSERT into t_bcm_invchangetype(fid,fnumber,fname,fmodelid,fchange,fisdefault,fmodifierid,fmodifytime,fcreatorid,fcreatetime) values (?,?,?,?,?,?,?,?,?,?)";
        String insertChangeTypeMutiLangeSql = "INSERT into t_bcm_invchangetype_l(fid,fpkid,flocaleid,fname) values (?,?,?,?)";

        List<Object[]> valueList = new ArrayList<>(defaultDataMapper.size());
        // The factor of three only sets the initial capacity; the real count depends on how many
        // locales each bridge returns.
        List<Object[]> valueMutiLangeList = new ArrayList<>(defaultDataMapper.size() * 3);

        long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(defaultDataMapper.size());
        for (int i = 0; i < defaultDataMapper.size(); i++) {
            Tuple<String, MultiLangEnumBridge, String> item = defaultDataMapper.get(i);
            long id = genGlobalLongIds[i];
            Object[] value = new Object[10];

            value[0] = id;
            value[1] = item.p1;
            // The main fname column takes loadKDString's text for the current context, while the
            // per-locale texts go to the _l table below.
            value[2] = item.p2.loadKDString();
            value[3] = modelId;
            value[4] = item.p3;
            // fisdefault is written as the char '1', marking these rows as defaults.
            value[5] = '1';
            // The same user and time fill both the modifier and creator columns.
            value[6] = userid;
            value[7] = time;
            value[8] = userid;
            value[9] = time;
            valueList.add(value);

            MultiLangEnumBridge item2 = item.p2;
            // Every locale row repeats the outer id as fid, which ties it to the main row just
            // built.
            item2.getLocaleString().forEach((localeId,val)->{
                Object[] val1 = new Object[4];
                val1[0] = id;
                val1[1] = GlobalIdUtil.genStringId();
                val1[2] = localeId;
                val1[3] = val;
                valueMutiLangeList.add(val1);
            });
        }
        // Both batches are skipped when there are no tuples. The main rows are written before
        // their locale rows.
        if (!valueList.isEmpty()) {
            DB.executeBatch(BCMConstant.DBROUTE, insertChangeTypeSql, valueList);
            DB.executeBatch(BCMConstant.DBROUTE, insertChangeTypeMutiLangeSql, valueMutiLangeList);
        }
        // The caller reads array[0] as the id and array[1] as the number from these rows.
        return valueList;
    }

    /**
     * Maps the fourteen numbers BD001 to BD014 to resource ids matching DEFAULT_DATA_MAPPER. BD998
     * and BD999 are absent, and only the keys are used in this class.
     */
    private static Map<String, String> getResIdMapper(){
        Map<String, String> map = new HashMap<>();
        map.put("BD001","InvChangeTypeUpgradeService_0");
        map.put("BD002","InvChangeTypeUpgradeService_1");
        map.put("BD003","InvChangeTypeUpgradeService_2");
        map.put("BD004","InvChangeTypeUpgradeService_3");
        map.put("BD005","InvChangeTypeUpgradeService_4");
        map.put("BD006","InvChangeTypeUpgradeService_5");
        map.put("BD007","InvChangeTypeUpgradeService_6");
        map.put("BD008","InvChangeTypeUpgradeService_7");
        map.put("BD009","InvChangeTypeUpgradeService_8");
        map.put("BD010","InvChangeTypeUpgradeService_9");
        map.put("BD011","InvChangeTypeUpgradeService_10");
        map.put("BD012","InvChangeTypeUpgradeService_11");
        map.put("BD013","InvChangeTypeUpgradeService_12");
        map.put("BD014","InvChangeTypeUpgradeService_13");
        return map;
    }

    /**
     * Rebuilds the sixteen-number set on every call. For example, "BD005" and "BD999" return true,
     * while "BD015" returns false.
     */
    public static boolean isDefaultNumber(String number){
        // The key set is copied into a new HashSet because a HashMap key set does not support add,
        // which the next two lines need.
        Set<String> numbers = Sets.newHashSet(getResIdMapper().keySet());
        numbers.add("BD998");
        numbers.add("BD999");
        return numbers.contains(number);
    }

    /**
     * Returns the id, number and name fields of the model's change types whose enable flag equals
     * the string "1".
     */
    public static DynamicObjectCollection findChangeType(long modelId){
        QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", "1");
        return QueryServiceHelper.query("bcm_invchangetype", "id,number,name", new QFilter[]{qFilter});
    }

    /**
     * The empty consumer adds nothing, so the result is just the model-and-enabled condition.
     */
    public static QFilter modelChangeTypeFilter(Object modelId){
        return modelChangeTypeFilter(modelId, filter -> {});
    }

    /**
     * 投资共享关系F7使用，排除共同父级的变动类型（BD998、BD999）
     * @param modelId 模型id
     * @return QFilter
     */
    public static QFilter invShareRelaF7ChangeTypeFilter(Object modelId){
        return modelChangeTypeFilter(modelId, (filter) -> {
            filter.and("number", "not in", Lists.newArrayList("BD998", "BD999"));
        });
    }

    /**
     * Builds the base condition first, then lets func add extra conditions to that same filter
     * object before it is returned.
     */
    private static QFilter modelChangeTypeFilter(Object modelId, Consumer<QFilter> func){
        QFilter filter = new QFilter("model", "=", modelId).and("enable", "=", "1");
        func.accept(filter);
        return filter;
    }
}

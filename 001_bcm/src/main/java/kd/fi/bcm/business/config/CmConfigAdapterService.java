/*
 * Supplies model-level configuration switches and values by reading the bcm_configsetting family
 * of entities, with layered caching in front of the database. Boolean lookups check ThreadCache
 * first, then AppCacheServiceHelper, and only then query the table, handing the queried value to
 * ConfigServiceHelper.cacheIt. Several lookups fall back to a ConfigEnum or ChildConfigEnum
 * default when no row exists. Settings with organization ranges expand each configured entity and
 * range into member numbers through QueryMemberDetailsHelper and return them in a Pair with the
 * setting value.
 */
package kd.fi.bcm.business.config;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

public class CmConfigAdapterService implements ConfigAdapterService {
    private static final String CONFIG="config";
    private static final String NUMBER="number";
    private static final String MODEL="model";
    private static final String ID="id";
    private static final String JSON = "json";

    /**
     * The thread-level key joins model and number with "|", e.g. 5|CM001, while the app-level key
     * uses ".", e.g. 5.CM001; both layers must miss before the table is queried. The value
     * resolverConfigParam returns is what later calls in the same thread receive.
     */
    @Override
    public boolean getBool(long modelid, String key) {
        return (Boolean) ThreadCache.get(modelid + "|" + key, () -> {
            // CM010和CM011只取决于是否华为环境
            if ("CM010".equals(key) || "CM011".equals(key)) {
                return ConfigServiceHelper.isHwApp();
            }
            // AppCache里面取不到时从配置单里面读取
            Object value = AppCacheServiceHelper.get(modelid + "." + key);
            if (value == null) {
                value = queryConfig(modelid, key);
                ConfigServiceHelper.cacheIt(modelid, key, value);
            }
            return ConfigServiceHelper.resolverConfigParam(value);
        });
    }

    /**
     * Returns whether CM004 is on and, only when it is, the member numbers of every organization
     * inside the ranges stored in bcm_configsetting_cm021. The pair is cached per thread under the
     * model id followed by cm004_exceptOrg.
     */
    @Override
    public Pair<Boolean, Set<String>> getConfigOfCMO04(Long modelId) {
        return (Pair<Boolean, Set<String>>) ThreadCache.get(modelId + "cm004_exceptOrg", () -> {
            boolean openCM004 = ConfigServiceHelper.getBoolParam(modelId,"CM004");
            Set<String> notCheckOrgSet = new HashSet<>();
            // 可根据范围选择不参与投资校验的组织
            if (openCM004) {
                QFilter filter = new QFilter("model", "=", modelId);
                filter.and("number", "=", "CM004");
                String fields = "orgentity,orgentity.entity,orgentity.entity.number,orgentity.entity.id,orgentity.rangevalue";
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_configsetting_cm021", fields, filter.toArray());
                orgs.forEach(p -> {
                    // Each row names an entity and a range value; the expanded numbers of all rows
                    // go into one set, so overlapping ranges add each number once.
                    Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", p.getLong("orgentity.entity.id"), p.getString("orgentity.entity.number"),
                        p.getInt("orgentity.rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                    notCheckOrgSet.addAll(entitySet);
                });
            }
            return Pair.onePair(openCM004, notCheckOrgSet);
        });
    }

    /**
     * Has its own ThreadCache entry keyed like querycfg-5-CM001, so the same model and number are
     * queried at most once per thread; with no row, the ConfigEnum default for the number is
     * returned.
     */
    private static Object queryConfig(Long modelid, String key) {
        return ThreadCache.get(String.format("querycfg-%d-%s", modelid, key), () -> {
            QFBuilder qf = new QFBuilder();
            qf.add(MODEL, "=", modelid);
            qf.add(NUMBER, "=", key);
            DynamicObject obj = QueryServiceHelper.queryOne("bcm_configsetting", CONFIG, qf.toArray());
            if (obj != null) {
                return obj.get(CONFIG);
            } else {
                return ConfigEnum.getConfigDataByNumber(key).isConfig();
            }

        });
    }

    /**
     * 查看key对应的的配置值
     *
     * @param key
     * @return
     */
    @Override
    public String getString(long modelId, String key) {

        QFBuilder qf = new QFBuilder();
        qf.add(MODEL, "=", Long.valueOf(modelId));
        qf.add("number", "=", key);
        DynamicObject configModel = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", "config", qf.toArray());
        if (configModel != null) {
            return configModel.getString(CONFIG);
        }

        return "";
    }

    /**
     * 获取子项配置
     *
     * @param modelid
     * @param key
     * @param filedKey
     * @return
     */
    @Override
    public boolean getBool(Long modelid, String key, String filedKey) {
        // Number and field are joined by "_", e.g. 5|CM001_flag at thread level and 5.CM001_flag
        // at app level.
        return (Boolean) ThreadCache.get(modelid + "|" + key + "_" + filedKey, () -> {
            // CM010和CM011只取决于是否华为环境
            if ("CM010".equals(key) || "CM011".equals(key)) {
                return ConfigServiceHelper.isHwApp();
            }
            // AppCache里面取不到时从配置单里面读取
            Object value = AppCacheServiceHelper.get(modelid + "." + key + "_" + filedKey);
            if (value == null) {
                value = queryFiledConfig(modelid, key, filedKey);
                ConfigServiceHelper.cacheIt(modelid, key + "_" + filedKey, value);
            }
            // The app-level entry is removed before returning, so only the ThreadCache entries
            // keep this value and another thread starts again from the query.
            AppCacheServiceHelper.remove(modelid + "." + key + "_" + filedKey);
            return ConfigServiceHelper.resolverConfigParam(value);
        });
    }

    /**
     * Cached per thread under keys like querycfg-5-CM001_flag; the value is null when the setting
     * has no such field.
     */
    private static Object queryFiledConfig(Long modelid, String key, String filedKey) {
        return ThreadCache.get(String.format("querycfg-%d-%s_%s", modelid, key, filedKey), () -> {
            return getAdditionFieldValue(modelid, key, filedKey);
        });
    }

    /**
     * 根据控制项查询关联字段值
     *
     * @param modelId      模型Id
     * @param configNumber 控制项
     * @param controlSign  标识
     * @return
     */
    private static Object getAdditionFieldValue(Long modelId, String configNumber, String controlSign) {
        Map<String, Object> addtionFieldMap = getAdditionFieldMap(modelId, configNumber);
        if (addtionFieldMap != null && addtionFieldMap.containsKey(controlSign)) {
            return addtionFieldMap.get(controlSign);
        }
        return null;
    }

    /**
     * 根据控制项查询关联字段Map
     *
     * @param modelId      模型Id
     * @param configNumber 控制项
     * @return
     */
    private static Map<String, Object> getAdditionFieldMap(Long modelId, String configNumber) {
        Map<String, Object> addtionFieldMap;
        QFBuilder configBuilder = new QFBuilder();
        configBuilder.add(new QFilter("model", "=", modelId));
        configBuilder.add(new QFilter("number", "=", configNumber));
        DynamicObject config = QueryServiceHelper.queryOne("bcm_configsetting", JSON, configBuilder.toArray());
        if (config != null) {
            String addtionField = config.getString(JSON);
            if (!StringUtil.isEmptyString(addtionField)) {
                addtionFieldMap = SerializationUtils.fromJsonString(addtionField,Map.class);
                return addtionFieldMap;
            }
        }
        return null;
    }

    /**
     * Reads bcm_configsetting_exptorg without any caching. With no row, the ConfigEnum text
     * default is paired with an empty set. Otherwise each orgentity row's entity and range are
     * expanded into a LinkedHashSet, which keeps first-seen order and drops duplicates.
     */
    @Override
    public Pair<Object, Set<String>> getCfgWithExpOrg(long modelId, String key) {
        QFilter qf = new QFilter("model", "=", modelId).and("number", "=", key);
        String fields = "config,orgentity.entity,orgentity.entity.number,orgentity.entity.id,orgentity.rangevalue";
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle("bcm_configsetting_exptorg", fields, qf.toArray());
        if (Objects.isNull(cfg)) {
            return Pair.onePair(ConfigEnum.getConfigDataByNumber(key).getTextConfig(), Collections.emptySet());
        }
        DynamicObjectCollection orgentity = cfg.getDynamicObjectCollection("orgentity");
        Set<String> allEntityNumberSet = Sets.newLinkedHashSetWithExpectedSize(orgentity.size());
        orgentity.forEach(p -> {
            Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", p.getLong("entity.id"), p.getString("entity.number"),
                    p.getInt("rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
            allEntityNumberSet.addAll(entitySet);
        });
        return Pair.onePair(cfg.get("config"), allEntityNumberSet);
    }

    /**
     * 获取CM012期初数据单制单控制配置值参数值，true表示有期初数据单，false表示无期初数据单。
     *
     * @param modelId 模型ID
     * @return 是否存在期初数据单。
     */
    @Override
    public boolean getCM012InitPeriodStatus(Long modelId) {
        // Only a json value of exactly "1" counts as true; "0", any other text, an empty value or
        // a missing row all give false. The answer is cached per thread under
        // querycfg-<model>-CM012-initPeriod.
        return (Boolean) ThreadCache.get(String.format("querycfg-%d-CM012-initPeriod", modelId), () -> {
            QFBuilder qf = new QFBuilder();
            qf.add(MODEL, "=", modelId);
            qf.add(NUMBER, "=", "CM012");
            DynamicObject obj = QueryServiceHelper.queryOne("bcm_configsetting", JSON, qf.toArray());
            if (obj != null) {
                String initPeriodStatus = obj.getString(JSON);
                if (!StringUtil.isEmptyString(initPeriodStatus)) {
                    return "1".equals(initPeriodStatus);
                }
                return false;
            } else {
                return false;
            }
        });
    }


    /**
     * 获取子项配置，比如业务类型
     *
     * @param modelid
     * @param key
     * @param childKey
     * @return
     */
    @Override
    public boolean getBoolChildParam(Long modelid, String key, String childKey) {
        Object value = AppCacheServiceHelper.get(modelid + "." + key + "." + childKey);
        if (value == null) {
            value = queryConfig(modelid, key, childKey);
            ConfigServiceHelper.cacheIt(modelid, key, childKey, value);
        }
        return ConfigServiceHelper.resolverConfigParam(value);
    }

    private static Object queryConfig(Long modelid, String key, String childKey) {
        QFBuilder qf = new QFBuilder();
        qf.add(MODEL, "=", modelid);
        qf.add(NUMBER, "=", key);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bcm_adjustbiztypeconfig", "number,model.number,entryentity.isshow,entryentity.businesstypevalue", qf.toArray());
        try {
            // Takes the first entry whose businesstypevalue equals childKey, ignoring case, and
            // returns its isshow flag. A missing row (null obj), no matching entry (get on an
            // empty Optional) or any other exception lands in the catch, which returns the
            // ChildConfigEnum default.
            return obj.getDynamicObjectCollection("entryentity").stream().filter(p -> childKey.equalsIgnoreCase(p.getString("businesstypevalue"))).findFirst().get().getBoolean("isshow");
        } catch (Exception e) {
            return ChildConfigEnum.getSingleValueByConfigNumber(key, childKey).isConfig();
        }
    }

    @Override
    public BigDecimal getAdjustBalance(Long modelid) {

        // Cached at app level under e.g. 5.adjustbalance; a missing CM027 row caches
        // BigDecimal.ZERO, so later calls skip the query.
        String balanceKey = modelid + ".adjustbalance";
        Object value = AppCacheServiceHelper.get(balanceKey);
        if (value == null) {
            QFBuilder qf = new QFBuilder();
            qf.add(MODEL, "=", modelid);
            qf.add(NUMBER, "=", "CM027");
            DynamicObject obj = QueryServiceHelper.queryOne("bcm_adjustbalanceset", "adjustbalance.balance", qf.toArray());
            if (obj != null) {
                value = obj.getBigDecimal("adjustbalance.balance");
            } else {
                value = BigDecimal.ZERO;
            }
            AppCacheServiceHelper.put(balanceKey, value);
        }

        // The sign is dropped: a stored -100 is returned as 100.
        return InvestUtils.convertToBigDecimal(value).abs();
    }

    /**
     * 连续录入调整配置
     *
     * @param modelid
     * @return
     */
    @Override
    public String getAdjustContinueType(Long modelid) {
        QFBuilder qf = new QFBuilder();
        qf.add(MODEL, "=", modelid);
        qf.add(NUMBER, "=", "CM032");
        // linkcreatetype wins when it has text, an empty one falls back to the config column, and
        // a missing row gives "0".
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_configsetting_continu", "config,linkcreatetype", qf.toArray());
        Object value = null;
        if (obj != null) {
            value = obj.getString("linkcreatetype");
            if (StringUtil.isEmptyString(value.toString())) {
                value = obj.getString(CONFIG);
            }
        }
        return value == null ? "0" : value.toString();
    }

    @Override
    public JSONObject getJSON(long modelId, String number) {
        QFBuilder configBuilder = new QFBuilder();
        configBuilder.add(new QFilter(MODEL, "=", modelId));
        configBuilder.add(new QFilter(NUMBER, "=", number));
        // Null when the model has no row for the number; otherwise the json column is parsed with
        // fastjson.
        DynamicObject config = QueryServiceHelper.queryOne("bcm_configsetting", JSON, configBuilder.toArray());
        if (config == null) {
            return null;
        }
        return JSONObject.parseObject(config.getString(JSON));
    }
}

/*
 * Static facade over the system settings. Most reads go to the adapter that ConfigProxyHelper
 * chose, and getBoolParam sends some keys to a JSON field or a child parameter. Other reads go
 * straight to bcm_configsetting rows or to ParamSettingServiceHelper JSON. Values are cached in
 * the app cache under "modelId.key" strings, and the scene and CM056 settings are also cached in
 * ThreadCache. The upgrade path runs batchUpgradeConfig and then, if asked, updateChildConfig. It
 * creates the missing setting rows for the given models and for the global model 0, saves them in
 * a transaction, and rebuilds the adjust business type child configs while keeping their stored
 * display fields.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingService;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.config.BatchConfigModel;
import kd.fi.bcm.business.config.CmConfigAdapterService;
import kd.fi.bcm.business.config.ConfigModel;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053SettingEnum;
import kd.fi.bcm.common.config.CM053TypeEnum;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 系统设置服务助手类
 */
public class ConfigServiceHelper {

    private static final String CONFIG = "config";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    private static final String ID = "id";
    private static final String JSON = "json";
    /**
     * Keys whose boolean is stored in the CONFIG field of a JSON setting. getBoolParam reads them
     * that way unless the active adapter is CmConfigAdapterService.
     */
    private static final List<String> JSON_BOOLEAN_CONFIG = Arrays.asList("CM004", "CM021", "CM030", "CM034", "CM041", "CM043", "CM053","CM056", "isSupportNewMytemplate");


    /**
     * 获取全局模式 指定配置项的配置值
     *
     * @param key 指定配置项
     * @return 配置值
     */
    public static boolean getGlobalBoolParam(String key) {
        // Model id 0 stands for the global scope throughout this class, as in
        // getStringParamNoModel, getJsonParamNoModel and isHwApp.
        return ConfigProxyHelper.get().getBool(0L, key);
    }

    /**
     * 根据指定模型获取指定配置项的值
     */
    public static String getStringParam(Long modelId, String paramNum) {
        return ConfigProxyHelper.get().getString(modelId, paramNum);
    }

    /**
     * 根据指定全局获取指定配置项的值
     */
    public static String getStringParamNoModel(String paramNum) {
        return ConfigProxyHelper.get().getString(0L, paramNum);

    }

    /**
     * 根据指定模型的编码获取指定配置值
     *
     * @param modelNumber 模型编码
     * @param key         指定配置项
     * @return 当前模型指定配置项配置值
     */
    public static boolean getBoolParam(String modelNumber, String key) {
        // Resolves the number to the model id, then follows the same key routing as the Long
        // overload.
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        return getBoolParam(modelId, key);
    }

    /**
     * 获取个别调整互斥配
     *
     * @param modelid
     * @return
     */
    public static String getAdjustContinueType(Long modelid) {
        return ConfigProxyHelper.get().getAdjustContinueType(modelid);
    }

    /**
     * 获取个别调整幂等系数
     *
     * @param modelid
     * @return
     */
    public static BigDecimal getAdjustBalance(Long modelid) {
        return ConfigProxyHelper.get().getAdjustBalance(modelid);
    }

    /**
     * 获取指定模型下指定配置项的配置值
     *
     * @param modelid 模型主键
     * @param key     指定的配置项
     * @return 配置值
     */
    public static boolean getBoolParam(Long modelid, String key) {
        // There are three routes. Listed JSON keys read their CONFIG field, CM012 reads its params
        // child, and every other key uses the plain two-argument getBool.
        if (JSON_BOOLEAN_CONFIG.contains(key)) {
            // Under CmConfigAdapterService the JSON keys are read through the two-argument
            // getBool, without passing the CONFIG field name.
            if (ConfigProxyHelper.get() instanceof CmConfigAdapterService){
                return ConfigProxyHelper.get().getBool(modelid,key);
            }
            return ConfigProxyHelper.get().getBool(modelid, key, CONFIG);
        } else if ("CM012".equals(key)) {
            return ConfigProxyHelper.get().getBoolChildParam(modelid, key, "params");
        } else {
            return ConfigProxyHelper.get().getBool(modelid, key);
        }
    }

    /**
     * 获取指定模型下指定配置项json字段值
     *
     * @param modelid  模型主键
     * @param key      指定的配置项
     * @param filedKey 指定的配置项json字段的key
     * @return json字段值
     **/
    public static boolean getBoolParam(Long modelid, String key, String filedKey) {
        return ConfigProxyHelper.get().getBool(modelid, key, filedKey);
    }

    /**
     * 获取组织基模型配置项的范围
     **/
    public static Pair<Object, Set<String>> getCfgWithExpOrg(long modelId, String key) {
        return ConfigProxyHelper.get().getCfgWithExpOrg(modelId, key);
    }

    /**
     * 是否初始化方案状态
     *
     * @param modeId
     * @return
     */
    public static boolean getCM012InitPeriodStatus(Long modeId) {
        return ConfigProxyHelper.get().getCM012InitPeriodStatus(modeId);
    }

    /**
     * 获取指定模型下指定配置项的子配置值
     *
     * @param modelid 模型主键
     * @param key     指定的配置项
     * @return 配置值
     */
    public static boolean getBoolChildParam(Long modelid, String key, String childKey) {
        return ConfigProxyHelper.get().getBoolChildParam(modelid, key, childKey);
    }

    /**
     * 解析配置中心一些参数的返回值
     *
     * @param result
     * @return
     */
    public static boolean resolverConfigParam(Object result) {
        // Boolean is returned as is. A String gives true for "true" in any case or for "1", and an
        // Integer gives true only for 1. Any other type, null included, gives false. Example:
        // "TRUE" gives true, "yes" gives false, and Integer 2 gives false.
        if (result instanceof Boolean) {
            return (Boolean) result;
        }
        if (result instanceof String) {
            return "true".equalsIgnoreCase(result.toString()) || "1".equals(result.toString());
        }
        if (result instanceof Integer) {
            return (Integer) result == 1;
        }
        return false;
    }

    /**
     * 把指定模型指定配置项的值放入到缓存
     */
    public static void cacheIt(Long modelid, String key, Object value) {
        // Null values are skipped, so getCacheOrLoad keeps missing the app cache for that key.
        if (value != null) {
            AppCacheServiceHelper.put(modelid + "." + key, value);
        }
    }

    /**
     * 把指定模型指定配置项的值放入到缓存
     */
    public static void cacheIt(Long modelid, String key, String childKey, Object value) {
        if (value != null) {
            // The key has the form "modelId.key.childKey", e.g. 1.CM012.params. Null values are
            // skipped.
            AppCacheServiceHelper.put(modelid + "." + key + "." + childKey, value);
        }
    }

    /**
     * 根据模型id、配置项number、配置缓存关键标识，检索app缓存、线程缓存，若未命中返回初始化值
     *
     * @param modelId eg:1
     * @param key     number eg：p003
     * @param sp      Supplier
     * @return 初始化值
     */
    public static Object getCacheOrLoad(long modelId, String key, String flag, Supplier<Object> sp) {
        // The key is "modelId.key" with flag appended directly, e.g. 1.p003 plus flag.
        StringBuilder appCacheKey = new StringBuilder().append(modelId).append(".").append(key);
        // 辅助key
        if (StringUtils.isNotBlank(flag)) {
            // The flag is appended with no separator, so key p003 with flag X gives 1.p003X. This
            // matches the key that cacheIt rebuilds below from key + flag.
            appCacheKey.append(flag);
        }
        // 从appCache中获取
        Object value = AppCacheServiceHelper.get(appCacheKey.toString());
        // On an app cache hit the method returns at once and the supplier is never called.
        if (Objects.nonNull(value)) {
            return value;
        }
        // 从thread缓存中拿
        value = ThreadCache.get(appCacheKey.append("ThreadCache").toString(), sp::get);
        // 重新缓存app缓存
        cacheIt(modelId, StringUtils.isNotBlank(flag) ? key + flag : key, value);
        // This value came from ThreadCache under the app key with "ThreadCache" appended, where sp
        // computed it on a thread-cache miss. It was then copied back to the app cache under the
        // same key + flag (e.g. 1.p003X), unless it was null.
        return value;
    }

    /**
     * Single-model shortcut for batchUpgradeConfig that does not rebuild the child configs.
     */
    public static void upgradeConfig(Object modelId) {
        List<Object> modelIds = new ArrayList<>(1);
        modelIds.add(modelId);
        batchUpgradeConfig(modelIds, false);
    }


    /**
     * Makes sure every global and local setting defined by ConfigEnum has a bcm_configsetting row.
     * Existing rows are grouped by model id, and createConfigDy collects only the missing ones.
     * All new main rows, then the child rows, are saved in one transaction. Any save error rolls
     * back and is rethrown as a KDBizException.
     */
    public static void batchUpgradeConfig(List<Object> modelIds, boolean isUpdateOldChildConfig) {

        List<BatchConfigModel> batchConfigModels = new ArrayList<>(10);
        List<DynamicObject> configdys = new ArrayList<>(10);
        List<DynamicObject> childrenConfigdys = new ArrayList<>(10);
        List<ConfigModel> globalConfigs = ConfigEnum.getGlobalConfigData().stream()
                .map(p -> new ConfigModel(p)).collect(Collectors.toList());
        // Local configs that have child configs are also collected here for updateChildConfig, as
        // a side effect of the stream mapping.
        List<ConfigModel> localConfigs = ConfigEnum.getLocalConfigData().stream().map(p -> {
            ConfigModel configModel = new ConfigModel(p);
            if (configModel.hasChildConfig()) {
                batchConfigModels.add(configModel.getBatchConfigModel());
            }
            return configModel;
        }).collect(Collectors.toList());
        // One load covers the requested models and the global model 0, so both createConfigDy
        // calls below share it. Models with no stored rows are absent from the map.
        Map<Long, List<DynamicObject>> configs = BusinessDataServiceHelper.loadFromCache("bcm_configsetting",
                new QFilter[]{
                        new QFilter(MODEL, "in", modelIds).or(MODEL, "=", 0L)
                }).values().stream().collect(Collectors.groupingBy(config -> config.getLong("model.id")));

        createConfigDy(modelIds, configs, localConfigs, configdys, childrenConfigdys);
        // Global settings are created only for model 0, whatever modelIds holds.
        createConfigDy(Collections.singletonList(0L), configs, globalConfigs, configdys, childrenConfigdys);
       try (TXHandle tx = TX.required()) {
            try {

                // Empty lists skip the save, so a model that is already up to date writes nothing.
                if (!configdys.isEmpty()) {
                    SaveServiceHelper.save(configdys.toArray(new DynamicObject[0]));
                }
                if (!childrenConfigdys.isEmpty()) {
                    SaveServiceHelper.save(childrenConfigdys.toArray(new DynamicObject[0]));
                }

            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
        // Runs after the transaction above has closed, in a transaction of its own.
        if (isUpdateOldChildConfig) {
            ConfigServiceHelper.updateChildConfig(modelIds, batchConfigModels);
        }
    }

    /**
     * For each model, rebuilds bcm_adjustbiztypeconfig from the given child config templates and
     * carries over the stored display fields, matched by number. It then deletes every existing
     * row for those models and saves the rebuilt ones in one transaction.
     */
    public static void updateChildConfig(List<Object> modelIds, List<BatchConfigModel> batchConfigModels) {
        Map<Long, List<DynamicObject>> batchConfigMap = Arrays.stream(BusinessDataServiceHelper
                .load("bcm_adjustbiztypeconfig",
                        String.join(",", EntityMetadataCache.getDataEntityType("bcm_adjustbiztypeconfig").getAllFields().keySet()),
                        new QFilter[]{new QFilter(MODEL, "in", modelIds)}))
                .collect(Collectors.groupingBy(p -> p.getLong("model.id")));
        Map<String, DynamicObject> modelConfigMap = new HashMap<>();
        List<DynamicObject> toSaveDy = new ArrayList<>(10);
        for (Object modelId : modelIds) {
            // The map is reused for each model, so it is cleared to keep one model's stored rows
            // from matching another model's templates.
            modelConfigMap.clear();
            // Model ids may arrive as any object; toString followed by Long.parseLong turns them
            // into the Long grouping key.
            batchConfigMap.getOrDefault(Long.parseLong(modelId.toString()), new ArrayList<>()).stream()
                    .forEach(p -> modelConfigMap.put(p.getString(NUMBER), p));
            batchConfigModels.stream().forEach(p -> {
                // Every template yields one new row for each model, whether or not a stored row
                // exists. Only the first object returned by toDy is kept.
                DynamicObject newDy = p.toDy(modelId)[0];
                if (modelConfigMap.containsKey(p.getNumber())) {
                    // The stored entries' display fields are copied onto newDy in place; the
                    // return value is ignored.
                    repairBatchConfigModel(newDy, modelConfigMap.get(p.getNumber()));
                }
                toSaveDy.add(newDy);
            });
        }
        try (TXHandle tx = TX.required()) {
            try {
                // The delete and the save share one transaction, so a failed save also rolls back
                // the delete.
                DeleteServiceHelper.delete("bcm_adjustbiztypeconfig", new QFilter[]{
                        new QFilter(MODEL, "in", modelIds)
                });
                SaveServiceHelper.save(toSaveDy.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * Merges the stored entries into the new entry list, keyed by businesstypevalue. A match takes
     * isshow, presetname, showname and entrydescription from the stored entry, and stored values
     * with no new counterpart are appended. Example: new A,B with stored B,C gives A, then B with
     * its stored display fields, then C appended.
     */
    private static DynamicObject repairBatchConfigModel(DynamicObject newConfigDy, DynamicObject configDy) {
        DynamicObjectCollection childConfigs = newConfigDy.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> containconfigs = new HashMap<>(10);
        configDy.getDynamicObjectCollection("entryentity").forEach(p -> {
            containconfigs.put(p.getString("businesstypevalue"), p);
        });
        childConfigs.forEach(childConfig -> {
            // Uses remove rather than get, so after this loop containconfigs holds only the stored
            // entries that had no match.
            DynamicObject oldDy = containconfigs.remove(childConfig.getString("businesstypevalue"));
            if (oldDy != null) {
                childConfig.set("isshow", oldDy.get("isshow"));
                childConfig.set("presetname", oldDy.get("presetname"));
                childConfig.set("showname", oldDy.get("showname"));
                childConfig.set("entrydescription", oldDy.get("entrydescription"));
            }
        });
        containconfigs.forEach((p, v) -> {
            DynamicObject newDy = childConfigs.addNew();
            newDy.set("isshow", v.get("isshow"));
            newDy.set("presetname", v.get("presetname"));
            newDy.set("showname", v.get("showname"));
            newDy.set("entrydescription", v.get("entrydescription"));
            newDy.set("businesstypevalue", v.get("businesstypevalue"));
        });
        return configDy;
    }

    /**
     * For each model, adds a row for each config whose number is not yet stored, plus its child
     * row when it has one. It also caches the config value under modelId.number.
     */
    private static void createConfigDy(List<Object> modelIds, Map<Long, List<DynamicObject>> configs,
                                       List<ConfigModel> configModels, List<DynamicObject> configdys,
                                       List<DynamicObject> childrenConfigdys) {
        modelIds.stream().forEach(modelId -> {
            Long model = Long.parseLong(modelId.toString());
            // A model with no stored rows counts as having none, so every config is created for
            // it.
            List<String> existConfig = configs.get(model) == null ? new ArrayList<>(10) :
                    configs.get(model).stream().map(config -> config.getString(NUMBER)).collect(Collectors.toList());
            configModels.forEach(p -> {
                if (!existConfig.contains(p.getNumber())) {
                    DynamicObject[] dynamicObjects = p.toDy(model);
                    // The app cache is primed with the config value before anything is saved.
                    ConfigServiceHelper.cacheIt(model, p.getNumber(), p.isConfig());
                    configdys.add(dynamicObjects[0]);
                    if (p.hasChildConfig()) {
                        childrenConfigdys.add(dynamicObjects[1]);
                    }
                }
            });
        });
    }


    /**
     * Loads every bcm_configsetting row, with no filter, and rewrites its name and description
     * with multilingual values from ConfigModel's translations for its number. All rows are then
     * saved; a row with an empty name keeps its text but is still saved.
     */
    public static void transConfig() {
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_configsetting", "id,name,number,description", null);
        for (DynamicObject dy : dys) {
            String name = dy.getString("name");
            String number = dy.getString(NUMBER);
            String description = dy.getString("description");
            if (StringUtils.isNotEmpty(name)) {
                Map<Lang, String> trans_name = ConfigModel.getLanguageTranslate(name, number);
                Map<Lang, String> trans_des = ConfigModel.getLanguageTranslateDesc(description, number);
                dy.set("name", LanguageUtil.getName(name, trans_name));
                dy.set("description", LanguageUtil.getName(description, trans_des));
            }
        }
        SaveServiceHelper.save(dys);
    }


    /**
     * P002 is in neither JSON_BOOLEAN_CONFIG nor CM012, so it is read through the plain getBool
     * for the global model 0.
     */
    public static boolean isHwApp() {
        return ConfigServiceHelper.getBoolParam(0L, "P002");
    }

    /**
     * Clears only the modelId.key entry. Child entries written by the four-argument cacheIt and
     * flag-suffixed entries stay in the cache.
     */
    public static void remove(Long modelId, String key) {
        AppCacheServiceHelper.remove(modelId + "." + key);
    }

    /**
     * 获取指定模型指定配置项的附加字段
     */
    public static Map<String, Object> getAdditionFieldMap(Long modelId, String configNumber) {
        QFBuilder configBuilder = new QFBuilder();
        configBuilder.add(new QFilter(MODEL, "=", modelId));
        configBuilder.add(new QFilter(NUMBER, "=", configNumber));
        // Reads only the json column of the one row that matches both the model and the number.
        DynamicObject config = QueryServiceHelper.queryOne("bcm_configsetting", JSON, configBuilder.toArray());
        if (config != null) {
            String addtionField = config.getString(JSON);
            // A missing row or an empty json gives null rather than an empty map, so callers must
            // check for null.
            if (!StringUtil.isEmptyString(addtionField)) {
                return (Map<String, Object>) SerializationUtils.fromJsonString(addtionField, Map.class);
            }
        }
        return null;
    }

    public static Map<String, Object> getCM052(Long modelId) {
        JSONObject json = ParamSettingServiceHelper.getJSON(modelId, "CM052");
        // Returns a map holding only config_num, and only when the stored value is an Integer. A
        // missing setting, a missing key or any other type gives null.
        if (json != null && json.get("config_num") instanceof Integer) {
            Map<String, Object> addtionFieldMap = new HashMap<>(16);
            addtionFieldMap.put("config_num", json.get("config_num"));
            return addtionFieldMap;
        }
        return null;
    }

    /**
     * 获取指定模型指定配置项中的指定key key
     */
    public static Object getAdditionFieldValue(Long modelId, String configNumber, String controlSign) {
        Map<String, Object> addtionFieldMap = getAdditionFieldMap(modelId, configNumber);
        // Returns null both when the key is absent and when it maps to null.
        if (addtionFieldMap != null && addtionFieldMap.containsKey(controlSign)) {
            return addtionFieldMap.get(controlSign);
        }
        return null;
    }


    public static Pair<Boolean, Set<String>> getConfigOfCMO04(Long modeId) {
        return ConfigProxyHelper.get().getConfigOfCMO04(modeId);
    }

    /**
     * 获取CM005配置分录，读取时按当前调整业务类型修复旧数据
     */
    public static JSONArray getConfigCM005(long modelId) {
        // The callback gets the stored setting, which may be null. Only its entryentity array is
        // passed on, and null is passed when there is no setting.
        return (JSONArray) ParamSettingService.queryParamSetting(modelId, "CM005",
                oldData -> AdjustBusinessTypeUtil.repairConfigCM005(modelId,
                        oldData == null ? null : ((JSONObject) oldData).getJSONArray("entryentity")));
    }

    /**
     * 锁定CM034：启用并清空场景
     */
    public static void lockCM034(Long modelId) {
        // The callback ignores its argument and always builds a fresh object with CONFIG set to 1
        // and scenario set to null.
        ParamSettingServiceHelper.save(modelId, "CM034", k -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CONFIG, 1);
            jsonObject.put("scenario", null);
            return jsonObject;
        });
    }


    /**
     * 系统设置-场景设置
     * @param modelId
     * @return
     */
    public static Pair<Boolean, List<SceneSettingVo>> getCM044SceneSetting(Long modelId){
        // Cached per thread under getConfig_<modelId>_CM044, so later calls in the same thread see
        // the first result. When the CONFIG child is off the list is empty; otherwise the
        // entryentity array is deserialised into SceneSettingVo items.
        return (Pair<Boolean, List<SceneSettingVo>>) ThreadCache
                .get(String.format("getConfig_%d_CM044", modelId), () -> {
                    final boolean checkParam = getBoolChildParam(modelId, "CM044", CONFIG);
                    List<SceneSettingVo> sceneSettingVoList = new ArrayList<>(10);
                    if (checkParam) {
                        JSONArray entryentity = (JSONArray) ParamSettingServiceHelper.getJsonChildKey(modelId, "CM044", "entryentity");
                        if (null != entryentity && !entryentity.isEmpty()) {
                            List<SceneSettingVo> list = SerializationUtils.fromJsonStringToList(entryentity.toString(), SceneSettingVo.class);
                            sceneSettingVoList.addAll(list);
                        }
                    }
                    return Pair.onePair(checkParam, sceneSettingVoList);
                });
    }

    /**
     * 系统设置-场景设置
     * @param modelId
     * @return
     */
    public static Pair<Boolean, List<SceneSettingVo>> getCM053SceneSetting(Long modelId){
        // Same as getCM044SceneSetting but for CM053, with its own thread cache key.
        return (Pair<Boolean, List<SceneSettingVo>>) ThreadCache
                .get(String.format("getConfig_%d_CM053", modelId), () -> {
                    final boolean checkParam = getBoolChildParam(modelId, "CM053", CONFIG);
                    List<SceneSettingVo> sceneSettingVoList = new ArrayList<>(10);
                    if (checkParam) {
                        JSONArray entryentity = (JSONArray) ParamSettingServiceHelper.getJsonChildKey(modelId, "CM053", "entryentity");
                        if (null != entryentity && !entryentity.isEmpty()) {
                            List<SceneSettingVo> list = SerializationUtils.fromJsonStringToList(entryentity.toString(), SceneSettingVo.class);
                            sceneSettingVoList.addAll(list);
                        }
                    }
                    return Pair.onePair(checkParam, sceneSettingVoList);
                });
    }

    /**
     * 系统设置-场景设置 配置验证， 用于校验上报方案，则跳过上报，校验即可
     * CM053SettingEnum
     */
    public static CM053SettingEnum checkCM053SceneSetting(final Long modelId, Long sceneId){
        IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, sceneId);
        final Pair<Boolean, List<SceneSettingVo>> cm053SceneSetting = getCM053SceneSetting(modelId);
        // Scans for the first entry whose scene number matches and whose type is APPLY, with a
        // setting of NOT_CONTROL or FORBIDDEN_MERGE; matching entries with any other setting are
        // passed over. When CM053 is off, has no entries or has no match, the result is ONLY_TIP.
        if (cm053SceneSetting.p1) {
            for (SceneSettingVo sceneSettingVo : cm053SceneSetting.p2) {
                if (sceneMember.getNumber().equals(sceneSettingVo.getSceneNumber())
                        && CM053TypeEnum.APPLY.getValue().equals(sceneSettingVo.getType())) {
                    if (sceneSettingVo.getSetting().equals(CM053SettingEnum.NOT_CONTROL.getValue())) {
                        return CM053SettingEnum.NOT_CONTROL;
                    } else  if (sceneSettingVo.getSetting().equals(CM053SettingEnum.FORBIDDEN_MERGE.getValue())) {
                        return CM053SettingEnum.FORBIDDEN_MERGE;
                    }
                }
            }
        }
        return CM053SettingEnum.ONLY_TIP;
    }

    /**
     * 获取系统设置中 CM056 （经营指标配置中，按期间同比系统参数）配置
     * 若配置不存在 返回空的集合
     * @param modelId
     * @return
     */
    public static List<SamePeriodLastYearVo> getCM056Config(long modelId) {
        // Thread-cached like the scene settings. An off CONFIG child, a missing setting, a missing
        // entryentity or an empty string all yield an empty list, never null.
        return (List<SamePeriodLastYearVo>) ThreadCache.get(String.format("getCM056Config_%d_CM056", modelId), () -> {
            boolean checkParam = getBoolChildParam(modelId, "CM056", CONFIG );
            List<SamePeriodLastYearVo> result = new ArrayList<>(16);
            if (checkParam) {
                JSONObject json = ParamSettingServiceHelper.getJSON(modelId, "CM056");
                if (json!=null && json.get("entryentity") !=null){
                    String jsonStr = json.get("entryentity").toString();
                    if (!StringUtil.isEmptyString(jsonStr)){
                        List<SamePeriodLastYearVo> list = SerializationUtils.fromJsonStringToList(jsonStr, SamePeriodLastYearVo.class);
                        result.addAll(list);
                    }
                }
            }
            return result;
        });

    }

    /**
     * 当前期间获取上年同期的期间
     * @param modelId
     * @param currentPeriod
     * @return
     */
    public static String getExchangePeriodForLastYear(long modelId,String sceario,String currentPeriod) {
        //获取系统参数中的配置，如果存在关联
        List<SamePeriodLastYearVo> periodLastYearVos = ConfigServiceHelper.getCM056Config(modelId);
        // Takes the first CM056 entry with the same scenario and current period. With no such
        // entry, or an empty exchange period, the current period is returned unchanged. Example:
        // an entry (S1, P03 to P02) maps S1/P03 to P02, while S2/P03 stays P03.
        if (CollectionUtils.isNotEmpty(periodLastYearVos)) {
            Optional<SamePeriodLastYearVo> vo = periodLastYearVos.stream()
                    .filter(e -> sceario.equals(e.getSceario()) && currentPeriod.equals(e.getCurrentPeriod()))
                    .findFirst();
            if (vo.isPresent() && org.apache.commons.lang3.StringUtils.isNotEmpty(vo.get().getExchangePeriod())) {
                return vo.get().getExchangePeriod();
            }
        }
        return currentPeriod;
    }

    /**
     * 合并核算模式-是否启用非法人单体参与合并
     **/
    public static boolean getNonLeafOfCM030(Long modelId) {
        // Reads the ismerge field of CM030 through the three-argument getBoolParam, which passes
        // straight to the adapter.
        return getBoolParam(modelId, "CM030", "ismerge");
    }

    public static JSONObject getJsonParamNoModel(String paramNum) {
        return ConfigProxyHelper.get().getJSON(0L, paramNum);
    }

    public static Set<String> getPreLoadModel() {
        // Finds the isPreLoadIC preset parameter by number, then loads its full object to read the
        // entry rows.
        DynamicObject param = QueryServiceHelper.queryOne("epbs_preset_param", ID, new QFilter(NUMBER, "=", "isPreLoadIC").toArray());
        if (param != null && param.getLong(ID) != 0L) {
            DynamicObject params = BusinessDataServiceHelper.loadSingle(param.getLong(ID), "epbs_preset_param");
            // Keeps entries that have a nonzero model and a set params flag. The set drops
            // duplicate models before each id is turned into a model number.
            Set<Long> modelIds = params.getDynamicObjectCollection("entryentity").stream()
                    .filter(f -> f.getLong("model.id") != 0L && f.getBoolean("params"))
                    .map(m -> m.getLong("model.id")).collect(Collectors.toSet());
            Set<String> numbers = new HashSet<>(modelIds.size());
            modelIds.forEach(m -> numbers.add(MemberReader.findModelNumberById(m)));
            return numbers;
        }
        // No parameter row, or an id of 0, gives an empty set.
        return new HashSet<>(0);
    }
}

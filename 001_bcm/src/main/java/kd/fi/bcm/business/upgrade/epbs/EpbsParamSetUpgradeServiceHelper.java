/*
 * Moves business-parameter values of the given models out of bcm_configsetting and several
 * companion entities into t_epbs_param_set, the table behind the epbs parameter service. The
 * constructor reads the preset parameter catalog once into a read-only map keyed by number. Every
 * step takes from that map the parameter id written as fid, and the isolate flag that decides
 * whether global (model 0) rows or per-model rows are kept. upgrade runs the steps in a fixed
 * order inside one required transaction: single-value parameters by direct SQL, then custom-form,
 * common-form, extension and audit-log parameters. Most per-parameter methods query source rows
 * newest first and pass a row-to-ConfigVO function to batchUpdateEntry, which keeps one value per
 * model and replaces stored rows with delete-then-insert batches.
 */
package kd.fi.bcm.business.upgrade.epbs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsControlTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetControl;
import kd.epm.epbs.business.paramsetting.model.ParamSetFormModel;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.enums.CloudTypeEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

public class EpbsParamSetUpgradeServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(EpbsParamSetUpgradeServiceHelper.class);
    /**
     * Preset catalog keyed by parameter number, filled once by the constructor and read-only
     * afterwards. Every number handed to batchUpdateEntry or isSingleValueParam must be a key
     * here, because its entry is dereferenced without a null check.
     */
    private final Map<String/*number*/, PresetParamVO> epbsPresetParam;
    // 扩展参数挂载的树节点
    private List<Long> treeIds = Arrays.asList(1808880221076591616L, 1924587608428539904L);


    public EpbsParamSetUpgradeServiceHelper() {
        // A null filter reads every preset parameter, not only those of the models being upgraded.
        // The lookup is therefore shared by all models passed to upgrade.
        DynamicObjectCollection epbsPreParams = QueryServiceHelper.query("epbs_preset_param", "id,number,formtype,type,isolate,issys", null);
        Map<String/*存放预置的参数的map*/, PresetParamVO> epbsPresetParamMap = new HashMap<>();
        for (DynamicObject dy : epbsPreParams) {
            // If two catalog rows share a number, put keeps the one read last.
            epbsPresetParamMap.put(dy.getString("number"), convertDy2PresetParamVO(dy));
        }
        // Wrapping the map makes it unmodifiable, so the catalog cannot change between the steps
        // of one upgrade call.
        this.epbsPresetParam = MapUtils.unmodifiableMap(epbsPresetParamMap);
        LOGGER.info("已经预置的参数：" + presetNumbers());
    }

    /*将dy转化成PresetParamVO*/
    private PresetParamVO convertDy2PresetParamVO(DynamicObject dy) {
        // Copies only the columns this class needs. id becomes fid in t_epbs_param_set, type
        // selects single or multi value, and isolate selects global or per-model storage.
        return new PresetParamVO(dy.getLong("id"), dy.getInt("formtype"), dy.getInt("type"), dy.getBoolean("isolate"),
                dy.getBoolean("issys"));
    }

    /**
     * Returns the numbers that failed the single-value step, or an empty list otherwise. An empty
     * modelIds list returns at once, before any query runs. A non-empty failure list returns
     * before the custom, common, extension and audit-log steps run.
     */
    public List<String> upgrade(List<Long> modelIds) {
        // All steps share the handle from TX.required, so the writes of earlier steps sit in the
        // same transaction as the later ones.
        try (TXHandle txHandle = TX.required()) {
            try {
                if (modelIds.isEmpty()) {
                    return new ArrayList<>();
                }
                List<String> failEntity;
                List<String> numbers = presetNumbers();
                // 默认表单的参数（单值类型的参数）迁移到新的表去
                failEntity = upgradeDefaultForm(modelIds, numbers);
                if (CollectionUtils.isNotEmpty(failEntity)) {
                    return failEntity;
                }
                //迁移自定义表单的参数及多值类型的参数
                upgradeCustomForm(modelIds);
                // 升级通用表单的参数
                upgradeCommonForm(modelIds);
                //升级扩展表单的参数
                upgradeExtendParam(modelIds);
                // 升级扩展的表单的参数（审计日志开关，从行为日志迁移过来的）
                upgradeAuditlog(modelIds);
            } catch (Exception e) {
                // Marking rollback before rethrowing means an exception in any step, for example a
                // malformed JSON string in one parameter, undoes the writes of all steps of this
                // call.
                txHandle.markRollback();
                throw e;
            }

        }
        return new ArrayList<>();
    }

    /*返回存在的预置参数的标识*/
    private List<String> presetNumbers() {
        // The copy comes from a HashMap key set, so its order is unspecified. Callers use it only
        // as an "in" or "not in" filter.
        return new ArrayList<>(epbsPresetParam.keySet());
    }


    /*迁移是否支持新版我的模板的参数*/
    private void upgradeIsSupportNewMyTemplate(List<Long> modelIds) {
        // Builds {"config": <config>, "self": <json.self>}. The self key is added only when json
        // is non-empty. Rows come newest first, so batchUpdateEntry keeps the latest value of each
        // model.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        qf.add("number", "=", "isSupportNewMytemplate");
        DynamicObjectCollection dys = getJsonAndConfigModifytimeDesc(qf.toArray());
        batchUpdateEntry(dys, "isSupportNewMytemplate", dy -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("config", dy.getString("config"));
            if (StringUtils.isNotEmpty(dy.getString("json"))) {
                JSONObject extParam = JSONObjectUtil.parseObjectOrder(dy.getString("json"));
                jsonObject.put("self", extParam.get("self"));
            }
            return new ConfigVO(dy.getLong("model"), JSONUtils.toString(jsonObject), dy.getLong("modifier"),
                    dy.getDate("modifytime"));
        });
    }

    /**
     * 获取单值参数的值，以参数为key，所有可用的数据为value
     * @param modelIds 模型id
     * @param numbers  预置的参数
     * @return        返回失败的单值参数
     */
    private List<String> upgradeDefaultForm(List<Long> modelIds, List<String> numbers) {
        List<String> failedNumbers = new ArrayList<>();
        // The query is restricted to preset numbers and sorted newest first, so each number maps
        // to one ConfigVO per model holding that model's latest value.
        Map<String/*number*/, List<ConfigVO>> number2Value = getNumber2Value
                (QueryServiceHelper.query("bcm_configsetting", "number,config,json,model.id,modifytime,modifier",
                new QFilter("model", "in", modelIds).and("number", "in", numbers).toArray(), "modifytime desc"));
        List<Object[]> sqlParam = new ArrayList<>();
        List<Object[]> updateSqlParam = new ArrayList<>();
        List<Object[]> deleteSqlParam = new ArrayList<>();
        number2Value.forEach((k, v) -> {
            // Never null here, because number2Value only holds numbers that passed the "number in
            // presetNumbers()" filter.
            PresetParamVO presetParamVO = epbsPresetParam.get(k);
            long id = presetParamVO.getId();
            // 迁移的是单值类型的参数，多值类型的参数不在此处迁移
            if (isSingleValueParam(k)) {
                v.forEach(configVO -> {
                    // 参数不支持隔离且模型id为0（全局）的，更新已有的参数值
                    if (configVO.getFmodelid() == 0 && !presetParamVO.isIsolate()) {
                        Object[] param = {configVO.getFconfig(), configVO.getFmodifytime(), configVO.getFmodifierid(), id, configVO.getFmodelid()};
                        updateSqlParam.add(param);
                    }
                    // 参数支持隔离模型id不为0的，直接删除后插入
                    if (configVO.getFmodelid() != 0 && presetParamVO.isIsolate()) {
                        deleteSqlParam.add(new Object[]{id, configVO.getFmodelid()});
                        // Example for an isolated parameter with id 10 and model 100: (10, 100) is
                        // queued for delete, then a row is inserted with fid 10, a new entry id,
                        // fmodelid 100 and the source config, modify time and modifier.
                        Object[] param = {id, DB.genGlobalLongId(), configVO.getFmodelid(), configVO.getFconfig(), configVO.getFmodifytime(), configVO.getFmodifierid()};
                        sqlParam.add(param);
                    }

                });
            }
        });
        // Delete runs before insert, so running the upgrade again replaces a model's row instead
        // of adding a second one. The update touches only rows that already exist; a global value
        // with no existing row in t_epbs_param_set changes nothing.
        String deleteSql = "delete from t_epbs_param_set where fid=? and fmodelid=?";
        String insertSql = "insert into t_epbs_param_set (fid,fentryid,fmodelid,fparams,fmodifytime,fmodifierid) values (?,?,?,?,?,?)";
        String updateSql = "update t_epbs_param_set set fparams=?,fmodifytime=?,fmodifierid=? where fid=? and fmodelid=?";
        executeSql(DBRoute.of(CloudTypeEnum.EPM.name()), deleteSql, deleteSqlParam);
        executeSql(DBRoute.of(CloudTypeEnum.EPM.name()), insertSql, sqlParam);
        executeSql(DBRoute.of(CloudTypeEnum.EPM.name()), updateSql, updateSqlParam);
        return failedNumbers;
    }

    /**
     * 获取单值参数数据
     * @param configs bcm_configsetting的数据
     * @return 参数标识到各模型参数值的映射
     */
    private static Map<String, List<ConfigVO>> getNumber2Value(DynamicObjectCollection configs) {
        // Holds "number|modelId" keys already taken. Because configs arrive sorted by modifytime
        // descending, the first row seen per key is the newest. Example: two rows for CM001 and
        // model 7 keep only the one modified later.
        Set<String> insertModelIds = new HashSet<>();
        Map<String/*number*/, List<ConfigVO>> number2Value = new HashMap<>();
        for (DynamicObject rs : configs) {
            // Every number found gets a list, even when all its later rows are skipped as
            // duplicates.
            number2Value.putIfAbsent(rs.getString("number"), new ArrayList<>());
            if (insertModelIds.add(rs.getString("number") + "|" + rs.getLong("model.id"))) {
                number2Value.get(rs.getString("number")).add(new ConfigVO(rs.getLong("model.id"), rs.getString("config"), rs.getLong("modifier"), rs.getDate("modifytime")));
            }
        }
        return number2Value;
    }

    /**
     * 判断参数是否是单值参数
     * @param k   标识
     * @return 是否单值参数
     */
    private boolean isSingleValueParam(String k) {
        PresetParamVO presetParamVO = epbsPresetParam.get(k);
        // Precondition: k must be a preset number. The stored type index is mapped to
        // PsDataTypeEnum, which decides whether the value is migrated by upgradeDefaultForm or by
        // one of the form-specific methods.
        return PsDataTypeEnum.getByIndex(presetParamVO.getType()).isSingleParam();
    }

    // 执行批处理
    private void executeSql(DBRoute dbRoute, String sql, List<Object[]> sqlParam) {
        // An empty batch returns without touching the database. Callers can therefore pass lists
        // that none of their rows filled.
        if (CollectionUtils.isEmpty(sqlParam)) {
            return;
        }
        DB.executeBatch(dbRoute, sql, sqlParam);
    }

    //自定义类型的表单直接判断参数的标识，CM021单开一个方法，
    public void upgradeCustomForm(List<Long> modelIds) {
        upgradeCM005(modelIds);
        upgradeCM024(modelIds);
        upgradeCM018(modelIds);
        upgradeCM041(modelIds);
        upgradeCM034(modelIds);
        upgradeCM021(modelIds, "CM021");
        upgradeCM021(modelIds, "CM004");
        upgradeCM021(modelIds, "CM043");
        upgradeCM053(modelIds, "CM044");
        upgradeCM053(modelIds, "CM053");
        upgradeCM053(modelIds, "CM056");
    }

    /**
     * 批量更新dynamicObjects
     *
     * @param dys      被修改的数据
     * @param number   number
     * @param function 构建viewmodel数据
     */
    public void batchUpdateEntry(Collection<DynamicObject> dys, String number, Function<DynamicObject, ConfigVO> function) {
        // Null or empty input writes nothing; CollectionUtils treats null as empty.
        if (!CollectionUtils.isNotEmpty(dys)) {
            return;
        }
        // Records the models already written in this batch. The first ConfigVO per model wins, so
        // callers that pass rows newest first keep each model's latest value. A function result of
        // null does not take the model's slot.
        Set<Long> modelIds = new HashSet<>(16);
        String sql = "INSERT INTO t_epbs_param_set(fid, fentryid, fseq, fmodelid, fparams,"
                + "fmodifierid, fmodifytime) VALUES (?, ?, 0, ?, ?, ?, ?)";
        List<Object[]> sqlParams = new ArrayList<>(10);
        List<Object[]> deleteParams = new ArrayList<>(10);
        // Both values come from the preset catalog, so number must be a preset number.
        long id = (epbsPresetParam.get(number).getId());
        boolean isolate = epbsPresetParam.get(number).isIsolate();
        dys.forEach(e -> {
            ConfigVO p = function.apply(e);
            if (p != null && p.getFmodelid() != null) {
                // 模型id为0则为全局，不为0则为模型
                if (!modelIds.add(p.getFmodelid())) {
                    return;
                }
                // A non-isolated parameter keeps only global rows (model 0), and an isolated one
                // keeps only model rows. Example with isolate true and rows for models 0, 5, 5:
                // only the first model-5 row is written.
                if (!isolate && p.getFmodelid() != 0) {
                    return;
                }
                if (isolate && p.getFmodelid() == 0) {
                    return;
                }
                // Values are added in the order of the insert placeholders: fid, fentryid,
                // fmodelid, fparams, fmodifierid, fmodifytime. fseq is fixed at 0 in the SQL.
                List<Object> list = new ArrayList<>(10);
                list.add(id);
                list.add(GlobalIdUtil.genGlobalLongId());
                list.add(p.getFmodelid());
                list.add(p.getFconfig());
                list.add(p.getFmodifierid());
                list.add(p.getFmodifytime());
                sqlParams.add(list.toArray());
                deleteParams.add(new Object[]{id, p.getFmodelid()});
            }
        });
        // Deleting every (fid, fmodelid) pair first, then inserting, leaves exactly one row per
        // model taken in this batch, whatever rows were there before.
        executeSql(new DBRoute(CloudTypeEnum.EPM.name()),
                "delete from t_epbs_param_set where fid=? and fmodelid = ?", deleteParams);
        executeSql(new DBRoute(CloudTypeEnum.EPM.name()), sql, sqlParams);
    }

    public void upgradeCM018(List<Long> modelIds) {
        QFilter qFiltetCM018 = new QFilter("number", "=", "CM018").and("model", "in", modelIds);
        getJsonAndConfigModifytimeDesc(qFiltetCM018.toArray());
        DynamicObjectCollection dys = getJsonAndConfigModifytimeDesc(qFiltetCM018.toArray());
        // checkreport is the config read as a boolean. processselection is copied from the json,
        // and defaults to "1" only when the json parses to null.
        batchUpdateEntry(dys, "CM018", dy -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("checkreport", dy.getBoolean("config"));
            JSONObject json = JSONObjectUtil.parseObjectOrder(dy.getString("json"));
            String processSelection = json == null ? "1" : json.getString("processselection");
            jsonObject.put("processselection", processSelection);
            return new ConfigVO(dy.getLong("model"), JSONUtils.toString(jsonObject), dy.getLong("modifier"), dy.getDate("modifytime"));
        });
    }

    /**
     * 按照参数的多值类型处理的，但是逻辑不一样
     * @param modelIds  modelIds
     * @param numbers   numbers
     */
    public void upgradeMoreCheckBox(List<Long> modelIds, List<String> numbers) {
        // defaultparams of each listed number is the fallback value for models that have no
        // business-type configuration.
        DynamicObjectCollection moreCheckBox = QueryServiceHelper.query("epbs_preset_param", "number,defaultparams",
                new QFilter("number", "in", numbers).toArray());
        Map<String, String> map = new HashMap<>();
        moreCheckBox.forEach(dy -> map.put(dy.getString("number"), dy.getString("defaultparams")));
        for (String number : numbers) {
            // The same filter, model in modelIds and number equal to the current number, is used
            // for both the configuration load and the bcm_configsetting query.
            QFBuilder qf = new QFBuilder("model", "in", modelIds);
            qf.add("number", "=", number);
            // 调整类型配置参数需要构建成与参数一样的数据格式，所有要单独处理，其他类型没有
            Map<Long, DynamicObject> config = Arrays.stream(BusinessDataServiceHelper.load("bcm_adjustbiztypeconfig",
                    "model_id,entryentity.businesstypevalue,entryentity.showname,entryentity.isshow", qf.toArray())).
                    collect(Collectors.toMap(EpbsParamSetUpgradeServiceHelper::keyGenerator, dy -> dy, (k1, k2) -> k1));
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_configsetting", "model,number,modifier,modifytime",
                    qf.toArray(), "modifytime desc");
            // The bcm_configsetting rows supply only model, modifier and modify time, newest
            // first. The value itself comes from the default or from the configuration entries.
            batchUpdateEntry(dys, number, dy -> {
                String params = map.get(number);
                DynamicObject configDy = config.get(dy.getLong("model"));
                if (configDy == null || configDy.getDynamicObjectCollection("entryentity").isEmpty()) {
                    return new ConfigVO(dy.getLong("model"), params, dy.getLong("modifier"), dy.getDate("modifytime"));
                }
                // Builds a JSON map from businesstypevalue to isshow, e.g. entries (A, "1") and
                // (B, "0") give {"A":"1","B":"0"}. Because this toMap has no merge function,
                // businesstypevalue must be unique within one model's entries.
                params = JSONUtils.toString(configDy.getDynamicObjectCollection("entryentity").stream()
                        .collect(Collectors.toMap(e -> e.getString("businesstypevalue"), v -> v.getString("isshow"))));
                return new ConfigVO(dy.getLong("model"), params, dy.getLong("modifier"), dy.getDate("modifytime"));
            });
        }
    }

    /**
     * Key used to index loaded configuration objects by model in upgradeMoreCheckBox and
     * upgradeCM041.
     */
    private static Long keyGenerator(DynamicObject dy) {
        return dy.getLong("model_id");
    }

    public void upgradeCM005(List<Long> modelIds) {
        QFBuilder qf = new QFBuilder("model", "in", modelIds);
        qf.add("number", "=", "CM005");
        // The value comes from the bcm_adjustbiztypeconfig entries, while modifier and modify time
        // come from bcm_configsetting.
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_adjustbiztypeconfig",
                "model,entryentity.businesstypevalue,entryentity.showname,entryentity.isshow", qf.toArray());
        // The bcm_configsetting rows are sorted newest first and the merge keeps the first, so
        // each model gets its latest modifier and modify time.
        Map<Long, DynamicObject> modifierAndModifytime = getModifytimeDesc(qf).stream().collect(Collectors.toMap(dy -> dy.getLong("model"), dy -> dy, (k1, k2) -> k1));
        batchUpdateEntry(Arrays.asList(dys), "CM005", dy -> {
            // Returning null skips the model in batchUpdateEntry without taking its slot. This
            // happens when the model has no entries or no bcm_configsetting row.
            if (dy.getDynamicObjectCollection("entryentity").isEmpty()) {
                return null;
            }
            DynamicObject modifierAndModifyTimeDy = modifierAndModifytime.get(dy.getLong("model.id"));
            if (modifierAndModifyTimeDy == null) {
                return null;
            }
            List<Map<String, Object>> collect = dy.getDynamicObjectCollection("entryentity").stream().map(e -> {
                Map<String, Object> map = new HashMap<>(4);
                map.put("isshow", e.get("isshow"));
                map.put("showname", e.get("showname"));
                map.put("businesstypevalue", e.get("businesstypevalue"));
                return map;
            }).collect(Collectors.toList());
            // Stored as {"entryentity":[{"isshow":..,"showname":..,"businesstypevalue":..},...]},
            // one map per entry.
            Map<String, Object> v = new HashMap<>(1);
            v.put("entryentity", collect);
            return new ConfigVO(dy.getLong("model.id"), JSONUtils.toString(v), modifierAndModifyTimeDy.getLong("modifier"), modifierAndModifyTimeDy.getDate("modifytime"));
        });
    }

    /*获取根据修改时间降序排列的数据*/
    private static DynamicObjectCollection getModifytimeDesc(QFBuilder qf) {
        // Only the audit columns are read, for callers that take the value itself from another
        // entity.
        return QueryServiceHelper.query("bcm_configsetting", "model,modifier,modifytime", qf.toArray(), "modifytime desc");
    }

    /*通用表单类型的参数迁移*/
    public void upgradeCommonForm(List<Long> modelIds) {
        // Each parameter is migrated as its own batch. The multi-select numbers go through
        // upgradeMoreCheckBox, because their value is built from business-type configuration or
        // the preset default.
        upgradeCM032(modelIds);
        upgradeCM012(modelIds);
        upgradeCM047(modelIds);
        upgradeCM052(modelIds);
        upgradeCM030(modelIds);
        //处理我的模板参数的数据
        upgradeIsSupportNewMyTemplate(modelIds);
        //多选参数的迁移
        upgradeMoreCheckBox(modelIds, Arrays.asList("CM003", "CM014", "CM049", "CM045"));
    }

    private void upgradeCM012(List<Long> modelIds) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        qf.add("number", "=", "CM012");
        DynamicObjectCollection dys = getJsonAndConfigModifytimeDesc(qf.toArray());
        batchUpdateEntry(dys, "CM012", dy -> {
            String config = dy.getString("config");
            String json = dy.getString("json");
            JSONObject jsonObject = new JSONObject();
            // params holds the config string, and periodStatus holds the raw json text unparsed,
            // so it is stored as a string inside the JSON. periodStatus is left out when json is
            // empty.
            jsonObject.put("params", config);
            if (StringUtils.isNotEmpty(json)) {
                jsonObject.put("periodStatus", json);
            }
            return new ConfigVO(dy.getLong("model"), jsonObject.toJSONString(), dy.getLong("modifier"), dy.getDate("modifytime"));
        });
    }

    private static DynamicObjectCollection getJsonAndConfigModifytimeDesc(QFilter[] filters) {
        // Shared query for parameters whose value is built from both config and json, newest first
        // so batchUpdateEntry keeps each model's latest row.
        return QueryServiceHelper.query("bcm_configsetting", "model,config,json,modifier,modifytime",
                filters, "modifytime desc");
    }

    public void upgradeCM024(List<Long> modelIds) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        qf.add("number", "=", "CM024");
        // No sort order is given, so when a model has several rows the first one returned is kept.
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_configsetting_cm024", "model,config,ignoredimensionlesreport,modifier,modifytime", qf.toArray());
        batchUpdateEntry(dys, "CM024", dy -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("params", dy.getString("config"));
            jsonObject.put("ignoredimensionlesreport", dy.get("ignoredimensionlesreport"));
            return new ConfigVO(dy.getLong("model"), jsonObject.toJSONString(), dy.getLong("modifier"), dy.getDate("modifytime"));
        });
    }

    public void upgradeCM047(List<Long> modelIds) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        qf.add("number", "=", "CM047");
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_configsetting_cm047", "model,json,modifier,modifytime", qf.toArray());
        // config_num comes from the json, or is 1000 when json is empty. fastjson getIntValue
        // yields 0 when the key is absent.
        batchUpdateEntry(dys, "CM047", dy -> {
            JSONObject jsonObject = new JSONObject();
            if (StringUtils.isNotEmpty(dy.getString("json"))) {
                JSONObject json = JSONObjectUtil.parseObjectOrder(dy.getString("json"));
                jsonObject.put("config_num", json.getIntValue("config_num"));
            } else {
                jsonObject.put("config_num", 1000);
            }
            return new ConfigVO(dy.getLong("model"), JSONUtils.toString(jsonObject), dy.getLong("modifier"), dy.getDate("modifytime"));
        });
    }


    public void upgradeCM032(List<Long> modelIds) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        qf.add("number", "=", "CM032");
        // No sort order is given; the first row returned per model is kept.
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_configsetting_continu", "model,config,linkcreatetype,modifier,modifytime", qf.toArray());
        batchUpdateEntry(dys, "CM032", dy -> {
            // linkcreatetype takes precedence over config. When both are empty, a single space is
            // stored.
            String value = dy.getString("linkcreatetype");
            if (StringUtils.isEmpty(value)) {
                value = dy.getString("config");
            }
            return new ConfigVO(dy.getLong("model"), StringUtils.isNotEmpty(value) ? value : " ", dy.getLong("modifier"), dy.getDate("modifytime"));
        });
    }

    //浮动颜色配置处理
    private void upgradeCM041(List<Long> modelIds) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        qf.add("number", "=", "CM041");
        // Colour settings per model. The first loaded object per model is kept on duplicates.
        Map<Long, DynamicObject> config = Arrays.stream(BusinessDataServiceHelper.load("bcm_floatcolorconfig",
                        "model,dentity,dentity.id,dentity.ictype,dentity.isenable,dentity.color", qf.toArray()))
                .collect(Collectors.toMap(EpbsParamSetUpgradeServiceHelper::keyGenerator, dy -> dy, (k1, k2) -> k1));
        DynamicObjectCollection dys = getConfigModifyTimeDesc(qf.toArray());
        // The CM041 preset row must exist, because its defaultparams is read without a null check.
        DynamicObject cm041 = QueryServiceHelper.queryOne("epbs_preset_param", "defaultparams", new QFilter("number", "=", "CM041").toArray());
        batchUpdateEntry(dys, "CM041", dy -> {
            // The defaults are parsed again for every row, so each model starts from its own copy
            // and colour keys of one model do not carry into the next.
            JSONObject jsonObject = JSON.parseObject(cm041.getString("defaultparams"));
            jsonObject.put("config", dy.getString("config"));
            DynamicObject floadColorConfig = config.get(dy.getLong("model"));
            if (floadColorConfig != null) {
                DynamicObjectCollection dentity = floadColorConfig.getDynamicObjectCollection("dentity");
                // Each colour row adds a key "color" + ictype, e.g. ictype 2 writes "color2". This
                // overrides a default key of the same name.
                dentity.forEach(dy1 -> jsonObject.put("color" + dy1.get("ictype"), dy1.get("color")));
            }
            return new ConfigVO(dy.getLong("model"), jsonObject.toJSONString(), dy.getLong("modifier"), dy.getDate("modifytime"));
        });

    }

    private static DynamicObjectCollection getConfigModifyTimeDesc(QFilter[] filters) {
        // Same as getJsonAndConfigModifytimeDesc but without the json column.
        return QueryServiceHelper.query("bcm_configsetting", "model,config,modifier,modifytime",
                filters, "modifytime desc");
    }

    private void upgradeCM034(List<Long> modelIds) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        qf.add("number", "=", "CM034");
        // Loaded as full objects, so references are read through the model_id and modifier_id
        // properties. No sort order is given, so the first loaded row per model is kept.
        DynamicObject[] config = BusinessDataServiceHelper.load("bcm_configsetting", "model,config,scenario,modifier,modifytime", qf.toArray());
        batchUpdateEntry(Arrays.asList(config), "CM034", dy -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("config", dy.get("config"));
            DynamicObjectCollection scenario = dy.getDynamicObjectCollection("scenario");
            // The multi-select scenario collection becomes a set of base data ids, which drops
            // repeated ids.
            jsonObject.put("scenario", scenario.stream().map(scene -> scene.getLong("fbasedataid_id")).collect(Collectors.toSet()));
            return new ConfigVO(dy.getLong("model_id"), jsonObject.toJSONString(), dy.getLong("modifier_id"), dy.getDate("modifytime"));
        });
    }

    private void upgradeCM021(List<Long> modelIds, String configNumber) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        qf.add("number", "=", configNumber);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_configsetting_cm021", "model,config,json,orgentity,orgentity.entity,orgentity.basedatatype,orgentity.orgname,orgentity.rangevalue,modifier,modifytime", qf.toArray());
        // Value shape: {"config":..,"entryentity":[{entity, basedatatype, rangevalue}, ...]} plus
        // every key of the row's json.
        batchUpdateEntry(Arrays.asList(dys), configNumber, dy -> {
            List<Map<String, Object>> list = new ArrayList<>(16);
            DynamicObjectCollection orgentity = dy.getDynamicObjectCollection("orgentity");
            orgentity.forEach(org -> {
                Map<String, Object> orgentityJson = new HashMap<>();
                orgentityJson.put("entity", org.get("entity_id"));
                orgentityJson.put("basedatatype", org.get("basedatatype"));
                orgentityJson.put("rangevalue", org.get("rangevalue"));
                list.add(orgentityJson);
            });
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("config", dy.get("config"));
            jsonObject.put("entryentity", list);
            if (StringUtils.isNotEmpty(dy.getString("json"))) {
                JSONObject jsonObject1 = JSON.parseObject(dy.getString("json"));
                // putAll runs last, so a json key named config or entryentity replaces the value
                // built above.
                jsonObject.putAll(jsonObject1);
            }
            return new ConfigVO(dy.getLong("model_id"), jsonObject.toJSONString(), dy.getLong("modifier_id"), dy.getDate("modifytime"));
        });
    }


    // 迁移扩展表单的业务参数数据
    public void upgradeExtendParam(List<Long> modelIds) {
        // Migrates only parameters that are not preset numbers and have isenable "0". Each such
        // number becomes a new parameter definition rather than a row under an existing one.
        List<String> numbers = presetNumbers();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        qf.add("isenable", "=", "0");
        qf.add("number", "not in", numbers);
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_configsetting",
                "number,name,model_id,description,config,json,modifytime,modifier", qf.toArray(), "modifytime desc");
        // An empty map is passed, so presetAndUpgrade builds every definition from the loaded
        // rows.
        presetAndUpgrade(new HashMap<>(16), dys);
    }

    private void presetAndUpgrade(Map<String, DynamicObject> modelMaps, DynamicObject[] dys) {
        Map<String, ConfigVO> map = new HashMap<>(16);
        for (DynamicObject dy : dys) {
            String number = dy.getString("number");
            // Keyed by "model|number". Rows arrive newest first, so each model keeps only its
            // latest value of each number.
            if (!map.containsKey(dy.getLong("model_id") + "|" + number)) {
                map.put(dy.getLong("model_id") + "|" + dy.getString("number"), new ConfigVO(dy.getLong("model_id"), dy.getString("config"), dy.getLong("modifier_id"), dy.getDate("modifytime")));
                boolean isGloabl = (dy.getLong("model_id") == 0);
                DynamicObjectCollection entryentity =
                        modelMaps.computeIfAbsent(number, k -> {
                            ParamSettingModel ps = new ParamSettingModel();
                            ps.setSys(false);
                            ps.setNumber(number);
                            ps.setName(dy.getLocaleString("name"));
                            ILocaleString desc = dy.getLocaleString("description");
                            // A missing description is stored as "-".
                            ps.setDesc(desc == null ? new LocaleString("-") : desc);
                            ps.setIsolate(!isGloabl);
                            ps.setShow(true);
                            ps.setNodes(treeIds);
                            ps.setType(PsDataTypeEnum.TEXT);
                            ps.setFormType(PsFormTypeEnum.COMMON.getIndex());
                            ParamSetFormModel form = new ParamSetFormModel();
                            ParamSetControl control = new ParamSetControl();
                            control.setType((PsControlTypeEnum.TEXT.getIndex()));
                            form.setControls(Collections.singletonList(control));
                            ps.setFormWithFormModel(form);
                            ps.setParams("");
                            return ps.genDynamicObject();
                        }).getDynamicObjectCollection("entryentity");

                // 全局参数复用已有明细行，其他情况新增明细行，再写入参数值
                if (!isGloabl || dy.getLong("model_id") == 0) {
                    DynamicObject detail;
                    // A global value reuses the first entry if that entry is a global one. Model
                    // values, and a global value beside model entries, get a new entry.
                    if (isGloabl && CollectionUtils.isNotEmpty(entryentity) && entryentity.get(0).getLong("model") == 0) {
                        detail = entryentity.get(0);
                    } else {
                        detail = entryentity.addNew();
                    }
                    detail.set("model", dy.getLong("model_id"));
                    detail.set("params", dy.getString("config"));
                }
            }
        }
        // All definitions are saved in one call, and the saved objects carry the ids of their
        // entries.
        DynamicObject[] saved = SaveServiceHelper.save(modelMaps.values().toArray(new DynamicObject[0]));
        List<Object[]> sqlParams = new ArrayList<>();
        for (DynamicObject dy : saved) {
            DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                // Each saved entry is matched back to its source row by "model|number", to copy
                // that row's modifier and modify time.
                ConfigVO configVO = map.get(dynamicObject.getLong("model") + "|" + dy.getString("number"));
                if (configVO != null) {
                    Object[] sqlParam = {configVO.getFmodifierid(), configVO.getFmodifytime(), dynamicObject.getLong("id")};
                    sqlParams.add(sqlParam);
                }
            }
        }
        // The update is keyed by fentryid, the id of each saved entry, so only rows written by
        // this save are changed.
        String updateModifierAndModifyTimeSql = "update t_epbs_param_set set fmodifierid=?, fmodifytime=? where fentryid=?";
        executeSql(DBRoute.of(CloudTypeEnum.EPM.name()), updateModifierAndModifyTimeSql, sqlParams);
    }

    // 升级审计日志：行为日志中的开关挪到业务参数服务中，这里业务数据转移一下
    public void upgradeAuditlog(List<Long> modelIds) {
        // The audit-log switch of each model in bcm_logsetting becomes parameter EPM001, with a
        // value {"opendatalog": <isopenauditlog>}.
        String configNumber = "EPM001";
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        DynamicObject[]
                dys = BusinessDataServiceHelper.load("bcm_logsetting", "model,isopenauditlog,modifier,modifydate", qf.toArray());
        batchUpdateEntry(Arrays.asList(dys), configNumber, dy -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("opendatalog", dy.getBoolean("isopenauditlog"));
            // bcm_logsetting keeps its time in modifydate, so that field fills the modify time.
            return new ConfigVO(dy.getLong("model_id"), jsonObject.toJSONString(), dy.getLong("modifier_id"), dy.getDate("modifydate"));
        });
    }

    public void upgradeCM052(List<Long> modelIds) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        qf.add("number", "=", "CM052");
        DynamicObjectCollection dys = getJsonModifyTimeDesc(qf);
        batchUpdateEntry(dys, "CM052", dy -> {
            String jsonStr = dy.getString("json");
            JSONObject jsonObject = new JSONObject();
            if (StringUtils.isNotEmpty(jsonStr)) {
                JSONObject json = JSONObjectUtil.parseObjectOrder(dy.getString("json"));
                jsonObject.put("config_num", json.getIntValue("config_num"));
            } else {
                // config_num is -1 when json is empty. Otherwise it is read from the json, where
                // fastjson getIntValue gives 0 for a missing key.
                jsonObject.put("config_num", -1);
            }
            return new ConfigVO(dy.getLong("model"), JSONUtils.toString(jsonObject), dy.getLong("modifier"), dy.getDate("modifytime"));
        });
    }

    private static DynamicObjectCollection getJsonModifyTimeDesc(QFBuilder qf) {
        // Reads json only, newest first, for parameters whose value lives entirely in the json
        // column.
        return QueryServiceHelper.query("bcm_configsetting", "model,json,modifier,modifytime", qf.toArray(),
                "modifytime desc");
    }

    // 迁移配置值加明细列表形式的参数
    public void upgradeCM053(List<Long> modelIds, String number) {
        // Used for numbers stored as a boolean flag plus a JSON array of detail rows.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        qf.add("number", "=", number);
        DynamicObjectCollection dys = getJsonAndConfigModifytimeDesc(qf.toArray());
        batchUpdateEntry(dys, number, dy -> {
            String jsonStr = dy.getString("json");
            JSONObject json = new JSONObject();
            json.put("config", dy.getBoolean("config"));
            if (StringUtils.isNotEmpty(jsonStr)) {
                // Non-empty json must be JSON array text. Otherwise parseArray throws, and the
                // handler in upgrade rolls back the whole call.
                json.put("entryentity", JSONArray.parseArray(jsonStr));
            }
            return new ConfigVO(dy.getLong("model"), JSONUtils.toString(json), dy.getLong("modifier"), dy.getDate("modifytime"));
        });
    }

    public void upgradeCM030(List<Long> modelIds) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "in", modelIds);
        qf.add("number", "=", "CM030");
        DynamicObjectCollection dys = getJsonAndConfigModifytimeDesc(qf.toArray());
        batchUpdateEntry(dys, "CM030", dy -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("config", dy.getBoolean("config"));
            // ismerge is "0" only when json is exactly "0". Any other text, including empty or
            // null, gives "1".
            jsonObject.put("ismerge", "0".equals(dy.getString("json")) ? "0" : "1");
            return new ConfigVO(dy.getLong("model"), JSONUtils.toString(jsonObject), dy.getLong("modifier"), dy.getDate("modifytime"));
        });
    }


    /**
     * One migrated value of one model. fmodelid 0 stands for the global value. fmodelid is boxed
     * because batchUpdateEntry skips a value whose model id is null.
     */
    static class ConfigVO {
        private String fconfig;
        private Long fmodelid;
        private Date fmodifytime;
        private Long fmodifierid;

        public ConfigVO(Long fmodelid, String fconfig, Long fmodifierid, Date fmodifytime) {
            this.fconfig = fconfig;
            this.fmodelid = fmodelid;
            this.fmodifytime = fmodifytime;
            this.fmodifierid = fmodifierid;
        }

        public String getFconfig() {
            return fconfig;
        }

        public Long getFmodelid() {
            return fmodelid;
        }

        public Date getFmodifytime() {
            return fmodifytime;
        }

        public Long getFmodifierid() {
            return fmodifierid;
        }
    }

    /**
     * Preset catalog entry. id is the fid in t_epbs_param_set. type is the PsDataTypeEnum index
     * that upgradeDefaultForm uses to pick single-value parameters. isolate decides whether global
     * or per-model rows are kept.
     */
    static class PresetParamVO {
        private long id;
        private int formType;
        private int type;
        private boolean isolate;
        private boolean sys;

        public PresetParamVO(long id, int formType, int type, boolean isolate, boolean sys) {
            this.id = id;
            this.formType = formType;
            this.type = type;
            this.isolate = isolate;
            this.sys = sys;
        }

        public long getId() {
            return id;
        }

        public int getFormType() {
            return formType;
        }

        public int getType() {
            return type;
        }

        public boolean isIsolate() {
            return isolate;
        }

        public boolean isSys() {
            return sys;
        }
    }
}

/*
 * Tracks foreign-currency conversion status in the bcm_extconvertstatus entity, one row per model,
 * scenario, year, period, entity, currency, process and data model. isFinish reads the rows for a
 * combination into a map from data model to finished flag, obtained through ThreadCache, and
 * deletes older duplicate rows along the way. The two update methods load the matching rows and
 * set status, modifier and modify time on those found. They also create rows for requested data
 * models that have none. Entities are always stored and queried by the parent-son number that
 * MemberReader returns for the entity number, so readers and writers match on the same value.
 */
package kd.fi.bcm.business.convert.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * 外币折算状态工具类
 *
 */
public class ExtConvertUtil {
    /**
     * Separator for the ThreadCache key built in getCacheKey and for the entity|data-model lookup
     * keys in updateConvertStatusBatch; changing it changes both key formats at once.
     */
    public final static String SPLIT = "|";

    /**
     * 获取外币是否已折算
     * @param model 模型编码
     * @param scenario 场景
     * @param year 年
     * @param period 期间
     * @param entity 单体
     * @param currency 货币
     * @param process 流程
     * @param dataModel 要折算的负债权益所在模型
     * @return 是否折算
     */
    public static boolean isFinish(String model, String scenario, String year,
                                   String period, String entity, String currency, String process, String dataModel) {
        // The cache key leaves out dataModel, so one query yields the finished flags for every
        // data model of the combination, and a call for another data model reads the same map
        // through getOrDefault.
        final Map<String, Boolean> res = (Map<String, Boolean>) ThreadCache.get(
                getCacheKey(model, scenario, year, period, entity, currency, process),
                () -> {
                    QFBuilder qf = new QFBuilder();
                    qf.add("model", QCP.equals, MemberReader.findModelIdByNum(model));
                    qf.add("scenario", QCP.equals, scenario);
                    qf.add("year", QCP.equals, year);
                    qf.add("period", QCP.equals, period);
                    // Stored rows hold the parent-son number rather than the plain entity number,
                    // so the filter converts it the same way the update methods write it.
                    qf.add("entity", QCP.equals, MemberReader.findEntityMemberByNum(model, entity).getParent_SonNumber());
                    qf.add("currency", QCP.equals, currency);
                    qf.add("process", QCP.equals, process);
                    // Newest-first ordering matters because the loop keeps the first row seen per
                    // data model. Example: rows A (FINISH, newest), A (older) and B (not finished)
                    // give {A=true, B=false}, and the older A row's id goes into deleteIds.
                    DynamicObjectCollection collections = QueryServiceHelper.query(
                            "bcm_extconvertstatus", "id,datamodel,status", qf.toArray(), "modifytime desc");
                    List<Long> deleteIds = new ArrayList<>(10);
                    if (!collections.isEmpty()) {
                        Map<String, Boolean> map = new HashMap<>();
                        for (DynamicObject collection : collections) {
                            // 保留最新的一条，异常数据直接物理删除
                            if (map.containsKey(collection.getString("datamodel"))) {
                                deleteIds.add(collection.getLong("id"));
                                continue;
                            }
                            // Only the FINISH index counts as true; any other status index maps to
                            // false.
                            map.put(collection.getString("datamodel"), collection.getInt("status") == ConvertStatusEnum.FINISH.getIndex());
                        }
                        //删除脏数据
                        if (!deleteIds.isEmpty()) {
                            DeleteServiceHelper.delete("bcm_extconvertstatus",
                                    new QFilter("id", QCP.in, deleteIds).toArray());
                        }
                        return map;
                    }
                    // With no stored rows the map is empty, so the lookup below answers false for
                    // every data model.
                    return Collections.emptyMap();
                });
        return res.getOrDefault(dataModel, false);
    }


    /**
     * 更新折算状态
     * @param model 模型编码
     * @param scenario 场景
     * @param year 年
     * @param period 期间
     * @param entity 单体
     * @param currency 货币 外币折算（传入具体货币，本次折算的货币），层级合并（为null，更新已有的全部记录）
     * @param process 流程
     * @param dataModels 折算模型
     * @param statusEnum 转换状态
     */
    public static void updateConvertStatus(String model, String scenario, String year,
                                           String period, String entity, String currency, String process, List<String> dataModels, ConvertStatusEnum statusEnum) {
        QFBuilder qf = new QFBuilder();

        Long modelId = MemberReader.findModelIdByNum(model);
        qf.add("model", QCP.equals, modelId);
        qf.add("scenario", QCP.equals, scenario);
        qf.add("year", QCP.equals, year);
        qf.add("period", QCP.equals, period);
        String parentSonNumber = MemberReader.findEntityMemberByNum(model, entity).getParent_SonNumber();

        qf.add("entity", QCP.equals, parentSonNumber);
        // With currency null the query matches rows of every currency, which is how the
        // consolidation case reaches all existing records.
        if (currency != null) {
            qf.add("currency", QCP.equals, currency);
        }
        qf.add("process", QCP.equals, process);
        // A null or empty dataModels list adds no data-model filter, so every row of the
        // combination is loaded.
        if (CollectionUtils.isNotEmpty(dataModels)){
            qf.add("datamodel", QCP.in, dataModels);
        }

        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_extconvertstatus",
                "id,datamodel,status,modifier,modifytime", qf.toArray());
        // HashMultimap groups the loaded rows by data model and keeps every row of a model, for
        // example rows of different currencies when currency is null.
        Multimap<String, DynamicObject> existMap = HashMultimap.create();
        for (DynamicObject doc : docs) {
            existMap.put(doc.getString("datamodel"), doc);
        }

        // 货币不为空，且折算模型不为空或存量数据为空时，按模型插入或更新记录
        if (currency != null && (!CollectionUtils.isEmpty(dataModels) || existMap.isEmpty())) {
            List<DynamicObject> res1 = new ArrayList<>(10);
            List<DynamicObject> res2 = new ArrayList<>(10);
            for (String dataModel : dataModels == null ? Collections.<String>emptyList() : dataModels) {
                Collection<DynamicObject> loads = existMap.get(dataModel);
                if (CollectionUtils.isNotEmpty(loads)) {
                    loads.forEach(load -> {
                        load.set("status", statusEnum.getIndex());
                        load.set("modifier", RequestContext.get().getCurrUserId());
                        load.set("modifytime", TimeServiceHelper.now());
                        res1.add(load);
                    });
                    continue;
                }
                // A model without a stored row gets a new record with a fresh global id that
                // carries the full key of this call.
                DynamicObject newOne = BusinessDataServiceHelper.newDynamicObject("bcm_extconvertstatus");
                newOne.set("id", GlobalIdUtil.genGlobalLongId());
                newOne.set("model", modelId);
                newOne.set("scenario", scenario);
                newOne.set("year", year);
                newOne.set("period", period);
                // 折算货币即可
                newOne.set("currency", currency);
                newOne.set("entity", parentSonNumber);
                newOne.set("process", process);
                newOne.set("status", statusEnum.getIndex());
                newOne.set("modifier", RequestContext.get().getCurrUserId());
                newOne.set("modifytime", TimeServiceHelper.now());
                newOne.set("datamodel", dataModel);
                res2.add(newOne);
            }
            // Existing rows go through update and new ones through save; each call is skipped when
            // its list is empty.
            if (!res1.isEmpty()) {
                SaveServiceHelper.update(res1.toArray(new DynamicObject[0]));
            }
            if (!res2.isEmpty()) {
                SaveServiceHelper.save(res2.toArray(new DynamicObject[0]));
            }
        } else {
            // Every loaded row gets the new status here, whatever its currency or data model; with
            // no rows, save receives an empty array.
            for (DynamicObject doc : docs) {
                doc.set("status", statusEnum.getIndex());
                doc.set("modifier", RequestContext.get().getCurrUserId());
                doc.set("modifytime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(docs);
        }
    }

    /**
     * 批量更新折算状态
     * @param model 模型编码
     * @param scenario 场景
     * @param year 年
     * @param period 期间
     * @param currency 货币 外币折算（传入具体货币，本次折算的货币），层级合并（为null，更新已有的全部记录）
     * @param process 流程
     * @param orgModelMap 单体-数据模型 key:单体编码,value:extModel 注：这里 extModel仅为外币折算模型
     *                    结构如下：{单体1：【模型1、模型2】、单体2：【模型3】}
     * @param statusEnum 转换状态
     */
    public static void updateConvertStatusBatch(String model, String scenario, String year,
                                           String period, String currency, String process,Map<String, List<String>> orgModelMap, ConvertStatusEnum statusEnum) {
        QFBuilder qf = new QFBuilder();

        Long modelId = MemberReader.findModelIdByNum(model);
        qf.add("model", QCP.equals, modelId);
        qf.add("scenario", QCP.equals, scenario);
        qf.add("year", QCP.equals, year);
        qf.add("period", QCP.equals, period);
        // Each map key is converted to its parent-son number so one IN query covers all entities;
        // the same conversion is repeated per entry below to build matching lookup keys.
        List<String> entities = orgModelMap.keySet().stream()
                .map(org ->MemberReader.findEntityMemberByNum(model, org).getParent_SonNumber())
                .collect(Collectors.toList());

        qf.add("entity", QCP.in, entities);
        if (currency != null) {
            qf.add("currency", QCP.equals, currency);
        }
        qf.add("process", QCP.equals, process);

        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_extconvertstatus",
                "id,entity,datamodel,status,modifier,modifytime", qf.toArray());
        // Without a currency the data-model lists in orgModelMap are not consulted: every loaded
        // row of the listed entities gets the new status and nothing is created.
        if (currency == null) {
            for (DynamicObject doc : docs) {
                doc.set("status", statusEnum.getIndex());
                doc.set("modifier", RequestContext.get().getCurrUserId());
                doc.set("modifytime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(docs);
        } else {
            Map<String,DynamicObject> exisOrgMap = new HashMap<>(16);
            for (DynamicObject doc : docs) {
                // The key is the parent-son number, then "|", then the data model, so entity P
                // with model M1 gives "P|M1". If two loaded rows share a key, the later one in the
                // array replaces the earlier one in the map.
                exisOrgMap.put(doc.getString("entity") + SPLIT + doc.getString("datamodel"), doc);
            }

           List<DynamicObject> res1 = new ArrayList<>(10);
           List<DynamicObject> res2 = new ArrayList<>(10);
            for (Map.Entry<String, List<String>> entry : orgModelMap.entrySet()) {
                String parentSonNumber = MemberReader.findEntityMemberByNum(model, entry.getKey()).getParent_SonNumber();
                // Each listed model is updated when its entity|model key was loaded; otherwise a
                // new row with this call's full key is built for it.
                for (String extModel : entry.getValue()) {
                    DynamicObject load = exisOrgMap.get(parentSonNumber + SPLIT + extModel);
                    if (load != null) {
                        load.set("status", statusEnum.getIndex());
                        load.set("modifier", RequestContext.get().getCurrUserId());
                        load.set("modifytime", TimeServiceHelper.now());
                        res1.add(load);
                        continue;
                    }
                    DynamicObject newOne = BusinessDataServiceHelper.newDynamicObject("bcm_extconvertstatus");
                    newOne.set("id", GlobalIdUtil.genGlobalLongId());
                    newOne.set("model", modelId);
                    newOne.set("scenario", scenario);
                    newOne.set("year", year);
                    newOne.set("period", period);
                    newOne.set("currency", currency);
                    newOne.set("entity", parentSonNumber);
                    newOne.set("process", process);
                    newOne.set("status", statusEnum.getIndex());
                    newOne.set("modifier", RequestContext.get().getCurrUserId());
                    newOne.set("modifytime", TimeServiceHelper.now());
                    newOne.set("datamodel", extModel);
                    res2.add(newOne);
                }
            }
            if(!res1.isEmpty()) {
                SaveServiceHelper.update(res1.toArray(new DynamicObject[0]));
            }
            if(!res2.isEmpty()) {
                SaveServiceHelper.save(res2.toArray(new DynamicObject[0]));
            }
        }
    }


    /**
     * Joins the parts with SPLIT in the given order; StringJoiner writes a null part as the text
     * "null", so (M, S, null) becomes "M|S|null".
     */
    private static String getCacheKey(String... params) {
        StringJoiner sj = new StringJoiner(SPLIT);
        for (String param : params) {
            sj.add(param);
        }
        return sj.toString();
    }

}

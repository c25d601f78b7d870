/*
 * Reads and maintains the import mode record tied to a scheme, copies it and the scheme's
 * clear-data configs to a new scheme, and resolves, in replace-import mode, the record's dimension
 * together with the default members mapped for it. getTarLackDimMember caches that result per
 * thread under a key built from the scheme id. getAllReplaceImport fills the same keys in bulk for
 * a model's schemes, so calling it first lets later getTarLackDimMember and getImportModeDimMem
 * calls skip their queries. Import modes are found either through the record's scheme field or
 * through the importmodeid field stored on the scheme.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class ISImportModeUtil {

    /**
     * Does nothing when the scheme has no import mode record or already has the requested mode.
     * Otherwise the old mode code and dimension number are read before the record is overwritten,
     * because the log text needs them; the dimension is cleared, modifier and modify date are
     * stamped, the record is saved, and an operation log is written under bcm_isscheme with
     * scheme.p2 as the scheme shown and null as the new dimension.
     */
    public static void updateImportMode(Tuple<Long, String, String> scheme, ISImpModeEnum importModeEnum) {
        //查看导入模式是否一致
        DynamicObject importMode = BusinessDataServiceHelper.loadSingle(
                "bcm_isimportmode",
                "importmode,model,dimension,modifier,modifydate",
                new QFilter("scheme", "=", scheme.p1).toArray());
        if (importMode == null) {
            return;
        }
        if (!importModeEnum.getCode().equals(importMode.getString("importmode"))) {
            Long modelId = importMode.getLong("model.id");
            String oldImportMode = importMode.getString("importmode");
            String oldDimension = importMode.getString("dimension.number");
            importMode.set("importmode", importModeEnum.getCode());
            importMode.set("dimension", null);
            //记录修改人，修改时间
            importMode.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
            importMode.set("modifydate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{importMode});
            //填充日志信息
            String opName = ResManager.loadKDString("反确认", "ISImportModeUtil_0", "fi-bcm-business");
            String opDescription = String.format(ResManager.loadKDString("方案：%1$s,导入模式：%2$s->%3$s,维度：%4$s->%5$s",
                    "ISImportModeUtil_1", "fi-bcm-business"),
                    scheme.p2, ISImpModeEnum.getNameByCode(oldImportMode), importModeEnum.getBridge().loadKDString(),
                    oldDimension, null);
            OperationLogUtil.writeOperationLog(opName, opDescription, modelId, "bcm_isscheme");
        }
    }

    /**
     * Only the id is loaded first; the full record is then reloaded by id for cloning. The clone
     * gets a fresh global id and the new scheme, is saved, and is linked to newScheme in memory
     * only, so the caller must save newScheme to keep importmodeid. Clear-data configs are copied
     * even when the old scheme had no import mode.
     */
    public static void copyImportModeToNewScheme(Long oldSchemeId, DynamicObject newScheme) {
        //复制导入模式
        DynamicObject importMode = BusinessDataServiceHelper.loadSingle("bcm_isimportmode",
                "id",
                new QFilter("scheme", "=", oldSchemeId).toArray());
        if (!Objects.isNull(importMode)) {
            CloneUtils cloneUtils = new CloneUtils(true, true);
            DynamicObject importModeNew = (DynamicObject) cloneUtils.clone(BusinessDataServiceHelper.loadSingle(importMode.getLong("id"), "bcm_isimportmode"));
            importModeNew.set("id", GlobalIdUtil.genGlobalLongId());
            importModeNew.set("scheme", newScheme);
            SaveServiceHelper.save(new DynamicObject[]{importModeNew});
            setImpModeToScheme(newScheme, importModeNew);
        }

        //复制清空数据配置
        copyClearDataConfig(oldSchemeId, newScheme);
    }

    /**
     * Each config is reloaded in full by id, cloned, given a new id and pointed at the new scheme,
     * and all clones are saved in one call; with no configs nothing is saved.
     */
    private static void copyClearDataConfig(Long oldSchemeId, DynamicObject newScheme) {
        QFilter qf = new QFilter("isscheme", "=", oldSchemeId);
        DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_iscleardataconfig",
                "dimmemberid,dimtype,membernumber,scope",
                new QFilter[]{qf});
        if (configs == null || configs.length == 0) {
            return;
        }
        DynamicObject[] configsNew = new DynamicObject[configs.length];
        for (int i = 0; i < configs.length; i++) {
            CloneUtils cloneUtils = new CloneUtils(true, true);
            DynamicObject configNew = (DynamicObject) cloneUtils.clone(BusinessDataServiceHelper.loadSingle(configs[i].getLong("id"),
                    "bcm_iscleardataconfig"));
            configNew.set("id", GlobalIdUtil.genGlobalLongId());
            configNew.set("isscheme", newScheme);
            configsNew[i] = configNew;
        }
        SaveServiceHelper.save(configsNew);
    }

    /**
     * 冗余导入模式给方案
     */
    public static void setImpModeToScheme(DynamicObject scheme, DynamicObject importMode) {
        scheme.set("importmodeid", importMode);
    }


    /**
     * Returns the first target entry whose dimension number matches, scanning maps in array order
     * and entries in collection order; empty when none matches.
     */
    public static Optional<DynamicObject> getTarLackDimDefEntry(DynamicObject[] tarLackDimMaps, String dimensionNum) {
        for (DynamicObject tarLackDimMap : tarLackDimMaps) {
            Optional<DynamicObject> tarLack = tarLackDimMap.getDynamicObjectCollection("isdimmaptargentry").stream()
                    .filter(x -> dimensionNum.equals(x.getString("tagdimension.number"))).findFirst();
            if (tarLack.isPresent()) {
                return tarLack;
            }
        }
        return Optional.empty();
    }

    /**
     * Same search, but maps of other schemes are skipped, so one bulk load can serve many schemes.
     */
    public static Optional<DynamicObject> getTarLackDimDefEntryByScheme(DynamicObject[] tarLackDimMaps, String dimensionNum,
                                                                        Long schemeId) {
        for (DynamicObject tarLackDimMap : tarLackDimMaps) {
            if (schemeId.equals(tarLackDimMap.getLong("scheme.id"))) {
                Optional<DynamicObject> tarLack = tarLackDimMap.getDynamicObjectCollection("isdimmaptargentry").stream()
                        .filter(x -> dimensionNum.equals(x.getString("tagdimension.number"))).findFirst();
                if (tarLack.isPresent()) {
                    return tarLack;
                }
            }
        }
        return Optional.empty();
    }

    public static String getImportModeByScheme(Long schemeId) {
        DynamicObject importMode = BusinessDataServiceHelper.loadSingle(
                "bcm_isimportmode",
                "importmode",
                new QFilter("scheme", "=", schemeId).toArray()
        );
        // A scheme without an import mode record counts as merge import.
        return Objects.isNull(importMode) ? ISImpModeEnum.MERGEIMPORT.getCode() : importMode.getString("importmode");
    }

    public static String getImportModeBySchemeDI(Long schemeId) {
        Long importModelId = getImportModeIdScheme(schemeId);
        return getImportModeById(importModelId);
    }

    /**
     * 根据方案id获取导入模式id
     *
     * @param schemeId 方案id
     * @return importMode id
     */
    public static Long getImportModeIdScheme(Long schemeId) {
        QFilter qf = new QFilter("id", "=", schemeId);
        DynamicObject importMode = QueryServiceHelper.queryOne("bcm_isscheme", "importmodeid", qf.toArray());
        return importMode.getLong("importmodeid");
    }

    public static String getImportModeById(Long fid) {
        DynamicObject importMode = QueryServiceHelper.queryOne(
                "bcm_isimportmode",
                "importmode",
                new QFilter("id", "=", fid).toArray()
        );
        // Returns an empty string, not the merge-import code, when no record has this id, so a
        // missing record is reported differently than by getImportModeByScheme.
        return Objects.isNull(importMode) ? "" : importMode.getString("importmode");
    }

    /**
     * Goes through the scheme's importmodeid field and returns otherdim only in replace-import
     * mode; it returns null for other modes or a missing record.
     */
    public static String getTarLackDimMemberDI(Long schemeId) {
        Long importModelId = getImportModeIdScheme(schemeId);
        DynamicObject importMode = BusinessDataServiceHelper.loadSingle(
                "bcm_isimportmode",
                "importmode,otherdim",
                new QFilter("id", "=", importModelId).toArray());
        if (importMode != null && ISImpModeEnum.REPLACEIMPORT.getCode().equals(importMode.getString("importmode"))) {
            return importMode.getString("otherdim");
        }
        return null;
    }

    // 导入覆盖模式下，获取导入覆盖维度及其成员，结果缓存于线程缓存
    public static Map<Pair<String, String>, Set<Pair<String, String>>> getTarLackDimMember(Long schemeId) {
        String cacheKey = "getTarLackDimMember_" + schemeId;
        Map<Pair<String, String>, Set<Pair<String, String>>> cachedResult = (Map<Pair<String, String>, Set<Pair<String, String>>>) ThreadCache.get(cacheKey);
        // Only found results are cached; when the scheme is not in replace mode or no matching
        // entry exists, null is returned and not stored, so each later call queries again.
        if (cachedResult != null) {
            return cachedResult;
        }
        DynamicObject importMode = BusinessDataServiceHelper.loadSingle(
                "bcm_isimportmode",
                "importmode,dimension",
                new QFilter("scheme", "=", schemeId).toArray());
        if (importMode != null && ISImpModeEnum.REPLACEIMPORT.getCode().equals(importMode.getString("importmode"))) {
            DynamicObject dimension = importMode.getDynamicObject("dimension");
            String dimNum = dimension.getString("number");
            String dimName = dimension.getString("name");

            // The scheme's dimension maps with mappedtype 2 are searched for the entry whose
            // target dimension is the import mode's dimension.
            QFilter qFilter = new QFilter("scheme", "=", schemeId);
            qFilter.and("mappedtype", "=", "2");
            DynamicObject[] tarLackDimMaps = BusinessDataServiceHelper.load(
                    "bcm_isdimmap",
                    "isdimmaptargentry,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype,isdimmaptargdefval,isdimmaptargdefval.targetmemnum,isdimmaptargdefval.tagmemname",
                    qFilter.toArray());
            Optional<DynamicObject> tarLackDimDefEntry = ISImportModeUtil.getTarLackDimDefEntry(tarLackDimMaps, dimNum);
            if (tarLackDimDefEntry.isPresent()) {
                Set<Pair<String, String>> tarLackDefVal = tarLackDimDefEntry.get()
                        .getDynamicObjectCollection("isdimmaptargdefval")
                        .stream()
                        .map(t -> Pair.onePair(t.getString("targetmemnum"),
                                t.getString("tagmemname")))
                        .collect(Collectors.toSet());
                // One key, the dimension number and name, maps to the set of target member number
                // and name pairs from the entry's default values; duplicate pairs collapse in the
                // set.
                Map<Pair<String, String>, Set<Pair<String, String>>> result =
                        Collections.singletonMap(Pair.onePair(dimNum, dimName), tarLackDefVal);
                ThreadCache.put(cacheKey,result);
                return result;
            }
        }
        return null;
    }

    /**
     * Preloads getTarLackDimMember's cache for one model: it takes schemes whose source product
     * number does not start with DI, keeps those in replace mode, loads all their mapping rows in
     * one query, and stores each found result under the same key. Schemes without a matching entry
     * get no cache entry, so getTarLackDimMember still queries for them.
     */
    public static void getAllReplaceImport(long modelId) {
        // 匹配到的方案id
        DynamicObjectCollection product = QueryServiceHelper.query("bcm_isproduct", "id",
                new QFilter[]{new QFilter("number", "not like", "DI%")});
        Set<Long> productIds = product.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
        Set<Long> schemeIds = QueryServiceHelper.query("bcm_isscheme", "id",
                new QFilter[]{new QFilter("issrc", "in", productIds),
                        new QFilter("model", "=", modelId)}).stream()
                .map(s -> s.getLong("id")).collect(Collectors.toSet());
        // 批量匹配导入模式是导入覆盖的id
        QFilter schemes = new QFilter("scheme", "in", schemeIds);
        QFilter replaceImport = new QFilter("importmode", "=", ISImpModeEnum.REPLACEIMPORT.getCode());
        DynamicObjectCollection importModes = QueryServiceHelper.query(
                "bcm_isimportmode",
                "importmode,dimension.number,dimension.name,scheme",
                new QFilter[]{schemes, replaceImport});
        Map<Long, DynamicObject> importModeMap = new HashMap<>(schemeIds.size());
        for (DynamicObject importMode :
                importModes) {
            if (importMode != null && ISImpModeEnum.REPLACEIMPORT.getCode().equals(importMode.getString("importmode"))) {
                importModeMap.put(importMode.getLong("scheme"), importMode);
            }
        }
        Set<Long> replaceImportSchemes = importModes.stream().map(i -> i.getLong("scheme")).collect(Collectors.toSet());
        // 目标缺失维度的映射及默认成员
        QFilter qFilter = new QFilter("scheme", "in", replaceImportSchemes);
        qFilter.and("mappedtype", "=", "2");
        DynamicObject[] tarLackDimMaps = BusinessDataServiceHelper.load(
                "bcm_isdimmap",
                "scheme.id,isdimmaptargentry,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype,isdimmaptargdefval,isdimmaptargdefval.targetmemnum,isdimmaptargdefval.tagmemname",
                qFilter.toArray());
        for (Long schemeId : replaceImportSchemes) {
            // Cached under the key getTarLackDimMember reads, so its later calls skip the queries.
            String cacheKey = "getTarLackDimMember_" + schemeId;
            // The queried row supplies the dimension number and name through dotted fields, where
            // getTarLackDimMember reads them from the loaded dimension object.
            DynamicObject dimension = importModeMap.get(schemeId);
            String dimNum = dimension.getString("dimension.number");
            String dimName = dimension.getString("dimension.name");
            Optional<DynamicObject> tarLackDimDefEntry = ISImportModeUtil.getTarLackDimDefEntryByScheme(tarLackDimMaps, dimNum,
                    schemeId);
            if (tarLackDimDefEntry.isPresent()) {
                Set<Pair<String, String>> tarLackDefVal = tarLackDimDefEntry.get()
                        .getDynamicObjectCollection("isdimmaptargdefval")
                        .stream()
                        .map(t -> Pair.onePair(t.getString("targetmemnum"),
                                t.getString("tagmemname")))
                        .collect(Collectors.toSet());
                Map<Pair<String, String>, Set<Pair<String, String>>> result =
                        Collections.singletonMap(Pair.onePair(dimNum, dimName), tarLackDefVal);
                ThreadCache.put(cacheKey,result);
            }
        }
    }

    /**
     * Returns an empty string when getTarLackDimMember gives null; otherwise the dimension name
     * and member names joined with dots, so dimension D with members m1 and m2 gives D.m1.m2.
     * Member order follows the set, which Collectors.toSet does not fix.
     */
    public static String getImportModeDimMem(Long schemeId) {
        Map<Pair<String, String>, Set<Pair<String, String>>> tarLackDimMember = ISImportModeUtil.getTarLackDimMember(schemeId);
        if(Objects.isNull(tarLackDimMember)){
            return "";
        }
        // Only the first entry is read; both builders of this map create it with exactly one.
        Map.Entry<Pair<String, String>, Set<Pair<String, String>>> next = tarLackDimMember.entrySet().iterator().next();
        String members = next.getValue().stream().map(p -> p.p2).collect(Collectors.joining("."));
        String dimName = next.getKey().p2;
        return dimName + "." + members;
    }
}

/*
 * Reads and seeds linked-data trace schemes ("bcm_datatracescheme") for a model. queryExpandPath
 * gets a scheme through querySchemeById's common-cache entry, keyed by modelId joined to schemeId,
 * and returns the comma-joined expand path stored on the entry row whose process number matches.
 * prepareScheme builds or rebuilds the model's "preScheme" record from a fixed map of Process
 * dimension members to the members they expand into, and picks some paths by whether
 * judgeOldModelByEJE finds that EJE has children. It saves the record and then replaces the same
 * form of cache key, so later queryExpandPath calls read the new rows. canExpandPath decides which
 * members of DataTraceSchemeConstant.canNotExpandNumberSet get an entry row with no expand path.
 */
package kd.fi.bcm.formplugin.linkdata.util;

import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.linkdata.DataTraceSchemeConstant;

/**
 * Description 联动数据追踪方案工具类
 **/
public class DataTraceSchemeUtils {

    /**
     * 根据方案和业务流程获取扩展路径
     * @param modelId     模型Id
     * @param schemeId    方案 id
     * @param process     业务流程num
     * @return 扩展路径
     */
    public static String queryExpandPath(long modelId, String schemeId, String process) {
        // A missing scheme, an empty entry list and a process with no matching row all return an
        // empty string rather than null, so callers can split the result without a null check.
        DynamicObject scheme = querySchemeById(modelId, schemeId);
        if (scheme == null) {
            return "";
        }

        DynamicObjectCollection dtc = scheme.getDynamicObjectCollection("entryentity");
        if (dtc.isEmpty()) {
            return "";
        }

        // Linear scan where the first row whose process number equals the argument wins; process
        // must be non-null because equals is called on it.
        for (DynamicObject dyn : dtc) {
            if (process.equals(dyn.getString("process.number"))) {
                return dyn.getString("expandpath");
            }
        }

        return "";
    }


    /**
     * 根据id加载联动数据追踪方案
     * @param modelId    模型id
     * @param schemeId   方案id
     * @return DynamicObject 方案
     */
    public static DynamicObject querySchemeById(long modelId, String schemeId) {
        // The cache key is a plain concatenation, so model 12 with scheme "345" uses key "12345";
        // prepareScheme writes under modelId + String.valueOf(id) in the same form. On a miss the
        // loader filters on both model and id, so an id that belongs to another model yields no
        // record.
        DynamicObject data = (DynamicObject)GlobalCacheServiceHelper.getOrLoadFromCommonCache(modelId + schemeId, () -> {
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and(new QFBuilder("id", "=", LongUtil.toLong(schemeId)));
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_datatracescheme", qfBuilder.toArray());
        });

        return data;
    }

    /**
     * 根据业务流程维度EJE节点是否具有子节点判断模型是否是旧模型
     * @param modelId    模型id
     * @return 是否为旧模型
     */
    public static boolean judgeOldModelByEJE(long modelId) {
        // The EJE member is looked up in this model's Process dimension; a non-leaf EJE (one with
        // children) marks the model as old, which changes several expand paths in prepareScheme.
        IDNumberTreeNode EJENode = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
        return !EJENode.isLeaf();
    }

    /**
     * 预制追踪方案
     * @param modelId 模型Id
     * @param isCreateDifProcess 是否创建差异维度映射规则
     */
    public static void prepareScheme(long modelId, boolean isCreateDifProcess) {
        // An existing preset is recognised only by the fixed number "preScheme" within the model,
        // and only its id is fetched here.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).and(new QFBuilder("number", "=", "preScheme"));
        DynamicObject oldDyn = QueryServiceHelper.queryOne("bcm_datatracescheme", "id", qfBuilder.toArray());
        //若预制方案已经存在且不需要创建差异维度映射规则，则直接返回。
        if (oldDyn != null && !isCreateDifProcess) {
            return;
        }
        // When the preset exists and isCreateDifProcess is true, the full record is loaded so its
        // id and header fields are kept; otherwise a new header is built with a generated global
        // id, zero creator and modifier, the default flag set and a localized name.
        DynamicObject dyn;
        long id;
        if (oldDyn != null ){
            dyn = BusinessDataServiceHelper.loadSingle(oldDyn.get("id"), "bcm_datatracescheme");
            id = dyn.getLong("id");
        }else {
            dyn = BusinessDataServiceHelper.newDynamicObject("bcm_datatracescheme");

            id = GlobalIdUtil.genGlobalLongId();

            dyn.set("id", id);
            dyn.set("model", modelId);
            dyn.set("creator", 0L);
            dyn.set("createtime", TimeServiceHelper.now());
            dyn.set("seqnum", 0);
            dyn.set("number", "preScheme");
            String preName = ResManager.loadKDString("预制方案", "DataTraceSchemeUtils_0", "fi-bcm-formplugin", new Object[0]);
            // Translations for the same resource key are gathered so the name field holds the text
            // for each language, not only the current one.
            Map<Lang, String> translate = LanguageUtil.getTranslate(preName, "DataTraceSchemeUtils_0", "fi-bcm-formplugin");
            dyn.set("name", LanguageUtil.getName(preName, translate));
            dyn.set("isdefault", Boolean.TRUE);
            dyn.set("modifier", 0L);
            dyn.set("modifytime", TimeServiceHelper.now());
        }

        // All entry rows are collected here and later replace the record's entry collection as a
        // whole, so rows from an earlier preset are discarded rather than merged.
        DynamicObjectCollection doc = new DynamicObjectCollection();
        // Only non-shared Process members are mapped by number; Collectors.toMap throws
        // IllegalStateException if two non-shared members share a number.
        Map<String, IDNumberTreeNode> bpNumber2NodeMap = MemberReader.getAllNodeByDimNum("Process", MemberReader.findModelNumberById(modelId)).stream()
                .filter(p -> !p.isShare()).collect(Collectors.toMap(IDNumberTreeNode::getNumber, p -> p));

        // Computed once and reused by the EJET and SEJE branches and by the rules that are built
        // only for old models.
        boolean isOldModel = judgeOldModelByEJE(modelId); // 判断当前模型是否为旧模型

        // node is reassigned inside each condition below, so each block runs only when its member
        // exists in the model and uses that member's id.
        IDNumberTreeNode node = null;

        // CCTotal -> CCADJ, CC
        if ((node = bpNumber2NodeMap.get("CCTotal")) != null) {
            // Each row gets its own global id, points at the source member by id, and stores its
            // targets comma-joined, here "CCADJ,CC".
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("CCADJ").add("CC").toString());
            doc.add(dynamicObject);
        }

        // CC -> EJE, PRPT
        if ((node = bpNumber2NodeMap.get("CC")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("EJE").add("PRPT").toString());
            doc.add(dynamicObject);
        }

        // PRPT -> CADJ, ARPT
        if ((node = bpNumber2NodeMap.get("PRPT")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("CADJ").add("ARPT").toString());
            doc.add(dynamicObject);
        }

        // ARPT -> ADJ, Rpt
        if ((node = bpNumber2NodeMap.get("ARPT")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("ADJ").add("Rpt").toString());
            doc.add(dynamicObject);
        }

        // Rpt -> IRpt, RAdj
        if ((node = bpNumber2NodeMap.get("Rpt")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("IRpt").add("RAdj").toString());
            doc.add(dynamicObject);
        }

        // IRpt -> EIRpt, ERAdj
        if ((node = bpNumber2NodeMap.get("IRpt")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("EIRpt").add("ERAdj").toString());
            doc.add(dynamicObject);
        }

        // ERpt -> EIRpt, ERAdj
        if ((node = bpNumber2NodeMap.get("ERpt")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("EIRpt").add("ERAdj").toString());
            doc.add(dynamicObject);
        }

        // EIRpt -> SRPT, ADJT, EJET
        if ((node = bpNumber2NodeMap.get("EIRpt")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("SRPT").add("ADJT").add("EJET").toString());
            doc.add(dynamicObject);
        }

        // CT -> CSTE, SRPT, ADJT, EJET
        if ((node = bpNumber2NodeMap.get("CT")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("CSTE").add("SRPT").add("ADJT").add("EJET").toString());
            doc.add(dynamicObject);
        }

        // SRPT -> Rpt
        if ((node = bpNumber2NodeMap.get("SRPT")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            dynamicObject.set("expandpath", "Rpt");
            doc.add(dynamicObject);
        }

        // ADJT -> ADJ, CADJ, CCADJ, DADJ
        if ((node = bpNumber2NodeMap.get("ADJT")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("ADJ").add("CADJ").add("CCADJ").add("DADJ").toString());
            doc.add(dynamicObject);
        }

        // SADJ -> ADJ
        if ((node = bpNumber2NodeMap.get("SADJ")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            dynamicObject.set("expandpath", "ADJ");
            doc.add(dynamicObject);
        }

        // SCADJ -> CADJ
        if ((node = bpNumber2NodeMap.get("SCADJ")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            dynamicObject.set("expandpath", "CADJ");
            doc.add(dynamicObject);
        }

        // SCCADJ -> CCADJ
        if ((node = bpNumber2NodeMap.get("SCCADJ")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            dynamicObject.set("expandpath", "CCADJ");
            doc.add(dynamicObject);
        }

        // EJET -> SEJE, DEJE（旧模型）或 EJE, DEJE
        if ((node = bpNumber2NodeMap.get("EJET")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            StringJoiner sj = new StringJoiner(",");
            if (isOldModel) {
                dynamicObject.set("expandpath", sj.add("SEJE").add("DEJE").toString());
            } else {
                dynamicObject.set("expandpath", sj.add("EJE").add("DEJE").toString());
            }
            doc.add(dynamicObject);
        }

        // SEJE -> SEIC, SEOE, SEIT, SECF, SEOther（旧模型）或 EJE
        if ((node = bpNumber2NodeMap.get("SEJE")) != null) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());
            StringJoiner sj = new StringJoiner(",");
            if (isOldModel) {
                dynamicObject.set("expandpath", sj.add("SEIC").add("SEOE").add("SEIT").add("SECF").add("SEOther").toString());

            }else {
                dynamicObject.set("expandpath", "EJE");
            }
            doc.add(dynamicObject);
        }

        // 以下规则仅在老模型中创建

        // SEIC -> EICA
        if (isOldModel && ((node = bpNumber2NodeMap.get("SEIC")) != null)) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            dynamicObject.set("expandpath", "EICA");
            doc.add(dynamicObject);
        }

        // SEOE -> EOE
        if (isOldModel && ((node = bpNumber2NodeMap.get("SEOE")) != null)) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            dynamicObject.set("expandpath", "EOE");
            doc.add(dynamicObject);
        }

        // SEIT -> EIT
        if (isOldModel && ((node = bpNumber2NodeMap.get("SEIT")) != null)) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            dynamicObject.set("expandpath", "EIT");
            doc.add(dynamicObject);
        }

        // SECF -> ECF
        if (isOldModel && ((node = bpNumber2NodeMap.get("SECF")) != null)) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            dynamicObject.set("expandpath", "ECF");
            doc.add(dynamicObject);
        }

        // SEOther -> EOther
        if (isOldModel && ((node = bpNumber2NodeMap.get("SEOther")) != null)) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            dynamicObject.set("expandpath", "EOther");
            doc.add(dynamicObject);
        }

        // EJE -> EICA, EIT, EOE, ECF, EOther
        if (isOldModel && ((node = bpNumber2NodeMap.get("EJE")) != null)) {
            DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
            dynamicObject.set("process", node.getId());

            StringJoiner sj = new StringJoiner(",");
            dynamicObject.set("expandpath", sj.add("EICA").add("EIT").add("EOE").add("ECF").add("EOther").toString());
            doc.add(dynamicObject);
        }

        //DIF -> ERAdj, ADJT, EJET
        if ((node = bpNumber2NodeMap.get("DIF")) != null || isCreateDifProcess) {
            if (isCreateDifProcess) {
                DynamicObject dif = QueryServiceHelper.queryOne("bcm_processmembertree", "id",
                        new QFilter("model", "=", modelId).and("number", "=", "DIF").toArray());
                DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
                dynamicObject.set("process", dif.getLong("id"));
                StringJoiner sj = new StringJoiner(",");
                dynamicObject.set("expandpath", sj.add("ERAdj").add("ADJT").add("EJET").toString());
                doc.add(dynamicObject);
            }else {
                // This branch is reached only when isCreateDifProcess is false, which means the
                // condition above held through the map lookup and node is set.
                DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
                dynamicObject.set("process", node.getId());
                StringJoiner sj = new StringJoiner(",");
                dynamicObject.set("expandpath", sj.add("ERAdj").add("ADJT").add("EJET").toString());
                doc.add(dynamicObject);
            }

        }

        // 不可向下扩展的节点，不设置扩展路径
        for (String number : DataTraceSchemeConstant.canNotExpandNumberSet) {
            if ((node = bpNumber2NodeMap.get(number)) != null && canExpandPath(number, isOldModel)) {
                DynamicObject dynamicObject = new DynamicObject(dyn.getDynamicObjectCollection("entryentity").getDynamicObjectType(), DB.genGlobalLongId());
                dynamicObject.set("process", node.getId());
                doc.add(dynamicObject);
            }
        }

        // Replaces any earlier entry rows with the rows built above.
        dyn.set("entryentity", doc);

        // Saves first and then overwrites the cache under the same modelId + id key that
        // querySchemeById reads, so the next lookup returns the new rows without a reload.
        SaveServiceHelper.save(new DynamicObject[]{dyn});
        GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.CommonCache, modelId + String.valueOf(id), dyn);
    }

    /**
     * 判断节点是否属于不可扩展节点；旧模型中EJE除外
     * @param number     节点number
     * @param isOldModel 是否为旧模型
     * @return boolean
     */
    public static boolean canExpandPath(String number, boolean isOldModel) {
        // Returns true when number is in canNotExpandNumberSet, except that in an old model "EJE"
        // returns false. For example, "EJE" gives true when isOldModel is false and false when it
        // is true.
        if (!isOldModel) {
            return DataTraceSchemeConstant.canNotExpandNumberSet.contains(number);
        } else {
            return DataTraceSchemeConstant.canNotExpandNumberSet.contains(number) && !"EJE".equals(number);
        }
    }
}

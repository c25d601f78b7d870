/*
 * Maps adjustment process member numbers to business type names, and reads, filters and repairs a
 * model's business type configuration, which ConfigServiceHelper returns as a JSON array. A lookup
 * table built when the class loads answers process-to-type queries. The getBizType variants turn
 * the configured entries into maps from type value to display name, and one variant can keep only
 * entries marked as shown. repairConfigCM005 removes the types the model must not have and adds a
 * default entry for each enum type still missing. Which types it excludes depends on whether the
 * model's EJE process member is a leaf.
 */
package kd.fi.bcm.business.adjust.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;

public class AdjustBusinessTypeUtil {

    /**
     * Filled once when the class is initialised; the shown code only reads it afterwards.
     */
    private static Map<String, String> businessTypeMap = buildBusinessTypeMap();

    public static String getBusinessTypeByProcess(String process){
        // Returns null for a process number with no entry. Keys are case-sensitive, so "adj" does
        // not match "ADJ".
        return businessTypeMap.get(process);
    }

    private static Map<String, String> buildBusinessTypeMap() {
        Map<String, String> businessTypeMap = new HashMap<>(16);
        businessTypeMap.put("IRpt", BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
        businessTypeMap.put("CS", BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
        businessTypeMap.put("DADJ", BusinessTypeEnum.ADJUSTSELFLEVEL.getName());
        businessTypeMap.put("DEJE", BusinessTypeEnum.OFFSETSELFLEVEL.getName());

        businessTypeMap.put("ADJ", BusinessTypeEnum.ADJUSTSUBLEVEL.getName());
        businessTypeMap.put("EJE", BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
        businessTypeMap.put("EICA", BusinessTypeEnum.OFFSETEICA.getName());
        businessTypeMap.put("EIT", BusinessTypeEnum.OFFSETEIT.getName());
        businessTypeMap.put("EOE", BusinessTypeEnum.OFFSETEOE.getName());
        businessTypeMap.put("ECF", BusinessTypeEnum.OFFSETECF.getName());
        businessTypeMap.put("EOther", BusinessTypeEnum.OFFSETEOther.getName());

        businessTypeMap.put("CCADJ", BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL.getName());
        businessTypeMap.put("CADJ", BusinessTypeEnum.ADJUSTLAYERLEVEL.getName());


        // These keys were already put above with the same values, and a HashMap keeps one entry
        // per key, so the finished map holds 15 keys.
        businessTypeMap.put("CCADJ", BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL.getName());
        businessTypeMap.put("EJE", BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
        businessTypeMap.put("CADJ", BusinessTypeEnum.ADJUSTLAYERLEVEL.getName());
        businessTypeMap.put("ADJ", BusinessTypeEnum.ADJUSTSUBLEVEL.getName());


        businessTypeMap.put("RAdj", BusinessTypeEnum.RADJ.getName());
        businessTypeMap.put("ERAdj", BusinessTypeEnum.EADJ.getName());

        businessTypeMap.put("DADJ", BusinessTypeEnum.ADJUSTSELFLEVEL.getName());
        businessTypeMap.put("DEJE", BusinessTypeEnum.OFFSETSELFLEVEL.getName());

        return businessTypeMap;
    }

    /**
     * Maps each configured businesstypevalue to its display name, whether or not the entry is
     * marked shown. A null configuration gives an empty map, and if a value repeats, the later
     * entry's name wins.
     */
    public static Map<String, String> getBizType(long modelId){
        Map<String, String> bizType = new HashMap<>(16);
        JSONArray bizTypeConfig = ConfigServiceHelper.getConfigCM005(modelId);
        if(bizTypeConfig != null){
            bizTypeConfig.forEach(e->{
                JSONObject entry = (JSONObject)e;
                bizType.put(entry.getString("businesstypevalue"),
                        showName(entry));
            });
        }
        return bizType;
    }

    /** The show name: the text of its multi-language map, or the text a name was kept as. */
    @SuppressWarnings("unchecked")
    private static String showName(JSONObject entry) {
        // The value is read raw because it can be a map from language to text or a plain string. A
        // map is resolved to the text for the current locale.
        Object showName = entry.get("showname");
        return showName instanceof Map ? LocaleString.fromMap((Map<String, String>) showName).getLocaleValue() : entry.getString("showname");
    }

    /**
     * When isShow is false, no entry passes the filter and the result is empty. When it is true,
     * only entries whose isshow flag is true are kept.
     */
    public static Map<String, String> getBizType(long modelId, boolean isShow){
        JSONArray bizTypeConfig = ConfigServiceHelper.getConfigCM005(modelId);
        Map<String, String> bizType = new HashMap<>();
        if(bizTypeConfig == null){
            return bizType;
        }
        bizTypeConfig.forEach(e -> {
            JSONObject entry = (JSONObject)e;
            // isShow is tested first, so the entry's isshow flag is not read at all when isShow is
            // false.
            if(isShow && entry.getBoolean("isshow")){
                bizType.put(entry.getString("businesstypevalue"),
                        showName(entry));
            }
        });
        return bizType;
    }


    /**
     * Changes the given array in place and returns it; a null argument is replaced by a new empty
     * array. Example: if EJE is a leaf, the five OFFSETE* entries are removed and an
     * ADJUSTOFFSETLEVEL entry is appended if none exists.
     */
    public static JSONArray repairConfigCM005(long modelId, JSONArray bizTypeConfig) {
        if(bizTypeConfig == null){
            bizTypeConfig = new JSONArray();
        }

        Set<String> noContainsPr = getNoContainsBizTypeList(modelId);

        Set<String> existPr = new HashSet<>(16);
        // Each existing value is recorded before any removal, so a removed entry still counts as
        // present. The loop below also skips every excluded type.
        bizTypeConfig.removeIf(item -> {
            JSONObject json = (JSONObject)item;
            String bizType = json.getString("businesstypevalue");
            existPr.add(bizType);
            return noContainsPr.contains(bizType);
        });

        // Each default entry is shown, and its preset and display names are both the enum's
        // localized text.
        for(BusinessTypeEnum businessType : BusinessTypeEnum.values()){
            if(!existPr.contains(businessType.getName())
                    && !noContainsPr.contains(businessType.getName())){
                JSONObject json = new JSONObject();
                json.put("isshow", true);
                json.put("presetname", businessType.getTextLocale());
                json.put("showname", businessType.getTextLocale());
                json.put("entrydescription",businessType.getDescriptionLocale());
                json.put("businesstypevalue", businessType.getName());
                bizTypeConfig.add(json);
            }
        }
        return bizTypeConfig;
    }

    /**
     * RPTADJUSTSELFLEVEL, ADJUSTCROSSLEVEL and PADJ are excluded for every model; the other
     * exclusions depend on the model's EJE process member.
     */
    private static Set<String> getNoContainsBizTypeList(long modelId) {
        Set<String> noContainsPr = new HashSet<>(16);
        noContainsPr.add(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
        noContainsPr.add(BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
        noContainsPr.add(BusinessTypeEnum.PADJ.getName());

        IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId),
                "EJE");
        // A leaf EJE has no child processes, so the per-category offset types are excluded.
        // Otherwise the single ADJUSTOFFSETLEVEL type is excluded instead.
        if(eje.isLeaf()){
            noContainsPr.add(BusinessTypeEnum.OFFSETEICA.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEIT.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEOE.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETECF.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEOther.getName());
        }else{
            noContainsPr.add(BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
        }
        return noContainsPr;
    }
}

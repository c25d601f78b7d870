/*
 * Answers the same configuration questions as CmConfigAdapterService by delegating to
 * ParamSettingService and ParamSettingServiceHelper. Most methods are single calls. The ones that
 * resolve organization ranges read the setting as JSON and turn each entry's entity id into a
 * member through MemberReader. They then expand that member by its range value with
 * QueryMemberDetailsHelper and merge the numbers. Only getConfigOfCMO04 caches, per thread.
 */
package kd.fi.bcm.business.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.paramsetting.ParamSettingService;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

public class EpbsConfigAdapterService implements ConfigAdapterService {
    /**
     * A missing setting is false, and text goes through BooleanUtils.toBoolean, so "true", "yes"
     * or "on" are true while "1" is false. A Boolean is returned as is, and any other type falls
     * back to the ConfigEnum default.
     */
    @Override
    public boolean getBool(long modelid, String key) {
        Object o = ParamSettingService.queryParamSetting(modelid, key);
        if(o == null) {
            return false;
        }
        if(o instanceof String) {
            return BooleanUtils.toBoolean(o.toString());
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return ConfigEnum.getConfigDataByNumber(key).isConfig();
    }

    @Override
    public boolean getBool(Long modelid, String key, String filedKey) {
        return ParamSettingServiceHelper.getBooleanWithChild(modelid, key, filedKey);
    }

    /**
     * 查看key对应的的配置值
     *
     * @param key
     * @return
     */
    @Override
    public String getString(long modelid, String key) {
        return ParamSettingServiceHelper.getString(modelid, key);
    }

    /**
     * A setting with no JSON, or with an empty entryentity array, gives the ConfigEnum text
     * default and an empty set.
     */
    @Override
    public Pair<Object, Set<String>> getCfgWithExpOrg(long modelId, String key) {
        JSONObject json = ParamSettingServiceHelper.getJSON(modelId, key);
        if (json==null) {
            return Pair.onePair(ConfigEnum.getConfigDataByNumber(key).getTextConfig(), Collections.emptySet());
        }
        JSONArray orgentity = json.getJSONArray("entryentity");
        if (CollectionUtils.isEmpty(orgentity)) {
            return Pair.onePair(ConfigEnum.getConfigDataByNumber(key).getTextConfig(), Collections.emptySet());
        }
        Set<String> allEntityNumberSet = Sets.newLinkedHashSetWithExpectedSize(orgentity.size());
        orgentity.toJavaList(JSONObject.class).forEach(p -> {
            String memberEntity = "bcm_entitymembertree";
            // Each entry stores only the entity id, so the member number is looked up through
            // MemberReader before the range is expanded.
            Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange(memberEntity, p.getLong("entity"),
                MemberReader.findMemberById(modelId, memberEntity, p.getLong("entity")).getNumber(),
                    p.getIntValue("rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
            allEntityNumberSet.addAll(entitySet);
        });
        return Pair.onePair(json.get("config"), allEntityNumberSet);
    }

    /**
     * 获取CM012期初数据单制单控制配置值参数值，true表示有期初数据单，false表示无期初数据单。
     *
     * @param modelId 模型ID
     * @return 是否存在期初数据单。
     */
    @Override
    public boolean getCM012InitPeriodStatus(Long modelId) {
        // Served from the periodStatus child of CM012.
        return getBoolChildParam(modelId,"CM012","periodStatus");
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
        return ParamSettingServiceHelper.getBooleanWithChild(modelid, key, childKey);
    }

    @Override
    public BigDecimal getAdjustBalance(Long modelid) {
        // A missing CM027 value becomes zero; the stored sign is kept.
        BigDecimal decimal = ParamSettingServiceHelper.getDecimal(modelid, "CM027");
        return decimal == null ? BigDecimal.ZERO : decimal;
    }

    /**
     * 连续录入调整配置
     *
     * @param modelid
     * @return
     */
    @Override
    public String getAdjustContinueType(Long modelid)  {
        // The value is passed through as returned, with no "0" default applied here.
        return ParamSettingServiceHelper.getString(modelid, "CM032");
    }

    @Override
    public Pair<Boolean, Set<String>> getConfigOfCMO04(Long modelId) {

        // Cached per thread under the model id followed by cm004_exceptOrg, so later calls in the
        // same thread reuse the first pair.
        return (Pair<Boolean, Set<String>>) ThreadCache.get(modelId + "cm004_exceptOrg", () -> {
            JSONObject json = ParamSettingServiceHelper.getJSON(modelId, "CM004");
            // A missing setting or a missing config flag is read as false.
            boolean openCM004 = json != null && BooleanUtils.isTrue(json.getBoolean("config"));
            Set<String> notCheckOrgSet = new HashSet<>();
            // 可根据范围选择不参与投资校验的组织
            if (openCM004) {
                JSONArray entryentity = json.getJSONArray("entryentity");
                // With CM004 on but no entryentity array, the excluded set stays empty.
                if (entryentity != null) {
                    entryentity.forEach(e -> {
                        JSONObject p = (JSONObject) e;
                        // Resolves the entity by id to get both the id and the number that the
                        // range expansion needs.
                        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, p.getLong("entity"));
                        Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", entity.getId() , entity.getNumber(),
                            p.getInteger("rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                        notCheckOrgSet.addAll(entitySet);
                    });
                }
            }
            return Pair.onePair(openCM004, notCheckOrgSet);
        });
    }

    @Override
    public JSONObject getJSON(long modelId, String number) {
        return ParamSettingServiceHelper.getJSON(modelId, number);
    }
}

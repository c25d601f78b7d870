/*
 * Declares configuration lookups by model and config number, so callers do not depend on where
 * settings are stored. CmConfigAdapterService reads bcm_configsetting tables, and
 * EpbsConfigAdapterService delegates to the ParamSettingService helpers.
 */
package kd.fi.bcm.business.config;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Set;

import kd.fi.bcm.common.Pair;

public interface ConfigAdapterService {
    boolean getBool(long modelId, String key);

    boolean getBool(Long modelId, String key, String filedKey);

    String getString(long modelId, String key);

    /**
     * Returns the setting value paired with the member numbers of the organizations its ranges
     * cover; both implementations give the text default and an empty set when nothing is stored.
     */
    Pair<Object, Set<String>> getCfgWithExpOrg(long modelId, String key);

    boolean getCM012InitPeriodStatus(Long modelId);

    boolean getBoolChildParam(Long modelId, String key, String childKey);

    BigDecimal getAdjustBalance(Long modelId);

    /**
     * 连续录入调整配置
     *
     * @param modelId
     * @return
     */
    String getAdjustContinueType(Long modelId);

    /**
     * 获取CM004配置及不参与校验的组织
     *
     * @param modelId
     * @return
     */
    Pair<Boolean, Set<String>> getConfigOfCMO04(Long modelId);

    /**
     * 获取json形式的配置
     * @param modelId
     * @param number
     * @return
     */
	JSONObject getJSON(long modelId, String number);
}

package kd.fi.bcm.business.config;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * A system parameter with its default, as it is first stored for a model (bcm_configsetting) and,
 * when it has child options, with its option rows (bcm_adjustbiztypeconfig).
 */
public class ConfigModel {

    private final ConfigEnum config;

    public ConfigModel(ConfigEnum config) {
        this.config = config;
    }

    public String getNumber() {
        return config.getNumber();
    }

    public boolean isConfig() {
        return config.isConfig();
    }

    public boolean hasChildConfig() {
        // The child options are looked up again on each call, here and in getBatchConfigModel.
        return !ChildConfigEnum.getValuesByConfigNumber(config.getNumber()).isEmpty();
    }

    public BatchConfigModel getBatchConfigModel() {
        return new BatchConfigModel(config.getNumber(), ChildConfigEnum.getValuesByConfigNumber(config.getNumber()));
    }

    /**
     * The new setting row of the model, then (when the parameter has child options) its option row.
     */
    public DynamicObject[] toDy(Object modelId) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
        // The id is parsed from its text, as in BatchConfigModel, so a non-numeric id throws
        // NumberFormatException.
        dy.set("model", Long.parseLong(modelId.toString()));
        dy.set("number", config.getNumber());
        dy.set("name", config.getName());
        dy.set("description", config.getDescription());
        dy.set("config", config.getTextConfig());
        if (hasChildConfig()) {
            // The setting row comes first and the option row second. BatchConfigModel.toDy always
            // returns exactly one row, hence [0].
            return new DynamicObject[]{dy, getBatchConfigModel().toDy(modelId)[0]};
        }
        return new DynamicObject[]{dy};
    }

    /**
     * The parameter name in each language.
     */
    public static Map<Lang, String> getLanguageTranslate(String name, String number) {
        // For the number "abc" the resource key is "ConfigEnum_abc_name" in "fi-bcm-common"; the
        // name is passed along as the text for that key.
        return LanguageUtil.getTranslate(name, "ConfigEnum_" + number + "_name", "fi-bcm-common");
    }

    /**
     * The parameter description in each language.
     */
    public static Map<Lang, String> getLanguageTranslateDesc(String description, String number) {
        // The same scheme with "_desc": "abc" gives "ConfigEnum_abc_desc".
        return LanguageUtil.getTranslate(description, "ConfigEnum_" + number + "_desc", "fi-bcm-common");
    }
}

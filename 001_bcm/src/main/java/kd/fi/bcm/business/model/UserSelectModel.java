package kd.fi.bcm.business.model;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * A user's remembered choices (bcm_userselect) for a model in an application: the config entries
 * to keep, whether only the model is remembered, and the user.
 */
public class UserSelectModel {

    /**
     * Held by reference, not copied.
     */
    private Map<String, Object> config;
    private String model;
    /**
     * When true, only the model is remembered, not the config entries.
     */
    private boolean onlyModel;
    private ApplicationTypeEnum application;
    private String modifier;

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isOnlyModel() {
        return onlyModel;
    }

    public void setOnlyModel(boolean onlyModel) {
        this.onlyModel = onlyModel;
    }

    public ApplicationTypeEnum getApplication() {
        return application;
    }

    public void setApplication(ApplicationTypeEnum application) {
        this.application = application;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }
}

package kd.fi.bcm.common.config;

/**
 * One entry row of the scene settings (CM044, CM053) as stored in the parameter json.
 */
public class SceneSettingVo {

    private String sceneNumber;
    /**
     * These field names are the keys of the stored json rows, so renaming one stops that value
     * from being filled.
     */
    private String type;
    private String setting;

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }
}

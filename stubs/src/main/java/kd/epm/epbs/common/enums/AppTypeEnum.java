// Stand-in for the sibling library's application types (number and app id of each cloud application).
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {

    CM("cm", "bcm");

    private final String appNum;
    private final String appId;

    AppTypeEnum(String appNum, String appId) {
        this.appNum = appNum;
        this.appId = appId;
    }

    public String getAppNum() {
        return appNum;
    }

    public String getAppId() {
        return appId;
    }
}

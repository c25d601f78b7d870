package kd.fi.bcm.common;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Which application family an application belongs to.
 */
public class AppUtil {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private AppUtil() {
    }

    /**
     * Whether the application (by its app number, e.g. "eb") is one of the EPM planning and
     * budgeting applications, whose permissions the EPM service keeps; "cm" and "rpt" are not.
     */
    public static boolean isEpmAppId(String appNum) {
        // equals is called on each enum's number, not on appNum, so a null appNum gives false.
        return ApplicationTypeEnum.EB.getAppnum().equals(appNum) || ApplicationTypeEnum.BGBD.getAppnum().equals(appNum)
            || ApplicationTypeEnum.BGMD.getAppnum().equals(appNum) || ApplicationTypeEnum.BGM.getAppnum().equals(appNum)
            || ApplicationTypeEnum.BGC.getAppnum().equals(appNum);
    }
}

/*
 * Answers block-list questions for the CM app with one existence query.
 */
package kd.fi.bcm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 黑名单、白名单控制：合并报表应用（CM）被列入黑名单的功能不可执行。
 * 名单为 bcm_blacklist 的行（app 应用，feature 功能编码）。
 */
public class BlackListUtils {

    private static final String ENTITY = "bcm_blacklist";
    private static final String APP_CM = "CM";

    private BlackListUtils() {
    }

    /** 功能是否在合并报表应用的黑名单中。 */
    public static boolean hasFeatureInCm(String feature) {
        // Both filters must hold. Any matching row gives true, and a feature with no row gives
        // false.
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("app", "=", APP_CM), new QFilter("feature", "=", feature)});
    }
}

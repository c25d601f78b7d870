/*
 * Lists the system parameters with a default flag, a default text and a global flag.
 * getConfigDataByNumber looks a parameter up by its exact number. getGlobalConfigData and
 * getLocalConfigData split the constants by the global flag and keep their declaration order. Only
 * the first two constants are global, so the global list holds P002 and IS_OPEN_DATATRACE and the
 * local list the other thirty-one.
 */
package kd.fi.bcm.common.enums.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The system parameters with their defaults. Global parameters are stored under model 0, the
 * others for each model.
 */
public enum ConfigEnum {
    /**
     * The last argument is the global flag, and these two are the only constants that pass true.
     */
    P002("P002", "华为环境", "Runs in the Huawei environment", false, "0", true),
    IS_OPEN_DATATRACE("IS_OPEN_DATATRACE", "开启数据追踪", "Data tracing is on", false, "0", true),
    CM003("CM003", "汇总设置", "Collect settings", false, "0", false),
    CM004("CM004", "投资校验", "Check investments, except the orgs chosen by range", false, "0", false),
    /**
     * CM005 is the one parameter whose default flag is true and whose default text is "1". Every
     * other constant defaults to false and "0".
     */
    CM005("CM005", "调整业务类型", "Business types of adjustments", true, "1", false),
    CM006("CM006", "动态合并", "Dynamic consolidation", false, "0", false),
    CM009("CM009", "年初汇率", "Beginning-of-year rates", false, "0", false),
    CM010("CM010", "华为功能一", "Depends on the Huawei environment only", false, "0", false),
    CM011("CM011", "华为功能二", "Depends on the Huawei environment only", false, "0", false),
    CM012("CM012", "仅限开启期间", "Data entry only in open periods", false, "0", false),
    CM014("CM014", "科目汇总校验", "Account collect checks", false, "0", false),
    CM018("CM018", "报表设置", "Report settings", false, "0", false),
    CM021("CM021", "例外组织", "Orgs excluded by range", false, "0", false),
    CM024("CM024", "折算设置", "Conversion settings", false, "0", false),
    CM027("CM027", "调整平衡系数", "Adjustment balance tolerance", false, "0", false),
    CM030("CM030", "合并核算模式", "Consolidation accounting mode", false, "0", false),
    CM031("CM031", "启用外币", "Original currency is on", false, "0", false),
    CM032("CM032", "连续录入调整", "Continuous entry of adjustments", false, "0", false),
    CM034("CM034", "锁定场景", "Scenario lock", false, "0", false),
    CM041("CM041", "我的报表新版", "New my-report page", false, "0", false),
    CM043("CM043", "关联存储成员", "Members linked to stored master data", false, "0", false),
    CM044("CM044", "场景设置", "Scene settings", false, "0", false),
    CM045("CM045", "非明细录入", "Entry on non-leaf members", false, "0", false),
    CM047("CM047", "调整分录设置", "Adjustment entry settings", false, "0", false),
    CM048("CM048", "调整抵销设置", "Adjustment offset settings", false, "0", false),
    CM049("CM049", "报表校验设置", "Report check settings", false, "0", false),
    CM052("CM052", "并发数", "Concurrency", false, "0", false),
    CM053("CM053", "上报场景设置", "Scene settings of submission", false, "0", false),
    CM056("CM056", "上年同期", "Same period of last year", false, "0", false),
    CM060("CM060", "内部往来版本", "Versioned intercompany members", false, "0", false),
    CM061("CM061", "报表打印设置", "Report print settings", false, "0", false),
    IS_OPEN_BATCH_CAL("IS_OPEN_BATCH_CAL", "批量计算", "Batch calculation", false, "0", false),
    /**
     * The number differs in case from the constant name.
     * getConfigDataByNumber("IS_SUPPORT_NEW_MYTEMPLATE") gives null, and only
     * "isSupportNewMytemplate" finds this constant.
     */
    IS_SUPPORT_NEW_MYTEMPLATE("isSupportNewMytemplate", "新版我的报表", "New my-template page", false, "0", false);

    private final String number;
    private final String name;
    private final String description;
    /**
     * The default exists both as a flag and as text (textConfig). In every constant here the two
     * agree: true goes with "1" and false with "0".
     */
    private final boolean config;
    private final String textConfig;
    private final boolean global;

    ConfigEnum(String number, String name, String description, boolean config, String textConfig, boolean global) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.config = config;
        this.textConfig = textConfig;
        this.global = global;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The default value as a flag.
     */
    public boolean isConfig() {
        return config;
    }

    /**
     * The default value as text.
     */
    public String getTextConfig() {
        return textConfig;
    }

    public boolean isGlobal() {
        return global;
    }

    /**
     * The parameter of that number, or null.
     */
    public static ConfigEnum getConfigDataByNumber(String number) {
        // Linear, case-sensitive scan over all constants. A null number matches nothing and gives
        // null, because equals is called on the constant's own number.
        for (ConfigEnum config : values()) {
            if (config.number.equals(number)) {
                return config;
            }
        }
        return null;
    }

    public static List<ConfigEnum> getGlobalConfigData() {
        return getConfigData(true);
    }

    public static List<ConfigEnum> getLocalConfigData() {
        return getConfigData(false);
    }

    /**
     * Builds a new list sized for every constant and keeps those whose global flag equals the
     * argument. The caller may change the result without affecting the enum.
     */
    private static List<ConfigEnum> getConfigData(boolean global) {
        List<ConfigEnum> list = new ArrayList<>(values().length);
        for (ConfigEnum config : values()) {
            if (config.global == global) {
                list.add(config);
            }
        }
        return list;
    }
}

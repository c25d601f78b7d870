/*
 * Maps each report preparation status to a one-letter stored code, a lowercase number string and a
 * localized display name, and derives user-facing data from a status. Callers turn a stored code
 * into a constant with getStatusEnumBy. The icon and color helpers call that lookup inside a try
 * block, so an unknown code falls back to a default. getOperateMessage builds an operation name
 * together with matching success and failure messages.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.Tuple;

public enum ReportStatusEnum {

    /**
     * 未编制
     */
    UNWEAVE("A", new MultiLangEnumBridge("未编制", ReportStatusEnum.class.getSimpleName() + "_0", "fi-bcm-common"),
            "unweave"),

    /**
     * 编制中
     */
    WEAVING("B", new MultiLangEnumBridge("编制中", ReportStatusEnum.class.getSimpleName() + "_1", "fi-bcm-common"),
            "weaving"),

    /**
     * 编制完成
     */
    COMPLETE("C", new MultiLangEnumBridge("编制完成", ReportStatusEnum.class.getSimpleName() + "_2", "fi-bcm-common"),
            "complete"),

    /**
     * 上报
     */
    COMMIT("D", new MultiLangEnumBridge("已上报", ReportStatusEnum.class.getSimpleName() + "_5", "fi-bcm-common"),
            "commit"),

    /**
     * 被打回
     */
    BACK("E", new MultiLangEnumBridge("被打回", ReportStatusEnum.class.getSimpleName() + "_4", "fi-bcm-common"), "back"),

        /**
     * 申请打回
     */
    BACKAPPLY("F", new MultiLangEnumBridge("申请打回", ReportStatusEnum.class.getSimpleName() + "_6", "fi-bcm-common"),
    "backapply");

    /**
     * Single-letter code, A through F in declaration order; getStatusEnumBy compares it
     * case-sensitively, so "D" yields COMMIT but "d" throws.
     */
    private String status;
    private String text;
    /**
     * Lowercase identifier matched exactly by getStatusEnumByNumber, for example "back" yields
     * BACK.
     */
    private String number;

    private MultiLangEnumBridge bridge;

    ReportStatusEnum(String status, MultiLangEnumBridge bridge, String number) {
        this.status = status;
        this.bridge = bridge;
        this.number = number;
    }

    public String status() {
        return this.status;
    }

    /**
     * Resolves the display name through the bridge at each call rather than reading a stored text
     * field.
     */
    public String text(){
        return this.bridge.loadKDString();
    }

    public String number(){
        return this.number;
    }

    /**
     * Linear scan over all six constants; a null argument fails with NullPointerException at
     * equals, and a code that matches none raises KDBizException naming the code.
     */
    public static ReportStatusEnum getStatusEnumBy(String s) {
        for (ReportStatusEnum status : values()) {
            if (s.equals(status.status())) {
                return status;
            }
        }
        throw new KDBizException("error report status: " + s);
    }

    public static ReportStatusEnum getStatusEnumByNumber(String s) {
        for (ReportStatusEnum status : values()) {
            if (s.equals(status.number())) {
                return status;
            }
        }
        throw new KDBizException("error report status: " + s);
    }

    /**
     * Every constant has a case, so opName is filled for any non-null argument; a null argument
     * fails when the switch dereferences it. The tuple holds the name, then the success text, then
     * the failure text.
     */
    public static Tuple<String, String, String> getOperateMessage(ReportStatusEnum statusEnum) {
        String opName = "";
        switch (statusEnum) {
            case COMPLETE:
                opName = ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]);
                break;
            case UNWEAVE:
            // Returning to either unprepared state counts as cancelling completion, so both share
            // one label.
            case WEAVING:
                opName = ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]);
                break;
            case COMMIT:
                opName = ResManager.loadKDString("上报", "ReportRecordUtil_7", "fi-bcm-formplugin", new Object[0]);
                break;
            case BACK:
                opName = ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]);
                break;
            case BACKAPPLY:
                // Uses the status's own display name as the operation label instead of a separate
                // resource string.
                opName = statusEnum.text();
                break;
        }

        // Both patterns take the label through %s, so for COMMIT the label from ReportRecordUtil_7
        // is inserted into the success and failure patterns.
        String successMessage = String.format(ResManager.loadKDString("%s成功。", "ReportListPlugin_37", "fi-bcm-formplugin", new Object[0]), opName);
        String failMessage = String.format(ResManager.loadKDString("%s失败。", "ReportListPlugin_59", "fi-bcm-formplugin", new Object[0]), opName);

        return Tuple.create(opName, successMessage, failMessage);
    }

    public static String getIconClassByStatus(String status) {
        // Default icon is kept when the code is unknown or null, since the lookup's exception is
        // swallowed, and for BACKAPPLY, which has no case.
        String iconClass = "icons/pc/state/gray_6_6.png";
        try {
            ReportStatusEnum statusEnum = getStatusEnumBy(status);
            switch (statusEnum) {
                case COMPLETE:
                    iconClass = "icons/pc/state/hbbb_s_6_6.png";
                    break;
                case UNWEAVE:
                    iconClass = "icons/pc/state/orange_6_6.png";
                    break;
                case WEAVING:
                    iconClass = "icons/pc/state/hbbb_clz_6_6.png";
                    break;
                case COMMIT:
                    iconClass = "icons/pc/state/blue_6_6.png";
                    break;
                case BACK:
                    iconClass = "icons/pc/state/red_6_6.png";
                    break;
            }

        } catch (Exception e) {
            //不处理
        }
        return iconClass;
    }

    public static String getColorByStatus(String status) {
        // Starting color is also returned when the lookup throws; BACKAPPLY reaches the default
        // branch and gets this same value.
        String color = "#6300BF";
        try {
            ReportStatusEnum statusEnum = getStatusEnumBy(status);
            switch (statusEnum) {
                case COMPLETE:
                    color = "#70B603";
                    break;
                case UNWEAVE:
                    color = "#F59A23";
                    break;
                case WEAVING:
                    color = "#0E5FD8";
                    break;
                case COMMIT:
                    color = "#00BFBF";
                    break;
                case BACK:
                    color = "#D9001B";
                    break;
                default:
                    color = "#6300BF";
                    break;
            }

        } catch (Exception e) {
            //不处理
        }
        return color;
    }

    /**
     * Returns the constants in declaration order, UNWEAVE first and BACKAPPLY last.
     */
    public static List<ReportStatusEnum> getAllReportStatusEnum() {
        return Arrays.stream(ReportStatusEnum.values()).collect(Collectors.toList());
    }

}

/*
 * Lists the buttons and toolbar items of the multidimensional report page, each with the control
 * key the page uses, a localized caption and a flag for whether the action is one that modifies
 * data. Callers resolve a control key through getEnumByNumber, then read isModifyData or getText
 * on the result. An unknown key resolves to B1TN_SHOWALL rather than raising an error, so callers
 * always get a constant back.
 */
package kd.fi.bcm.common.enums.report;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 多维报表页面按钮枚举
 */
public enum WorkBenchButtonEnum {

	/**
	 * The third argument becomes the isModifyData flag. Entries set to true include saving,
	 * formula and integration collection, clearing, calculation, conversion, status changes and
	 * data import. Entries set to false include views, exports, printing, float-row display
	 * toggles and the robot launch.
	 */
	BTN_SAVE("btn_save", new MultiLangEnumBridge("保存", "WorkBenchButtonEnum_0", "fi-bcm-common"),true),
	BTN_SAVEVERSION("btn_saveversion", new MultiLangEnumBridge("保存为版本", "WorkBenchButtonEnum_1", "fi-bcm-common"),true),
	BTN_BATCH_SAVE("btn_batch_save", new MultiLangEnumBridge("批量保存", "WorkBenchButtonEnum_2", "fi-bcm-common"),true),
	BTN_BATCH_SAVEVERSION("btn_batch_saveversion", new MultiLangEnumBridge("批量保存版本", "WorkBenchButtonEnum_3", "fi-bcm-common"),true),
	BTN_DATACOLLECT("btn_datacollect", new MultiLangEnumBridge("公式取数", "WorkBenchButtonEnum_4", "fi-bcm-common"),true),
	BTN_BAT_DATACOLLECT("btn_bat_datacollect", new MultiLangEnumBridge("批量公式取数", "WorkBenchButtonEnum_5", "fi-bcm-common"),true),
	BTN_SCHEMECOLLECT("btn_schemecollect", new MultiLangEnumBridge("集成取数", "WorkBenchButtonEnum_6", "fi-bcm-common"),true),
	/**
	 * Not every key carries the btn_ prefix ("allclean", "export", "ext_showmore"), so lookups
	 * must pass the exact string stored here.
	 */
	BTN_ALLCLEAN("allclean", new MultiLangEnumBridge("整表清除", "WorkBenchButtonEnum_7", "fi-bcm-common"),true),
	BTN_BATALLCLEAN("batallclean", new MultiLangEnumBridge("批量整表清除", "WorkBenchButtonEnum_8", "fi-bcm-common"),true),
	BTN_REPORT_CALCULATE("btn_report_calculate", new MultiLangEnumBridge("计算", "WorkBenchButtonEnum_9", "fi-bcm-common"),true),
	BTN_YBCARRIED("btn_ybcarried", new MultiLangEnumBridge("年初结转", "WorkBenchButtonEnum_10", "fi-bcm-common"),true),
	BTN_COPYHIS("btn_copyhis", new MultiLangEnumBridge("获取上年同期数", "WorkBenchButtonEnum_11", "fi-bcm-common"),true),
	BTN_CONVERT("btn_convert", new MultiLangEnumBridge("折算", "WorkBenchButtonEnum_12", "fi-bcm-common"),true),
	BTN_MERGESUM("btn_mergesum", new MultiLangEnumBridge("按表合并汇总", "WorkBenchButtonEnum_13", "fi-bcm-common"),true),
	BTN_BAT_MERGESUM("btn_bat_mergesum", new MultiLangEnumBridge("批量按表合并汇总", "WorkBenchButtonEnum_14", "fi-bcm-common"),true),
	BTN_CHECKUPCHK("btn_checkupchk", new MultiLangEnumBridge("勾稽检查", "WorkBenchButtonEnum_15", "fi-bcm-common"),true),
	BTN_BAT_CHECKUPCHK("btn_bat_checkupchk", new MultiLangEnumBridge("批量勾稽检查", "WorkBenchButtonEnum_16", "fi-bcm-common"),true),
	BTN_SHOW_CHKREPORT("btn_show_chkreport", new MultiLangEnumBridge("查看检查报告", "WorkBenchButtonEnum_17", "fi-bcm-common"),false),
	BTN_COMPLETE("btn_complete", new MultiLangEnumBridge("编制完成", "WorkBenchButtonEnum_18", "fi-bcm-common"),true),
	BTN_ALLCOMPLETE("btn_allcomplete", new MultiLangEnumBridge("批量编制完成", "WorkBenchButtonEnum_19", "fi-bcm-common"),true),
	BTN_WEAVING("btn_weaving", new MultiLangEnumBridge("取消编制完成", "WorkBenchButtonEnum_20", "fi-bcm-common"),true),
	BTN_ALLWEAVING("btn_allweaving", new MultiLangEnumBridge("批量取消编制完成", "WorkBenchButtonEnum_21", "fi-bcm-common"),true),
	BTN_COMMIT("btn_commit", new MultiLangEnumBridge("上报", "WorkBenchButtonEnum_22", "fi-bcm-common"),true),
	BTN_ALLCOMMIT("btn_allcommit", new MultiLangEnumBridge("批量上报", "WorkBenchButtonEnum_23", "fi-bcm-common"),true),
	BTN_ABACK("btn_back", new MultiLangEnumBridge("打回", "WorkBenchButtonEnum_24", "fi-bcm-common"),true),
	BTN_ALLBACK("btn_allback", new MultiLangEnumBridge("批量打回", "WorkBenchButtonEnum_25", "fi-bcm-common"),true),
	BTN_STAGECOMMIT("btn_stagecommit", new MultiLangEnumBridge("组织数据提交", "WorkBenchButtonEnum_26", "fi-bcm-common"),true),
	BTN_STAGEBACK("btn_stageback", new MultiLangEnumBridge("组织数据打回", "WorkBenchButtonEnum_52", "fi-bcm-common"),true),
	BTN_DELETE("btn_delete", new MultiLangEnumBridge("状态重置", "WorkBenchButtonEnum_28", "fi-bcm-common"),true),
	BTN_BAT_DELETE("btn_bat_delete", new MultiLangEnumBridge("批量状态重置", "WorkBenchButtonEnum_29", "fi-bcm-common"),true),
	BAR_FORMULAVIEW("bar_formulaview", new MultiLangEnumBridge("取数公式视图", "WorkBenchButtonEnum_30", "fi-bcm-common"),false),
	BAR_FORMULALOGVIEW("bar_formulalogview", new MultiLangEnumBridge("取数日志视图", "WorkBenchButtonEnum_31", "fi-bcm-common"),false),
	BAR_CVTFORMULAVIEW("bar_cvtformulaview", new MultiLangEnumBridge("折算公式视图", "WorkBenchButtonEnum_32", "fi-bcm-common"),false),
	BTN_SHOWSOURCE("btn_showsource", new MultiLangEnumBridge("数据来源视图", "WorkBenchButtonEnum_33", "fi-bcm-common"),false),
	BTN_VIEWVERSIOINDATA("btn_viewversioindata", new MultiLangEnumBridge("查看版本数据", "WorkBenchButtonEnum_34", "fi-bcm-common"),false),
	BTN_EXPORT("export", new MultiLangEnumBridge("导出", "WorkBenchButtonEnum_35", "fi-bcm-common"),false),
	BTN_EXPORT_PDF("export_pdf", new MultiLangEnumBridge("导出PDF", "WorkBenchButtonEnum_36", "fi-bcm-common"),false),
	BTN_BATCHEXPORT("btn_batchexport", new MultiLangEnumBridge("批量导出", "WorkBenchButtonEnum_37", "fi-bcm-common"),false),
	BTN_BATCHPRINT("btn_batchprint", new MultiLangEnumBridge("批量打印", "WorkBenchButtonEnum_38", "fi-bcm-common"),false),
	BTN_RPADATAIMPORT("btn_rpadataimport", new MultiLangEnumBridge("数据导入", "WorkBenchButtonEnum_39", "fi-bcm-common"),true),
	BAR_NULLZEROFLOAT("bar_nullzerofloat", new MultiLangEnumBridge("隐藏多维数据值为0的浮动行", "WorkBenchButtonEnum_40", "fi-bcm-common"),false),
	BAR_TXTFLOAT("bar_txtfloat", new MultiLangEnumBridge("隐藏整行均为文本的浮动行", "WorkBenchButtonEnum_41", "fi-bcm-common"),false),
	BAR_FLOATAREA("bar_floatarea", new MultiLangEnumBridge("隐藏浮动区域", "WorkBenchButtonEnum_42", "fi-bcm-common"),false),
	BAR_ALLFLOAT("bar_allfloat", new MultiLangEnumBridge("全部显示", "WorkBenchButtonEnum_43", "fi-bcm-common"),false),
	BTN_EXT_SHOWMORE("ext_showmore", new MultiLangEnumBridge("显示更多数据", "WorkBenchButtonEnum_44", "fi-bcm-common"),false),
	/**
	 * The key is spelled "b1tn_showall". A lookup of "btn_showall" finds no match, but it still
	 * lands on this constant through the fallback in getEnumByNumber.
	 */
	B1TN_SHOWALL("b1tn_showall", new MultiLangEnumBridge("显示全部数据", "WorkBenchButtonEnum_45", "fi-bcm-common"),false),
	BTN_EXTDATA2OLAP("btn_extdata2olap", new MultiLangEnumBridge("拓展数据同步多维", "WorkBenchButtonEnum_46", "fi-bcm-common"),true),
	BTN_MERGEEXT("btn_mergeext", new MultiLangEnumBridge("汇总拓展数据", "WorkBenchButtonEnum_47", "fi-bcm-common"),false),
	BTN_OPENEXCEL("btn_openexcel", new MultiLangEnumBridge("打开EPM客户端", "WorkBenchButtonEnum_48", "fi-bcm-common"),false),
	BTN_ANALYSISHELPER("btn_analysishelper", new MultiLangEnumBridge("分析小助手", "WorkBenchButtonEnum_49", "fi-bcm-common"),false),
	BTN_START_RPA("btn_start_rpa", new MultiLangEnumBridge("启动报表机器人", "WorkBenchButtonEnum_50", "fi-bcm-common"),false),
	BTN_RPA_LOG("btn_rpa_log", new MultiLangEnumBridge("报表机器人日志", "WorkBenchButtonEnum_27", "fi-bcm-common"),false),
	BTN_REFRESH("btn_refresh",new MultiLangEnumBridge("刷新", "WorkBenchButtonEnum_51", "fi-bcm-common"),false);

	/**
	 * Keys must stay unique across constants. getEnumByNumber returns the first match in
	 * declaration order, so a duplicate key would hide the later constant.
	 */
	WorkBenchButtonEnum(String number, MultiLangEnumBridge bridge, boolean isModifyData) {
		this.number = number;
		this.bridge = bridge;
		this.isModifyData = isModifyData;
	}

	private final String number;

	private final MultiLangEnumBridge bridge;

	/**
	 * Read through isModifyData, which lets callers treat data-changing actions apart from
	 * read-only ones without listing button keys themselves.
	 */
	private final boolean isModifyData;

	public String getNumber() {
		return number;
	}

	/**
	 * Resolves the caption through the bridge on each call, using the key and the "fi-bcm-common"
	 * resource set given to that constant.
	 */
	public String getText() {
		return bridge.loadKDString();
	}

	public boolean isModifyData() {
		return isModifyData;
	}

	/**
	 * Linear scan over values() comparing each stored key with equals. The receiver is the stored
	 * key, so a null argument never throws here and simply finds no match. For example, "btn_save"
	 * returns BTN_SAVE.
	 */
	public static WorkBenchButtonEnum getEnumByNumber(String number) {
		for (WorkBenchButtonEnum buttonEnum : WorkBenchButtonEnum.values()) {
			if (buttonEnum.getNumber().equals(number)) {
				return buttonEnum;
			}
		}
		// Null and unrecognised keys fall back to B1TN_SHOWALL instead of throwing, unlike
		// AttachmentTypeEnum.getEnumByNumber. Because this constant's isModifyData is false, an
		// unknown key such as "btn_foo" is reported as not modifying data.
		return B1TN_SHOWALL;
	}
}

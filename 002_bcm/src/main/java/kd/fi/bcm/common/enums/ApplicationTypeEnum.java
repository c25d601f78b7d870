/*
 * Lists the application subsystems, each with a localized display name, a string index and an
 * application number, and maps indexes or numbers back to constants. Lookups scan values() in
 * declaration order and fall back to CM on empty or unmatched input, so they never return null.
 * The predicates group EB, BGMD, BGBD and BGM by index, by application number or by constant.
 * Display names come from the fi-bcm-common resource bundle.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 * description:应用子系统
 */
public enum ApplicationTypeEnum {
	/**
	 * Every constant uses the three-argument constructor; indexes do not follow declaration order
	 * (IEP is "99", FIDM is "8"), and PUB shares the application number "rpt" with RPT.
	 */
	CM(getCM(), "1", "cm"),
	RPT(getRPT(), "2", "rpt"),
	UNRPT(getUNRPT(), "3", "unrpt"),
	EB(getEB(), "4", "eb"),
	PUB(getPUB(), "5", "rpt"),
	IEP(getIEP(), "99", "iep"),
	BGBD(getBGBD(), "9", "bgbd"),
	BGMD(getBGMD(), "7", "bgmd"),
	BGM(getBGM(), "10", "bgm"),
	BGC(getBGC(), "11", "bgc"),
	WF(getWF(), "12", "wftask"),
	FAR(getFAR(), "13", "far"),
	FIDM(getFIDM(), "8", "fidm"),
	DI(getDI(), "14", "di"),
	AEF(getAEF(), "15", "aef")
	;

	/**
	 * Resolved once when the enum class initialises, so it holds the label loaded at that moment;
	 * getName reloads most labels on each call.
	 */
	public final String name;
	public final String index;
	public final String appnum;

	ApplicationTypeEnum(String name, String index) {
		this.name = name;
		this.index = index;
		this.appnum = getApplication(index).getAppnum();
	}

	ApplicationTypeEnum(String name, String index, String appnum) {
		this.name = name;
		this.index = index;
		this.appnum = appnum;
	}

	public String getName() {
		// Every index except "14" and "15" reloads its label on each call; DI ("14") and AEF
		// ("15") have no case and fall back to the name stored at class initialisation.
		switch (index){
			case "1":
				return getCM();
			case "2":
				return getRPT();
			case "3":
				return getUNRPT();
			case "4":
				return getEB();
			case "5":
				return getPUB();
			case "99":
				return getIEP();
			case "9":
				return getBGBD();
			case "7":
				return getBGMD();
			case "8":
				return getFIDM();
			case "10":
				return getBGM();
			case "11":
				return getBGC();
			case "12":
				return getWF();
			case "13":
				return getFAR();
			default: return name;
		}
	}

	public String getOIndex() {
		return index;
	}

	public String getAppnum() {
		return appnum;
	}

	/**
	 * Matches the same way as getEnumByIndex: a null or empty string gives CM, and an unknown
	 * index such as "6" also gives CM, so a miss cannot be told apart from a real CM.
	 */
	public static ApplicationTypeEnum getApplication(String application) {
		if (StringUtils.isEmpty(application)) {
			return ApplicationTypeEnum.CM;
		}

		for (ApplicationTypeEnum typeEnum : ApplicationTypeEnum.values()) {

			if (application.equals(typeEnum.index)) {
				return typeEnum;
			}
		}
		return ApplicationTypeEnum.CM;
	}

	public static ApplicationTypeEnum getEnumByNumber(String appNum) {
		if (StringUtils.isEmpty(appNum)) {
			return ApplicationTypeEnum.CM;
		}

		// The first match wins, so "rpt" returns RPT and never PUB, because RPT is declared before
		// PUB.
		for (ApplicationTypeEnum typeEnum : ApplicationTypeEnum.values()) {

			if (appNum.equals(typeEnum.appnum)) {
				return typeEnum;
			}
		}
		return ApplicationTypeEnum.CM;
	}

	public static ApplicationTypeEnum getEnumByIndex(String index) {
		if (StringUtils.isEmpty(index)) {
			return ApplicationTypeEnum.CM;
		}

		for (ApplicationTypeEnum typeEnum : ApplicationTypeEnum.values()) {

			if (index.equals(typeEnum.index)) {
				return typeEnum;
			}
		}
		return ApplicationTypeEnum.CM;
	}

	public static boolean isEBOrBGMDOrBGBDOrBGM(String reporttype) {
		// Checks the indexes "4", "7", "9" and "10"; a null argument returns false because the
		// constant's index is the receiver of equals.
		if (!ApplicationTypeEnum.EB.index.equals(reporttype) && !ApplicationTypeEnum.BGMD.index.equals(reporttype)
				&& !ApplicationTypeEnum.BGBD.index.equals(reporttype) && !ApplicationTypeEnum.BGM.index.equals(reporttype)) {
			return false;
		}
		return true;
	}

	public static boolean isEBOrBGMDOrBGBDOrBGMByApp(String appnum) {
		// Same check on the application numbers "eb", "bgmd", "bgbd" and "bgm".
		if (!ApplicationTypeEnum.EB.appnum.equals(appnum) && !ApplicationTypeEnum.BGMD.appnum.equals(appnum)
				&& !ApplicationTypeEnum.BGBD.appnum.equals(appnum) && !ApplicationTypeEnum.BGM.appnum.equals(appnum)) {
			return false;
		}
		return true;
	}

	public static boolean isEBOrBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {
		return ApplicationTypeEnum.EB == app || ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BGBD == app
				|| ApplicationTypeEnum.BGM == app;
	}

	public static boolean isBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {
		// Like the check above but without EB.
		return ApplicationTypeEnum.BGMD == app || ApplicationTypeEnum.BGBD == app
				|| ApplicationTypeEnum.BGM == app;
	}

	public static boolean isFIDM(ApplicationTypeEnum app) {
		return ApplicationTypeEnum.FIDM == app;
	}

	public static boolean isFAR(ApplicationTypeEnum app) {
		return ApplicationTypeEnum.FAR == app;
	}

	public static boolean isEB(ApplicationTypeEnum app) {
		return ApplicationTypeEnum.EB == app;
	}

	private static String getCM() {
		return ResManager.loadKDString("合并报表", "ApplicationTypeEnum_0", "fi-bcm-common");
	}

	private static String getRPT() {
		return ResManager.loadKDString("个别报表", "ApplicationTypeEnum_1", "fi-bcm-common");
	}

	private static String getUNRPT() {
		return ResManager.loadKDString("个别报表未完成", "ApplicationTypeEnum_2", "fi-bcm-common");
	}

	private static String getEB() {
		return ResManager.loadKDString("费用预算", "ApplicationTypeEnum_3", "fi-bcm-common");
	}

	private static String getPUB() {
		return ResManager.loadKDString("个别报表公用", "ApplicationTypeEnum_4", "fi-bcm-common");
	}

	private static String getIEP() {
		return ResManager.loadKDString("智能核算", "ApplicationTypeEnum_5", "fi-bcm-common");
	}

	private static String getBGBD() {
		return ResManager.loadKDString("企业绩效云基础资料", "ApplicationTypeEnum_6", "fi-bcm-common");
	}

	private static String getFIDM() {
		return ResManager.loadKDString("披露管理", "ApplicationTypeEnum_11", "fi-bcm-common");
	}

	private static String getDI() {
		return ResManager.loadKDString("集成管理", "ApplicationTypeEnum_12", "fi-bcm-common");
	}

	private static String getFAR() {
		return ResManager.loadKDString("绩效分析", "ApplicationTypeEnum_13", "fi-bcm-common");
	}

	private static String getAEF() {
		return ResManager.loadKDString("会计电子档案", "ApplicationTypeEnum_14", "fi-bcm-common");
	}

	private static String getBGMD() {
		return ResManager.loadKDString("企业绩效云预算体系", "ApplicationTypeEnum_7", "fi-bcm-common");
	}

	private static String getBGM() {
		return ResManager.loadKDString("企业绩效云全面预算", "ApplicationTypeEnum_8", "fi-bcm-common");
	}

	private static String getBGC() {
		return ResManager.loadKDString("企业绩效云预算控制", "ApplicationTypeEnum_9", "fi-bcm-common");
	}

	private static String getWF() {
		return ResManager.loadKDString("工作流", "ApplicationTypeEnum_10", "fi-bcm-common");
	}


}

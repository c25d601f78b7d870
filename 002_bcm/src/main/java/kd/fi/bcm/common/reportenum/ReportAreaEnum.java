/*
 * Lists the three report area kinds, each pairing a code string "1" to "3" with a
 * MultiLangEnumBridge built from a label, a key and a resource name.
 */
package kd.fi.bcm.common.reportenum;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ReportAreaEnum {
	FIX("1",new MultiLangEnumBridge("固定区域","ReportAreaEnum_1","fi-bcm-common")),
	FLOAT("2",new MultiLangEnumBridge("浮动区域","ReportAreaEnum_2","fi-bcm-common")),
	EXTEND("3",new MultiLangEnumBridge("拓展区域","ReportAreaEnum_3","fi-bcm-common"));
	private String number;
	private MultiLangEnumBridge bridge;

	private ReportAreaEnum(String number,MultiLangEnumBridge bridge) {
		this.number = number;
		this.bridge = bridge;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Each constant is one shared instance, so this new number is seen by every later reader of
	 * that constant, not just the caller.
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	public MultiLangEnumBridge getBridge() {
		return bridge;
	}

	public void setBridge(MultiLangEnumBridge bridge) {
		this.bridge = bridge;
	}

}

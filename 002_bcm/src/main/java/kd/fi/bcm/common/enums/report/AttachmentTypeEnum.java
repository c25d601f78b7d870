/*
 * Maps attachment kinds to string numbers, "2" for a whole report and "1" for a single cell, each
 * with a localized label. getEnumByNumber turns a stored number back into its constant.
 */
package kd.fi.bcm.common.enums.report;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 附件类型枚举
 */
public enum AttachmentTypeEnum {

	/**报表附件*/
	REPORT("2", new MultiLangEnumBridge("报表附件", "AttachmentTypeEnum_0", "fi-bcm-common")),

	/**单元格附件*/
	CELL("1", new MultiLangEnumBridge("单元格附件", "AttachmentTypeEnum_1", "fi-bcm-common"));

	AttachmentTypeEnum(String number, MultiLangEnumBridge bridge) {
		this.bridge = bridge;
		this.number = number;
	}

	private final String number;

	private final MultiLangEnumBridge bridge;

	public String getNumber() {
		return number;
	}

	public String getText() {
		return bridge.loadKDString();
	}

	/**
	 * Scans values() and compares each stored number with equals. Null, or any code other than "1"
	 * or "2", ends in a KDBizException; for example "3" throws "error AttachmentType: 3".
	 */
	public static AttachmentTypeEnum getEnumByNumber(String number) {
		for (AttachmentTypeEnum status : values()) {
			if (status.getNumber().equals(number))
				return status;
		}
		throw new KDBizException("error AttachmentType: " + number);
	}
}

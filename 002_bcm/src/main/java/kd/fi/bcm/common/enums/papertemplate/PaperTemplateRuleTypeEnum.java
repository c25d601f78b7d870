/*
 * Enumerates two rule-execution modes, run on open and run manually. Each mode holds a string code
 * and a multi-language label.
 */
package kd.fi.bcm.common.enums.papertemplate;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum PaperTemplateRuleTypeEnum {

	 EXECWHENOPEN("execwhenopen",new MultiLangEnumBridge("打开时执行规则","InvSheetTemplateConstant_5","fi-bcm-common")),
	 MANUAL("manual",new MultiLangEnumBridge("手工执行规则","InvSheetTemplateConstant_6","fi-bcm-common"));

	 PaperTemplateRuleTypeEnum(String code, MultiLangEnumBridge desc){
	        this.code = code;
	        this.desc = desc;
	    }

	 private String code;

	 private MultiLangEnumBridge desc;

	public String getCode() {
		return code;
	}

	/**
	 * The label is loaded through the bridge on each call instead of being kept as a stored
	 * String.
	 */
	public String getDesc() {
		return desc.loadKDString();
	}
}

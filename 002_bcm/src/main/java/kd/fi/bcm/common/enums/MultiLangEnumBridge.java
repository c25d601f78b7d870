/*
 * Holds a default text with its resource id and module, so enum constants can defer translation
 * until the text is requested. Each call to loadKDString or getLocaleString passes the three
 * stored values to the resource manager afresh.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 为转换多语言枚举文案的桥接类
 */
public class MultiLangEnumBridge {

	/**
	 * 需要转换的文案
	 */
	private String description;
	/**
	 * 多语言资源id
	 */
	private String resourceID;
	/**
	 * 多语言资源的模块
	 */
	private String systemType;
	
	/**
	 * Leaves the resource id and module null, and both are then passed as null to the resource
	 * manager.
	 */
	public MultiLangEnumBridge(String description) {
		super();
		this.description = description;
	}

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		super();
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}
	
	public String loadKDString() {
		return ResManager.loadKDString(getDescription(), getResourceID(), getSystemType());
	}
	/**
	 * 返回多语言的带标签文本
	 * 
	 * @return LocaleString带多语言标签文本
	 */
	public LocaleString getLocaleString(){        
		return ResManager.getLocaleString(getDescription(),getResourceID(),getSystemType());
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getResourceID() {
		return resourceID;
	}
	public String getSystemType() {
		return systemType;
	}
	
}

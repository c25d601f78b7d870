/*
 * Identifies the page an export was started from, pairing a localized label with a fixed integer
 * index from 2 to 6. The private helpers load the labels while the enum class initializes, so each
 * constant keeps the text of the language active at that time.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description：导出页面枚举
 * @title: ExportPageSourceEnum
 */
public enum ExportPageSourceEnum {
    //@formatter:off
	DEFAULT(getReportList(), 2),
	WORKPAPER(getWorkPaperList(), 3),  
	RPA(getRPAList(), 4),
	INTR(getIntrList(), 5),
	ADJUST(getAdjList(), 6);
	
    private String name;
    private int index;
    
    /**
     * The name is the already-localized label, not a resource key, and getName returns it
     * unchanged.
     */
    private ExportPageSourceEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }    
    
    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }
    
    private static String getWorkPaperList() {
        return ResManager.loadKDString("工作底稿页面",
				"ExportPageSourceEnum_0", "fi-bcm-common");
    }
    
    private static String getReportList() {
    	return ResManager.loadKDString("报表编制页面",
				"ExportPageSourceEnum_1", "fi-bcm-common");
    }
    
    private static String getRPAList() {
    	return ResManager.loadKDString("机器人方案页面",
				"ExportPageSourceEnum_2", "fi-bcm-common");
    }
    
    private static String getIntrList() {
    	return ResManager.loadKDString("内部交易页面",
				"ExportPageSourceEnum_3", "fi-bcm-common");
    }
    
    private static String getAdjList() {
    	return ResManager.loadKDString("分录导出页面",
				"ExportPageSourceEnum_4", "fi-bcm-common");
    }
    //@formatter:on
}

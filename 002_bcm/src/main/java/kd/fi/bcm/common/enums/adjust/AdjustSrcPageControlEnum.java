/*
 * Assigns each adjustment source page an int index; both manual adjustment pages share index 1.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * 调整数据来源页面控制控制
 */
public enum  AdjustSrcPageControlEnum {

    MannualAdjustList(1),    //手工调整列表

    MannualAdjustReport(1),  //手工调整报表

    PaperTemplateReport(2),  //制表模板报表

    CommonUseReport(3);      //常规报表


    private int index;

    AdjustSrcPageControlEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

}

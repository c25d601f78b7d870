package kd.fi.bcm.common.enums.adjust;

/**
 * 输入框类型
 */
public enum  AdjustControlTypeEnum {

    /**
     * Kinds of input control.
     */
    BTN_CONTROL,              //按钮控件

    TEXT_CONTROL,             //文本类控件

    BASEDATA_CONTROL;         //基础资料类控件

}

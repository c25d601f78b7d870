/*
 * Four change states, each pairing a MultiLangEnumBridge label from the fi-bcm-common bundle with
 * a string index from "0" to "3"; getName asks the bridge for the label on every call instead of
 * storing the text.
 */
package kd.fi.bcm.common.enums;

/**
 * description:内部交易表的调整情况
 */
public enum ChangeEnum
{
    NoChange(new MultiLangEnumBridge("不变", "ChangeEnum_0", "fi-bcm-common"), "0"),
    Increase(new MultiLangEnumBridge("增加", "ChangeEnum_1", "fi-bcm-common"), "1"),
    Decrease(new MultiLangEnumBridge("减少", "ChangeEnum_2", "fi-bcm-common"), "2"),
    Disable(new MultiLangEnumBridge("禁用", "ChangeEnum_3", "fi-bcm-common"), "3")
    ;

    private MultiLangEnumBridge bridge;
    public final String index;

    ChangeEnum(MultiLangEnumBridge bridge, String index)
    {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName()
    {
        return bridge.loadKDString();
    }

    public String getIndex()
    {
        return index;
    }
}

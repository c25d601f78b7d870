/*
 * Currency constants, each pairing a MultiLangEnumBridge label from the fi-bcm-common bundle with
 * a fixed code such as "EC" or "CNY". getName asks the bridge for the label on every call instead
 * of storing the text.
 */
package kd.fi.bcm.common.enums;

/**
 * description: 币种体系常量枚举
 */
public enum CurrencyEnum
{
	CURRENCY(new MultiLangEnumBridge("币种", "CurrencyEnum_0", "fi-bcm-common"), "Currency"),
	CURRENCYNONE(new MultiLangEnumBridge("不区分币种", "CurrencyEnum_1", "fi-bcm-common"), "CurrencyNone"),
    EC(new MultiLangEnumBridge("默认币", "CurrencyEnum_2", "fi-bcm-common"), "EC"),
    PC(new MultiLangEnumBridge("折算币", "CurrencyEnum_3", "fi-bcm-common"), "PC"),
    CNY(new MultiLangEnumBridge("人民币", "CurrencyEnum_4", "fi-bcm-common"), "CNY"),
    DC(new MultiLangEnumBridge("DC币", "CurrencyEnum_5", "fi-bcm-common"), "DC"),
    OC(new MultiLangEnumBridge("原币", "CurrencyEnum_6", "fi-bcm-common"), "OC");

	/**
	 * Public and final, so it can be read directly; getNumber returns the same string.
	 */
	public final String number;
	private MultiLangEnumBridge bridge;

	CurrencyEnum(MultiLangEnumBridge bridge, String number)
	{
		this.bridge = bridge;
		this.number = number;
    }

	public String getName()
	{
		return bridge.loadKDString();
	}

	public String getNumber()
	{
		return number;
	}
}

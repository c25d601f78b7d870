/*
 * Describes where a multidimensional data value came from. Each constant has a one-letter category
 * number, a three-digit integer type from 100 to 120 and a localized name. Several constants share
 * a letter, such as S1 to S5, so the type is the unique key. The Object-taking helpers read a type
 * from the first three decimal digits of a Long and delegate to the type lookups, which scan
 * values() in declaration order.
 */
package kd.fi.bcm.common.enums;

/**
 * 数据来源枚举
 *
 */
public enum OlapSourceEnum {

	M1("M",100,new MultiLangEnumBridge("手工录入","OlapSourceEnum_1","fi-bcm-common")),

	I1("I",101,new MultiLangEnumBridge("数据集成","OlapSourceEnum_2","fi-bcm-common")),

	F1("F",102,new MultiLangEnumBridge("公式取数","OlapSourceEnum_3","fi-bcm-common")),

	J1("J",103,new MultiLangEnumBridge("调整分录","OlapSourceEnum_4","fi-bcm-common")),
	
	S1("S",104,new MultiLangEnumBridge("汇率计算","OlapSourceEnum_5","fi-bcm-common")),
	//系统处理：汇率计算

	S2("S",105,new MultiLangEnumBridge("年初结转","OlapSourceEnum_6","fi-bcm-common")),
	//系统处理：年初结转

	S3("S",106,new MultiLangEnumBridge("获取上年同期","OlapSourceEnum_7","fi-bcm-common")),
	//系统处理：获取上年同期

	S4("S",107,new MultiLangEnumBridge("当期倒算或累计","OlapSourceEnum_8","fi-bcm-common")),
	//系统处理：当期倒算或累计

	T1("T",108,new MultiLangEnumBridge("系统折算-标准折算","OlapSourceEnum_18","fi-bcm-common")),
	//系统折算：标准折算

	T2("T",109,new MultiLangEnumBridge("系统折算-特殊折算公式","OlapSourceEnum_19","fi-bcm-common")),
	//系统折算：特殊折算公式

	T3("T",110,new MultiLangEnumBridge("系统折算-折算差设置","OlapSourceEnum_20","fi-bcm-common")),
	//系统折算：折算差设置

	C1("C",111,new MultiLangEnumBridge("合并汇总","OlapSourceEnum_10","fi-bcm-common")),
	//合并汇总

	A1("A",112,new MultiLangEnumBridge("复制数据","OlapSourceEnum_11","fi-bcm-common")),
	//系统操作：复制数据

	A2("A",113,new MultiLangEnumBridge("清除数据","OlapSourceEnum_12","fi-bcm-common")),
	//系统操作：清除数据

	A3("A",114,new MultiLangEnumBridge("体系复制与迁移","OlapSourceEnum_13","fi-bcm-common")),
	//系统操作：体系复制/迁移

	A4("A",115,new MultiLangEnumBridge("体系导入","OlapSourceEnum_14","fi-bcm-common")),
	//系统操作：体系导入

	A5("A",116,new MultiLangEnumBridge("多维数据导入","OlapSourceEnum_15","fi-bcm-common")),
	//系统操作：多维数据导入

	R1("R",117,new MultiLangEnumBridge("业务规则","OlapSourceEnum_16","fi-bcm-common")),
	//业务规则

	E1("E",118,new MultiLangEnumBridge("EPM客户端","OlapSourceEnum_17","fi-bcm-common")),
	//EPM客户端
	
	S5("S",119,new MultiLangEnumBridge("组织变动数据处理","OlapSourceEnum_21","fi-bcm-common")),
	//系统处理：组织变动数据处理
	
	X1("X",120,new MultiLangEnumBridge("拓展维数据同步多维","OlapSourceEnum_22","fi-bcm-common")),
	//拓展维数据同步多维
	;

	OlapSourceEnum(String number, int type, MultiLangEnumBridge bridge) {
		this.number = number;
		this.type = type;
		this.bridge = bridge;
	}

	private String number;

	private MultiLangEnumBridge bridge;

	private int type;

	/**
	 * Getter method for property <tt>number</tt>.
	 *
	 * @return property value of number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * Getter method for property <tt>type</tt>.
	 *
	 * @return property value of type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Getter method for property <tt>name</tt>.
	 *
	 * @return property value of name
	 */
	public String getName() {
		return bridge.loadKDString();
	}

	public static String getNameByType(int type) {
		OlapSourceEnum[] ft = OlapSourceEnum.values();
		for (OlapSourceEnum t : ft) {
			if (type == t.getType()) {
				return t.getName();
			}
		}
		return "";
	}

	/**
	 * Returns an empty string, not null, when no constant has the type, for example 99 or 121.
	 */
	public static String getNumberByType(int type) {
		OlapSourceEnum[] ft = OlapSourceEnum.values();
		for (OlapSourceEnum t : ft) {
			if (type == t.getType()) {
				return t.getNumber();
			}
		}
		return "";
	}

	/**
	 * Example: the Long 1050000123 has the prefix "105", type 105 is S2, so "S" is returned.
	 * Values shorter than three characters and non-Long arguments, including Integer, give an
	 * empty string. A negative Long keeps its sign in the prefix, so -12345 parses to -12 and
	 * matches nothing.
	 */
	public static String getNumber(Object value) {
		if (value instanceof Long) {
			if(value.toString().length() < 3) {
				return "";
			}
			int type = Integer.parseInt(value.toString().substring(0, 3));
			return getNumberByType(type);
		}
		return "";
	}

	/**
	 * Uses the same three-digit prefix rule as getNumber(Object) but returns the localized name;
	 * for example, 1120 gives the name of A1.
	 */
	public static String getName(Object value) {
		if (value instanceof Long) {
			if(value.toString().length() < 3) {
				return "";
			}
			int type = Integer.parseInt(value.toString().substring(0, 3));
			return getNameByType(type);
		}
		return "";
	}

	/**
	 * Any type above 200 returns R1: the first constant, M1, never has such a type, so the range
	 * check fires on the first iteration. Types 100 to 120 return their own constant. Types 121 to
	 * 200 and anything below 100 fall through to null.
	 */
	public static OlapSourceEnum getSourceEnumByType(int type) {
		OlapSourceEnum[] ft = OlapSourceEnum.values();
		for (OlapSourceEnum t : ft) {
			if (type == t.getType()) {
				return t;
			}
			if(type > 200) {
				return R1;
			}
		}
		return null;
	}
}

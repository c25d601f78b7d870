package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * Data types of members (the "datatype" code they store), which decide how a cell's value is kept.
 */
public enum DataTypeEnum {

    /**
     * Stored codes run "0" to "6", e.g. "3" is TXT. AccountDataTypeEnum reuses 4 and 6 as ints.
     */
    DEFAULT("0", new MultiLangEnumBridge("默认", "DataTypeEnum_0", "fi-bcm-common")),
    CURRENCY("1", new MultiLangEnumBridge("货币", "DataTypeEnum_1", "fi-bcm-common")),
    UNCURRENCY("2", new MultiLangEnumBridge("数值", "DataTypeEnum_2", "fi-bcm-common")),
    TXT("3", new MultiLangEnumBridge("文本", "DataTypeEnum_3", "fi-bcm-common")),
    DATETP("4", new MultiLangEnumBridge("日期", "DataTypeEnum_4", "fi-bcm-common")),
    PROPORTION("5", new MultiLangEnumBridge("比例", "DataTypeEnum_5", "fi-bcm-common")),
    ENUMTP("6", new MultiLangEnumBridge("枚举", "DataTypeEnum_6", "fi-bcm-common"));

    /**
     * Preset dimensions whose members carry a data type (user-defined dimensions carry one too).
     */
    private static final List<String> DATA_TYPE_PRESET_DIMS = Arrays.asList(DimEntityNumEnum.ACCOUNT.getNumber(),
            DimEntityNumEnum.INTERCOMPANY.getNumber(), DimEntityNumEnum.PROCESS.getNumber(),
            DimEntityNumEnum.AUDITTRIAL.getNumber(), DimEntityNumEnum.MYCOMPANY.getNumber());

    public final String index;
    private final MultiLangEnumBridge bridge;

    DataTypeEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * The type of that code, null for none.
     */
    public static DataTypeEnum valueOfBy(String index) {
        // Exact text match. Null or unknown codes give null, so callers must check the result.
        for (DataTypeEnum type : values()) {
            if (type.index.equals(index)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The preset dimensions of the model whose members carry a data type, the first deciding a cell's
     * type; every model has them.
     */
    public static List<String> getDataTypePerSetDims(Long modelId) {
        // modelId is not used: every caller gets the same shared list. It is fixed-size, so add or
        // remove throws, and set would change it for everyone.
        return DATA_TYPE_PRESET_DIMS;
    }
}

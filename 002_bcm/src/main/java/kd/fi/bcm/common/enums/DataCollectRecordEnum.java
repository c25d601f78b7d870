/*
 * Execution states of a data collection record, each with a char index from '1' to '6' and a
 * display label from the fi-bcm-common bundle. getEnumByIndex maps a string index back to a
 * constant, defaulting to TOEXCUTE, and getValue returns the label.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DataCollectRecordEnum {

    TOEXCUTE(getTOEXCUTE(), '1'),
    EXCUTING(getEXCUTING(), '2'),
    EXECUTED(getEXECUTED(), '3'),
    BREAK(getBREAK(), '4'),
    READY(getREADY(), '5'),
    WEAVING(getWEAVING(), '6')//编制中
    ;

    /**
     * Label resolved once at class initialisation; getValue reloads it per call for every state
     * except BREAK.
     */
    public final String value;
    public final char index;

    DataCollectRecordEnum(String value, char index) {
        this.value = value;
        this.index = index;
    }

    public String getValue() {
        // BREAK ('4') has no case here, so it returns the label stored at class initialisation
        // rather than a freshly loaded one.
        switch (index) {
            case '1':
                return ResManager.loadKDString("未执行", "DataCollectRecordEnum_0", "fi-bcm-common");
            case '2':
                return ResManager.loadKDString("执行中", "DataCollectRecordEnum_1", "fi-bcm-common");
            case '3':
                return ResManager.loadKDString("已完成", "DataCollectRecordEnum_2", "fi-bcm-common");
            case '5':
                return ResManager.loadKDString("准备执行", "DataCollectRecordEnum_4", "fi-bcm-common");
            case '6':
                return ResManager.loadKDString("编制中", "DataCollectRecordEnum_6", "fi-bcm-common");
        }
        return value;
    }

    public static DataCollectRecordEnum getEnumByIndex(String index) {
        for (DataCollectRecordEnum collectRecordEnum : DataCollectRecordEnum.values()) {
            // The char is turned into a one-character string before comparing, so "3" matches
            // EXECUTED, while null, "" or "7" match nothing and return TOEXCUTE.
            if ((String.valueOf(collectRecordEnum.index)).equals(index)) {
                return collectRecordEnum;
            }
        }
        return DataCollectRecordEnum.TOEXCUTE;
    }

    @Deprecated
    public int getIndex() {
        // Returns the char widened to int, i.e. its character code: TOEXCUTE gives 49, not 1.
        return index;
    }

    private static String getTOEXCUTE() {
        return ResManager.loadKDString("未执行", "DataCollectRecordEnum_0", "fi-bcm-common");
    }

    private static String getEXCUTING() {
        return ResManager.loadKDString("执行中", "DataCollectRecordEnum_1", "fi-bcm-common");
    }

    private static String getEXECUTED() {
        return ResManager.loadKDString("已完成", "DataCollectRecordEnum_2", "fi-bcm-common");
    }

    private static String getBREAK() {
        return ResManager.loadKDString("系统中断", "DataCollectRecordEnum_3", "fi-bcm-common");
    }

    private static String getREADY() {
        return ResManager.loadKDString("准备执行", "DataCollectRecordEnum_4", "fi-bcm-common");
    }

    private static String getWEAVING() {
        return ResManager.loadKDString("编制中", "DataCollectRecordEnum_6", "fi-bcm-common");
    }
}

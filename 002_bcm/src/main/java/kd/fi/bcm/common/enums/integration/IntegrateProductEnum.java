/*
 * Holds the bcm_isproduct number of each integration product, and getNumber returns it unchanged.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 集成产品（bcm_isproduct 的编码）：方案的来源系统或目标系统。
 */
public enum IntegrateProductEnum {

    /** 总账（新总账）科目余额 */
    NGACC_CProduct("NGACC_C"),
    /** 拓展维数据 */
    XExtendProduct("XExtend");

    private final String number;

    IntegrateProductEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

/*
 * Maps dimension mapping types to their stored text codes. The codes skip "2", which no constant
 * here has.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 维度映射类型（mappedtype of bcm_isdimmap）。
 */
public enum DimMappTypeEnum {

    /** 简单映射：编码为“目标维度-源字段1,源字段2” */
    SIMPLE("1"),
    /** 组合映射 */
    COMBO("3"),
    /** 特殊映射 */
    SPECIAL("4");

    private final String code;

    DimMappTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

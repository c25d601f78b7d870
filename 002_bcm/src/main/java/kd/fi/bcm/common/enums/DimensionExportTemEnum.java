/*
 * Maps each dimension's member-tree entity name to the import template number and business object
 * used when exporting that dimension's tree. Callers find a constant by its tree entity name
 * through the static finder, then read the template number or business object from the returned
 * constant. Every constant carries three strings fixed at declaration.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * @description：维度树导出实体参数枚举
 * @title: DimensionExportTemEnum
 */
public enum DimensionExportTemEnum {

    /**
     * 实体
     */
    E_ENTITY("bcm_entitymembertree", "bcm_entitymemberimp_IMPT_S", "bcm_entitymemberimp"),

    /**
     * 科目
     */
    E_ACCOUNT("bcm_accountmembertree", "bcm_accountmemberimp_IMPT_S", "bcm_accountmemberimp"),

    /**
     * 场景
     */
    E_SCENARIO("bcm_scenemembertree", "bcm_scenememberimp_IMPT_S", "bcm_scenememberimp"),

    /**
     * 年度
     */
    E_YEAR("bcm_fymembertree", "bcm_fymemberimp_IMPT_S", "bcm_fymemberimp"),

    /**
     * 期间
     */
    E_PERIOD("bcm_periodmembertree", "bcm_periodmemberimp_IMPT_S", "bcm_periodmemberimp"),

    /**
     * 流程
     */
    E_PROCESS("bcm_processmembertree", "bcm_processmemberimp_IMPT_S", "bcm_processmemberimp"),

    /**
     * 币种
     */
    E_CURRENCY("bcm_currencymembertree", "bcm_currencymemberimp_IMPT_S", "bcm_currencymemberimp"),

    /**
     * 审计跟踪
     */
    E_AUDITTRAIL("bcm_audittrialmembertree", "bcm_audittrialmemberimp_IMPT_S", "bcm_audittrialmemberimp"),

    /**
     * 变动类型
     */
    E_CHANGETYPE("bcm_changetypemembertree", "bcm_changetypememberimp_IMPT_S", "bcm_changetypememberimp"),

    /**
     * 内部单位
     */
    E_ICENTITY("bcm_icmembertree", "bcm_icmemberimp_IMPT_S", "bcm_icmemberimp"),

    /**
     * 自定义成员
     */
    E_USERDEFINED("bcm_userdefinedmembertree", "bcm_userdefinedmemberimp_IMPT_S", "bcm_userdefinedmemberimp"),

    /**
     * 拓展维成员
     */
    E_EXTEND("bcm_structofextend", "bcm_extmemberimp_IMPT_S", "bcm_extmemberimp");


    /**
     * Tree entity name that the static finder matches against. Each constant's value is distinct,
     * so at most one constant matches.
     */
    String entityName;

    String tmpNumber;

    String bizObject;

    DimensionExportTemEnum(String entityName, String tmpNumber, String bizObject) {
        this.entityName = entityName;
        this.tmpNumber = tmpNumber;
        this.bizObject = bizObject;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTmpNumber() {
        return tmpNumber;
    }

    public String getBizObject() {
        return bizObject;
    }


    /**
     * Returns the whole constant rather than the template number. It scans values() in declaration
     * order and keeps the first whose entity name equals the argument; for example,
     * "bcm_fymembertree" gives E_YEAR. An unknown or null name yields an empty Optional, because
     * equals(null) is false.
     */
    public static Optional<DimensionExportTemEnum> getTmpNumberByEntityName(String entityName) {

        return Arrays.stream(DimensionExportTemEnum.values())
                .filter(x -> x.getEntityName().equals(entityName))
                .findFirst();

    }

}

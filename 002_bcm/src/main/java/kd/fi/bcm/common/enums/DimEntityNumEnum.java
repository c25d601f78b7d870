package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The member entity that stores each preset dimension of a model, by dimension number.
 */
public enum DimEntityNumEnum {
    ENTITY("Entity", "bcm_entitymembertree", "组织"),
    ACCOUNT("Account", "bcm_accountmembertree", "科目"),
    SCENARIO("Scenario", "bcm_scenemembertree", "情景"),
    YEAR("Year", "bcm_fymembertree", "财年"),
    PERIOD("Period", "bcm_periodmembertree", "期间"),
    CURRENCY("Currency", "bcm_currencymembertree", "币种"),
    PROCESS("Process", "bcm_processmembertree", "过程"),
    AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree", "审计线索"),
    INTERCOMPANY("InternalCompany", "bcm_icmembertree", "往来组织"),
    CHANGETYPE("ChangeType", "bcm_changetypemembertree", "变动类型"),
    MULTIGAAP("MultiGAAP", "bcm_multigaapmembertree", "多准则"),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree", "本方组织"),
    DATASORT("DataSort", "bcm_datasortmembertree", "数据分类"),
    /**
     * Every user-defined dimension keeps its members in one entity.
     */
    EXTENDS("", "bcm_userdefinedmembertree", "自定义维度");

    private final String number;
    private final String entityNum;
    private final String name;

    DimEntityNumEnum(String number, String entityNum, String name) {
        this.number = number;
        this.entityNum = entityNum;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /** The dimension's display name, e.g. "组织" for Entity. */
    public String getName() {
        // The resource key is built from ordinal(), e.g. "DimEntityNumEnum_1" for ACCOUNT.
        // Reordering or inserting constants changes which translation each one loads.
        return ResManager.loadKDString(name, "DimEntityNumEnum_" + ordinal(), "fi-bcm-common", new Object[0]);
    }

    public String getEntityNum() {
        return entityNum;
    }

    /**
     * A number that is no preset dimension is a user-defined one.
     */
    public static String getEntieyNumByNumber(String number) {
        for (DimEntityNumEnum e : values()) {
            // EXTENDS is skipped, so only preset numbers match here.
            if (e != EXTENDS && e.number.equals(number)) {
                return e.entityNum;
            }
        }
        // Unknown, empty and null numbers all end here, since equals(null) is false. All of them
        // map to the user-defined entity.
        return EXTENDS.entityNum;
    }

    /**
     * The user-defined entity gives null, since it holds several dimensions.
     */
    public static String getNumberByEntieyNum(String entityNum) {
        for (DimEntityNumEnum e : values()) {
            // EXTENDS is skipped so its empty number is never returned. A null entityNum matches
            // nothing and gives null.
            if (e != EXTENDS && e.entityNum.equals(entityNum)) {
                return e.number;
            }
        }
        return null;
    }

    /**
     * Whether the entity holds a dimension that consolidation merges along: process, audit trail
     * or change type.
     */
    public static boolean isMergeDim(String entityNum) {
        // Null or any other entity gives false.
        return PROCESS.entityNum.equals(entityNum) || AUDITTRIAL.entityNum.equals(entityNum)
                || CHANGETYPE.entityNum.equals(entityNum);
    }

    /**
     * The dimension number whose lower case is given, e.g. "Entity" for "entity"; null when none.
     */
    public static String getNumberByLowercaseNumber(String lowercaseNumber) {
        for (DimEntityNumEnum dim : values()) {
            // The empty check keeps "" from matching EXTENDS. Matching ignores case, so "ENTITY"
            // or "entity" both give "Entity".
            if (!dim.number.isEmpty() && dim.number.equalsIgnoreCase(lowercaseNumber)) {
                return dim.number;
            }
        }
        return null;
    }
}

/*
 * Lists the member properties shown for a member entity in an application, in display order.
 * getEnumBySign picks the entry whose sign and application both match. getShowlist hands out a
 * copy, so callers cannot change the shared array seen by later lookups.
 */
package kd.fi.bcm.common.enums;

/**
 * The member properties each application shows for the members of a dimension, by the member
 * entity (the sign) of the dimension.
 */
public enum DimShowPropertyEnum {

    /**
     * Besides the common columns, org members also show their currency.
     */
    Entity("bcm_entitymembertree", "cm", "number", "name", "parent.name", "storagetype", "aggoprt", "currency"),

    /**
     * Accounts add their debit/credit direction as the last column.
     */
    Account("bcm_accountmembertree", "cm", "number", "name", "parent.name", "storagetype", "aggoprt", "drcrdirect"),

    Scenario("bcm_scenemembertree", "cm", "number", "name", "parent.name", "storagetype", "aggoprt"),

    Year("bcm_fymembertree", "cm", "number", "name", "parent.name", "storagetype", "aggoprt"),

    Period("bcm_periodmembertree", "cm", "number", "name", "parent.name", "storagetype", "aggoprt"),

    Currency("bcm_currencymembertree", "cm", "number", "name", "parent.name", "storagetype", "aggoprt"),

    Process("bcm_processmembertree", "cm", "number", "name", "parent.name", "storagetype", "aggoprt"),

    AuditTrail("bcm_audittrialmembertree", "cm", "number", "name", "parent.name", "storagetype", "aggoprt"),

    ChangeType("bcm_changetypemembertree", "cm", "number", "name", "parent.name", "storagetype", "aggoprt"),

    InternalCompany("bcm_icmembertree", "cm", "number", "name", "parent.name", "storagetype", "aggoprt"),

    DataType("bcm_datatypemembertree", "cm", "number", "name", "parent.name", "storagetype", "aggoprt"),

    UserDefined("bcm_userdefinedmembertree", "cm", "number", "name", "parent.name", "storagetype", "aggoprt"),

    /**
     * The extension structure shows fieldmapped and datatype in place of storagetype and aggoprt.
     */
    ExtendDim("bcm_structofextend", "cm", "number", "name", "parent.name", "fieldmapped", "datatype");

    private final String sign;
    private final String appId;
    private final String[] showlist;

    /**
     * The arguments after appId are gathered as varargs into the array kept in showlist.
     */
    DimShowPropertyEnum(String sign, String appId, String... showlist) {
        this.sign = sign;
        this.appId = appId;
        this.showlist = showlist;
    }

    public String getSign() {
        return sign;
    }

    public String getAppId() {
        return appId;
    }

    /** The shown properties, in the order shown. */
    public String[] getShowlist() {
        return showlist.clone();
    }

    /** The show list of the member entity in the application; null when there is none. */
    public static DimShowPropertyEnum getEnumBySign(String sign, String appId) {
        // Every entry uses "cm", so any other appId gives null. A sign without an entry, such as
        // bcm_datasortmembertree, also gives null.
        for (DimShowPropertyEnum e : values()) {
            if (e.sign.equals(sign) && e.appId.equals(appId)) {
                return e;
            }
        }
        return null;
    }
}

package kd.fi.bcm.business.export;

import java.util.HashMap;
import java.util.Map;

/**
 * The effective-combination columns of a member export: a dimension's short number, the column
 * (field) that holds its range combination and the dimension's name in the header.
 */
public enum EffectiveDimensionEnum {
    /**
     * The arguments are the short number, the column field, the header name and the type. Every
     * column has type "dimension".
     */
    CT("CT", "effectivecombinationct", "ChangeType", "dimension"),
    DS("DS", "effectivecombinationds", "DataSort", "dimension"),
    AT("AT", "effectivecombinationat", "AuditTrail", "dimension"),
    IC("IC", "effectivecombinationic", "InternalCompany", "dimension"),
    MG("MG", "effectivecombinationmg", "MultiGAAP", "dimension"),
    A("A", "effectivecombinationa", "Account", "dimension"),
    P("P", "effectivecombinationp", "Process", "dimension"),
    C1("C1", "effectivecombinationc1", "C1", "dimension"),
    C2("C2", "effectivecombinationc2", "C2", "dimension"),
    C3("C3", "effectivecombinationc3", "C3", "dimension"),
    C4("C4", "effectivecombinationc4", "C4", "dimension"),
    C5("C5", "effectivecombinationc5", "C5", "dimension"),
    C6("C6", "effectivecombinationc6", "C6", "dimension");

    private final String shortNumber;
    private final String field;
    private final String dimName;
    /**
     * Selects the columns that getAllEnumMap returns.
     */
    private final String type;

    EffectiveDimensionEnum(String shortNumber, String field, String dimName, String type) {
        this.shortNumber = shortNumber;
        this.field = field;
        this.dimName = dimName;
        this.type = type;
    }

    /**
     * setDimensionName matches this field against the key row of the head.
     */
    public String getField() {
        return field;
    }

    public String getDimName() {
        return dimName;
    }

    /**
     * Short number -> column field of the columns of the given type.
     */
    public static Map<String, String> getAllEnumMap(String type) {
        // An unknown type gives an empty map; the map does not keep enum order.
        Map<String, String> map = new HashMap<>(16);
        for (EffectiveDimensionEnum e : values()) {
            if (e.type.equals(type)) {
                map.put(e.shortNumber, e.field);
            }
        }
        return map;
    }
}

package kd.fi.bcm.common.enums.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Child options of system parameters (for example the business types a parameter switches on),
 * with their defaults.
 */
public enum ChildConfigEnum {
    WRITENOLEAF("CM045", "writenoleaf", "非明细成员可录入", "Data entry on non-leaf members", false);

    private final String configNumber;
    private final String businesstypevalue;
    private final String name;
    private final String description;
    private final boolean config;

    ChildConfigEnum(String configNumber, String businesstypevalue, String name, String description, boolean config) {
        this.configNumber = configNumber;
        this.businesstypevalue = businesstypevalue;
        this.name = name;
        this.description = description;
        this.config = config;
    }

    public String getConfigNumber() {
        return configNumber;
    }

    public String getBusinesstypevalue() {
        return businesstypevalue;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The default value of the option.
     */
    public boolean isConfig() {
        return config;
    }

    /**
     * The child options of a parameter, in order.
     */
    public static List<ChildConfigEnum> getValuesByConfigNumber(String configNumber) {
        // A new list on each call; it is empty, never null, for a parameter without child options.
        List<ChildConfigEnum> list = new ArrayList<>(4);
        for (ChildConfigEnum child : values()) {
            // configNumber is the constant's own field, so a null argument matches nothing instead
            // of throwing.
            if (child.configNumber.equals(configNumber)) {
                list.add(child);
            }
        }
        return list;
    }

    /**
     * The option of a parameter by its business type value (case ignored), or null.
     */
    public static ChildConfigEnum getSingleValueByConfigNumber(String configNumber, String businesstypevalue) {
        // Scans only the options of that parameter, so the same business type under another
        // parameter is never returned.
        for (ChildConfigEnum child : getValuesByConfigNumber(configNumber)) {
            // The constant's value is the receiver, so a null argument matches nothing;
            // "WRITENOLEAF" still finds writenoleaf.
            if (child.businesstypevalue.equalsIgnoreCase(businesstypevalue)) {
                return child;
            }
        }
        return null;
    }
}

package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Where an adjustment entry row comes from (its "entrysource"). Linkage rows are created by a
 * linkage from another adjustment and are left out where only own rows count.
 */
public enum EntrySourceEnum {
    MANUAL(1, false),
    LINKAGE(2, true),
    SHARE(3, false),
    CHECKLINKAGECREATE(4, true),
    CHECKAUTOCREATE(5, false),
    AUTOLINKAGE(6, true);

    private final int value;
    private final boolean link;

    EntrySourceEnum(int value, boolean link) {
        this.value = value;
        this.link = link;
    }

    public int getValue() {
        return value;
    }

    public static List<Integer> getLinkList() {
        // The capacity fits the three link kinds; more kinds only make the list grow.
        List<Integer> list = new ArrayList<>(3);
        for (EntrySourceEnum e : values()) {
            // The link flag alone decides membership: currently 2, 4 and 6.
            if (e.link) {
                list.add(e.value);
            }
        }
        return list;
    }

    public static List<String> getLinkListToString() {
        // The same values as text, e.g. "2", "4", "6", for fields stored as strings.
        return getLinkList().stream().map(String::valueOf).collect(Collectors.toList());
    }
}

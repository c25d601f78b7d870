package kd.fi.bcm.common.enums.integration;

/**
 * 映射结果优先级：when several mapping entries match one source member, the result of the entry with
 * the highest value wins; an exact member beats a member set, a range, a like pattern and "*".
 */
public enum ValueItemPriorityEnum {

    /**
     * The higher value wins: HIGH 5 beats IN 4, which in turn beats BETWEEN 3.
     */
    HIGH(5),
    IN(4),
    BETWEEN(3),
    LIKE(2),
    LOW(1);

    private final int value;

    ValueItemPriorityEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

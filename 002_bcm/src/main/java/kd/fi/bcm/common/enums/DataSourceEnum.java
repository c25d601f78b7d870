package kd.fi.bcm.common.enums;

/**
 * 科目/审计线索成员的数据来源
 */
public enum DataSourceEnum {
    REPORTENTRY(1), // 报表录入
    CSTE(2); // 合并

    private final int index;

    DataSourceEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The index as the member entities store it, e.g. "1" for REPORTENTRY.
     */
    public String getOIndex() {
        // Entities store text, so compare stored values with this, not with getIndex().
        return String.valueOf(index);
    }
}

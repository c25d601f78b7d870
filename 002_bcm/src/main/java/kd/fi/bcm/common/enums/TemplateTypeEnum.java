package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Type of a report template (the "templatetype" field of bcm_templateentity, stored as text).
 */
public enum TemplateTypeEnum {

    /** 普通报表模板 */
    COMMON(1),
    /** MSN模板 */
    MSN(2),
    /** 其他底稿模板 */
    OTHERWP(3);

    private final int type;

    TemplateTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * The stored values of the ordinary report templates, for a "templatetype in" filter.
     */
    public static List<String> getCommonTemplateType() {
        // A new one-element list on each call; the code becomes text because templatetype is
        // stored as text, so COMMON gives ["1"], never the number 1.
        List<String> types = new ArrayList<>(1);
        types.add(String.valueOf(COMMON.getType()));
        return types;
    }
}

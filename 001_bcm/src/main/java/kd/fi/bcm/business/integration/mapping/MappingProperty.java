package kd.fi.bcm.business.integration.mapping;

/**
 * 映射属性：一对来源/目标产品之间由组合映射覆盖的维度。
 */
class MappingProperty {

    private final String[][] combinemappings;

    MappingProperty(String[][] combinemappings) {
        this.combinemappings = combinemappings;
    }

    /** Row 0: the target dimension numbers a combined mapping covers; row 1: their source dimensions. Empty when there is none. */
    String[][] getCombinemappings() {
        return combinemappings;
    }
}

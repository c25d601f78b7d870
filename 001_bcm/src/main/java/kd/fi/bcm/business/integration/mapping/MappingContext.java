/*
 * Reads the scheme's source and target product numbers once, in the constructor, and keeps them as
 * products; later calls read no data.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 映射上下文：方案的来源产品与目标产品。
 */
class MappingContext {

    private final IntegrateProduct source;
    private final IntegrateProduct target;

    MappingContext(DynamicObject schemeDyn) {
        // Only the key of schemeDyn is used; the scheme is loaded again so the product numbers are
        // read whatever fields schemeDyn carries.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeDyn.getPkValue(), "bcm_isscheme");
        this.source = new IntegrateProduct(scheme.getString("issrc.number"));
        this.target = new IntegrateProduct(scheme.getString("istarg.number"));
    }

    /** Whether the data comes from the consolidation model itself. */
    boolean isSrcNg() {
        return source.isNg();
    }

    IProduct getSource() {
        return source;
    }

    IProduct getTarget() {
        return target;
    }
}

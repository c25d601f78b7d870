package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 维度映射的读取。
 */
public class MappingService {

    /** The dimension mappings (bcm_isdimmap) the filters select, with their source and target entries, in sequence. */
    public static DynamicObject[] queryDimmapping(QFilter[] filters) {
        return BusinessDataServiceHelper.load("bcm_isdimmap",
                "scheme,sequence,mappedtype,isdimmapsrcentry,isdimmaptargentry", filters, "sequence");
    }
}

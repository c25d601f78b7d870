/*
 * Names the targets of logged cube operations for the IOlapOpTarget logging contract. Each
 * constant pairs a form entity number, which serves as its code, with a description that is
 * localized each time it is read.
 */
package kd.fi.bcm.common.enums.log;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.log.IOlapOpTarget;

/**
 * What a logged cube operation worked on, by the entity of the form it came from.
 */
public enum OlapOpTargetEnum implements IOlapOpTarget {
    REPORT("bcm_reportentity", "报表", "OlapOpTargetEnum_0"),
    ADJUST("bcm_rptadjust", "调整分录", "OlapOpTargetEnum_1"),
    TEMPLATE("bcm_templateentity", "报表模板", "OlapOpTargetEnum_2");

    private final String code;
    private final String desc;
    private final String resourceId;

    OlapOpTargetEnum(String code, String desc, String resourceId) {
        this.code = code;
        this.desc = desc;
        this.resourceId = resourceId;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDesc() {
        // The text is resolved on every call rather than stored, with desc passed as the default
        // text under resourceId.
        return ResManager.loadKDString(desc, resourceId, "fi-bcm-common", new Object[0]);
    }
}

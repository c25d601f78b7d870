package kd.fi.bcm.business.integration.di.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 服务流：导入前把来源数据取进方案的中间表（extendstable）。
 */
public class DIServiceFlowService {

    private final DynamicObject scheme;
    private final Map<String, List<DimMappingFilter>> filterMap;
    private final String serviceParam;

    public DIServiceFlowService(DynamicObject scheme, Map<String, List<DimMappingFilter>> filterMap, String serviceParam) {
        this.scheme = scheme;
        this.filterMap = filterMap;
        this.serviceParam = serviceParam;
    }

    /**
     * Runs the scheme's service flow and gives the time it took as text. A scheme without a service
     * flow reads the mid table as it stands, so nothing runs and the text is empty; the service-flow
     * platform is not part of this installation, so a scheme that names a flow is refused.
     */
    public String callServiceFlow() {
        String flow = scheme.getString("serviceflow");
        // A null or empty flow name runs nothing and reports an empty time.
        if (StringUtils.isEmpty(flow)) {
            return "";
        }
        // The flow name fills the %s of the localized message.
        throw new KDBizException(String.format(ResManager.loadKDString("服务流%s不可用。", "DIServiceFlowService_0",
                "fi-bcm-business"), flow));
    }
}

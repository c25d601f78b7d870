/*
 * Adapts the inherited audit-log list to this application by supplying operation-target and
 * operation-type descriptions, a custom Elasticsearch condition builder and the trace service. A
 * target code resolves first from a fixed table of custom targets, then from the display name of
 * the entity with that code, remembered per plugin instance, and falls back to the code itself. An
 * operation type with no inherited description falls back to the type derived from the form id,
 * then to the business-rule description.
 */
package kd.fi.bcm.formplugin.logmanage;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.CommonOlapLogListFunction;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.log.trace.TraceOpLogService;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.formplugin.log.OlapLogListPlugin;
import kd.fi.bcm.business.log.AuditLogESHelper;
import kd.fi.bcm.common.auditlog.LogESHelper;
import kd.fi.bcm.common.enums.log.OlapOpTargetEnum;
import kd.fi.bcm.common.enums.log.OlapOpTypeEnum;

import org.elasticsearch.index.query.BoolQueryBuilder;

public class BcmAuditLogEntryPlugin extends OlapLogListPlugin {

    /**
     * Created on the first metadata lookup and kept for this plugin instance, mapping target codes
     * to display names.
     */
    private Map<String, String> entityMap = null;

    /**
     * Fixed descriptions for target codes that are not entity ids; each bridge loads its localized
     * text again on every call.
     */
    private static Map<String, MultiLangEnumBridge> CustomOpTargetMap = new HashMap() {
        {
            put("custoc_epm", new MultiLangEnumBridge(
                    "EPM客户端", "ExcelActionHelper_1", "fi-bcm-common"));
            put("bcm_exchangesysimport-bd_exrate_tree", new MultiLangEnumBridge(
                    "汇率管理", "ExchangeRateMaintainPlugin_21", "fi-bcm-common"));
        }
    };

    protected Map<String, String> getOpTargetList() {
        Map<String, String> opTargetList = new HashMap<>(16);
        // A new map is built on each call from every OlapOpTargetEnum constant, keyed by code.
        for (IOlapOpTarget value : OlapOpTargetEnum.values()) {
            opTargetList.put(value.getCode(), value.getDesc());
        }
        return opTargetList;
    }

    protected String getOpTargetDesc(Map<String, String> opTargetList, String optarget) {
        // A null or empty code is returned unchanged.
        if (StringUtils.isEmpty(optarget)) {
            return optarget;
        }
        MultiLangEnumBridge bridge = CustomOpTargetMap.get(optarget);
        if (null != bridge) {
            return bridge.loadKDString();
        }
        if (null == entityMap) {
            entityMap = Maps.newLinkedHashMapWithExpectedSize(100);
        }
        // A failed metadata lookup is logged and the code itself is cached as the name, and a type
        // with no display name also maps to its code, so each code reaches the metadata cache at
        // most once per instance.
        String entityName = entityMap.computeIfAbsent(optarget, f -> {
            try {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(f);
                if (type == null || type.getDisplayName() == null) {
                    return f;
                }
                return type.getDisplayName().getLocaleValue();

            } catch (Exception ex) {
                log.warn("parse-metadata-error", ex);
            }
            return f;
        });
        return entityName;
    }

    @Override
    protected String getOpTypeDesc(Map<String, String> opTypeMap, String optype, String formId) {
        String desc = super.getOpTypeDesc(opTypeMap, optype, formId);
        // Only when the inherited lookup gives nothing and a form id is present: the operate type
        // derived from the form id is looked up, defaulting to the BIZ_RULE description.
        if (StringUtils.isEmpty(desc) && StringUtils.isNotEmpty(formId)) {
            desc = opTypeMap.getOrDefault(LogESHelper.getOperateType(formId),
                    opTypeMap.get(OlapOpTypeEnum.BIZ_RULE.getCode()));
        }
        return desc;
    }

    protected IOlapLogListFunction getCustomFunction() {
        return new BcmOlapLogListFunction();
    }

    static class BcmOlapLogListFunction extends CommonOlapLogListFunction {

        @Override
        public void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam) {
            // Ordinary queries keep the inherited operation-type condition; history queries are
            // filtered by the parameter's transaction tag instead.
            if (!queryParam.isHistory()) {
                super.buildOperateType(conditionBuilder, queryParam);
            } else {
                AuditLogESHelper.buildTransactionTag(conditionBuilder, queryParam.getTransactionTag());
            }
        }
    }

    protected TraceOpLogService getTraceOpLogService() {
        return BcmTraceOpLogService.getInstance();
    }
}

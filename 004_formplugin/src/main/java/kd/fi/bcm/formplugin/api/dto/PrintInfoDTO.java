/*
 * Holds one item to print: an organization and a template, plus a report id and the report's data
 * object when the item is a report. The save-by-dimension and float flags are not part of the
 * constructors and are set afterwards.
 */
package kd.fi.bcm.formplugin.api.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 打印对象：组织+模板，有报表时带报表id及报表数据，否则为模板
 */
public class PrintInfoDTO {
    private static final String SEPARATOR = "_";
    private Long orgId;
    private Long templateId;
    /**
     * A primitive value, so an item with no report carries 0 rather than null.
     */
    private long reportId;
    private boolean isReport;
    private DynamicObject dynamicObject;
    private boolean isSaveByDim;
    private boolean isFloat;

    public PrintInfoDTO(Long orgId, Long templateId, long reportId, boolean isReport, DynamicObject dynamicObject) {
        this.orgId = orgId;
        this.templateId = templateId;
        this.reportId = reportId;
        this.isReport = isReport;
        this.dynamicObject = dynamicObject;
    }

    /**
     * With no report id, 0 is used, so the key ends in "_0".
     */
    public PrintInfoDTO(Long orgId, Long templateId, boolean isReport, DynamicObject dynamicObject) {
        this(orgId, templateId, 0L, isReport, dynamicObject);
    }

    /** 组织_模板_报表（无报表时为0），与导出Excel时的结果键一致 */
    public String getKey() {
        // For example, org 5 and template 7 with no report give "5_7_0"; a null org or template id
        // prints as "null".
        return orgId + SEPARATOR + templateId + SEPARATOR + reportId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public boolean isReport() {
        return isReport;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public boolean isSaveByDim() {
        return isSaveByDim;
    }

    public void setIsSaveByDim(boolean isSaveByDim) {
        this.isSaveByDim = isSaveByDim;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }
}

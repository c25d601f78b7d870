/*
 * Loads the template's base information and its merge fields once, from the parameters' model and
 * template id, and keeps them with the parameters for the merge service to read. Construction
 * throws a business exception when no template is found, so every built context holds a non-null
 * template.
 */
package kd.fi.bcm.business.innertrade.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;

/**
 * What one intercompany merge reads once: the parameters, the template and its merge fields.
 */
public class IntrMergeContext {

    private final IntrMergeParam param;
    private final DynamicObject template;
    private final List<IntrField> mergeFieldList;

    public IntrMergeContext(IntrMergeParam param) {
        this.param = param;
        // The template is looked up by the model's id (p1) and the template id.
        this.template = IntrTemplateHelper.getTemplateInfo(param.getModel().p1, param.getTemplateId());
        if (template == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到模板：%s。", "IntrMergeContext_0",
                    "fi-bcm-business", new Object[0]), param.getTemplateId()));
        }
        // Runs after the template check, so an unknown template never reaches this query.
        this.mergeFieldList = QueryIntrDataHelper.queryMergeFieldsForMerge(param.getTemplateId());
    }

    public IntrMergeParam getParam() {
        return param;
    }

    /** The template's base information (IntrTemplateHelper.BASE_INFO). */
    public DynamicObject getTemplate() {
        return template;
    }

    public List<IntrField> getMergeFieldList() {
        return mergeFieldList;
    }
}

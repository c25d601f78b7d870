/*
 * Creates default allocation rows that link a model's preset templates to its preset business
 * rules and saves them in one batch. The template and rule number lists are chosen by application
 * type, then the model's matching templates and rules are queried, and an empty result for either
 * throws. Each template becomes one bcm_brallocateentity row whose rule is found by mapping the
 * template number to a rule number and scanning the loaded rules. Existing allocation rows are not
 * read, so each call that passes the parameter check saves a new set.
 */
package kd.fi.bcm.business.bizrule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 预置业务规则分配模板定义逻辑
 */
public class BizRuleAllocateServiceHelper {

    /**
     * Template numbers and rule numbers line up by array position; the switch below pairs them.
     */
    private static final String[] TempNumbers_RPT = {"BS", "CF", "PL", "BS_FORMULA_EXECUTE", "BS_FORMULA_UNEXECUTE", "CF_FORMULA", "PL_FORMULA_EXECUTE", "PL_FORMULA_UNEXECUTE"};
    private static final String[] BizruleNumbers_RPT = {"PresetRule01", "PresetRule02", "PresetRule03", "PresetRule04", "PresetRule05", "PresetRule06", "PresetRule07", "PresetRule08"};
    /**
     * The non-RPT arrays are the first three entries of the RPT arrays, so other application types
     * only get the BS, CF and PL pairs.
     */
    private static final String[] TempNumbers_NOT_RPT = {"BS", "CF", "PL"};
    private static final String[] BizruleNumbers_NOT_RPT = {"PresetRule01", "PresetRule02", "PresetRule03"};

    /**
     * 预设默认分录
     */
    public static void preDefaultRecord(DynamicObject model, ApplicationTypeEnum app) {
        // 参数 CM006 开启时不做预设
        if (ConfigServiceHelper.getBoolParam(model.getLong("id"), "CM006")) {
            return;
        }
        long modelId = model.getLong("id");
        String[] tempNumbers;
        String[] bizruleNumbers;
        // Any type other than RPT, null included, takes the shorter lists.
        if (app == ApplicationTypeEnum.RPT) {
            tempNumbers = TempNumbers_RPT;
            bizruleNumbers = BizruleNumbers_RPT;
        } else {
            tempNumbers = TempNumbers_NOT_RPT;
            bizruleNumbers = BizruleNumbers_NOT_RPT;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter filter1 = new QFilter("number", "in", tempNumbers);
        QFilter filter2 = new QFilter("number", "in", bizruleNumbers);
        // Only templates whose numbers are in tempNumbers come back, so a model missing some
        // presets just gets fewer rows; only an entirely empty result throws.
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id, number", new QFilter[] {filter, filter1});
        if (templates == null || templates.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("无预置模板。", "BizRuleAllocateServiceHelper_0", "fi-bcm-business"));
        }
        // A partial rule result is accepted; a template whose rule is absent is saved without a
        // bizrule value.
        DynamicObjectCollection bizrules = QueryServiceHelper.query("bcm_bizruleentity", "id, number", new QFilter[] {filter, filter2});
        if (bizrules == null || bizrules.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("无预置的业务规则。", "BizRuleAllocateServiceHelper_1", "fi-bcm-business"));
        }
        // One row per returned template, so every slot is filled before the save.
        DynamicObject objs[] = new DynamicObject[templates.size()];
        for (int i = 0; i < templates.size(); i++) {
            objs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brallocateentity");
            objs[i].set("template", ((DynamicObject) templates.get(i)).getLong("id"));
            String tempNumber = ((DynamicObject) templates.get(i)).getString("number");
            // Pairs by position in the RPT arrays: template "CF_FORMULA" at index 5 gives
            // "PresetRule06" at index 5. The default branch leaves bizrule unset.
            switch (tempNumber) {
            case "BS":
                setBizRuleId("PresetRule01", objs[i], bizrules);
                break;
            case "CF":
                setBizRuleId("PresetRule02", objs[i], bizrules);
                break;
            case "PL":
                setBizRuleId("PresetRule03", objs[i], bizrules);
                break;
            case "BS_FORMULA_EXECUTE":
                setBizRuleId("PresetRule04", objs[i], bizrules);
                break;
            case "BS_FORMULA_UNEXECUTE":
                setBizRuleId("PresetRule05", objs[i], bizrules);
                break;
            case "CF_FORMULA":
                setBizRuleId("PresetRule06", objs[i], bizrules);
                break;
            case "PL_FORMULA_EXECUTE":
                setBizRuleId("PresetRule07", objs[i], bizrules);
                break;
            case "PL_FORMULA_UNEXECUTE":
                setBizRuleId("PresetRule08", objs[i], bizrules);
                break;
            default:
                break;
            }
            objs[i].set("model", model.getLong("id"));
            objs[i].set("execseq", 1);
            objs[i].set("execwhenopen", 0);
            objs[i].set("execwhensave", 1);
            // Read inside the loop, so rows may get slightly different timestamps.
            String userId = RequestContext.get().getUserId();
            long currentTime = System.currentTimeMillis();
            objs[i].set("creator", userId);
            objs[i].set("createdate", currentTime);
            objs[i].set("modifier", userId);
            objs[i].set("modifydate", currentTime);
        }
        // Runs only after both query checks passed, so nothing is written when either throws.
        SaveServiceHelper.save(objs);
    }

    /**
     * 设置业务规则Id
     */
    private static void setBizRuleId(String number, DynamicObject obj, DynamicObjectCollection bizrules) {
        // Does not stop at the first match, so if two loaded rules share a number the later id
        // wins; with no match obj stays unchanged.
        for (DynamicObject bizrule : bizrules) {
            if (number.equals(bizrule.getString("number")))
                obj.set("bizrule", bizrule.getLong("id"));
        }
    }
}

/*
 * Validates a workbench button click before its action runs, throwing a KDBizException with a
 * localized message at the first rule that fails; passing means no exception is thrown. The
 * constructor fixes the button, the WorkBenchContext and the application type, and every check
 * reads only these. The context supplies the model, scenario, fiscal year, period, selected org,
 * currency and current report tab. doInternalCheck is the entry point: outside the workbench it
 * first runs doExternalCheck, then for data-modifying buttons it runs the submit-status,
 * report-status and template checks. doExternalCheck covers org permission, application type,
 * black/white list, backend parameter and merge-node shape, and for data-modifying buttons also
 * write permission, period status, submit status and org validity.
 */
package kd.fi.bcm.formplugin.report.workBench;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.access.DataFlowControlStatusAccess;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class CheckBeforeItemClickService
{
    /**
     * The button being validated; it may be null, in which case the entry methods stop before any
     * button-specific check.
     */
    private WorkBenchButtonEnum buttonEnum;
    private WorkBenchContext context;
    private ApplicationTypeEnum applicationTypeEnum;

    public CheckBeforeItemClickService(WorkBenchButtonEnum buttonEnum, WorkBenchContext context, ApplicationTypeEnum applicationTypeEnum)
    {
        this.buttonEnum = buttonEnum;
        this.context = context;
        this.applicationTypeEnum = applicationTypeEnum;
    }

    /**
     * When isWorkBench is false, doExternalCheck can throw before any button check here. A null
     * button stops after the external checks. For data-modifying buttons the order is submit
     * status, report status, template, so the earliest failing rule decides the message.
     */
    public void doInternalCheck(boolean isWorkBench)
    {
        if (false == isWorkBench) {
            doExternalCheck();
        }
        if (buttonEnum == null) {
            return;
        }
        if (buttonEnum.isModifyData()) {
            doCheckECSubmitStatus();
            doCheckReportStatusController();
            doCheckTemplate();
        }
    }

    /**
     * 执行按钮前校验
     */
    public void doExternalCheck()
    {
        // This runs even when the button is null; a model manager always passes because
        // checkOrgMemberIsNoPerm returns false for them.
        if (this.checkOrgMemberIsNoPerm()) {
            throw new KDBizException(ResManager.loadKDString("用户无当前组织的权限。", "CheckBeforeItemClickService_0", "fi-bcm-formplugin", new Object[0]));
        }
        if (buttonEnum == null) {
            return;
        }

        doCheckAppType();
        doCheckBlackWhiteList();
        doCheckParamController();
        doCheckOrgMergeNode();

        // Only buttons flagged as modifying data go on to the write-permission, period, submit and
        // org-validity checks.
        if (buttonEnum.isModifyData()) {
            if (false == this.checkOrgMemberIsReadAndWrite()) {
                throw new KDBizException(ResManager.loadKDString("用户无当前组织的读写权限。", "CheckBeforeItemClickService_1", "fi-bcm-formplugin", new Object[0]));
            }
            doCheckPeriodManangerStatus();
            // Stage-back skips the submit-status check here; every other data-modifying button
            // runs it.
            if (WorkBenchButtonEnum.BTN_STAGEBACK != buttonEnum){
                doCheckECSubmitStatus();
            }
            doCheckEffectiveOrg();
        }
    }

    /**
     * 检查当前应用类型是否可执行
     **/
    public void doCheckAppType() {

        if (buttonEnum == null) {
            return;
        }
        // Only the two stage buttons and the three RPA buttons are refused, and only when the
        // application type is RPT; any other combination passes.
        switch (buttonEnum) {
            case BTN_STAGECOMMIT:
            case BTN_STAGEBACK:
            case BTN_RPADATAIMPORT:
            case BTN_START_RPA:
            case BTN_RPA_LOG:
                if (ApplicationTypeEnum.RPT == applicationTypeEnum){
                    throw new KDBizException(String.format(ResManager.loadKDString("%s:财务报表不可使用。","CheckBeforeItemClickService_12", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查当前按钮是否被黑白名单控制
     **/
    public void doCheckBlackWhiteList() {

        boolean isBreak = false;
        // The switch needs a non-null button, which doExternalCheck guarantees by returning early
        // on null. Each listed button maps to one feature code, and the button is blocked when
        // hasFeatureInCm returns true; unlisted buttons are never blocked.
        switch (buttonEnum){
            case BTN_RPADATAIMPORT:
                isBreak = BlackListUtils.hasFeatureInCm("CMMI");
                break;
            case BTN_CONVERT:
                isBreak = BlackListUtils.hasFeatureInCm("CMTra");
                break;
            case BTN_OPENEXCEL:
                isBreak = BlackListUtils.hasFeatureInCm("CMlist");
                break;
                default:
        }

        if (isBreak) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("黑名单、白名单控制【%1$s】，无法执行%2$s。", "CheckBeforeItemClickService_9", "fi-bcm-formplugin", new Object[0]), "isSupExtMerge", buttonEnum.getText()));
        }
    }

    /**
     * 检查当前按钮是否受参数控制
     **/
    public void doCheckParamController() {

        boolean isBreak = false;
        switch (buttonEnum){
            case BTN_MERGEEXT:
                // External merge is blocked when the global boolean parameter isSupExtMerge is
                // false; all other buttons pass this check.
                isBreak = !(ConfigServiceHelper.getGlobalBoolParam("isSupExtMerge"));
                break;
            default:
        }

        if (isBreak) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("后台参数控制【%1$s】，无法执行%2$s。", "CheckBeforeItemClickService_8", "fi-bcm-formplugin", new Object[0]), "isSupExtMerge", buttonEnum.getText()));
        }
    }

    /**
     * 校验当前按钮任务模板
     **/
    public void doCheckTemplate() {
        ReportTabInfo tabInfo = this.context.getTabInfo();
        if (tabInfo == null) {
            return;
        }

        // A read-only template blocks only data-modifying buttons; with no tab info there is
        // nothing to check.
        if (tabInfo.isOnlyRead() && buttonEnum.isModifyData()) {
            throw new KDBizException(String.format(ResManager.loadKDString("模板只读，无法执行%s。", "CheckBeforeItemClickService_10", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
        }
    }

    /**
     * 检查当前按钮是否适用于当前组织是否是合并节点
     **/
    public void doCheckOrgMergeNode() {

        IDNumberTreeNode node = this.context.getSelectOrgTreeNode();
        // The decision rests on isLeaf of the selected org node. RPA data import needs a leaf org,
        // while the three merge buttons need a non-leaf org; for example, BTN_MERGESUM on a leaf
        // org throws the detail-node error.
        switch (buttonEnum){
            case BTN_RPADATAIMPORT:
                if (node.isLeaf() == false) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前组织为合并节点，无法执行%s。", "CheckBeforeItemClickService_7", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
                }
                break;
            // 智能合并、外部合并、批量合并判断当前组织是否是合并节点
            case BTN_MERGEEXT:
            case BTN_MERGESUM:
            case BTN_BAT_MERGESUM:
                if (node.isLeaf()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前组织为明细节点，无法执行%s。", "CheckBeforeItemClickService_6", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
                }
                break;
            default:
        }
    }

    /**
     * 检查当前按钮是否适用于当前组织对应的报表状态
     **/
    public void doCheckReportStatusController() {
        ReportTabInfo tabInfo = this.context.getTabInfo();
        if (tabInfo == null) {
            return;
        }

        // 报表状态
        ReportStatusEnum statusEnum = ReportStatusEnum.UNWEAVE;
        // The status stays UNWEAVE when the tab has no report id or no bcm_reportentity row
        // matches. In that case an unsaved report never triggers the completed or committed rules
        // below.
        if (tabInfo.getReportId() != null) {
            DynamicObject object = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(tabInfo.getReportId()))});
            if (object != null) {
                statusEnum = ReportStatusEnum.getStatusEnumBy(object.getString("reportstatus"));
            }
        }

        switch (buttonEnum){
            case BTN_MERGESUM:
            case BTN_BAT_MERGESUM:
            case BTN_SAVE:
            case BTN_BATCH_SAVE:
            case BTN_DATACOLLECT:
            case BTN_BAT_DATACOLLECT:
            case BTN_ALLCLEAN:
            case BTN_BATALLCLEAN:
                // 已编制完成或已上报的报表不允许执行上述操作
                if (ReportStatusEnum.COMPLETE == statusEnum || ReportStatusEnum.COMMIT == statusEnum) {
                    throw new KDBizException(String.format(ResManager.loadKDString("报表已经编制完成或上报，无法执行%s。", "CheckBeforeItemClickService_5", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
                }
                break;
            case BTN_DELETE:
            case BTN_BAT_DELETE:
                // A delete is refused for a report without saved dimensions once it is COMPLETE or
                // COMMIT. A COMMIT report is also refused when OlapServiceHelper.checkMeasure
                // reports the lock field for the model, even if dimensions were saved.
                if (!tabInfo.isSaveDim() && (ReportStatusEnum.COMPLETE == statusEnum || ReportStatusEnum.COMMIT == statusEnum)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("编制完成或已上报的无维度报表，无法执行%s。", "CheckBeforeItemClickService_11", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
                }
                if (ReportStatusEnum.COMMIT == statusEnum && OlapServiceHelper.checkMeasure(this.context.getModelNum(), FacTabFieldDefEnum.FIELD_LOCK.getField())) {
                    throw new KDBizException(ResManager.loadKDString("已上报的报表不允许执行状态重置。", "ReportListPlugin_164", "fi-bcm-formplugin", new Object[0]));
                }
            default:
                break;
        }
    }

    /**
     * 检查当前组织成员是否拥有读写权限
     **/
    public boolean checkOrgMemberIsReadAndWrite(){

        // A model manager counts as having write permission without a lookup. Everyone else is
        // checked on the Entity dimension of the model for the context's base org.
        if (MemberPermHelper.isModelManager(this.context.getModelId())) {
            return Boolean.TRUE;
        }
        return PermissionServiceImpl.getInstance(this.context.getModelId())
                .hasWritePerm(MemberReader.getDimensionIdByNum(this.context.getModelId(), "Entity"),  this.context.getBaseOrg());
    }

    /**
     * 检查当前组织成员是否仅有读权限
     **/
    public boolean checkOrgMemberIsOnlyRead(){

        // Mirrors the write check, except that a model manager never counts as read-only.
        if (MemberPermHelper.isModelManager(this.context.getModelId())) {
            return Boolean.FALSE;
        }
        return PermissionServiceImpl.getInstance(this.context.getModelId())
                .hasReadPerm(MemberReader.getDimensionIdByNum(this.context.getModelId(), "Entity"), this.context.getBaseOrg());
    }


    /**
     * 检查当前组织成员是否无权限
     */
    public boolean checkOrgMemberIsNoPerm() {

        // A model manager never counts as lacking permission, so the first check in
        // doExternalCheck always passes for them.
        if (MemberPermHelper.isModelManager(this.context.getModelId())) {
            return Boolean.FALSE;
        }
        return PermissionServiceImpl.getInstance(this.context.getModelId())
                .hasNoPerm(MemberReader.getDimensionIdByNum(this.context.getModelId(), "Entity"), this.context.getBaseOrg());
    }

    /**
     * 控制当前组织是否有效
     **/
    public void doCheckEffectiveOrg() {

        // The parameter uses the fiscal-year number, not its id. The selected org is valid only if
        // filterEffectiveOrgByMergeStruct returns it as a key; an empty map, or one without that
        // id, throws the invalid-org error.
        FilterOrgStructParam param = new FilterOrgStructParam(this.context.getModelId(), this.context.getScenarioId(), this.context.getFyNum(), this.context.getPeriodId());
        Map<Long, String> filterEffectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, Collections.singleton(this.context.getSelectOrg()));
        if (!MapUtils.isEmpty(filterEffectiveOrgMap) && filterEffectiveOrgMap.containsKey(this.context.getSelectOrg())) {
            // 检测引用是否锁定
            boolean isQuoteLock = MergeControlHelper.isQuoteLocked(this.context.getModelId(), this.context.getScenarioId(), this.context.getFyId(), this.context.getPeriodId(), this.context.getSelectOrg());
            if (isQuoteLock) {
                throw new KDBizException(String.format(ResManager.loadKDString("版本化情景下，组织未执行版本化，不允许执行%s。","ReportListPlugin_73", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("当前组织不是有效组织，无法进行操作。","CheckBeforeItemClickService_4", "fi-bcm-formplugin", new Object[0]));
        }

    }

    public void doCheckPeriodManangerStatus() {

        IDNumberTreeNode treeNode = this.context.getSelectOrgTreeNode();

        // Enforced only when the model's boolean parameter CM012 is true. In that case the
        // selected org's datastatus for the scenario, year and period must pass checkPeriodStatus,
        // or the operation is refused.
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(this.context.getModelId()), "CM012") && !PeriodSettingHelper.checkPeriodStatus(this.context.getModelId(), treeNode.getNumber(), this.context.getScenarioId(), this.context.getFyId(), this.context.getPeriodId(), "datastatus")) {
            throw new KDBizException(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportListPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
    }

    public void doCheckECSubmitStatus() {

        // Blocks edits when a merge flow for the currently selected currency is already submitted.
        // Nothing is checked when the currency node is not found or the selected org has no
        // currency.
        IDNumberTreeNode node = this.context.getCurrencyTreeNode();
		if (node != IDNumberTreeNode.NotFoundTreeNode) {
			IDNumberTreeNode treeNode = this.context.getSelectOrgTreeNode();
			String number = node.getNumber();
			String orgCurrency = treeNode.getCurrency();
			if (orgCurrency == null) {
				return;
			}

			McStatus mcStatus = null;
			// DC and EC are resolved to a concrete currency. With a process this goes through
			// transOrgAndCurbyOrgId, keeping DC/EC when the pair's second value is empty; without
			// one it becomes the org's own currency. Example: EC, no process, org currency CNY
			// gives number CNY.
			if ("DC".equals(number) || "EC".equals(number)) {
				if (StringUtils.isNotEmpty(this.context.getProcess())) {
					Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(this.context.getModelId(), this.context.getSelectOrg(), this.context.getProcess(), number, this.context.getFyId(), this.context.getPeriodId());
					if (StringUtils.isNotEmpty(pair.p2)) {
						number = pair.p2;
					}
				}else {
				    number = orgCurrency;
                }
			}

			// When the resolved currency is the org's own currency, a submitted default-currency
			// flow blocks the button.
			if (orgCurrency.equals(number)) {
                mcStatus = DataFlowControlStatusAccess.getMcStatus(this.context.getModelId(), this.context.getSelectOrg(), this.context.getScenarioId(), this.context.getFyId(), this.context.getPeriodId());
                if (mcStatus.getFlow().isSubmit()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前组织报表的智能合并默认币流程已提交，不能执行%s。","CheckBeforeItemClickService_2", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
                }
            }

            // When the resolved currency equals the parent's currency, the translated-currency
            // flow (getPcFlow) is checked instead. The status is fetched once and reused if both
            // comparisons match. Example: org CNY, parent USD, number USD means only the
            // translated flow is checked.
            IDNumberTreeNode parent = treeNode.getParent();
            if (parent != IDNumberTreeNode.NotFoundTreeNode && StringUtils.isNotEmpty(parent.getCurrency())) {
                String parentCurrencyNum = parent.getCurrency();
                if (parentCurrencyNum.equals(number)) {
                    if (mcStatus == null) {
                        mcStatus = DataFlowControlStatusAccess.getMcStatus(this.context.getModelId(), this.context.getSelectOrg(), this.context.getScenarioId(), this.context.getFyId(), this.context.getPeriodId());
                    }
                    if (mcStatus.getPcFlow().isSubmit()) {
                        throw new KDBizException(String.format(ResManager.loadKDString("当前组织报表的智能合并折算币流程已提交，不能执行%s。","CheckBeforeItemClickService_3", "fi-bcm-formplugin", new Object[0]), buttonEnum.getText()));
                    }

                }
            }
        }

    }
}

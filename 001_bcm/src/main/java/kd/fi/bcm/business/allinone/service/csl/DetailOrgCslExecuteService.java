/*
 * Runs the smart-consolidation steps for one detail-owning org node: an optional calculation phase
 * (business rules, parent-child rules when contribution is on, then current-period or YDT data),
 * followed by extension-dimension conversion and currency conversion, each timed through
 * detailOrgLog. Calculation status is set to "Z" before the calculation and to "C" or "E" after
 * it. genRunScriptScope limits scripts to the context's year, period and scenario and the node's
 * consolidation currency.
 */
package kd.fi.bcm.business.allinone.service.csl;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @Description 明细归属组织执行
 */
public class DetailOrgCslExecuteService extends AbstractCslExecuteService {

    protected WatchLogger detailOrgLog = BcmLogFactory.getWatchLogInstance(DetailOrgCslExecuteService.class);

    public DetailOrgCslExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    /**
     * 智能合并执行方法
     */
    @Override
    protected void doExecuteService() {
        detailOrgLog.startWatch();
        // Step 1: 是否需要计算
        boolean needCalc = _ctx.isMergeAll() &&
                (_ctx.isForceExec() || !_ctx.isSkipEcRule() || (!_ctx.isForceExec() && !status.getCalculate().isSuccess()));
        // Calculation runs only when merging all, and then if forced, if EC rules are not skipped,
        // or if the last calculate status was not a success. Merge-all, not forced, rules skipped
        // and a prior success gives no calculation.
        if (needCalc) {
            try {
                updateCalculateStatus("Z", true);
                //  运行业务规则
                doCalcBizRule();
                // 开启贡献时执行父_子业务规则
                long modelId = _ctx.getModel().getId();
                // Contribution is a model-level parameter, read on each run.
                boolean isContribution = ConfigServiceHelper.getBoolParam(modelId, "isContribution");
                if (isContribution) {
                    WatchLoggerUtil.logTime(detailOrgLog, this::executeAdjAndElimBizRule,
                            String.format(ResManager.loadKDString("智能合并：组织[%s]执行父_子业务规则耗时",
                                    "DetailOrgCslExecuteService_2", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                }
                // Step 2: 生成当前期间和YDT数据
                WatchLoggerUtil.logTime(detailOrgLog, this::generateDataOfCurrPeriodOrYDT,
                        String.format(ResManager.loadKDString("智能合并：组织[%s]执行倒挤耗时",
                                "DetailOrgCslExecuteService_1", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                updateCalculateStatus("C", false);
            } catch (Exception e) {
                // A failure in any calculation step is logged, passed to collectLog and marked
                // "E"; it does not stop the conversion steps below.
                detailOrgLog.error(String.format(ResManager.loadKDString("智能合并：组织[%s]执行计算失败",
                    "DetailOrgCslExecuteService_6", "fi-bcm-business", new Object[0]), orgNode.getNumber()), e);
                collectLog(e);
                updateCalculateStatus("E", false);
            } finally {
                // needDoCvt is set after a calculation whether it succeeded or failed; when the
                // calculation is skipped it keeps its earlier value.
                needDoCvt = true;
            }
        }

        // Step 3: 拓展维折算
        WatchLoggerUtil.logTime(detailOrgLog, this::doExtDataConvert,
                String.format(ResManager.loadKDString("智能合并：组织[%s]执行拓展维折算耗时",
                        "DetailOrgCslExecuteService_5", "fi-bcm-business", new Object[0]), orgNode.getNumber()));

        // Step 4: 货币折算
        WatchLoggerUtil.logTime(detailOrgLog, this::doConvert,
                String.format(ResManager.loadKDString("智能合并：组织[%s]执行折算耗时",
                        "DetailOrgCslExecuteService_3", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
        // infoEnd reports the time since startWatch at the top, covering every step.
        detailOrgLog.infoEnd(String.format(ResManager.loadKDString("智能合并：组织[%s]执行[doExecuteService]总耗时",
                "DetailOrgCslExecuteService_4", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
    }

    @Override
    protected ScopeBuilder genRunScriptScope() {
        ScopeBuilder ss = new ScopeBuilder();
        ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
        ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        // The currency scope comes from the node's consolidation currency, not from the context.
        ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getCslCurrency());
        return ss;
    }
}

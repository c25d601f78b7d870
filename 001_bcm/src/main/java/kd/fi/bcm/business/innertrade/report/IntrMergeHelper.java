/*
 * Produces inner-trade working-paper tables for one entity and runs smart merge across the
 * templates that apply to it. generateData hands a context built from the parameters to
 * IntrMergeService for a full merge. caculateData only recalculates formulas over rows that
 * already exist. generate4SmartMerge picks templates through a filter chain and, for each one,
 * either reuses a manual report or regenerates, saves and submits an automatic one, calling one of
 * the other two methods. All three share one static watch logger, so each timed run starts with
 * startWatch and its info messages report elapsed segments.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.papertemplate.PaperTemplateRuleHelper;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.IntrRecordAddition;
import kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.YearPeriodFilter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.enums.innertrade.IntrRptGenTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateRuleTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless helper: every member is static, and the logger is the only shared field.
 */
public class IntrMergeHelper {

    /**
     * Shared by all methods here; startWatch must come before the info/infoEnd timing messages of
     * a run.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrMergeHelper.class);

    /**
     * 生成合并底稿数据
     */
    public static IntrMergeResult generateData(IntrMergeParam param) {
        // Throwable is caught so callers always get an IntrMergeResult and never an exception;
        // failures come back through IntrMergeResult.fail.
        try {
            // 开始计时
            log.startWatch();

            // The context is built first because the merge service reads all its settings from it
            // rather than from the param.
            IntrMergeContext ctx = new IntrMergeContext(param);
            log.info(String.format("组织：%s，初始化context耗时", param.getEntity()));

            IntrMergeResult result = new IntrMergeService(ctx).generate();
            log.info(String.format("组织：%s，生成底稿数据merge方法耗时", param.getEntity()));

            //结束计时
            log.infoEnd(String.format("组织：%s，生成底稿数据总耗时", param.getEntity()));
            return result;
        } catch (Throwable t) {
            String displayMessage = ThrowableHelper.toString(t);
            log.error(String.format("组织：%s，生成底稿数据发生错误。", param.getEntity()), t);
            // Business exceptions already carry a user-facing message, so it replaces the full
            // throwable text produced by ThrowableHelper.
            if (t instanceof KDBizException) {
                displayMessage = t.getMessage();
            }
            return IntrMergeResult.fail(displayMessage);
        }
    }

    /**
     * Runs smart merge for one entity and period. Each template runs in its own transaction, and
     * the first failure rolls that transaction back and rethrows, so later templates are not
     * processed.
     */
    public static void generate4SmartMerge(Long userId, SimpleItem modelItem, SimpleItem sceneItem, SimpleItem yearItem, SimpleItem periodItem, SimpleItem entityItem) {
        Long modelId = modelItem.getId();
        String modelNum = modelItem.getNumber();
        Long entityId = entityItem.getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, entityId);
        // 末级组织无需运算
        if (orgNode.isLeaf()) {
            return;
        }

        // The model's display number goes into the model pair; modelNum is still used for member
        // lookups.
        final String modelShowlNum = MemberReader.findModelSNumberById(modelId);
        Pair<Long, String> model = Pair.onePair(modelId, modelShowlNum);
        Pair<Long, String> scene = SimpleItem.toPair(sceneItem);
        Pair<Long, String> year = SimpleItem.toPair(yearItem);
        Pair<Long, String> period = SimpleItem.toPair(periodItem);
        Pair<Long, String> entity = Pair.onePair(entityId, entityItem.getNumber());
        // The entity currency member is found from the organisation node's currency number and
        // paired with that number.
        Long ecId = MemberReader.findCurrencyMemberByNum(modelNum, orgNode.getCurrency()).getId();
        Pair<Long, String> currency = Pair.onePair(ecId, orgNode.getCurrency());

        // The chain narrows the model's inner-trade templates to those assigned to this entity,
        // with a version valid for the year and period, matching the scene and year/period,
        // passing the status check, and passing the inner-trade record condition.
        PaperTmplChainFilter filter = new PaperTmplChainFilter(model.p1, PaperTemplateTypeEnum.INNERTRADE, true);
        filter.addFilter(new OrgAssignFilter(
                        Sets.newHashSet(entity.p1)))
                .addFilter(new VersionFilter(year.p1, period.p1))
                .addFilter(new SceneFilter(scene.p1))
                .addFilter(new YearPeriodFilter(year.p1, period.p1))
                .addFilter(new StatusFilter(true))
                .addFilter(new IntrRecordAddition(null, Sets.newHashSet(entity.p1), scene.p1, year.p1, period.p1));


        QFilter qf = new QFilter("model", "=", model.p1);
        // doFilter returns the surviving template ids, which limit the query through an "in"
        // condition.
        qf.and(new QFilter("id", "in", filter.doFilter(null)));
        DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_papertemplate",
                "id,number,name,usage",
                new QFilter[] {
                        qf
                }
        );

        // With no applicable template the method ends quietly and writes no report.
        if (tmpls == null || tmpls.isEmpty()) {
            return;
        }

        Tuple<Long, String, String> orgTupl = Tuple.create(orgNode.getId(), orgNode.getNumber(), orgNode.getLongNumber());
        log.info(String.format("组织“%s”运行智能合并，需要运算的模板数量：%s", orgTupl.p2, tmpls.size()));

        for (DynamicObject tmpl : tmpls) {
            // A fresh transaction handle per template limits a rollback to the current template's
            // report writes.
            try (TXHandle tx = TX.required()) {
                try {
                    DynamicObject report = IntrReportHelper.getReportInfo(model.p1, tmpl.getLong("id"), entity.p1, scene.p1, year.p1, period.p1, currency.p1);
                    // A manually generated report is never regenerated; the only step is to make
                    // sure its status is REPORTED.
                    if (report != null && IntrRptGenTypeEnum.MANUAL.value.equals(report.getString("gentype"))) {
                        if (!IntrReportStatusEnum.REPORTED.value.equals(report.getString("reportstatus"))) {
                            IntrReportHelper.updateStatus(userId, report.getLong("id"), IntrReportStatusEnum.REPORTED.value, "0");
                        }
                    } else {
                        // An automatic report that is already submitted is first set to REJECTED
                        // before its data is regenerated and saved again.
                        if (report != null && IntrReportStatusEnum.REPORTED.value.equals(report.getString("reportstatus"))) {
                            log.info(String.format("组织“%s”运行智能合并，由于模板“%s”的底稿状态已提交，自动执行打回底稿。", orgTupl.p2, tmpl.getString("number")));
                            IntrReportHelper.updateStatus(userId, report.getLong("id"), IntrReportStatusEnum.REJECTED.value, "0");
                        }
                        IntrMergeParam param = new IntrMergeParam(model, tmpl.getLong("id"), orgTupl, scene, year, period, currency);
                        param.setModelNumber(modelNum);
                        param.setSmartMerge(Boolean.TRUE);

                        IntrMergeResult result = null;
                        // Templates with usage "1" do not run a full merge. Their open-time
                        // business rules run first, with the process dimension set to the ADJ
                        // member, and then formulas are recalculated over the rows returned by the
                        // inner-trade data query.
                        if ("1".equals(tmpl.getString("usage"))) {
                            Map<String, Long> dimValueMap = MapInitHelper.ofMap(
                                    PresetConstant.ENTITY_DIM, entityId,
                                    PresetConstant.SCENE_DIM, scene.p1,
                                    PresetConstant.FY_DIM, year.p1,
                                    PresetConstant.PERIOD_DIM, period.p1,
                                    PresetConstant.CURRENCY_DIM, currency.p1,
                                    PresetConstant.PROCESS_DIM, MemberReader.findProcessMemberByNum(modelNum, "ADJ").getId());
                            // 打开时执行
                            PaperTemplateRuleHelper.execBizRule(modelId, tmpl.getLong("id"), dimValueMap, PaperTemplateRuleTypeEnum.EXECWHENOPEN
                                    , BizRuleExecuteTypeEnum.INTR_ONLY, null);
                            result = caculateData(param, QueryIntrDataHelper.queryIntrDataByParam(param).getRows());
                        } else {
                            result = generateData(param);
                        }
                        // A failed result becomes a KDBizException so the catch below marks this
                        // template's transaction for rollback.
                        if (!result.isSuccess()) {
                            log.error(String.format("组织“%s”运行智能合并，模板“%s“运行出错，错误信息：%s", orgTupl.p2, tmpl.getString("number"), result.getMessage()));
                            throw new KDBizException(result.getMessage());
                        }
                        IntrReportData rptData = new IntrReportData(
                                userId, tmpl.getLong("id"),
                                model, orgTupl, scene, year, period, currency,
                                " ", " ", result.getTable());
                        // Saving the report as AUTO makes the next smart merge regenerate it
                        // instead of treating it as manual.
                        rptData.setType(IntrRptGenTypeEnum.AUTO);
                        Long rptId = IntrReportHelper.saveReport(rptData);

                        // When no report existed before, the newly saved one is loaded by its
                        // returned id so its status can be set.
                        if (report == null) {
                            report = BusinessDataServiceHelper.loadSingleFromCache(rptId, "bcm_intrreportentity", "id,reportstatus,currency.id");
                        }
                        IntrReportHelper.updateStatus(userId, report.getLong("id"), IntrReportStatusEnum.REPORTED.value, "0");
                    }
                } catch (Exception ex) {
                    // Rollback is marked before rethrowing, so this template's writes are
                    // discarded, including the status change to REJECTED.
                    tx.markRollback();
                    log.error(String.format("组织“%s”运行智能合并，模板“%s“运行出错。", orgTupl.p2, tmpl.getString("number")), ex);
                    throw ex;
                }
            }
        }
    }

    /**
     * Recalculates formulas over rows that are already present, without a full merge. Like
     * generateData, it returns a failed result instead of throwing.
     */
    public static IntrMergeResult caculateData(IntrMergeParam param, List<IntrRow> allRowData) {
        try {
            // 开始计时
            log.startWatch();
            IntrMergeContext ctx = new IntrMergeContext(param);
            // For null or empty input the method returns success at once with a table holding the
            // context's merge fields and no rows, and the service is never created.
            if(CollectionUtils.isEmpty(allRowData)) {
                return IntrMergeResult.success(new IntrTable(ctx.getMergeFieldList(), allRowData));
            }
            log.info(String.format("组织：%s，初始化context耗时", param.getEntity()));
            IntrMergeService service = new IntrMergeService(ctx);
            // The rows must be set as the service's merge table before caculate4CslReport, because
            // the calculation works on that table.
            service.setMergeTable(new IntrTable(ctx.getMergeFieldList(), allRowData));
            IntrMergeResult result = service.caculate4CslReport();
            log.info(String.format("组织：%s，底稿录入的公式计算耗时", param.getEntity()));

            //结束计时
            log.infoEnd(String.format("组织：%s，底稿录入的公式计算总耗时", param.getEntity()));
            return result;
        } catch (Throwable t) {
            String displayMessage = ThrowableHelper.toString(t);
            log.error(String.format("组织：%s，底稿录入的公式计算发生错误。", param.getEntity()), t);
            if (t instanceof KDBizException) {
                displayMessage = t.getMessage();
            }
            return IntrMergeResult.fail(displayMessage);
        }
    }

}

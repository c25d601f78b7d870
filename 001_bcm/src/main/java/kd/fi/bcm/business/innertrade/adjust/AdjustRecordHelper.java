/*
 * Offers two static ways to run adjustment-entry generation, both building an AdjustICContext and
 * passing it to AdjustRecordService.generateAdjustInfo, whose result map is returned.
 * generateAdjustInfo uses one given template, while generateAdj4SmartMerge first finds the
 * templates through a chain of paper-template filters and turns a "-1" result code into an
 * exception.
 */
package kd.fi.bcm.business.innertrade.adjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.IntrRecordAddition;
import kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.YearPeriodFilter;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.BcmTransferException;

public class AdjustRecordHelper {

    /**
     * 生成调整分录
     */
    public static Map<String, String> generateAdjustInfo(Long modelId, Long templateId, Long scenarioId, Long yearId,
                                                         Long periodId, Long currencyId, Long mergeOrgId,
                                                         List<Long> processIds, Consumer<Integer> taskConsumer, String executeSourceType) {
        // The single templateId is wrapped in a one-element list because the context works on a
        // list of templates.
        AdjustICContext ac = new AdjustICContext(modelId, mergeOrgId, yearId, periodId, scenarioId, currencyId, Lists.newArrayList(templateId), processIds, executeSourceType);
        ac.setTaskConsumer(taskConsumer);
        return new AdjustRecordService(ac).generateAdjustInfo();
    }

    /**
     * Returns null without generating anything when no intercompany template passes the version,
     * organisation assignment, scene, year/period, status and record filters for this merge
     * organisation. A null processId becomes an empty list, and the execute source is fixed at
     * "0".
     */
    public static Map<String, String> generateAdj4SmartMerge(Long modelId, Long scenarioId, Long yearId, Long periodId, Long currencyId, Long mergeOrgId, Long processId) {
        // 查找匹配的模板
        PaperTmplChainFilter filter = new PaperTmplChainFilter(modelId, PaperTemplateTypeEnum.INNERTRADE, true);
        filter.addFilter(new VersionFilter(yearId, periodId))
                .addFilter(new OrgAssignFilter(Sets.newHashSet(mergeOrgId))).addFilter(new SceneFilter(scenarioId))
                .addFilter(new YearPeriodFilter(yearId, periodId))
                .addFilter(new StatusFilter(true))
                .addFilter(new IntrRecordAddition(null, Sets.newHashSet(mergeOrgId), scenarioId, yearId, periodId));
        // The filter result is a set of template ids, turned into a list for the context, so its
        // order carries no meaning.
        Set<Long> tmplIds = filter.doFilter(null);
        if (!CollectionUtils.isEmpty(tmplIds)) {
            AdjustICContext ac = new AdjustICContext(modelId, mergeOrgId, yearId, periodId, scenarioId, currencyId,
                    new ArrayList<>(tmplIds), processId == null ? Lists.newArrayList() : Lists.newArrayList(processId), "0");
            Map<String, String> result = new AdjustRecordService(ac).generateAdjustInfo();
            // A result code of "-1" is raised as BcmTransferException with the result's message,
            // so smart-merge callers never receive a failed result map; other codes are returned
            // unchanged.
            if (result != null && "-1".equals(result.get("code"))) {
                throw new BcmTransferException(result.get("message"));
            }
            return result;
        }
        return null;
    }

}

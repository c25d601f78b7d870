/*
 * Generates elimination papers for a set of consolidation nodes in parallel. The constructor keeps
 * model, scenario, fiscal year and period in a GenerateContext. generatePaper wraps each org id in
 * a task and submits every task to ThreadPoolService. Each task builds its own
 * InvElimPaperGenerateService from those context values, the shared template set and the
 * generation-way flag. Each task returns one message. generatePaper collects the messages into the
 * list it returns.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 按合并节点并行生成抵销底稿
 **/
public class InvPaperGenerateService {
    private static Log log = LogFactory.getLog(InvPaperGenerateService.class);
    protected GenerateContext ctx;
    /**
     * Defaults to true. Tasks read it when they start, so setInvestGenWay must be called before
     * generatePaper to take effect.
     */
    private Boolean isInvestGenWay = true;

    public void setInvestGenWay(Boolean investGenWay) {
        isInvestGenWay = investGenWay;
    }

    public InvPaperGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId) {
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId);
    }

    /**
     * All tasks share the same templationSet.
     */
    public List<String> generatePaper(Set<Long> orgNodes, Set<String> templationSet) {
        List<Callable<ResultBox>> tasks = orgNodes.stream()
                .map(orgId -> (Callable<ResultBox>) () -> generatePaperForOrgunit(orgId, templationSet))
                .collect(Collectors.toList());
        List<ResultBox> resultList = ThreadPoolService.runInUpdateTemplateLinkInfoThreadForCallable(tasks.toArray(new Callable[0]));

        // Keeps only the first message of each result box. A box is dropped if its list is empty,
        // its first entry is null or its text is blank. An empty orgNodes set gives an empty list.
        List<String> msg = resultList.stream()
                .map(ResultBox::getMessageList)
                .filter(CollectionUtils::isNotEmpty)
                .map(result -> result.get(0))
                .filter(Objects::nonNull)
                .map(MessageInfo::getMessage)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());

        return msg;
    }

    private ResultBox generatePaperForOrgunit(Long orgId, Set<String> templationSet) {
        InvElimPaperGenerateService invElimPaperGenerateService =
                new InvElimPaperGenerateService(
                        ctx.getModelId(),
                        ctx.getScenarioId(),
                        ctx.getFyId(),
                        ctx.getPeriodId(),
                        orgId,
                        InvLimSheetLogConstant.Operation.GENERATE_MS_SERVICE
                );
        invElimPaperGenerateService.setTemplateList(templationSet);
        invElimPaperGenerateService.setInvestGenWay(isInvestGenWay);
        // Exactly one message is added on either path, so the first entry read by generatePaper is
        // this node's outcome.
        ResultBox resultBox = ResultBox.of();

        try {
            Pair<Integer, String> result = invElimPaperGenerateService.generatePaper();
            // Negative counts are reported as 0; for example p1 = -1 prints 0.
            int p1Max = Math.max(result.p1, 0);
            // The text in p2 is appended to the count message; a null p2 appends a single space
            // instead.
            resultBox.add(String.format(ResManager.loadKDString("合并节点【%1$s】生成%2$s个抵销底稿。",
                    "InvPaperGenerateService_1", "fi-bcm-business"),
                    invElimPaperGenerateService.ctx.getOrgUnitNumber(),
                    p1Max
            ).concat(result.p2 == null ? " " : result.p2));
        } catch (Exception e) {
            // The exception is caught here, so a failing node adds a message instead of stopping
            // the other nodes. A null exception message is printed as "null" by String.format.
            log.error(e);
            resultBox.add(String.format(ResManager.loadKDString("合并节点“%1$s”生成底稿失败：%2$s。",
                    "InvPaperGenerateService_2", "fi-bcm-business"),
                    invElimPaperGenerateService.ctx.getOrgUnitNumber(),
                    e.getMessage()));
        }

        return resultBox;
    }
}

/*
 * Runs as a scheduled task that generates elimination entries for a chosen set of sheets in one
 * organisation and period, then reports the outcome. execute deserialises the FixedItem and the
 * sheet list from the task map, checks access to the organisation, and passes both to
 * InvElimSpreadGenerateService, whose progress observer is forwarded to feedbackProgress. Sheets
 * whose template id is among the returned success ids are reloaded, and their "from" field is
 * switched from the storage status to the hand status before saving. A result map keyed by
 * SUCCESS, DEAL_COUNT and MESSAGE goes back through feedbackCustomdata, both after a normal run
 * and when an exception is caught.
 */
package kd.fi.bcm.business.invest.taskjob;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 批量生成分录Job
 */
public class InvElimSpreadGenerateJobHandler extends AbstractTask {

    protected static final Log LOG = LogFactory.getLog(InvElimSpreadGenerateJobHandler.class);

    /**
     * 入参
     */
    public static final String PARAM_FIXED_ITEM = "spreadGenerateParam";

    /**
     * 入参，自定义entitytype类型入参
     */
    public static final String SHEET_LIST = "sheetList";

    /**
     * 结果回调方法
     */
    public static final String BACK = "generateSpreadBack";

    /**
     * 结果Map的Key，成功方案Id列表
     */
    public static final String SUCCESS = "success";

    /**
     * 结果Map的Key，处理数据数量
     */
    public static final String DEAL_COUNT = "dealCount";

    /**
     * 结果Map的Key，消息
     */
    public static final String MESSAGE = "message";

    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> map) throws KDException {
        // Every exception is caught below, including deserialisation and access-check failures, so
        // the caller receives a result map instead of a thrown error.
        try {
            // 执行任务
            feedbackProgress(0, ResManager.loadKDString("开始执行任务", "InvElimSpreadGenerateJobHandler_1", "fi-bcm-business", new Object[0]), null);
            // 参数解析 反序列化
            FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes((String) map.get(PARAM_FIXED_ITEM));
            // This list is used twice: as input to the generation service, and later as the source
            // of sheet ids to reload.
            @SuppressWarnings("unchecked") List<DynamicObject> selectedSheets = (List<DynamicObject>) ObjectSerialUtil.deSerializedBytes((String) map.get(SHEET_LIST));
            long modelId = fixedItem.getModelId();
            long scenarioId = fixedItem.getScenarioId();
            long fyId = fixedItem.getFyId();
            long periodId = fixedItem.getPeriodId();
            long orgId = fixedItem.getOrgId();
            // If this check throws, the catch branch reports the message and no generation takes
            // place.
            InvestServiceHelper.checkOrgAccessible(modelId, scenarioId, fyId, periodId, orgId);

            // 生成抵销分录
            InvElimSpreadGenerateService elimCreateService = new InvElimSpreadGenerateService(modelId, scenarioId, fyId, periodId, orgId, selectedSheets);
            // 任务进度回调
            elimCreateService.setObserver((desc, progress) -> feedbackProgress(progress, desc, null));
            // 生成抵销分录
            Tuple<Integer, Set<Long>, String> generate = elimCreateService.generate();

            // 抵销底稿的状态改为手工态
            Set<Long> successIds = generate.p2;
            // The success set holds template ids, not sheet ids, so sheets are matched on
            // "template.id". For example, two selected sheets on template 5 are both reloaded when
            // 5 succeeded; distinct keeps a sheet listed twice from being loaded twice.
            if (!successIds.isEmpty()) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_invlimsheetentity");
                DynamicObject[] load = BusinessDataServiceHelper.load(selectedSheets.stream()
                        .filter(dy -> successIds.contains(dy.getLong("template.id")))
                        .map(dy -> dy.getLong("id"))
                        .distinct()
                        .toArray(), dataEntityType);
                // Only sheets still in storage status are switched to hand status; other loaded
                // sheets are saved with their status unchanged.
                Arrays.stream(load).filter(dy -> SheetStatusEnum.STORAGE.status().equals(dy.getString("from")))
                        .forEach(dy -> dy.set("from", SheetStatusEnum.HAND.status()));
                SaveServiceHelper.save(dataEntityType, load);
            }

            // 返回结果
            int dealCount = generate.p1;
            Set<String> errMsg = elimCreateService.getErrMsg();
            if (successIds.isEmpty()) {
            }
            if (CollectionUtil.isEmpty(errMsg)) {
            }
            // dealCount comes from the first tuple element and the messages from the service's own
            // error set, not from the tuple's third element.
            HashMap<String, Object> result = new HashMap<>(4);
            result.put(SUCCESS, successIds);
            result.put(DEAL_COUNT, dealCount);
            result.put(MESSAGE, errMsg);
            feedbackCustomdata(result);
        } catch (Exception e) {
            // 返回异常
            LOG.error(ResManager.loadKDString("生成分录失败。", "InvElimSpreadGenerateJobHandler_2", "fi-bcm-business", new Object[0]), e);
            // On failure the result has an empty success set, a count of zero and the exception
            // message as the only message.
            HashMap<String, Object> result = new HashMap<>(4);
            result.put(SUCCESS, Sets.newHashSet());
            result.put(DEAL_COUNT, 0);
            result.put(MESSAGE, Sets.newHashSet(e.getMessage()));
            feedbackCustomdata(result);
        }
    }

}

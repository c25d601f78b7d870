/*
 * Runs the check service once per entity, merges each entity's result map into one map, and
 * reports overall progress as a percentage through the callback given at construction. Each
 * constructor fixes the input set and sets totalStep to ten steps per entity. executeCheck walks
 * the entity list from the first constructor, and executeBatchDiffProcess walks the entity groups
 * of the multimap from the second. For every entity, a fresh CheckParam copies the shared settings
 * but carries only that one entity, and its task callback advances the shared step counter. A
 * result whose error code is "fail" puts its message under errorInfo.
 */
package kd.fi.bcm.business.check.task;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

public class ActionCheck {

    private CheckParam checkParam;
    private List<Tuple<Long, String, String>> entities;
    private Consumer<Integer> outerTaskCallback;
    /**
     * Ten progress steps are budgeted per entity, so totalStep is zero when there are no entities;
     * the loops then never run and the division in the callbacks is never reached.
     */
    private int totalStep = 0;
    /**
     * Shared across all entities of one run: each entity's callback adds to it, and that entity's
     * completion call resets it to the end of the entity's ten steps.
     */
    private AtomicInteger stepCount = new AtomicInteger(0);
    private HashMultimap<Pair<Long, String>, Long> mulMap;

    public ActionCheck(CheckParam checkParam, List<Tuple<Long, String, String>> entities, Consumer<Integer> outerTaskCallback) {
        this.checkParam = checkParam;
        this.entities = entities;
        this.totalStep = entities.size() * 10;
        this.outerTaskCallback = outerTaskCallback;
    }

    /**
     * 按主体分组的对账记录批量处理
     */
    public ActionCheck(CheckParam checkParam, HashMultimap<Pair<Long, String>, Long> mulMap, Consumer<Integer> outerTaskCallback) {
        this.checkParam = checkParam;
        this.mulMap = mulMap;
        // Counts distinct entity keys, not record ids, so an entity with many record ids still
        // gets ten steps.
        this.totalStep = mulMap.asMap().size() * 10;
        this.outerTaskCallback = outerTaskCallback;
    }

    public Map<String, Object> executeCheck() {
        Map<String, Object> result = new HashMap<>(16);
        for (int i = 0; i < entities.size(); i++) {
            Tuple<Long, String, String> entity = entities.get(i);
            CheckParam param = new CheckParam(checkParam.getModel(), checkParam.getScene(), checkParam.getYear(), checkParam.getPeriod(), Pair.onePair(entity.p1, entity.p2), checkParam.getCurrency(),
                    checkParam.isIncludeAdj(), checkParam.isGenerateElim(), checkParam.getIcNumbers(), checkParam.getElimType(), checkParam.getCheckTmpl(), checkParam.getCreateTypeEnum());
            int currentIndex = i;
            // Each false call adds one step, and the true call snaps the counter to (currentIndex
            // + 1) * 10 so that extra or missing steps of this entity do not carry into the next
            // one. With three entities totalStep is 30, and finishing the first gives 100 * 10 /
            // 30 = 33 because the multiplication comes before the integer division.
            param.setTaskCallback(isComplete -> {
                int ps = 0;
                if (!isComplete) {
                    ps = 100 * stepCount.incrementAndGet() / totalStep;
                } else {
                    // 一个主体整个过程执行完后，直接设定达到十步
                    stepCount.set((currentIndex + 1) * 10);
                    ps = 100 * stepCount.get() / totalStep;
                }
                outerTaskCallback.accept(ps);
            });
            CheckResult checkResult = CheckServiceHelper.check(param);
            // 主体结束之后，执行回调
            param.getTaskCallback().accept(true);
            if (checkResult != null) {
                // A failure ends the whole run at once, returning errorInfo together with whatever
                // earlier entities already merged in.
                if ("fail".equals(checkResult.getErrorCode())) {
                    result.put("errorInfo", checkResult.getMessage());
                    return result;
                }
                if (checkResult.getData() instanceof Map) {
                    // Later entities overwrite earlier ones on equal keys.
                    result.putAll((Map) checkResult.getData());
                }
            }
        }
        return result;
    }

    public Map<String, Object> executeBatchDiffProcess() {
        Map<String, Object> result = new HashMap<>(16);
        AtomicInteger i = new AtomicInteger();
        // Groups are visited in the multimap's own key order, and the counter i supplies the index
        // that the progress callback uses.
        mulMap.asMap().forEach((entityPair, ids) -> {
            CheckParam param = new CheckParam(checkParam.getModel(), checkParam.getScene(), checkParam.getYear(), checkParam.getPeriod(), Pair.onePair(entityPair.p1, entityPair.p2), checkParam.getCurrency(),
                    checkParam.isIncludeAdj(), checkParam.isGenerateElim(), checkParam.getIcNumbers(), checkParam.getElimType(), checkParam.getCheckTmpl(), checkParam.getCreateTypeEnum());
            // Only the record ids grouped under this entity go with it, copied into a new set.
            param.put("checkRecordIds", Sets.newHashSet(ids));
            // 批量处理时不自动抵销
            param.setIsAutoElim("0");
            int currentIndex = i.get();
            param.setTaskCallback(isComplete -> {
                int ps = 0;
                if (!isComplete) {
                    ps = 100 * stepCount.incrementAndGet() / totalStep;
                } else {
                    // 一个主体整个过程执行完后，直接设定达到十步
                    stepCount.set((currentIndex + 1) * 10);
                    ps = 100 * stepCount.get() / totalStep;
                }
                outerTaskCallback.accept(ps);
            });
            CheckResult checkResult = CheckServiceHelper.check(new CheckContext(param), checkParam.getDiffModeEnum());
            // 主体结束之后，执行回调
            param.getTaskCallback().accept(true);
            // This return leaves only the current group's lambda, and forEach then moves on to the
            // next group.
            if (checkResult != null && "fail".equals(checkResult.getErrorCode())) {
                result.put("errorInfo", checkResult.getMessage());
                return;
            }
            if (checkResult != null && checkResult.getData() instanceof Map) {
                result.putAll((Map) checkResult.getData());
            }
            i.getAndIncrement();
        });
        return result;
    }
}

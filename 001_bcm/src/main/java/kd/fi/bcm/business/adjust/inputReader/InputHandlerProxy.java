/*
 * Chooses and caches an input handler for each input sign of an adjustment operation. Handlers are
 * kept in maps stored in the thread cache. Entity, convert-money and internal-company handlers
 * share one map per model, scenario, year and period, so they are rebuilt when the version
 * changes. Other signs get one map per model and sign. A handler is built once per map from a
 * cloned context, and any failure falls back to an empty handler.
 */
package kd.fi.bcm.business.adjust.inputReader;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.fi.bcm.business.adjust.inputReader.handler.AccountInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.CommonInputMoneyHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.ConvertInputMoneyHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.DefaultInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.EntityInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.ICInputDimMemberHandler;
import kd.fi.bcm.business.adjust.inputReader.handler.IInputHandler;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.cache.BcmThreadCache;

import org.apache.http.client.utils.CloneUtils;

class InputHandlerProxy {

    /**
     * A new proxy is created on each call; handlers are shared only through the thread cache.
     */
    static InputHandlerProxy getInstance() {
        return new InputHandlerProxy();
    }

    /**
     * 根据上下文和输入类型获取处理器
     *
     * @param ctx  操作上下文
     * @param sign 输入标识
     * @return 输入处理器
     */
    public IInputHandler invokeHandler(AdjustOperationContext ctx, String sign) {
        // 获取该处理器所属的缓存Map域
        Map<String, IInputHandler> invokeHandlerMap;
        // These signs depend on version data, so the scenario, year and period ids are part of the
        // cache key.
        if (needInsulateVer(sign)) {
            // 获取以版本维度进行隔离的处理器Map
            invokeHandlerMap = (Map) BcmThreadCache.get("InputHandlerProxy", ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), Maps::newHashMap);
        } else {
            // 获取以模型和输入框分类的处理器Map
            invokeHandlerMap = (Map) BcmThreadCache.get("InputHandlerProxy", ctx.getModelId(), sign, Maps::newHashMap);
        }
        // 从指定的Map域中获取该输入框处理器
        return invokeHandlerMap.computeIfAbsent(sign, key -> getInputHandler(ctx, sign));
    }

    private boolean needInsulateVer(String sign){
        // Entity and convert-money are also isolated by version here, not only internal company.
        return "Entity".equals(sign)
                || "ConvertMoney".equals(sign)
                // 内部公司影响因素为内部公司所属的版本，所以需要根据版本隔离
                || "InternalCompany".equals(sign);
    }

    /**
     * 内部方法，生成IInputHandler
     *
     * @param ctx  操作上下文
     * @param sign 输入类型
     * @return 该输入对应的处理器
     */
    private IInputHandler getInputHandler(AdjustOperationContext ctx, String sign) {
        try {
            // The cached handler holds its own copy of the context, so later changes to the
            // caller's context do not reach it.
            ctx = (AdjustOperationContext) CloneUtils.cloneObject(ctx);
            switch (sign) {
                case "Entity":
                    return new EntityInputDimMemberHandler(ctx);
                case "Account":
                    return new AccountInputDimMemberHandler(ctx);
                case "InternalCompany":
                    return new ICInputDimMemberHandler(ctx);
                case "CommonMoney":
                    return new CommonInputMoneyHandler(ctx);
                case "ConvertMoney":
                    return new ConvertInputMoneyHandler(ctx);
                default:
                    // Any other sign that is a dimension number in the scheme gets the generic
                    // dimension-member handler; unknown signs get an empty handler.
                    if (ctx.getSctx().getNumberMap().containsKey(sign)) {
                        return new DefaultInputDimMemberHandler(ctx, sign);
                    } else {
                        return new EmptyInputHandler(ctx);
                    }
            }
        } catch (Throwable th) {
            // If cloning itself failed, the empty handler receives the caller's original context.
            return new EmptyInputHandler(ctx);
        }
    }
}

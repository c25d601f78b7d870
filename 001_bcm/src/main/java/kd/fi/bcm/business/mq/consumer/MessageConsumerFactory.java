/*
 * Picks the handler for a queued message by comparing its type against a fixed chain of enum
 * constants and returning a newly built consumer for the first match, so no consumer instance is
 * shared between calls. A type with no branch here ends in a RuntimeException naming that type, so
 * a new message type also needs a branch here before its messages can be consumed.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationBatConsumer;
import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationConsumer;
import kd.fi.bcm.business.integrationnew.mq.consumer.IntegrationConsumer;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * 消息队列消费接口工厂
 */
public class MessageConsumerFactory {

    /**
     * 获取消费者
     *
     * @param message 消息
     * @return kd.fi.bcm.common.mq.consumer.IConsumer
     */
    public static IConsumer getConsumer(MQMessage message) {
        // Enum constants are compared by identity, so a null message type matches no branch and
        // reaches the exception below; the order of the checks does not change the result because
        // each constant is distinct.
        if (MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear == message.getMessageType()) {
            return new TemplateDispenseCacheConsumer();
        }
        if (MQMessageTypeEnum.Type_Template_Cache_Clear == message.getMessageType()) {
            return new TemplateCacheConsumer();
        }
        if (MQMessageTypeEnum.Type_Local_Cache_Clear == message.getMessageType()) {
            return new ClearLocalCacheConsumer();
        }
        if (MQMessageTypeEnum.Type_Audit_Summary_Log == message.getMessageType()) {
            return new AuditSummaryLogConsumer();
        }
        if (MQMessageTypeEnum.Type_Op_event_Log == message.getMessageType()) {
            return new OpEventLogConsumer();
        }
        if (MQMessageTypeEnum.Type_DataCollect == message.getMessageType()) {
            return new DataCollectConsumer();
        }
        if (MQMessageTypeEnum.Type_DataTrace_DataFrom == message.getMessageType()) {
            return new DataTraceFromConsumer();
        }
        if (MQMessageTypeEnum.Type_Integration == message.getMessageType()) {
            return new IntegrationConsumer();
        }
        if (MQMessageTypeEnum.Type_DIIntegration == message.getMessageType()) {
            return new DIIntegrationConsumer();
        }
        if (MQMessageTypeEnum.Type_DIIntegrationBat == message.getMessageType()) {
            return new DIIntegrationBatConsumer();
        }
        if (MQMessageTypeEnum.Type_TraceLogMsg == message.getMessageType()) {
            return new TraceLogMsgConsumer();
        }
        if (MQMessageTypeEnum.Type_AdjustDimOperationLogMsg == message.getMessageType()) {
            return new AdjustDimOperationLogMsgConsumer();
        }
        if (MQMessageTypeEnum.Type_InvFormulaTraceLog == message.getMessageType()) {
            return new InvFormulaTraceLogConsumer();
        }

        // Thrown rather than returning null, so callers never receive an absent consumer.
        throw new RuntimeException(String.format("not fount %s's consumer ", message.getMessageType()));
    }
}

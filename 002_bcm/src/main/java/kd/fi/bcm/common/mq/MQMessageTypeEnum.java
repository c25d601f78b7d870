/*
 * Kinds of MQ message; each publish helper stamps its MQMessage with one of these, so the type
 * travels with the body to its queue or broadcast.
 */
package kd.fi.bcm.common.mq;

public enum MQMessageTypeEnum {
	Type_TemplateDispense_Cache_Clear,			//模板分发编辑时缓存清
	Type_Template_Cache_Clear,					//模板编辑时缓存清
	Type_Local_Cache_Clear,						//通用缓存清除
	Type_Audit_Summary_Log, 					//审计日志发布给审计消费者
	Type_Op_event_Log,							//操作审计
	Type_DataCollect,							//数据采集
	Type_DataTrace_DataFrom,                     //穿透查询取数
	Type_Integration,
	Type_DIIntegration,
	Type_DIIntegrationBat,
	Type_Local_Cache_Reload,
	Type_TraceLogMsg,
	Type_AdjustDimOperationLogMsg,//维度调整日志
	Type_InvFormulaTraceLog//公式追溯日志
}

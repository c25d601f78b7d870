/*
 * Stores formula trace log rows sent through the message queue for investment sheets or templates.
 * onMessage reads ids and a serialized list of detail maps from the message. It then deletes
 * stored log rows that match the same model, scenario, year, period, org, log type and template.
 * After that it saves one new row per detail map. Because the delete runs before the save, a
 * resent message replaces earlier rows rather than adding duplicates, and an empty list just
 * clears them. Exceptions inside the delete-and-save block are logged and not rethrown, so the
 * caller sees a normal return.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class InvFormulaTraceLogConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(InvFormulaTraceLogConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // When no enum is found for logType, the message is dropped without deleting or saving
        // anything.
        InvFormulaLogTypeEnum logType = InvFormulaLogTypeEnum.getEnumByNumber((String)message.getSendMessageValue("logType", ""));
        if(logType == null)
            return ;
        // Missing ids fall back to 0 through the default argument of getSendMessageValue.
        Long modelId = LongUtil.toLong(message.getSendMessageValue("modelId", 0L));
        Long sceneId = LongUtil.toLong(message.getSendMessageValue("sceneId", 0L));
        Long yearId = LongUtil.toLong(message.getSendMessageValue("yearId", 0L));
        Long periodId = LongUtil.toLong(message.getSendMessageValue("periodId", 0L));
        IDNumberTreeNode orgunit = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(message.getSendMessageValue("orgunit", 0L)));
        Long userId = LongUtil.toLong(message.getSendMessageValue("userId", 0L));
        // createTime defaults to the current time when absent and becomes collecttime on every
        // row.
        Date opdate = new Date((Long)message.getSendMessageValue("createTime", System.currentTimeMillis()));
        String content = (String)message.getSendMessageValue("content", null);
        Long tempId = LongUtil.toLong(message.getSendMessageValue("tempId", 0L));
        try {
            //先删除原有的日志数据
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("scenario", "=", sceneId);
            qf.add("fy", "=", yearId);
            qf.add("period", "=", periodId);
            qf.add("org", "=", orgunit.getId());
            qf.add("logtype", "=", logType.getLogType());
            qf.add("template", "=", tempId);
            DeleteServiceHelper.delete(logType.getLogEntity(), qf.toArray());
            //再进行持久化
            List<Map<String, Object>> detailLogMsgList = (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(content);
            if(!CollectionUtil.isEmpty(detailLogMsgList)) {
                List<DynamicObject> logResultList = new ArrayList<>(detailLogMsgList.size());
                switch (logType) {
                    case InvSheetFormulaLog:
                        // Sheet logs need the template's extdimid; when no template row matches
                        // tempId, no rows are built and an empty array is saved.
                        DynamicObject template = QueryServiceHelper.queryOne(logType.getTemplateEntity(),
                                "extdimid", new QFilter[]{new QFilter("id","=",tempId)});
                        if(template != null) {
                            for(Map<String, Object> detailMsgInfo : detailLogMsgList) {
                                // A categorized value equal to the relation code becomes the
                                // relation name, and relationtype is replaced by its
                                // InvRelaTypeEnum description when one is found. Any other value,
                                // including null, becomes the change_type name, with relationtype
                                // left as sent.
                                String catalog = (String)detailMsgInfo.get("categorized");
                                String relationtype = (String)detailMsgInfo.get("relationtype");
                                if(InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(catalog)) {
                                    catalog = InvRelationTypeConstant.CatalogEnum.relation.getName();
                                    InvRelaTypeEnum relaTypeEnum = InvRelaTypeEnum.findEnumByType(relationtype);
                                    relationtype = relaTypeEnum == null ? relationtype : relaTypeEnum.getDesc();
                                } else {
                                    catalog = InvRelationTypeConstant.CatalogEnum.change_type.getName();
                                }
                                DynamicObject log = BusinessDataServiceHelper.
                                        newDynamicObject(logType.getLogEntity());
                                log.set("model", modelId);
                                log.set("extdimid", Long.valueOf(template.getLong("extdimid")));
                                log.set("collecttime", opdate);
                                log.set("collector", userId);
                                log.set("fy", yearId);
                                log.set("period", periodId);
                                log.set("scenario", sceneId);
                                // computeIfAbsent also writes the default into the detail map; a
                                // missing logMsgType is stored as the ERROR index.
                                log.set("type", detailMsgInfo.computeIfAbsent("logMsgType", key -> DataCollectLogEnum.ERROR.index));
                                log.set("org", orgunit.getId());
                                log.set("template", tempId);
                                log.set("logtype", logType.getLogType());
                                // dims joins account, catalog, relation type and org text with
                                // "|", e.g. account 1001, org ORG01, shareholder SH1 and investee
                                // INV1 give "1001|<catalog>|<type>|ORG01(SH1 -> INV1)". A missing
                                // account, shareholder or investee uses the NotFoundTreeNode
                                // number.
                                log.set("dims", new StringJoiner("|")
                                        .add(detailMsgInfo.computeIfAbsent("account", key -> IDNumberTreeNode.NotFoundTreeNode.getNumber()).toString())
                                        .add(catalog).add(relationtype).add(String.format("%s(%s -> %s)",
                                                orgunit.getNumber(),
                                                detailMsgInfo.computeIfAbsent("shareholder", key -> IDNumberTreeNode.NotFoundTreeNode.getNumber()).toString(),
                                                detailMsgInfo.computeIfAbsent("investeecompany", key -> IDNumberTreeNode.NotFoundTreeNode.getNumber()).toString()))
                                        .toString());
                                // pos, formula and error are copied as sent and are null when
                                // absent.
                                log.set("pos", detailMsgInfo.get("pos"));
                                log.set("datafrom", detailMsgInfo.get("formula"));
                                log.set("error", detailMsgInfo.get("error"));
                                logResultList.add(log);
                            }
                        }
                        break;
                    case InvTemplateFormulaLog:
                        // Template logs carry no extdimid, and their dims leaves out the account
                        // and the org number, e.g. "<catalog>|<type>|SH1 -> INV1".
                        for(Map<String, Object> detailMsgInfo : detailLogMsgList) {
                            String catalog = (String)detailMsgInfo.get("categorized");
                            String relationtype = (String)detailMsgInfo.get("relationtype");
                            if(InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(catalog)) {
                                catalog = InvRelationTypeConstant.CatalogEnum.relation.getName();
                                InvRelaTypeEnum relaTypeEnum = InvRelaTypeEnum.findEnumByType(relationtype);
                                relationtype = relaTypeEnum == null ? relationtype : relaTypeEnum.getDesc();
                            } else {
                                catalog = InvRelationTypeConstant.CatalogEnum.change_type.getName();
                            }

                            DynamicObject log = BusinessDataServiceHelper.
                                    newDynamicObject(logType.getLogEntity());
                            log.set("model", modelId);
                            log.set("collecttime", opdate);
                            log.set("collector", userId);
                            log.set("fy", yearId);
                            log.set("period", periodId);
                            log.set("scenario", sceneId);
                            log.set("type", detailMsgInfo.computeIfAbsent("logMsgType", key -> DataCollectLogEnum.ERROR.index));
                            log.set("org", orgunit.getId());
                            log.set("template", tempId);
                            log.set("logtype", logType.getLogType());
                            log.set("dims", new StringJoiner("|")
                                    .add(catalog).add(relationtype).add(String.format("%s -> %s",
                                            detailMsgInfo.computeIfAbsent("shareholder", key -> IDNumberTreeNode.NotFoundTreeNode.getNumber()).toString(),
                                            detailMsgInfo.computeIfAbsent("investeecompany", key -> IDNumberTreeNode.NotFoundTreeNode.getNumber()).toString()))
                                    .toString());
                            log.set("pos", detailMsgInfo.get("pos"));
                            log.set("datafrom", detailMsgInfo.get("formula"));
                            log.set("error", detailMsgInfo.get("error"));
                            logResultList.add(log);
                        }
                        break;
                    // Other log types build no rows, so after the delete an empty array is saved.
                    default:
                        break;
                }
                SaveServiceHelper.save(logResultList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // The failure is logged and swallowed, so the caller sees a normal return.
            LOG.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
        }

    }
}

/*
 * Tests message publishing by reading back what MQFactory records as published, checking each
 * message's queue and body. The tests cover the data collect, data integration, trace log, adjust
 * log, op log and audit summary publishers and the reload broadcast. The only() helper parses a
 * single recorded body, so a test that publishes twice clears the record in between. tearDown puts
 * back the Instance and Configure settings that the broadcast test sets, so they do not carry into
 * the next test.
 */
package kd.fi.bcm.common.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.mq.PublishedMessage;
import kd.bos.mq.broadcast.Configure;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.oplog.OpLogs;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class MQCommonPublisherTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @AfterEach
    void tearDown() {
        Instance.setAppSplit(null);
        Instance.setAppIds((String[]) null);
        Configure.setSupportBroadcastAppids(null);
    }

    /**
     * Fails unless exactly one message was recorded and it went to the given queue. It then
     * rebuilds the MQMessage from the body's string form so its type and sent map can be checked.
     */
    private static MQMessage only(String queue) {
        List<PublishedMessage> published = MQFactory.published();
        assertEquals(1, published.size());
        assertEquals(queue, published.get(0).getQueue());
        return MQMessage.cast(published.get(0).getMessage().toString());
    }

    @Test
    void messagesGoToTheirQueuesWithTheirBodies() {
        MQCommonPublisher.publishDataCollect(Arrays.asList(5L, 6L), "ctx");
        MQMessage msg = only(MQCommonPublisher.MQ_QUEUE_DC);
        assertEquals(MQMessageTypeEnum.Type_DataCollect, msg.getMessageType());
        assertEquals("ctx", msg.getSendMessage().get("dataCollectCtx"));

        // Without clearing, the data collect message would still be recorded, and only() would
        // fail on a count of 2.
        MQFactory.clearPublished();
        MQCommonPublisher.publishDataIntegration("ie", true, true);
        assertEquals("ie", only(MQCommonPublisher.MQ_QUEUE_CALC).getSendMessage().get("intEntity"));
    }

    @Test
    void traceLogContentTravelsSerialized() {
        Map<String, Object> detail = new HashMap<>();
        detail.put("cell", "A1");
        // The long arguments end up in the sent map: the fifth one (5L) is read back under
        // "orgunit".
        MQCommonPublisher.publishInvFormulaTraceLog("inv", 1L, 2L, 3L, 4L, 5L, 6L, Collections.singletonList(detail));
        MQMessage msg = only(MQCommonPublisher.MQ_QUEUE_INVTRACELOG);
        // The detail list is carried as a serialized string under "content", and deserializing it
        // gives back an equal list.
        assertEquals(Collections.singletonList(detail), ObjectSerialUtil.deSerializedBytes((String) msg.getSendMessage().get("content")));
        assertEquals(5, ((Number) msg.getSendMessage().get("orgunit")).intValue());
    }

    @Test
    void emptyInputsPublishNothingOrFail() {
        // An empty detail list, an empty adjust map and an op log with no model number each
        // publish nothing.
        MQCommonPublisher.publishInvFormulaTraceLog("inv", 1L, 2L, 3L, 4L, 5L, 6L, Collections.emptyList());
        MQCommonPublisher.publishAdjustDimOperationLog(1L, 2L, 3L, 4L, AdjustOperTypeEnum.PERIODCONTINUEOPERATION, new HashMap<>());
        MQCommonPublisher.publishOpEventLog(new OpLogs.OpEventLog());
        assertTrue(MQFactory.published().isEmpty());
        // An empty key is refused outright rather than skipped.
        assertThrows(IllegalArgumentException.class, () -> MQCommonPublisher.publishAuditSummaryLog("", new HashMap<>()));

        OpLogs.OpEventLog log = new OpLogs.OpEventLog();
        log.setModelNumber("M01");
        MQCommonPublisher.publishOpEventLog(log);
        // The index name is "bcm_oplog_" plus the lower-cased model number: "M01" becomes
        // "bcm_oplog_m01".
        assertEquals("bcm_oplog_m01", only(MQCommonPublisher.MQ_QUEUE_NAME).getSendMessage().get("_esindex"));
    }

    @Test
    void reloadBroadcastReachesTheConfiguredAppsOfASplitDeployment() {
        // This sets up a split deployment running as app "bcm", with broadcasts configured for
        // "bcm" and "di". Each configured app gets one message on the queue named after it, in the
        // order checked below.
        Configure.setSupportBroadcastAppids(new HashSet<>(Arrays.asList("bcm", "di")));
        Instance.setAppSplit(true);
        Instance.setAppIds("bcm");
        BroadcastMessagePublisher.publishReloadDimCache("M1", "Entity", true);
        // bcm_calcnode is not configured for broadcasts, so it is left out.
        assertEquals(Arrays.asList("bcm", "di"), MQFactory.published().stream().map(PublishedMessage::getQueue).collect(Collectors.toList()));
        // The broadcast body carries the model number passed in.
        assertTrue(MQFactory.published().get(0).getMessage().toString().contains("M1"));
    }
}

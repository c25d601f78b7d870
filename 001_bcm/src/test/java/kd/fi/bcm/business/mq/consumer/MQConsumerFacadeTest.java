/*
 * Tests MQConsumerFacade dispatch and several of its consumers. Each test publishes a message
 * through a publisher helper, takes it from MQFactory.published(), and feeds it to onMessage with
 * an acker that records "ack id" or "discard id". Each test then checks the acknowledgement
 * together with what the consumer wrote to the store or the caches. setUp stores model M1, entity
 * E01 with id 11, and invest template 51 with extdimid 61.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.common.StandIn;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.trace.TraceLogMsg;

class MQConsumerFacadeTest {

    private final List<String> acks = new ArrayList<>();
    /**
     * Appends each call in order, so the acks list shows exactly which outcome each message id
     * got.
     */
    private final MessageAcker acker = new MessageAcker() {
        @Override
        public void ack(String messageId) {
            acks.add("ack " + messageId);
        }

        @Override
        public void discard(String messageId) {
            acks.add("discard " + messageId);
        }
    };

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "E01", "name", "E01", "model", model);
        // Template 51's extdimid 61 is what the formula trace log rows are expected to carry.
        StandIn.row("bcm_invelimtemplate", "id", 51L, "extdimid", 61L);
    }

    @Test
    void formulaTraceLogReplacesTheLogsOfItsScope() {
        // An existing log for the same model, scenario, year, period, org, log type and template,
        // with error "old".
        StandIn.row("bcm_datacollectlog", "model", 1L, "scenario", 2L, "fy", 3L, "period", 4L, "org", 11L,
                "logtype", "1", "template", 51L, "error", "old");
        Map<String, Object> detail = new HashMap<>();
        detail.put("categorized", "1");
        detail.put("relationtype", "1");
        detail.put("shareholder", "SH");
        detail.put("investeecompany", "IV");
        detail.put("account", "A1");
        detail.put("error", "new");
        MQCommonPublisher.publishInvFormulaTraceLog("1", 1L, 2L, 3L, 4L, 11L, 51L, Arrays.asList(detail));

        // The facade is fed the raw bytes of the first published message under id m1.
        new MQConsumerFacade().onMessage(MQFactory.published().get(0).getMessage(), "m1", false, acker);

        assertEquals(Arrays.asList("ack m1"), acks);
        List<DynamicObject> logs = MemoryStore.rows("bcm_datacollectlog");
        // After consuming, only the "new" row remains, so logs of that scope are replaced rather
        // than added to.
        assertEquals(Arrays.asList("new"), logs.stream().map(r -> r.getString("error")).collect(Collectors.toList()));
        // The dims text joins the account, texts for the categorized and relationtype values, and
        // the org name with shareholder -> investee.
        assertEquals("A1|Relation|Direct holding|E01(SH -> IV)", logs.get(0).getString("dims"));
        assertEquals(61L, logs.get(0).getLong("extdimid"));
    }

    @Test
    void aTypeWithoutConsumerIsDiscarded() {
        // A cache reload message sent through the facade is discarded, although
        // ReloadLocalCacheConsumer handles the same type when called directly in the next test.
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Reload);
        msg.setSendMessage(new HashMap<>());
        new MQConsumerFacade().onMessage(msg.genSendMQFormatMessage().getBytes(), "m2", false, acker);
        assertEquals(Arrays.asList("discard m2"), acks);
    }

    @Test
    void scheduledReloadMovesTheIntercompanyTimeTwoDaysBack() {
        // The stored time is 1,000,000,000,000 ms.
        SyncCacheUtil.updateLocalCacheTime("M1|bcm_icmembertree", 1000000000000L);
        Map<String, Object> body = new HashMap<>();
        body.put("modelNum", "M1");
        body.put("dimNum", "Entity");
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Reload);
        msg.setSendMessage(body);

        // Without isSchedule, the reload leaves the intercompany time unchanged.
        new ReloadLocalCacheConsumer().onMessage(msg);
        assertEquals(1000000000000L, SyncCacheUtil.getTimeFromLocalCache("M1|bcm_icmembertree"));

        body.put("isSchedule", true);
        new ReloadLocalCacheConsumer().onMessage(msg);
        // Two days is 2*86400*1000 = 172,800,000 ms, so the expected time is 999,827,200,000.
        assertEquals(1000000000000L - 2 * 86400 * 1000L, SyncCacheUtil.getTimeFromLocalCache("M1|bcm_icmembertree"));
    }

    @Test
    void localCacheClearDropsTheCachesOfItsTypeOnly() {
        // One entry in each of two caches, so the test can show the clear touches only the
        // CommonCache type.
        GlobalCacheServiceHelper.getCommonCache().put("k", "v");
        GlobalCacheServiceHelper.getDimMemberCache().put("d", "v");
        MQMessagePublisherServiceHelper.publishClearAllCacheByType(CacheTypeEnum.CommonCache);

        new MQConsumerFacade().onMessage(MQFactory.published().get(0).getMessage(), "m3", false, acker);

        assertEquals(Arrays.asList("ack m3"), acks);
        assertNull(GlobalCacheServiceHelper.getCommonCache().getIfPresent("k"));
        assertEquals("v", GlobalCacheServiceHelper.getDimMemberCache().getIfPresent("d"));
    }

    @Test
    void traceLogMessageBecomesADataTraceLog() {
        // The content keys traceId and opName end up in the traceid and opname fields of
        // epbs_olaptracelog.
        TraceLogMsg traceLogMsg = new TraceLogMsg();
        traceLogMsg.getContent().put("traceId", "t1");
        traceLogMsg.getContent().put("opName", "save");
        traceLogMsg.getContent().put("opTime", new Date(0L));
        MQCommonPublisher.publishTraceLog(traceLogMsg);

        new MQConsumerFacade().onMessage(MQFactory.published().get(0).getMessage(), "m4", false, acker);

        assertEquals(Arrays.asList("ack m4"), acks);
        DynamicObject log = MemoryStore.rows("epbs_olaptracelog").get(0);
        assertEquals("t1", log.getString("traceid"));
        assertEquals("save", log.getString("opname"));
    }
}

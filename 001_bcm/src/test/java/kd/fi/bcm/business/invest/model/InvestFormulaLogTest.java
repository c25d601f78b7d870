/*
 * Tests the InvestFormulaLog log point, where entries collected between createLogPoint and
 * removeLogPoint go out as one message that the consumer turns into stored log rows.
 * createLogPoint must come first. Entries added without an open point, and a point closed with no
 * entries, publish nothing.
 */
package kd.fi.bcm.business.invest.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.mq.consumer.MQConsumerFacade;
import kd.fi.bcm.common.StandIn;

class InvestFormulaLogTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
        DynamicObject model = StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_entitymembertree", "id", 11L, "number", "E01", "name", "E01", "model", model);
        StandIn.row("bcm_invelimtemplate", "id", 51L, "extdimid", 61L);
    }

    @Test
    void aLogPointSendsItsEntriesToTheTraceConsumer() {
        InvestFormulaLog.createLogPoint("1", 1L, 2L, 3L, 4L, 11L, 51L);
        InvestFormulaLog.addErrorLog("1", "1", "SH", "IV", "A1", "B3", "EXT(\"A1\")", "no value");
        InvestFormulaLog.addTipLog("1", "1", "SH", "IV2", "A2", "B4", "EXT(\"A2\")", "hint");
        // Closing the point is what publishes: one message on bcm_invtracelog holding both the
        // error entry and the tip entry.
        InvestFormulaLog.removeLogPoint();

        assertEquals(1, MQFactory.published().size());
        assertEquals("bcm_invtracelog", MQFactory.published().get(0).getQueue());
        // The published message goes straight to MQConsumerFacade without a running queue; the
        // acker does nothing because only the stored rows are checked.
        new MQConsumerFacade().onMessage(MQFactory.published().get(0).getMessage(), "m1", false, new MessageAcker() {
            @Override
            public void ack(String messageId) {
            }

            @Override
            public void discard(String messageId) {
            }
        });
        // Each entry becomes one bcm_datacollectlog row, and the error texts are sorted so the
        // check does not depend on row order.
        List<String> errors = MemoryStore.rows("bcm_datacollectlog").stream().map(r -> r.getString("error")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("hint", "no value"), errors);
        assertTrue(!InvestFormulaLog.exist());
    }

    @Test
    void entriesWithoutALogPointAndEmptyPointsSendNothing() {
        // No log point is open here, so neither this entry nor the publish that follows produces a
        // message.
        InvestFormulaLog.addErrorLog("1", "1", "SH", "IV", "A1", "B3", "f", "lost");
        InvestFormulaLog.publish();
        // A point opened and closed with nothing added between must not publish an empty message
        // either.
        InvestFormulaLog.createLogPoint("1", 1L, 2L, 3L, 4L, 11L, 51L);
        InvestFormulaLog.removeLogPoint();
        assertTrue(MQFactory.published().isEmpty());
    }
}

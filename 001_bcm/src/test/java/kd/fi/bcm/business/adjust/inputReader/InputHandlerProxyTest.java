/*
 * Exercises the input handlers that InputHandlerProxy hands out for a model context. setUp seeds
 * model 1 with an Account dimension, three account members (two share the name Loan) and a spread
 * style for that dimension, then builds the context that every call to invokeHandler receives. The
 * tests resolve raw input through the handler picked by a sign and check the lookup order, the
 * empty results and the reuse of handlers.
 */
package kd.fi.bcm.business.adjust.inputReader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.impl.MemoryStore;
import kd.fi.bcm.business.adjust.inputReader.handler.IInputHandler;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.StandIn;

class InputHandlerProxyTest {

    private AdjustOperationContext ctx;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        StandIn.row("bcm_model", "id", 1L, "number", "M1");
        StandIn.row("bcm_dimension", "id", 502L, "number", "Account", "shortnumber", "A", "fieldmapped", "account",
                "membermodel", "bcm_accountmembertree", "dseq", 1, "model", MemoryStore.get("bcm_model", 1L));
        // Each array holds id, number and name; the number is also stored as the long number, so
        // 82 and 83 differ only in number.
        for (Object[] m : new Object[][]{{81L, "1001", "Cash"}, {82L, "2001", "Loan"}, {83L, "3001", "Loan"}}) {
            StandIn.row("bcm_accountmembertree", "id", m[0], "number", m[1], "name", m[2], "longnumber", m[1], "storagetype", "1",
                    "model", MemoryStore.get("bcm_model", 1L));
        }
        StandIn.row("bcm_spreadstyle", "model", 1L, "dimension", MemoryStore.get("bcm_dimension", 502L), "isshownumber", true, "isshowname", false);
        ctx = new AdjustOperationContext(1L, 11L, 21L, 31L);
    }

    /**
     * The cast is needed because resolveInputValue is not typed to a set; the handler for a
     * dimension sign is expected to return member nodes.
     */
    @SuppressWarnings("unchecked")
    private Set<DimMemberNode> resolve(String sign, Object input) {
        return (Set<DimMemberNode>) InputHandlerProxy.getInstance().invokeHandler(ctx, sign).resolveInputValue(input);
    }

    @Test
    void anAccountIsFoundByNumberThenByName() {
        Set<DimMemberNode> byNumber = resolve("Account", "1001");
        assertEquals(1, byNumber.size());
        DimMemberNode cash = byNumber.iterator().next();
        assertEquals(81L, cash.getId());
        assertTrue(cash.getShowStyleType().p1);

        // No account has the number "Loan", so both members with that name come back; the "2001"
        // after the bar narrows them to 82.
        assertEquals(2, resolve("Account", "Loan").size());
        assertEquals(82L, resolve("Account", "Loan|2001").iterator().next().getId());
        assertTrue(resolve("Account", "9999").isEmpty());
        assertTrue(resolve("Account", "").isEmpty());
    }

    @Test
    void handlersAreKeptPerModelAndSignAndUnknownSignsResolveToNothing() {
        IInputHandler<?> first = InputHandlerProxy.getInstance().invokeHandler(ctx, "Account");
        assertSame(first, InputHandlerProxy.getInstance().invokeHandler(ctx, "Account"));

        // A sign that names no dimension still gets a handler, but its result is null. CommonMoney
        // parses grouped text, so "1,250.50" becomes 1250.50; compareTo ignores scale.
        assertNull(InputHandlerProxy.getInstance().invokeHandler(ctx, "NoSuchBox").resolveInputValue("1001"));
        CurrencyMoneyNode money = (CurrencyMoneyNode) InputHandlerProxy.getInstance().invokeHandler(ctx, "CommonMoney").resolveInputValue("1,250.50");
        assertEquals(0, new BigDecimal("1250.50").compareTo(money.getSummoney()));
    }
}

/*
 * Checks that a NullPointerException thrown inside a conversion task reaches the caller of
 * runInConvertWaiting4Thread as a KDBizException whose message begins with the exception's class
 * name.
 */
package kd.fi.bcm.business.allinone.service.thread;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class ThreadPoolServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    void aNullPointerInAConversionTaskReachesTheCallerWithItsName() {
        // A single task that throws at once, with no message of its own.
        Callable<Object>[] tasks = new Callable[]{() -> {
            throw new NullPointerException();
        }};
        KDBizException e = assertThrows(KDBizException.class, () -> ThreadPoolService.runInConvertWaiting4Thread(tasks));
        // The full message is passed as the failure text, so a mismatch shows what was actually
        // thrown.
        assertTrue(e.getMessage().startsWith(NullPointerException.class.getName()), e.getMessage());
    }
}

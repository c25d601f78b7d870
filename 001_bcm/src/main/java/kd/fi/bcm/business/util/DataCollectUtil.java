package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings of the collect (summary) report calculation.
 */
public class DataCollectUtil {

    /**
     * The keys (lower case) of the formulas a collect report may calculate in one batch for all its
     * float rows: those whose calculation queries all their cells at once.
     */
    public static Set<String> getCanBatchFormulaNums() {
        // Keys are lower case, so callers must compare lower-cased formula numbers. A new set is
        // built on every call.
        Set<String> nums = new HashSet<>(4);
        nums.add("v_dm");
        nums.add("ref");
        nums.add("acct");
        nums.add("acctcf");
        return nums;
    }

    /**
     * The message a failed formula shows: the exception's message, or its class name when it has
     * none, with the message of its first cause that has one.
     */
    public static String getErrorMsg(Exception e) {
        String msg = e.getMessage();
        Throwable cause = e.getCause();
        // The loop walks down causes until a non-empty message is found. For example, an exception
        // without a message that wraps one whose message is "x" gives "x".
        while (cause != null && cause != e && (msg == null || msg.isEmpty())) {
            msg = cause.getMessage();
            cause = cause.getCause();
        }
        return msg == null || msg.isEmpty() ? e.getClass().getSimpleName() : msg;
    }
}

package kd.fi.bcm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Error and stack texts for logs.
 */
public class ThrowableHelper {

    /**
     * The throwable with its whole stack trace.
     */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The error text of the throwable for a message: its class and message, then its stack.
     */
    public static String printError(Throwable e) {
        return toString(e);
    }

    /**
     * The current thread's whole stack, for logs that say where a call came from.
     */
    public static String getThreadTrace() {
        // MAX_VALUE - 2 keeps depth + 2 in the loop from overflowing.
        return generateThreadStackTraceMessageInfo(Integer.MAX_VALUE - 2);
    }

    /**
     * The current thread's stack, at most depth frames below this call.
     */
    public static String generateThreadStackTraceMessageInfo(int depth) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        // Starts at 2 to skip Thread.getStackTrace and this method itself.
        for (int i = 2; i < trace.length && i < depth + 2; i++) {
            sb.append(trace[i]).append('\n');
        }
        return sb.toString();
    }

    /**
     * The innermost cause's message with at most depth lines of its stack.
     */
    public static String generateFirstThreadCauseMessageInfo(Throwable e, int depth) {
        Throwable cause = e;
        // Stops at a throwable that names itself as its cause, which would otherwise loop forever.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        // String.valueOf gives the class name and the message.
        StringBuilder sb = new StringBuilder(String.valueOf(cause));
        StackTraceElement[] trace = cause.getStackTrace();
        for (int i = 0; i < trace.length && i < depth; i++) {
            sb.append('\n').append(trace[i]);
        }
        return sb.toString();
    }

    /**
     * The messages of the throwable and of its causes, at most depth of them.
     */
    public static java.util.List<String> generatekernelMessage(Throwable e, int depth) {
        // A negative depth throws IllegalArgumentException from the ArrayList capacity.
        java.util.List<String> messages = new java.util.ArrayList<>(depth);
        // A throwable that is its own cause ends the walk.
        for (Throwable t = e; t != null && messages.size() < depth; t = t.getCause() == t ? null : t.getCause()) {
            // A missing message appears as "null", so each level still has one line.
            messages.add(String.valueOf(t.getMessage()));
        }
        return messages;
    }

    /**
     * The messages of the throwable and of its causes, at most depth of them, one a line.
     */
    public static String generatekernelMessageInfo(Throwable e, int depth) {
        return String.join("\n", generatekernelMessage(e, depth));
    }
}

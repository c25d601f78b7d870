// Stand-in for the host platform's logger factory: loggers write to stderr.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }
}

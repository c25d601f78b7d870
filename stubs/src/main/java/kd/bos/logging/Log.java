// Stand-in for the host platform's logger.
package kd.bos.logging;

/** Messages with arguments fill "{}" placeholders in order; arguments left over are appended. */
public interface Log {

    void debug(String message);

    void debug(String message, Throwable error);

    void debug(String message, Object... args);

    void info(String message);

    void info(String message, Throwable error);

    void info(String message, Object... args);

    void warn(String message);

    void warn(String message, Throwable error);

    void warn(String message, Object... args);

    void error(String message);

    void error(String message, Throwable error);

    void error(String message, Object... args);

    void error(Throwable error);
}

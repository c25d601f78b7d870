// Stand-in for the host platform's log output: one line per message on stderr, stack traces after it.
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class StderrLog implements Log {

    private final String name;

    StderrLog(String name) {
        this.name = name;
    }

    @Override
    public void debug(String message) {
        write("DEBUG", message, null);
    }

    @Override
    public void debug(String message, Throwable error) {
        write("DEBUG", message, error);
    }

    @Override
    public void debug(String message, Object... args) {
        write("DEBUG", fill(message, args), lastError(args));
    }

    @Override
    public void info(String message) {
        write("INFO", message, null);
    }

    @Override
    public void info(String message, Throwable error) {
        write("INFO", message, error);
    }

    @Override
    public void info(String message, Object... args) {
        write("INFO", fill(message, args), lastError(args));
    }

    @Override
    public void warn(String message) {
        write("WARN", message, null);
    }

    @Override
    public void warn(String message, Throwable error) {
        write("WARN", message, error);
    }

    @Override
    public void warn(String message, Object... args) {
        write("WARN", fill(message, args), lastError(args));
    }

    @Override
    public void error(String message) {
        write("ERROR", message, null);
    }

    @Override
    public void error(String message, Throwable error) {
        write("ERROR", message, error);
    }

    @Override
    public void error(String message, Object... args) {
        write("ERROR", fill(message, args), lastError(args));
    }

    @Override
    public void error(Throwable error) {
        write("ERROR", error == null ? null : error.toString(), error);
    }

    private static Throwable lastError(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String fill(String message, Object[] args) {
        if (args == null || args.length == 0) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        String text = String.valueOf(message);
        int used = 0;
        int from = 0;
        int at;
        while (used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        for (int i = used; i < args.length; i++) {
            if (!(args[i] instanceof Throwable && i == args.length - 1)) {
                sb.append(' ').append(args[i]);
            }
        }
        return sb.toString();
    }

    private void write(String level, String message, Throwable error) {
        PrintStream err = System.err;
        synchronized (err) {
            err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level + " [" + name + "] " + message);
            if (error != null) {
                error.printStackTrace(err);
            }
        }
    }
}

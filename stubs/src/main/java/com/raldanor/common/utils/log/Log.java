/*
 * Stand-in for the portal server's log (host API, not part of this project): writes to stderr.
 */
package com.raldanor.common.utils.log;

import java.io.PrintStream;
import java.time.LocalDateTime;

public class Log {

    private static final int DEBUG = 0, INFO = 1, WARN = 2, ERROR = 3;
    private static final int LEVEL = level(System.getProperty("ef.log.level", System.getenv("EF_LOG_LEVEL")));

    private final String name;

    public Log(String name) {
        this.name = name;
    }

    private static int level(String value) {
        if (value == null) {
            return WARN;
        }
        switch (value.toUpperCase()) {
            case "DEBUG": return DEBUG;
            case "INFO": return INFO;
            case "ERROR": return ERROR;
            default: return WARN;
        }
    }

    private void write(int level, String tag, String message, Throwable t) {
        if (level < LEVEL) {
            return;
        }
        PrintStream err = System.err;
        err.println(LocalDateTime.now() + " " + tag + " [" + name + "] " + message);
        if (t != null) {
            t.printStackTrace(err);
        }
    }

    public boolean isDebugEnabled() { return LEVEL <= DEBUG; }
    public boolean isInfoEnabled() { return LEVEL <= INFO; }
    public boolean isWarnEnabled() { return LEVEL <= WARN; }

    public void debug(String message) { write(DEBUG, "DEBUG", message, null); }
    public void debug(String message, Throwable t) { write(DEBUG, "DEBUG", message, t); }
    public void info(String message) { write(INFO, "INFO", message, null); }
    public void info(String message, Throwable t) { write(INFO, "INFO", message, t); }
    public void warn(String message) { write(WARN, "WARN", message, null); }
    public void warn(String message, Throwable t) { write(WARN, "WARN", message, t); }
    public void error(String message) { write(ERROR, "ERROR", message, null); }
    public void error(String message, Throwable t) { write(ERROR, "ERROR", message, t); }
}

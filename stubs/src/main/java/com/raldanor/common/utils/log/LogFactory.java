/*
 * Stand-in for the portal server's log factory (host API, not part of this project).
 */
package com.raldanor.common.utils.log;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}

/*
 * Stand-in for the portal's upload client library (com.raldanor.parser, shipped with the portal server, not in this project): the logger the library writes to.
 */
package com.raldanor.parser.common;

import java.util.logging.Logger;

public final class LoggingUtils {

    private static volatile Logger logger = Logger.getLogger("com.raldanor.parser");

    private LoggingUtils() {
    }

    public static void setLogger(Logger logger) {
        LoggingUtils.logger = logger;
    }

    public static Logger getLogger() {
        return logger;
    }
}

/*
 * Reads interactive-session settings from the environment of a ScriptletEnvironment, with one
 * property lookup per getter. The grace period is parsed as an int, the failed and closed TTLs are
 * returned as raw strings, and the password TTL is passed through TTL.getTime and then normalised.
 * The three hook getters look up their property without a default.
 */
package com.ef.interactive.utils;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.util.TTL;

/**
 * Static accessors for interactive settings read from the RaldaNor environment; not
 * instantiable.
 */
public final class Configuration {

    /**
     * INTERACTIVE_SESSION_PASSWORD_TTL property name
     */
    public static final String INTERACTIVE_SESSION_PASSWORD_TTL = "INTERACTIVE_SESSION_PASSWORD_TTL";

    /**
     * INTERACTIVE_SESSION_PRE_SUBMIT_HOOK property name
     */
    public static final String INTERACTIVE_SESSION_PRE_SUBMIT_HOOK = "INTERACTIVE_SESSION_PRE_SUBMIT_HOOK";

    /**
     * INTERACTIVE_SESSION_STARTING_HOOK property name
     */
    public static final String INTERACTIVE_SESSION_STARTING_HOOK = "INTERACTIVE_SESSION_STARTING_HOOK";

    /**
     * INTERACTIVE_SESSION_CLOSING_HOOK property name
     */
    public static final String INTERACTIVE_SESSION_CLOSING_HOOK = "INTERACTIVE_SESSION_CLOSING_HOOK";

    private Configuration() {
    }

    /**
     * Defaults to 30; a non-numeric property value makes Integer.parseInt throw
     * NumberFormatException to the caller.
     */
    public static int getDefaultNewJobGracePeriod(final ScriptletEnvironment raldanor) {
        return Integer.parseInt(raldanor.getEnvironment().getProperty("INTERACTIVE_DEFAULT_NEW_JOB_GRACE_PERIOD", "30"));
    }

    public static String getDefaultFailedTTL(final ScriptletEnvironment raldanor) {
        // Returned unparsed, so the caller must convert duration strings such as the default "1d".
        return raldanor.getEnvironment().getProperty("INTERACTIVE_DEFAULT_FAILED_TTL", "1d");
    }

    public static String getDefaultClosedTTL(final ScriptletEnvironment raldanor) {
        return raldanor.getEnvironment().getProperty("INTERACTIVE_DEFAULT_CLOSED_TTL", "5m");
    }

    /**
     * Get session password ttl
     * @param raldanor env
     * @return property INTERACTIVE_SESSION_PASSWORD_TTL value or default (0)
     */
    public static String getPasswordTtl(ScriptletEnvironment raldanor) {
        return raldanor.getEnvironment().getProperty(INTERACTIVE_SESSION_PASSWORD_TTL, "0");
    }

    /**
     * Builds on getPasswordTtl, so an unset property reaches TTL.getTime as "0".
     */
    public static long getPasswordTtlMs(ScriptletEnvironment raldanor) {
        long ttl = TTL.getTime(getPasswordTtl(raldanor));

        // Any non-positive result, and a result equal to Long.MAX_VALUE, both collapse to 0, so
        // callers see a single value for all of these cases.
        if (ttl <= 0 || (ttl == Long.MAX_VALUE)) {
            return 0L;
        }
        return ttl;
    }

    /**
     * Unlike the TTL getters, no default is passed to the lookup.
     */
    public static String getSessionPreSubmitHook(ScriptletEnvironment raldanor) {
        return raldanor.getEnvironment().getProperty(INTERACTIVE_SESSION_PRE_SUBMIT_HOOK);
    }

    public static String getSessionStartingHook(ScriptletEnvironment raldanor) {
        return raldanor.getEnvironment().getProperty(INTERACTIVE_SESSION_STARTING_HOOK);
    }

    public static String getSessionClosingHook(ScriptletEnvironment raldanor) {
        return raldanor.getEnvironment().getProperty(INTERACTIVE_SESSION_CLOSING_HOOK);
    }
}

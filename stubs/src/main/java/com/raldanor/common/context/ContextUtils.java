/*
 * Stand-in for the portal server's request context (host API, not part of this project): one context per thread,
 * set by the servlet that serves the request.
 */
package com.raldanor.common.context;

public final class ContextUtils {

    private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);

    private ContextUtils() {
    }

    public static Context getContext() {
        return CONTEXT.get();
    }
}

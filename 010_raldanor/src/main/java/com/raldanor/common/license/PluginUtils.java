package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

public final class PluginUtils {

    private PluginUtils() {
    }

    /** The plug-in named by the request's service uri: "//com.raldanor.interactive/x" gives "com.raldanor.interactive". */
    public static String getPluginIdFromRequest(HttpServletRequest request) {
        String uri = request.getParameter("_uri");
        if (uri == null || !uri.startsWith("//")) {
            return null;
        }
        int end = uri.indexOf('/', 2);
        return end < 0 ? uri.substring(2) : uri.substring(2, end);
    }
}

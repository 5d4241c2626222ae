package com.raldanor.common.license;

import java.util.Collections;
import java.util.Set;

/**
 * Plug-ins that may only be used when their licensed-component package is registered. The project names none.
 */
public final class BlackList {

    private static final Set<String> PLUGINS = Collections.emptySet();

    private BlackList() {
    }

    public static boolean isBlackListed(String pluginId) {
        return pluginId != null && PLUGINS.contains(pluginId);
    }
}

package com.raldanor.server.browser;

import com.raldanor.timing.Traced;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import nl.basjes.parse.useragent.UserAgent;
import nl.basjes.parse.useragent.UserAgentAnalyzer;

/**
 * Given an User-Agent string, returns information about the browser that originated the request.
 * <p/>
 * Technical Notes:
 * <ul>
 *     <li>browser version string can be empty</li>
 * </ul>
 *
 * @see BrowserInfo
 */
public final class DetectBrowser {
    private static final String USER_AGENT = "User-Agent";
    private static final int CACHE_SIZE = 10_000;
    private static final ConcurrentHashMap<String, BrowserInfo> BROWSER_INFO_MAP = new ConcurrentHashMap<>();
    private static final UserAgentAnalyzer USER_AGENT_ANALYZER;

    static {
        // The analyzer computes only the four fields BrowserInfo reads. It keeps its own cache of
        // CACHE_SIZE entries next to BROWSER_INFO_MAP.
        USER_AGENT_ANALYZER = UserAgentAnalyzer
                .newBuilder()
                .withFields(UserAgent.AGENT_NAME, UserAgent.AGENT_VERSION, UserAgent.AGENT_VERSION_MAJOR, UserAgent.AGENT_CLASS)
                .useJava8CompatibleCaching()
                .withCache(CACHE_SIZE)
                .hideMatcherLoadStats()
                .build();
    }

    private DetectBrowser() { /* NO INSTANCES */ }

    /**
     * Same as {@link #parse(String)} with user-agent string read from the given request.
     *
     * @param request the current servlet request.
     */
    public static BrowserInfo parse(HttpServletRequest request) {
        String userAgent = request.getHeader(USER_AGENT);

        // A missing header becomes an empty string because ConcurrentHashMap rejects null keys;
        // the empty agent is cached like any other.
        if (userAgent == null) {
            userAgent = "";
        }

        return parse(userAgent);
    }

    /**
     * Given an User-Agent string, returns the browser's name, version and compatible-name.
     * Results are cached per User-Agent string.
     *
     * @param userAgent the user agent string
     * @return the browser information
     */
    @Traced(tag = "DetectBrowser.parse")
    public static BrowserInfo parse(String userAgent) {
        // Once the map is full, a new agent clears the whole map instead of evicting single
        // entries. The check and the clear are separate steps, so concurrent calls can leave the
        // map slightly above CACHE_SIZE. Cleared entries are simply parsed again.
        if (BROWSER_INFO_MAP.size() >= CACHE_SIZE && !BROWSER_INFO_MAP.containsKey(userAgent)) {
            BROWSER_INFO_MAP.clear();
        }
        return BROWSER_INFO_MAP.computeIfAbsent(userAgent, (k) -> new BrowserInfo(USER_AGENT_ANALYZER.parse(k)));
    }
}

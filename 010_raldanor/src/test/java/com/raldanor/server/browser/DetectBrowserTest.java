/*
 * Checks that DetectBrowser.parse turns a user-agent string into browser properties, read back
 * from a Properties object the parsed result writes itself into. A Firefox agent fills both the
 * OLD_ keys and the current ones. A Chrome agent leaves OLD_NAME as "unknown" and reports only the
 * major version.
 */
package com.raldanor.server.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class DetectBrowserTest {

    /**
     * The helper goes through writeTo, so the assertions see the same keys any caller of the
     * parsed result gets.
     */
    private static Properties detect(String userAgent) {
        Properties properties = new Properties();
        DetectBrowser.parse(userAgent).writeTo(properties);
        return properties;
    }

    @Test
    void firefoxAndChrome() {
        Properties firefox = detect("Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0");
        assertEquals("mozilla", firefox.getProperty(BrowserInfo.OLD_NAME));
        assertEquals("120.0", firefox.getProperty(BrowserInfo.OLD_VERSION));
        assertEquals("firefox", firefox.getProperty(BrowserInfo.NAME));
        assertEquals("120.0", firefox.getProperty(BrowserInfo.VERSION));

        Properties chrome = detect("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        assertEquals("unknown", chrome.getProperty(BrowserInfo.OLD_NAME));
        assertEquals("chrome", chrome.getProperty(BrowserInfo.NAME));
        assertEquals("120", chrome.getProperty(BrowserInfo.VERSION));
    }
}

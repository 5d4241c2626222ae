/*
 * Checks how the applet builds its back-end URL path from the code base and the optional url
 * parameter. The test is skipped when there is no display.
 */
package com.raldanor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldanor.stubs.applet.AppletHost;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AbstractFileAppletTest {

    @Test
    void backEndUrlIsTheCodeBaseBeforeClientPlusTheUrlParameter() throws Exception {
        Gui.assumeDisplay();
        // Without url, everything from the first "client" segment on becomes raldanor plus the
        // getBaseURL value. With url, that parameter follows the context path instead.
        assertEquals("/ctx/raldanor/download", url("http://h:8080/ctx/client/download/", null));
        assertEquals("/ctx/files/get?id=1", url("http://h:8080/ctx/client/", "/files/get?id=1"));
        assertEquals("/a/b/raldanor/download", url("http://h/a/b/client/x/client/", null));
    }

    private static String url(String codeBase, String urlParam) throws Exception {
        // getBaseURL is overridden so the default case has a known last segment.
        AbstractFileApplet applet = new AbstractFileApplet() {
            @Override
            String getBaseURL() {
                return "download";
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("url", urlParam);
        applet.setStub(new AppletHost(applet, new URL(codeBase), params));
        applet.init();
        return applet.getURL();
    }
}

/*
 * Tests an RLM licence manager over an empty licence table: its status document, and its refusal
 * of a token for a registered component. Requests and sessions are JDK dynamic proxies that answer
 * only the few methods used, so no servlet container is needed.
 */
package com.raldanor.common.license;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class RlmLicenseManagerTest {

    /**
     * The same licence table and component table are handed to both the checker and the manager,
     * so they see one state.
     */
    private final RlmLicenseTable table = new RlmLicenseTable();
    private final LicensedComponentTable components = new LicensedComponentTable();
    private final RlmLicenseManager manager = new RlmLicenseManager(table,
            new RlmLicenseChecker(table, new RlmTokenAllocationTable(table), new LicenseValidator(), components), components);

    @Test
    void statusHasNoLicenceAndNoOwner() {
        // With no licences, the list element has no children and the document has no ef:owner.
        Element status = manager.getStatus().getDocumentElement();
        assertEquals("ef:license-status", status.getNodeName());
        assertEquals("ef:license-list", status.getFirstChild().getNodeName());
        assertFalse(status.getFirstChild().hasChildNodes());
        assertEquals(0, status.getElementsByTagName("ef:owner").getLength());
    }

    @Test
    void tokenForRequestedComponentIsRefused() {
        // This component is requested by every request and inhibits the base licence token.
        manager.register(new LicensedComponent() {
            public String getId() { return "rest"; }
            public boolean isRequested(HttpServletRequest request) { return true; }
            public boolean isPlugin() { return false; }
            public boolean inhibitsBaseLicense() { return true; }
        });
        HttpServletRequest request = request();
        NoSuchLicenseException e = assertThrows(NoSuchLicenseException.class, () -> manager.getToken(request));
        // The message holds the licence id formed by appending '@' and the vendor to "rest".
        assertTrue(e.getMessage().contains("rest@NI SP Software"), e.getMessage());
        // After the refusal, no USED_LICENSE_ID attribute is left on the request.
        assertNull(request.getAttribute("USED_LICENSE_ID"));
    }

    private static HttpServletRequest request() {
        // The session returns "s1" for getId and null for every other method.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class<?>[] { HttpSession.class }, (p, m, a) -> "getId".equals(m.getName()) ? "s1" : null);
        Map<Object, Object> attributes = new HashMap<>();
        // The request keeps its attributes in a plain map and returns null for any other method.
        // For the void setAttribute, the proxy's returned value is ignored.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> switch (m.getName()) {
                    case "getSession" -> session;
                    case "getAttribute" -> attributes.get(a[0]);
                    case "setAttribute" -> attributes.put(a[0], a[1]);
                    default -> null;
                });
    }
}

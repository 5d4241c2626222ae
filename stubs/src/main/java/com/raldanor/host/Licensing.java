/*
 * Stand-in for the portal server's licensing set-up (not part of this project): the LicenseManager the host hands
 * out through Utils.locate, and the servlet request of a launcher call.
 */
package com.raldanor.host;

import com.raldanor.common.license.EC2LicenseManager;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicenseValidator;
import com.raldanor.common.license.LicensedComponentTable;
import com.raldanor.common.license.RlmLicenseChecker;
import com.raldanor.common.license.RlmLicenseManager;
import com.raldanor.common.license.RlmLicenseTable;
import com.raldanor.common.license.RlmTokenAllocationTable;
import com.raldanor.common.license.TokenAllocationTable;
import com.raldanor.common.utils.xml.DocParser;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

final class Licensing {

    private Licensing() {
    }

    /** EC2LicenseManager on EC2, else RLM, whose checker and manager share one table of licensed components. */
    static LicenseManager create(boolean runningOnEc2) {
        if (runningOnEc2) {
            return new EC2LicenseManager(new DocParser(), new TokenAllocationTable());
        }
        RlmLicenseTable licenses = new RlmLicenseTable();
        LicensedComponentTable components = new LicensedComponentTable();
        return new RlmLicenseManager(licenses,
                new RlmLicenseChecker(licenses, new RlmTokenAllocationTable(licenses), new LicenseValidator(), components),
                components);
    }

    /** The request of one launcher call: the path, its parameters, a session of the user, and request attributes. */
    static HttpServletRequest request(String user, String servletPath, Map<String, String> parameters) {
        Map<String, Object> sessionAttributes = new HashMap<>(Map.of("EF_USER", user));
        HttpSession session = (HttpSession) Proxy.newProxyInstance(Licensing.class.getClassLoader(),
                new Class<?>[] { HttpSession.class }, (p, m, a) -> switch (m.getName()) {
                    case "getId" -> "launcher-" + user;
                    case "getAttribute" -> sessionAttributes.get(a[0]);
                    case "setAttribute" -> sessionAttributes.put((String) a[0], a[1]);
                    case "removeAttribute" -> sessionAttributes.remove(a[0]);
                    default -> null;
                });
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(Licensing.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> switch (m.getName()) {
                    case "getSession" -> session;
                    case "getServletPath" -> servletPath;
                    case "getParameter" -> parameters.get(a[0]);
                    case "getRemoteUser" -> user;
                    case "getAttribute" -> attributes.get(a[0]);
                    case "setAttribute" -> attributes.put((String) a[0], a[1]);
                    case "removeAttribute" -> attributes.remove(a[0]);
                    default -> null;
                });
    }
}

/*
 * Charges license tokens per HTTP session in a TokenAllocationTable and reports every license as a
 * FULL license that never expires. getToken walks the registered components and takes one token
 * for each requested component under its license id. It then takes one base token, but only when
 * the request carries a DOM and no requested component inhibited the base license. getStatus
 * builds a license-status XML document with one license element per distinct id, including the
 * base id, with its used units and the owning sessions. The component set is static, so
 * registrations are shared by every instance.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.google.common.annotations.VisibleForTesting;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A license manager that only counts tokens in a {@link TokenAllocationTable}. Every license it reports
 * is a FULL license that never expires.
 */
public class EC2LicenseManager implements LicenseManager {

    private static final Log LOG = LogFactory.getLog(EC2LicenseManager.class);

    /**
     * Static, so components registered through any instance are seen by all of them; being a
     * HashSet, registering an equal component twice keeps one entry.
     */
    private static final Set<LicensedComponent> LICENSED_COMPONENTS = new HashSet<>();
    private final DocParser parser;
    private final TokenAllocationTable tokenAllocationTable;
    /**
     * Filled lazily by getLocalHost and then reused for every license element.
     */
    private String localHost;

    public EC2LicenseManager(DocParser parser, TokenAllocationTable tokenAllocationTable) {
        this.parser = parser;
        this.tokenAllocationTable = tokenAllocationTable;
    }

    @Override
    public void getToken(HttpServletRequest request) throws LicenseException {
        HttpSession session = request.getSession();
        // A base token is acquired unless EF_DOM is missing or a requested component inhibits it.
        boolean baseLicenseInhibited = false;
        // Each requested component costs one token under its license id, so a component "Viewer"
        // is charged as "Viewer@NI SP Software".
        for (LicensedComponent component : LICENSED_COMPONENTS) {
            if (component.isRequested(request)) {
                tokenAllocationTable.getTokens(session, getLicenseId(component), 1);
                // Accumulated with OR, so a single inhibiting component among several requested
                // ones is enough to skip the base token.
                baseLicenseInhibited |= component.inhibitsBaseLicense();
                LOG.debug(String.format("Component '%s' requested a token. Did it inhibit a base token? %b", component.getId(), baseLicenseInhibited));
            }
        }

        Document document = (Document) request.getAttribute("ef.current.dom");
        // Without a DOM no base token is taken even when nothing inhibited it; component tokens
        // taken above are kept.
        if (document == null) {
            LOG.debug("EF_DOM request attribute is null. Access is allowed - BASE token not acquired.");
        } else {
            if (!baseLicenseInhibited) {
                tokenAllocationTable.getTokens(session, "EF Base@NI SP Software", 1);
                LOG.debug("Acquired 1 BASE token.");
            }
        }
    }

    private String getLicenseId(LicensedComponent component) {
        // An id that already names a vendor after "@" is used as is; otherwise the vendor is
        // appended, e.g. "Viewer" becomes "Viewer@NI SP Software".
        return component.getId().contains("@") ? component.getId() : (component.getId() + "@" + "NI SP Software");
    }

    @Override
    public void register(LicensedComponent component) {
        LICENSED_COMPONENTS.add(component);
    }

    @VisibleForTesting
    void deregister(LicensedComponent component) {
        // Because the set is static, a registration outlives the manager that made it; this
        // removes it again.
        LICENSED_COMPONENTS.remove(component);
    }

    @Override
    public Document getStatus() {
        Document document = parser.newDocument();
        Element licenseStatus = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license-status");
        document.appendChild(licenseStatus);
        Element licenseList = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license-list");
        licenseStatus.appendChild(licenseList);

        // Collecting into a Set merges components that map to the same license id, and the base id
        // is added so it is listed even with no registered components.
        Set<String> licenses = LICENSED_COMPONENTS.stream().map(this::getLicenseId).collect(Collectors.toSet());
        licenses.add("EF Base@NI SP Software");

        Map<String, List<SessionDetails>> licenseSessionMap = tokenAllocationTable.getLicenseSessionMap();

        for (String id : licenses) {
            Element licenseElement = createLicenseElement(document, id);
            licenseList.appendChild(licenseElement);
            licenseElement.appendChild(createUnitsElement(document, tokenAllocationTable.tokens(id)));
            Element ownerList = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:owner-list");
            licenseElement.appendChild(ownerList);
            // Ids with no entry in the session map still get an ef:owner-list element, left empty.
            List<SessionDetails> sessionList = licenseSessionMap.get(id);
            if (sessionList != null) {
                for (SessionDetails session : sessionList) {
                    ownerList.appendChild(LicenseUtil.createOwnerElement(document, id, session));
                }
            }
        }
        return document;
    }

    private Element createLicenseElement(Document document, String id) {
        Element licenseElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license");
        // The product attribute comes from the ef.product property and falls back to "PRO".
        licenseElement.setAttribute("product", Utils.getProperty("ef.product", "PRO"));
        licenseElement.setAttribute("type", "FULL");
        licenseElement.setAttribute("component", id);
        licenseElement.setAttribute("vendor", "NI SP Software");
        licenseElement.setAttribute("expiration", "never");
        licenseElement.setAttribute("units-per-user", "1");
        licenseElement.setAttribute("ip", getLocalHost());
        licenseElement.setAttribute("licensee", "UNKNOWN");
        return licenseElement;
    }

    private String getLocalHost() {
        // A lookup failure is not cached, so the next call tries again and this call returns the
        // fixed text instead of an address.
        if (localHost == null) {
            try {
                localHost = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException ex) {
                return "Host IP unknown";
            }
        }
        return localHost;
    }

    private static Element createUnitsElement(Document document, int usedTokens) {
        Element unitsElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:units");
        unitsElement.appendChild(document.createTextNode(Integer.toString(usedTokens)));
        return unitsElement;
    }

    @Override
    public Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException {
        // No consistency check is done; the node is returned unchanged.
        return resultNode;
    }

    @Override
    public void releaseSessionLicenses(String sessionId) {
        tokenAllocationTable.releaseSessionLicenses(sessionId);
    }

    @Override
    public void releaseToken(String sessionId, String product) {
        tokenAllocationTable.releaseToken(sessionId, product);
    }
}

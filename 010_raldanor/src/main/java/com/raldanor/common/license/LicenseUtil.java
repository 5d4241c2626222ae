/*
 * Gathers the static helpers the licence checkers share. IP strings are sorted into any, range or
 * comma list, and a range is parsed into five bytes. A signed document is recognised by an
 * ef:signature child of its root, which signatureElement finds and getOEMSignature reads. Status
 * documents come from one private getStatus that walks the licence table and reads used units
 * through a ToIntFunction, so the checker overload can count with checker::tokens and then append
 * ef:hosts. The RLM helpers fetch the server's product list, cast it to typed items and pick the
 * highest-ranked edition by LicenseChecker.getProductOrder.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.source.DefaultSourceFactory;
import com.raldanor.source.FileTimestampCache;
import com.raldanor.source.SourceFactory;
import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers of the licence checkers: ip forms, signed documents, status documents and the RLM product list.
 */
public final class LicenseUtil {

    /**
     * Namespace of every ef: element built here and of the signature element searched for. It is
     * package-visible so SessionDetailsList builds its elements in the same namespace.
     */
    static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";
    /**
     * Appended after '@' to a component id that holds no '@' to form its licence id.
     */
    private static final String VENDOR = "NI SP Software";
    /** a.b.c.low-high */
    private static final Pattern IP_RANGE = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})-(\\d{1,3})");
    /** Timestamps off: validation results are already cached by the checkers, and no watch thread is started. */
    private static final SourceFactory SOURCE_FACTORY = new DefaultSourceFactory(new FileTimestampCache(0, 0));

    private LicenseUtil() {
    }

    /**
     * The same factory instance is returned on every call, so all callers share one timestamp
     * cache.
     */
    static SourceFactory getSourceFactory() {
        return SOURCE_FACTORY;
    }

    /**
     * Only the exact string "*" means any address; " *" or "*,x" do not.
     */
    static boolean isIpAny(String ip) {
        return "*".equals(ip);
    }

    static boolean isIpRange(String ip) {
        return IP_RANGE.matcher(ip).matches();
    }

    /**
     * Any comma makes a list. A range string never holds a comma, because IP_RANGE must match the
     * whole string, so a string cannot be both a range and a list.
     */
    static boolean isIpList(String ip) {
        return ip.contains(",");
    }

    /** "a.b.c.low-high" → {a, b, c, low, high} */
    static byte[] parseIp(String ip) {
        // matches() needs the whole string to fit, so trailing text such as "-20 " fails here.
        Matcher matcher = IP_RANGE.matcher(ip);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not an ip range: " + ip);
        }
        byte[] range = new byte[5];
        for (int i = 0; i < 5; i++) {
            range[i] = (byte) Integer.parseInt(matcher.group(i + 1));
        }
        return range;
    }

    static String toString(InetAddress[] addresses) {
        return addresses == null ? "null"
                : Arrays.stream(addresses).map(InetAddress::getHostAddress).collect(Collectors.joining(", ", "[", "]"));
    }

    /** The ef:signature child of a signed document's root element, else null. */
    static Element signatureElement(Document document) {
        Element root = document.getDocumentElement();
        // Only direct children of the root are scanned and the first match wins. A document with
        // no root yields null. Matching goes by namespace URI and local name, so any prefix is
        // accepted.
        for (Node node = root == null ? null : root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && EF_NS.equals(node.getNamespaceURI())
                    && "signature".equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    static boolean isSigned(Document document) {
        return signatureElement(document) != null;
    }

    /** ef:signature(component, vendor) holding the signature value; null when the document is not signed. */
    static OEMSignature getOEMSignature(Document document) {
        // For a missing component or vendor attribute, DOM getAttribute returns an empty string,
        // not null.
        Element signature = signatureElement(document);
        return signature == null ? null
                : new OEMSignature(signature.getAttribute("component"), signature.getAttribute("vendor"), signature.getTextContent());
    }

    static String getLicenseId(LicensedComponent component) {
        // An id such as "rest" becomes "rest@" followed by the vendor; an id that already holds
        // '@' is kept as it is.
        return component.getId().contains("@") ? component.getId() : component.getId() + "@" + VENDOR;
    }

    /** Rethrows one of the types the checkers declare; any other licence error becomes a LicenseValidationException. */
    static void throwLicenseException(LicenseException e) throws InvalidLicenseVersionException, InvalidLicenseIpException,
            ExpiredLicenseException, DocumentValidationException, LicenseValidationException, NoSuchLicenseException,
            NoTokenAvailableException, SystemValidationException {
        // Each branch rethrows the same object, keeping its message and stack trace. Because the
        // method always ends by throwing, a call to it never returns normally.
        if (e instanceof InvalidLicenseVersionException) {
            throw (InvalidLicenseVersionException) e;
        } else if (e instanceof InvalidLicenseIpException) {
            throw (InvalidLicenseIpException) e;
        } else if (e instanceof ExpiredLicenseException) {
            throw (ExpiredLicenseException) e;
        } else if (e instanceof DocumentValidationException) {
            throw (DocumentValidationException) e;
        } else if (e instanceof LicenseValidationException) {
            throw (LicenseValidationException) e;
        } else if (e instanceof NoSuchLicenseException) {
            throw (NoSuchLicenseException) e;
        } else if (e instanceof NoTokenAvailableException) {
            throw (NoTokenAvailableException) e;
        } else if (e instanceof SystemValidationException) {
            throw (SystemValidationException) e;
        }
        // Any other LicenseException is wrapped, with itself as the cause.
        throw new LicenseValidationException(e.getMessage(), e);
    }

    /** Licence file status: units used count host tokens too; ef:hosts tells licensed, unlicensed and most unlicensed hosts. */
    static Document getStatus(LicenseChecker checker, LicenseTable licenseTable, TokenAllocationTable tokenAllocationTable,
            HostsTokenAllocationTable hostsTokenAllocationTable, int maxNrUnlicensedHosts) {
        // Used units come from checker.tokens, not from the allocation table. ef:hosts is then
        // added to the root after ef:license-list.
        Document document = getStatus(licenseTable, tokenAllocationTable, checker::tokens);
        Element hosts = document.createElementNS(EF_NS, "ef:hosts");
        // licensed is the host table's token count and unlicensed its count of unlicensed hosts;
        // max-unlicensed repeats the argument.
        hosts.setAttribute("licensed", Integer.toString(hostsTokenAllocationTable.tokens()));
        hosts.setAttribute("unlicensed", Integer.toString(hostsTokenAllocationTable.unlicensedHosts()));
        hosts.setAttribute("max-unlicensed", Integer.toString(maxNrUnlicensedHosts));
        document.getDocumentElement().appendChild(hosts);
        return document;
    }

    static Document getStatus(LicenseTable licenseTable, TokenAllocationTable tokenAllocationTable) {
        // Used units here are the allocation table's own token total for each licence id.
        return getStatus(licenseTable, tokenAllocationTable, tokenAllocationTable::tokens);
    }

    /** ef:license-status &gt; ef:license-list &gt; ef:license(...) &gt; ef:units(max)=used, ef:owner-list &gt; ef:owner */
    private static Document getStatus(LicenseTable licenseTable, TokenAllocationTable tokenAllocationTable, ToIntFunction<String> usedTokens) {
        // A new document is built on each call, so a caller may change it without touching other
        // callers.
        Document document = new DocParser().newDocument();
        Element status = document.createElementNS(EF_NS, "ef:license-status");
        document.appendChild(status);
        Element list = document.createElementNS(EF_NS, "ef:license-list");
        status.appendChild(list);
        // Read once before the loop. getLicenseSessionMap builds a new map under the table's lock,
        // so allocations that change during the loop do not show here.
        Map<String, List<SessionDetails>> sessions = tokenAllocationTable.getLicenseSessionMap();
        for (License license : licenseTable) {
            Element element = document.createElementNS(EF_NS, "ef:license");
            // A licence with no group gets an empty product attribute.
            element.setAttribute("product", license.getLicenseGroup() == null ? "" : license.getLicenseGroup().getProduct());
            element.setAttribute("type", license.getType());
            element.setAttribute("component", license.props.getProperty("component"));
            element.setAttribute("vendor", license.props.getProperty("vendor"));
            // The date is compared by reference with License.NEVER. A new SimpleDateFormat is made
            // each time, since one instance must not be shared across threads.
            element.setAttribute("expiration", license.getExpirationDate() == License.NEVER ? "never"
                    : new SimpleDateFormat("yyyy-MM-dd").format(license.getExpirationDate()));
            element.setAttribute("units-per-user", Integer.toString(license.getUnitsPerUserInt()));
            element.setAttribute("ip", license.getIp());
            // licensee defaults to an empty string when missing, unlike component and vendor.
            element.setAttribute("licensee", license.props.getProperty("licensee", ""));
            Element units = document.createElementNS(EF_NS, "ef:units");
            units.setAttribute("max", Integer.toString(license.getUnitsInt()));
            // max is an attribute and the used count is the text, e.g. <ef:units
            // max="10">3</ef:units>.
            units.setTextContent(Integer.toString(usedTokens.applyAsInt(license.id())));
            element.appendChild(units);
            Element owners = document.createElementNS(EF_NS, "ef:owner-list");
            // A licence with no holders still gets an empty ef:owner-list.
            for (SessionDetails session : sessions.getOrDefault(license.id(), List.of())) {
                owners.appendChild(createOwnerElement(document, license.id(), session));
            }
            element.appendChild(owners);
            list.appendChild(element);
        }
        return document;
    }

    /**
     * The user attribute is left off for a session whose username is null.
     */
    static Element createOwnerElement(Document document, String licenseId, SessionDetails session) {
        Element owner = document.createElementNS(EF_NS, "ef:owner");
        owner.setAttribute("license", licenseId);
        owner.setAttribute("session", session.getId());
        if (session.getUsername() != null) {
            owner.setAttribute("user", session.getUsername());
        }
        return owner;
    }

    /** The products the RLM licence server offers. */
    static List<?> fetchAvailableProducts() {
        try {
            return new RlmHandle().getAvailableProducts();
        } catch (RlmException e) {
            // The checked RlmException becomes an unchecked IllegalStateException; the server's
            // message and the cause are kept.
            throw new IllegalStateException("The RLM licence server cannot be reached: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a new list and leaves the input as it is. An element of any other type throws
     * ClassCastException at the cast.
     */
    static List<RlmAvailableProduct> toTypedList(List<?> products) {
        List<RlmAvailableProduct> typed = new ArrayList<>();
        for (Object product : products) {
            typed.add((RlmAvailableProduct) product);
        }
        return typed;
    }

    /** A product feature names the licensed product edition, e.g. "RaldaNor_ENT", rather than a component. */
    static boolean isProductFeature(RlmAvailableProduct product) {
        // A feature counts as a product when its name, with underscores turned into spaces, has a
        // non-negative product order.
        return LicenseChecker.getProductOrder(RlmProductMapper.toEfComponent(product.getName())) >= 0;
    }

    /** The highest-ranked product edition among the product features. */
    static String getProductName(List<RlmAvailableProduct> products) throws InvalidLicenseException {
        String name = null;
        for (RlmAvailableProduct product : products) {
            if (isProductFeature(product)) {
                String candidate = RlmProductMapper.toEfComponent(product.getName());
                // Strictly greater keeps the first of two equally ranked editions. ENT ranks above
                // PRO, so features for both give ENT in either order.
                if (name == null || LicenseChecker.getProductOrder(candidate) > LicenseChecker.getProductOrder(name)) {
                    name = candidate;
                }
            }
        }
        // An empty list, or one with no product feature, throws; the message reports the list's
        // size.
        if (name == null) {
            throw new InvalidLicenseException("The RLM licence server offers no RaldaNor product (" + products.size() + " products)");
        }
        return name;
    }
}

package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The host's licence gate: takes the tokens a request needs, or refuses it with a {@link LicenseException}.
 */
public interface LicenseManager {

    void getToken(HttpServletRequest request) throws LicenseException;

    void register(LicensedComponent component);

    /** ef:license-status &gt; ef:license-list &gt; ef:license(...) &gt; ef:units, ef:owner-list. */
    Document getStatus();

    Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException;

    void releaseSessionLicenses(String sessionId);

    void releaseToken(String sessionId, String product);
}

/*
 * Keeps a second record beside the inherited token table: the RLM server's checkout object for
 * each session and licence. checkout asks the server first and records tokens locally only once
 * the server has granted them. Both release methods check in the server checkouts before the
 * superclass clears its local record. Every method here synchronizes on this object, the same
 * monitor the superclass's synchronized methods use, so the two records change together.
 */
package com.raldanor.common.license;

import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Session tokens checked out from the RLM licence server (units-per-user tokens of the licence's product and
 * release) and checked in again when released.
 */
public class RlmTokenAllocationTable extends TokenAllocationTable {

    private final RlmLicenseTable licenseTable;
    /** session id → licence id → the server's checkout */
    private final Map<String, Map<String, com.reprisesoftware.rlm.RlmLicense>> checkouts = new HashMap<>();

    public RlmTokenAllocationTable(RlmLicenseTable licenseTable) {
        this.licenseTable = licenseTable;
    }

    public synchronized void checkout(HttpSession session, String licenseId)
            throws NoTokenAvailableException, NoSuchLicenseException, SystemValidationException {
        License license = licenseTable.get(licenseId);
        RlmHandle handle;
        try {
            // A new handle is opened for each checkout. Failing to open it is reported as a system
            // error, not as a lack of tokens.
            handle = new RlmHandle();
        } catch (RlmException e) {
            throw new SystemValidationException("The RLM licence server cannot be reached: " + e.getMessage(), e);
        }
        com.reprisesoftware.rlm.RlmLicense checkout;
        try {
            // Product and release are read from the licence's raw properties, and units-per-user
            // tokens are asked for in a single checkout.
            checkout = handle.checkout(license.props.getProperty("product"), license.props.getProperty("release"),
                    license.getUnitsPerUserInt());
        } catch (RlmException e) {
            throw new NoTokenAvailableException("The RLM licence server refused a token of (" + licenseId + "): " + e.getMessage(), e);
        }
        // Recorded only after the server granted the checkout, so a refusal leaves both the server
        // record and the local count unchanged.
        checkouts.computeIfAbsent(session.getId(), k -> new HashMap<>()).put(licenseId, checkout);
        getTokens(session, licenseId, license.getUnitsPerUserInt());
    }

    @Override
    public synchronized void releaseSessionLicenses(String sessionId) {
        // remove rather than get, so a second release for the same session finds nothing left to
        // check in.
        Map<String, com.reprisesoftware.rlm.RlmLicense> held = checkouts.remove(sessionId);
        if (held != null) {
            held.values().forEach(com.reprisesoftware.rlm.RlmLicense::checkin);
        }
        super.releaseSessionLicenses(sessionId);
    }

    @Override
    public synchronized void releaseToken(String sessionId, String licenseId) {
        Map<String, com.reprisesoftware.rlm.RlmLicense> held = checkouts.get(sessionId);
        if (held != null && held.containsKey(licenseId)) {
            // The containsKey guard keeps checkin from being called on null when this session
            // never checked this licence out.
            held.remove(licenseId).checkin();
        }
        super.releaseToken(sessionId, licenseId);
    }
}

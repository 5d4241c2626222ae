/*
 * Decides which license tokens a request must check out from an RLM token allocation table.
 * getToken first runs a component pass, which checks out a token for each requested component the
 * session does not yet hold and tracks whether any of them inhibits the base license. If the
 * request carries a DOM, it then tries an OEM license for signed documents and after that the base
 * license. Failures from both attempts are merged by throwLicenseException into one exception.
 * Signed documents are validated, and the outcome is cached per document path in a static map and
 * redone only when the path is new or its Source reports a modification. The id of the license
 * that served the request is stored as a request attribute for checkResult.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.source.Source;
import com.raldanor.source.SourceFactory.SourceCreateException;
import com.raldanor.source.SourceFactory;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A rlm license checker.
 */
public class RlmLicenseChecker {

    private final RlmTokenAllocationTable tokenAllocationTable;

    private final RlmLicenseTable licenseTable;

    private final LicenseValidator licenseValidator;

    /**
     * Walked in iteration order by componentLicenseToken and asked by failIfBlocked whether a
     * plugin id is registered.
     */
    private final LicensedComponentTable licensedComponentTable;

    /**
     * @param licenseTable license table
     * @param tat license token allocation table
     * @param licenseValidator
     * @param licensedComponentTable
     */
    public RlmLicenseChecker(RlmLicenseTable licenseTable,
            RlmTokenAllocationTable tat,
            LicenseValidator licenseValidator,
            LicensedComponentTable licensedComponentTable) {

        this.licenseTable = licenseTable;
        this.tokenAllocationTable = tat;
        this.licenseValidator = licenseValidator;
        this.licensedComponentTable = licensedComponentTable;
        this.sourceFactory = LicenseUtil.getSourceFactory();
    }

    private static Log getLog() {
        // Logs under the LicenseChecker class name rather than this class.
        return LogFactory.getLog(LicenseChecker.class);
    }

    private boolean getComponentLicenseToken(HttpServletRequest request) throws NoSuchLicenseException, NoTokenAvailableException, LicenseValidationException {
        return componentLicenseToken(request, true);
    }

    /**
     * With getToken false nothing is checked out; the pass then only computes the inhibit flag,
     * records used licenses and applies the blacklist check.
     */
    boolean componentLicenseToken(HttpServletRequest request, boolean getToken)
            throws NoSuchLicenseException, NoTokenAvailableException, LicenseValidationException {
        boolean baseLicenseInhibited = false;
        // Cleared as soon as any requested component is a plugin; the blacklist check below runs
        // only when none was.
        boolean isNotRequestedByAnyPlugin = true;

        getLog().debug("Starting license checks...");
        for (LicensedComponent lc : licensedComponentTable) {
            if (lc.isRequested(request)) {
                if (lc.isPlugin()) {
                    isNotRequestedByAnyPlugin = false;
                }
                String licenseId = LicenseUtil.getLicenseId(lc);
                // A session that already holds the token is not charged again, so repeated
                // requests from one session use a single token per license.
                if (!tokenAllocationTable.hasToken(request.getSession(), licenseId) && getToken) {
                    actuallyGetUserTokens(request, licenseId);
                }
                baseLicenseInhibited |= lc.inhibitsBaseLicense();
                // When several inhibiting components are requested, the last one in table order
                // ends up as the recorded used license.
                if (lc.inhibitsBaseLicense()) {
                    setUsedLicense(request, licenseId);
                }
            }
        }
        if (isNotRequestedByAnyPlugin) {
            failIfBlocked(request);
        }
        return baseLicenseInhibited;
    }

    private void failIfBlocked(HttpServletRequest request) throws NoSuchLicenseException {
        String pluginId = PluginUtils.getPluginIdFromRequest(request);
        // Fails only when the plugin id is blacklisted and no component is registered under that
        // id; a registered blacklisted plugin passes.
        if (BlackList.isBlackListed(pluginId) && !licensedComponentTable.isRegistered(pluginId)) {
            throw new NoSuchLicenseException("Plugin '"
                    + pluginId
                    + "' is not licensed due to missing licensed-component package. Please report this error when requesting a license.");
        }
    }

    private static void setUsedLicense(HttpServletRequest request, String licenseId) {
        request.setAttribute("USED_LICENSE_ID", licenseId);
    }

    private String getUsedLicense(HttpServletRequest request) {
        return (String) request.getAttribute("USED_LICENSE_ID");
    }

    /**
     *
     * @param document
     * @param documentPath The path of the document or <code>null</code> if
     *                     the document has not been taken from a source
     * @throws DocumentValidationException If document is not valid.
     */
    private void validate(Document document, String documentPath) throws DocumentValidationException {
        // A request without a document skips validation and raises nothing.
        if (document == null) {
            return;
        }
        // Validation runs for a void path, for a path seen for the first time, or when the cached
        // Source reports a modification; otherwise the earlier outcome is reused.
        if (mustValidate(documentPath)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Validate document (" + documentPath + ")");
            }
            try {
                licenseValidator.validate(document);
            } catch (DocumentValidationException dve) {
                // Rethrown with the document path appended so the message says which document
                // failed.
                throw new DocumentValidationException (dve.getMessage() + " - Document (" + documentPath + ")", dve);
            }
            setValidation(documentPath, true);
        }
        else {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Document (" + documentPath + ") has not been modified, it doesn't need validation.");
            }
        }

        // The outcome is read back from the cache, so the document passes only if its path has a
        // cached entry currently marked valid.
        if (!getValidation(documentPath)) {
            throw new DocumentValidationException ("Document (" + documentPath + ") is not valid");
        }

    }

    private static boolean getValidation(String documentPath) {
        SourceValidation sourceV = getDocSourceValidation(documentPath);
        if (sourceV == null) {
            return false;
        }
        return sourceV.isValid();
    }

    private void setValidation(String documentPath, boolean valid) {
        setDocSourceValidation(documentPath, valid);
    }

    private boolean mustValidate(String documentPath) {
        if (Utils.isVoid(documentPath)) {
            return true;
        }

        SourceValidation sourceV = docSourcesCache.get(documentPath);
        if (sourceV == null) {
            // document has not been stored yet in cache, we must accept it and store it for performance reasons.
            putDocSourceValidation(documentPath);
            return true;
        }

        // Revalidation depends entirely on the Source's own modification check.
        return sourceV.getSource().wasModified();
    }

    /**
     * Shared by every checker and keyed by document path; this class never removes entries, so it
     * grows by one per distinct path.
     */
    private static final Map<String, SourceValidation> docSourcesCache = new HashMap<String, SourceValidation>();

    /**
     * Pairs a document's Source with the outcome of its most recent validation.
     */
    static class SourceValidation {

        private final Source source;
        private boolean valid;

        SourceValidation(Source source, boolean valid) {
            this.source = source;
            this.valid = valid;
        }

        Source getSource() {
            return source;
        }

        boolean isValid() {
            return valid;
        }

        void setValid(boolean valid) {
            this.valid = valid;
        }
    }

    private static SourceValidation getDocSourceValidation(String documentPath) {
        if (Utils.isVoid(documentPath)) {
            return null;
        }

        return docSourcesCache.get(documentPath);
    }

    private void setDocSourceValidation(String documentPath, boolean valid) {
        if (Utils.isVoid(documentPath)) {
            return;
        }
        SourceValidation sourceV = getDocSourceValidation(documentPath);
        // Covers a path whose entry could not be created earlier; if creation fails again the
        // outcome is simply not recorded.
        if (sourceV == null) {
            sourceV = putDocSourceValidation(documentPath);
        }
        if (sourceV != null) {
            sourceV.setValid(valid);
        }
    }

    /**
     * Returns null and caches nothing when SourceCreateException is thrown; otherwise the entry
     * starts invalid until setValidation marks it.
     */
    private SourceValidation putDocSourceValidation(String docPath) {
        SourceValidation sourceV = null;
        try {

            Source source = sourceFactory.create(docPath);
            sourceV = new SourceValidation(source, false);
            docSourcesCache.put(docPath, sourceV);

        } catch (SourceCreateException e) {
        }

        return sourceV;
    }

    /**
     *
     * @param request
     * @param licenseId
     * @throws NoTokenAvailableException
     * @throws NoSuchLicenseException
     * @throws LicenseValidationException
     */
    private synchronized void actuallyGetUserTokens(HttpServletRequest request, String licenseId)
            throws NoTokenAvailableException, NoSuchLicenseException, LicenseValidationException {
        // The method is synchronized on this checker, so checkouts from concurrent requests run
        // one at a time; the used license is recorded only after the checkout succeeds, and a
        // SystemValidationException is turned into NoSuchLicenseException.
        try {
            tokenAllocationTable.checkout(request.getSession(), licenseId);
            setUsedLicense(request, licenseId);
        } catch (SystemValidationException e) {
            throw new NoSuchLicenseException("Could not checkout license " + licenseId, e);
        }
    }

    /**
     *
     * @param request
     * @throws NoSuchLicenseException
     * @throws NoTokenAvailableException
     */
    void getToken(HttpServletRequest request)
            throws NoSuchLicenseException, NoTokenAvailableException, LicenseValidationException,
            DocumentValidationException, ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseVersionException, InvalidLicenseException,
            SystemValidationException {

        // Rejected before any token is taken.
        if (request == null) {
            throw new IllegalArgumentException("HTTP request cannot be null");
        }

        // The component pass runs before the DOM check, so component tokens are checked out even
        // for requests without a document.
        boolean baseLicenseInhibited = getComponentLicenseToken(request);

        Document document = (Document) request.getAttribute("ef.current.dom");

        if (document == null) {
            // No validation is required
            getLog().debug("EF_DOM request attribute is null. Access is allowed - token not acquired.");
            return;
        }

        boolean signedSDF = LicenseUtil.isSigned(document);

        // An inhibiting component skips the base license only for unsigned documents; signed
        // documents still go through OEM validation and checkout.
        if (!signedSDF && baseLicenseInhibited) {
            // There is no need to check the user tokens
            return;
        }

        LicenseException signedLicenseException = null;
        final String efLicenseId = "EF Base@NI SP Software";

        if (signedSDF) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Document (" + request.getAttribute("ef.current.dom.path") + ") is signed");
            }
            OEMSignature signature = LicenseUtil.getOEMSignature(document);
            // The OEM license id is derived from the document's signature, so documents with
            // different signatures need different tokens.
            String oemLicenseId = License.oemSignature2id(signature);

            try {
                String usedLicenseId = null;
                // A token the session already holds is preferred, OEM first and then base, so no
                // new checkout happens.
                if (tokenAllocationTable.hasToken(request.getSession(), oemLicenseId)) {
                    usedLicenseId = oemLicenseId;
                }
                if (usedLicenseId == null && tokenAllocationTable.hasToken(request.getSession(), efLicenseId)) {
                    usedLicenseId = efLicenseId;
                }

                if (usedLicenseId != null) {

                    // User already holds a token - no other tokens are needed, but the document has to be validated
                    validate(document, (String) request.getAttribute("ef.current.dom.path"));
                    setUsedLicense(request, usedLicenseId);
                    return;
                } else {
                    // A validation failure throws before the checkout line, so an invalid document
                    // takes no OEM token.
                    validate(document, (String) request.getAttribute("ef.current.dom.path"));
                    // The document is validated before the OEM token is checked out
                    actuallyGetUserTokens(request, oemLicenseId);
                    return;
                }
            } catch (LicenseException le) {
                // A LicenseException from validation or checkout is kept and control falls through
                // to the base license, so a signed document can still be served by a base token.
                signedLicenseException = le;
            }
        }

        // We do not have an oem license, i.e. document is not signed or
        // document is signed but it has not an OEM license
        if (tokenAllocationTable.hasToken(request.getSession(), efLicenseId)) {
            // A base token already held in the session serves the request without a new checkout.
            setUsedLicense(request, efLicenseId);
            return;
        }

        LicenseException fullLicenseException;
        try {
            actuallyGetUserTokens(request, efLicenseId);
            return;
        } catch (LicenseException lE) {
            fullLicenseException = lE;
        }

        // Final exception handling
        throwLicenseException(signedLicenseException, fullLicenseException);
        // Only reached if throwLicenseException returns without throwing.
        throw new NoSuchLicenseException("Document is not signed and no RaldaNor FULL license was found.", efLicenseId);
    }

    private static void throwLicenseException(LicenseException signedLicenseException, LicenseException fullLicenseException)
            throws InvalidLicenseVersionException, InvalidLicenseIpException, ExpiredLicenseException, DocumentValidationException, LicenseValidationException,
            NoSuchLicenseException, NoTokenAvailableException, SystemValidationException {

        // With no failure on either path there is nothing to report.
        if (signedLicenseException == null && fullLicenseException == null) {
            return;
        } else if (signedLicenseException != null && fullLicenseException == null) {
            LicenseUtil.throwLicenseException(signedLicenseException);
        }

        if (signedLicenseException == null) {
            LicenseUtil.throwLicenseException(fullLicenseException);
        }

        // Merges the two failures, with the signed-path type deciding the class thrown: for
        // example a signed NoSuchLicenseException with a base NoTokenAvailableException becomes a
        // NoSuchLicenseException carrying both messages.
        if (signedLicenseException instanceof DocumentValidationException && fullLicenseException instanceof NoTokenAvailableException) {
            throw new DocumentValidationException(signedLicenseException.getMessage() + "\nNo RaldaNor FULL/DEMO license tokens are available", signedLicenseException);
        } else if (signedLicenseException instanceof DocumentValidationException) {
            throw new DocumentValidationException(signedLicenseException.getMessage() + "\nRaldaNor FULL/DEMO license has errors: " + fullLicenseException.getMessage(), signedLicenseException);
        } else if (signedLicenseException instanceof NoSuchLicenseException && fullLicenseException instanceof NoTokenAvailableException) {
            throw new NoSuchLicenseException("Document is signed but no OEM license has been found. \n" + signedLicenseException.getMessage() + "\n" + fullLicenseException.getMessage());
        } else if (signedLicenseException instanceof NoSuchLicenseException){
            throw new NoSuchLicenseException("Document is signed but no OEM license has been found. \n" + signedLicenseException.getMessage() + "\nRaldaNor FULL/DEMO license has errors: " + fullLicenseException.getMessage(), signedLicenseException);
        } else if (signedLicenseException instanceof NoTokenAvailableException && fullLicenseException instanceof NoTokenAvailableException) {
            throw new NoTokenAvailableException(signedLicenseException.getMessage() + "\n" + fullLicenseException.getMessage());
        } else if (signedLicenseException instanceof NoTokenAvailableException){
            throw new NoTokenAvailableException("Document is signed.\n" + signedLicenseException.getMessage() + "\nRaldaNor FULL/DEMO license has errors: " + fullLicenseException.getMessage(), signedLicenseException);
        } else if (fullLicenseException instanceof NoTokenAvailableException) {
            throw new NoTokenAvailableException("Document is signed.\nOEM license has errors: " + signedLicenseException.getMessage() + "\n" + fullLicenseException.getMessage(), signedLicenseException);
        }

        // Any other combination rethrows the signed-path failure unchanged.
        LicenseUtil.throwLicenseException(signedLicenseException);
    }

    Document getStatus() {
        // Built from both the license table and the token table, so it shows configured licenses
        // together with current allocations.
        return LicenseUtil.getStatus(licenseTable, tokenAllocationTable);
    }

    /**
     * Checks a result Node for consistency with the used license for the request.
     * @param resultNode
     * @return The resultNode to be returned, it may have been modified.
     * @throws NoSuchLicenseException
     */
    protected Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException {
        // Nodes other than an Element or Document, and null, are passed through without checks.
        if (resultNode == null || !(resultNode instanceof Element || resultNode instanceof Document)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("RaldaNor resultNode is null or is neither an Element or Document, it was: " + resultNode);
            }
            return resultNode;
        }

        String usedLicenseId = getUsedLicense(request);

        // A missing used license is only logged; on every path the node is returned unchanged.
        if (usedLicenseId == null) {
            getLog().warn("License used for the request is null");
            return resultNode;
        }

        return resultNode;
    }

    /**
     * release any license the user in session may have
     * @param sessionId The session id to be released
     */
    public void releaseSessionLicenses(String sessionId) {
        tokenAllocationTable.releaseSessionLicenses(sessionId);
    }

    /**
     * Release specified tokens.
     *
     * @param sessionId The session id to be released
     * @param product The license key corresponding to the tokens.
     */
    public void releaseToken(String sessionId, String product) {
        tokenAllocationTable.releaseToken(sessionId, product);
    }

    /**
     * Set in the constructor from LicenseUtil and used when a new document path is put into the
     * validation cache.
     */
    private final SourceFactory sourceFactory;
}

/*
 * Decides whether an HTTP request may proceed under the installed licenses, and hands out usage
 * tokens to sessions and grid hosts. Requests come in through checkToken, which only verifies, or
 * getToken, which verifies and acquires. Both first run componentLicenseToken over the licensed
 * components. When the request carries a DOM document, both then choose between the base full
 * license and an OEM license derived from the document's signature. The signature, IP, expiry and
 * version checks on a license are cached on that license for LICENSE_CHECK_TIMEOUT. Session tokens
 * and host tokens draw on the same license unit count, and checkResult later rewrites host
 * elements in the response to match host token state.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.source.Source;
import com.raldanor.source.SourceFactory.SourceCreateException;
import com.raldanor.source.SourceFactory;
import com.raldanor.common.utils.xml.XMLUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseChecker {
    /**
     * TIMEOUT after which to check the License again.<br>
     * Default is 12 * 3600 * 1000 = 12 hours
     */
    public static final long LICENSE_CHECK_TIMEOUT = 12 * 3600 * 1000;

    /**
     * Attribute key under which checkTimeout stores, on the License itself, the time of the last
     * started check.
     */
    private static final String LICENSE_CHECK_TIME = "LICENSE_CHECK_TIME";

    /**
     * Session token table supplied by the caller; the system session's tokens are kept here too.
     */
    final private TokenAllocationTable tokenAllocationTable;
    /**
     * Host token table created and owned by this instance; the hostlist file, checkResult and user
     * preemption all read and change it.
     */
    final private HostsTokenAllocationTable hostsTokenAllocationTable;
    /**
     * High-water mark of the unlicensed host count; only checkMaxReclaims raises it, nothing
     * lowers it, and getStatus reports it.
     */
    private int maxNrUnlicensedHosts = 0;

    final private LicenseTable licenseTable;

    private final LicenseValidator         licenseValidator;
    private final LicensedComponentTable   licensedComponentTable;
    private final RaldaNorVersion        raldaNorVersion;
    private HostlistFile                   hostlistFile         = null;

    /**
     * Static, so document validation results are shared by every checker instance, keyed by
     * document path.
     */
    private final static Map<String, SourceValidation> docSourcesCache = new HashMap<String, SourceValidation>();
    /**
     * Ranks products by name suffix for checkVersion; for example a product ending in " ENT" ranks
     * 100, one ending in " PRO" ranks 50, and anything else gets -1 from getProductOrder.
     */
    private static final Map<String, Integer>          PRODUCT_ORDER   = new HashMap<String, Integer>(3);
    static {
        PRODUCT_ORDER.put(" ENT", 100);
        PRODUCT_ORDER.put(" PRO", 50);
    }

    final private SourceFactory  sourceFactory;
    private final SystemHttpSession systemHttpSession;

    /**
     * Subtrees under these local names are not searched for host elements by
     * recursivelyManageHostElement.
     */
    private static final Set<String> TAGS_NOT_CONTAINING_GRID_HOST_LIST = new HashSet<String>(
            Arrays.asList(new String[] { "job-list", "job" }));

    /**
     * The licensing tables and validator come from the caller; the host token table, hostlist file
     * and system session are created fresh for each checker.
     */
    public LicenseChecker(final LicenseTable licenseTable, final TokenAllocationTable tat,
            final LicenseValidator licenseValidator,
            final LicensedComponentTable licensedComponentTable,
            final RaldaNorVersion raldaNorVersion) {
        this.licenseTable = licenseTable;
        this.tokenAllocationTable = tat;
        this.licenseValidator = licenseValidator;
        this.licensedComponentTable = licensedComponentTable;
        this.raldaNorVersion = raldaNorVersion;
        this.hostsTokenAllocationTable = new HostsTokenAllocationTable();
        // Goes through the setter so the same field can later be replaced by setHostlistFile.
        setHostlistFile(new HostlistFile());
        this.sourceFactory = LicenseUtil.getSourceFactory();
        // Pseudo-session that owns the tokens the checker itself holds, independent of any user
        // session.
        this.systemHttpSession = new SystemHttpSession();
    }

    private static Log getLog() {
        return LogFactory.getLog(LicenseChecker.class);
    }

    /**
     * Entry point for start-up work; it currently only settles the system session's base tokens.
     */
    protected void initChecks() {
        getEfComponentsTokens();
    }

    /**
     * Reads the format of the base license's group; a missing base license is treated as format
     * "2.0". Formats 1.0 and 1.1 make the system session hold 10 base tokens. Later formats
     * release whatever the system session holds instead.
     */
    private void getEfComponentsTokens() {
        String licenseFormat = null;
        try {
            final License tokenLicense = licenseTable.get("EF Base@NI SP Software");
            licenseFormat = tokenLicense.getLicenseGroup().getFormat();
        } catch (final NoSuchLicenseException e) {
            licenseFormat = "2.0";
        }
        if (("1.0".equals(licenseFormat)) || ("1.1".equals(licenseFormat))) {
            if (!tokenAllocationTable.hasToken(this.systemHttpSession, "EF Base@NI SP Software")) {
                tokenAllocationTable.getTokens(this.systemHttpSession, "EF Base@NI SP Software", 10);
            }
        } else if (("2.0".compareTo(licenseFormat) <= 0) && (tokenAllocationTable.hasToken(this.systemHttpSession, "EF Base@NI SP Software"))) {
            releaseSessionLicenses(systemHttpSession.getId());
        }
    }

    /**
     * Counts session tokens plus host tokens, with host tokens capped so the sum never passes the
     * license units. Example: units 10, session 7, host 5 gives 7 + min(3, 5) = 10. An unknown
     * license id yields 0.
     */
    int tokens(final String licId) {
        try {
            final License license = licenseTable.get(licId);
            final int sessionTokens = tokenAllocationTable.tokens(licId);
            return sessionTokens + Math.min(license.getUnitsInt() - sessionTokens, hostTokens(license));
        } catch (final NoSuchLicenseException e) {
            return 0;
        }
    }

    /**
     * Uncapped counterpart of tokens: with units 10, session 7 and host 5 it returns 12.
     * manageHostElement compares this against the units to detect over-allocation.
     */
    int actualTokens(final String licId) {
        try {
            return tokenAllocationTable.tokens(licId) + hostTokens(licenseTable.get(licId));
        } catch (final NoSuchLicenseException e) {
            return 0;
        }
    }

    /**
     * Free units after the capped count from tokens; this is never negative while the host token
     * count is non-negative, because tokens never exceeds the units.
     */
    int availableTokens(final License license) {
        return (license.getUnitsInt() - tokens(license.id()));
    }

    /**
     * Runs the full check with the validator given to the constructor.
     */
    void check(final License license) throws LicenseValidationException, InvalidLicenseIpException,
            ExpiredLicenseException, InvalidLicenseVersionException, InvalidLicenseException,
            SystemValidationException {
        check(license, licenseValidator);
    }

    /**
     * Does nothing while a recent check is still within LICENSE_CHECK_TIMEOUT. Otherwise it runs
     * the signature, IP, expiry and version checks in that order and lets the first failure
     * propagate.
     */
    void check(final License license, final LicenseValidator validator) throws LicenseValidationException,
            InvalidLicenseIpException, ExpiredLicenseException, InvalidLicenseVersionException, InvalidLicenseException,
            SystemValidationException {
        if (checkTimeout(license)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Checking license (" + license.getLicenseFile().getPath() + "): " + license);
            }
            // Stays true unless all four checks pass, so the finally block clears the timestamp on
            // any exception and the next call checks again instead of skipping for twelve hours.
            boolean exceptions = true;
            try {
                checkSignature(license, validator);
                checkIp(license);
                checkExpired(license);
                checkVersion(license);
                exceptions = false;
            } finally {
                if (exceptions) {
                    cleanTimeout(license);
                }
            }
        }
    }

    /**
     * Stamps the current time before the checks run and returns true when there is no stamp or the
     * stamp is older than the timeout. Example: stamped at t, a call at t+13h returns true and
     * re-stamps, while a call at t+1h returns false.
     */
    private static boolean checkTimeout(final License license) {
        Long lastCheckTime = (Long) license.getAttribute(LICENSE_CHECK_TIME);
        if ((lastCheckTime == null) || ((System.currentTimeMillis() - lastCheckTime) > LICENSE_CHECK_TIMEOUT)) {
            lastCheckTime = System.currentTimeMillis();
            license.setAttribute(LICENSE_CHECK_TIME, lastCheckTime);
            return true;
        }
        return false;
    }

    private static void cleanTimeout(final License license) {
        license.removeAttribute(LICENSE_CHECK_TIME);
    }

    /**
     * Uses a strict after comparison, so a license is still accepted at the exact instant of its
     * expiration date.
     */
    public static void checkExpired(final License license) throws ExpiredLicenseException, InvalidLicenseException,
            SystemValidationException {
        final Date expirationDate = license.getExpirationDate();
        final Date today = new Date();
        if (today.after(expirationDate)) {
            throw new ExpiredLicenseException(expirationDate, license);
        }
    }

    /**
     * A wildcard license IP skips the test entirely. Otherwise every address the local host name
     * resolves to is collected, and the license passes if any one of them matches. A resolution
     * failure becomes an InvalidLicenseIpException.
     */
    static void checkIp(final License license) throws InvalidLicenseIpException {
        if (LicenseUtil.isIpAny(license.getIp())) {
            return;
        }
        try {
            final InetAddress inetaddress = InetAddress.getLocalHost();
            final InetAddress[] allAddresses = InetAddress.getAllByName(inetaddress.getHostName());
            // When the hostname resolves only to a loopback address (127.x.x.x)
            // the local host address is used instead
            if (allAddresses.length == 1 && (allAddresses[0].getAddress()[0] & 0xff) == 127) {
                allAddresses[0] = inetaddress;
            }

            // Range format is tested before list format, and anything matching neither is treated
            // as a single address.
            if (LicenseUtil.isIpRange(license.getIp())) {
                checkIpRange(allAddresses, license);
            } else if (LicenseUtil.isIpList(license.getIp())) {
                checkIpList(allAddresses, license);
            } else {
                checkIpSingle(allAddresses, license);
            }
        } catch (final UnknownHostException uhe) {
            throw new InvalidLicenseIpException("Error in checking the License: no IP address for the host", uhe);
        }
    }

    private static void checkIpRange(final InetAddress[] allAddresses, final License license)
            throws InvalidLicenseIpException {
        boolean checkOk = false;
        // licenseIpRange holds the first three bytes, then the lowest and highest value of the fourth byte
        final byte[] licenseIpRange = LicenseUtil.parseIp(license.getIp());
        // Stops at the first host address that fits the range.
        for (int i = 0; (i < allAddresses.length) && !checkOk; i++) {
            final byte[] addr = allAddresses[i].getAddress();
            // The first three bytes are compared as signed values on both sides, which still gives
            // equality. The fourth is masked with 0xff so that, for example, 200 (the signed byte
            // -56) compares as 200 against the bounds.
            checkOk = ((addr[0] == licenseIpRange[0]) && (addr[1] == licenseIpRange[1]) && (addr[2] == licenseIpRange[2])
                    && ((addr[3] & 0xff) >= (licenseIpRange[3] & 0xff)) && ((addr[3] & 0xff) <= (licenseIpRange[4] & 0xff)));
        }
        if (!checkOk) {
            throw new InvalidLicenseIpException(allAddresses, licenseIpRange);
        }
    }

    /**
     * Passes when any listed license IP equals any host address; an empty list leaves checkOk
     * false and throws.
     */
    private static void checkIpList(final InetAddress[] allAddresses, final License license)
            throws InvalidLicenseIpException {
        final String[] licenseIps = license.getIpArray();
        boolean checkOk = false; // at least one match must be found
        for (int j = 0; (j < licenseIps.length) && !checkOk; j++) {
            checkOk = checkIpSingleBoolean(allAddresses, licenseIps[j]);
        }
        if (!checkOk) {
            throw new InvalidLicenseIpException(allAddresses, licenseIps);
        }
    }

    /**
     * The null-license branch only shapes the error message: it includes the host addresses when
     * they are known.
     */
    private static void checkIpSingle(final InetAddress[] allAddresses, final License license)
            throws InvalidLicenseIpException {
        if (license == null) {
            if (allAddresses == null) {
                throw new InvalidLicenseIpException("Invalid null license");
            }
            throw new InvalidLicenseIpException("Invalid null license. Please request a license for IP "
                    + LicenseUtil.toString(allAddresses) + ".");
        }
        if (!checkIpSingleBoolean(allAddresses, license.getIp())) {
            throw new InvalidLicenseIpException(allAddresses, license.getIp());
        }
    }

    private static boolean checkIpSingleBoolean(final InetAddress[] allAddresses, final String ip)
            throws InvalidLicenseIpException {
        if ((allAddresses == null) || (ip == null)) {
            throw new InvalidLicenseIpException("Host addresses " + LicenseUtil.toString(allAddresses)
                    + " does not match license ip (" + ip + "). Please contact "
                    + "support@vendor.example" + " to get a correct license.");
        }
        boolean checkOk = false; // at least one match must be found
        for (int i = 0; (i < allAddresses.length) && !checkOk; i++) {
            final String hostAddr = allAddresses[i].getHostAddress();
            if (ip.equals(hostAddr)) {
                checkOk = true;
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("Host address: %s matches the license ip", ip));
                }
            }
        }
        return checkOk;
    }

    /**
     * Signature verification is entirely the validator's job; any failure surfaces as
     * LicenseValidationException.
     */
    static void checkSignature(final License license,
            final LicenseValidator licenseValidator)
            throws LicenseValidationException {
        licenseValidator.validate(license);
    }

    /**
     * The license product must rank at least as high as the PRO product (50), so ENT and PRO
     * licenses pass and any other suffix (-1) fails. Then the running major release, read as a
     * float, must not exceed the license release. Example: major "3.1" against license "3.0"
     * fails, while license "4" passes.
     */
    void checkVersion(final License license) throws InvalidLicenseVersionException {
        getLog().debug("Checking license version");
        if (getProductOrder("RaldaNor PRO") > getProductOrder(license.getLicenseGroup().getProduct())) {
            final InvalidLicenseVersionException ilve = new InvalidLicenseVersionException("The License for product ("
                    + license.getLicenseGroup().getProduct() + ") is not compatible with the actual product ("
                    + "RaldaNor PRO" + ")", license);
            ilve.setActual(license.getLicenseGroup().getProduct());
            ilve.setExpected("RaldaNor PRO");
            throw ilve;
        }
        try {
            // Both sides are parsed as floats, so "3.10" and "3.1" compare equal. A non-numeric
            // value on either side jumps to the NumberFormatException branch.
            if (Float.parseFloat(getMaj()) > Float.parseFloat(license.getLicenseGroup().getRelease())) {
                final InvalidLicenseVersionException ilve = new InvalidLicenseVersionException(
                        "The License for product release (" + license.getLicenseGroup().getRelease()
                                + ") is not compatible with the actual product release (" + getRelease() + ")", license);
                ilve.setActual(license.getLicenseGroup().getRelease());
                ilve.setExpected(getMaj());
                throw ilve;
            }
        } catch (final NumberFormatException nfe) {
            final InvalidLicenseVersionException ilve = new InvalidLicenseVersionException(
                    "Invalid License product release (" + license.getLicenseGroup().getRelease()
                            + ") - Actual product release (" + getRelease() + ")", license);
            ilve.setActual(license.getLicenseGroup().getRelease());
            ilve.setExpected(getMaj());
            throw ilve;
        }
    }

    private String getRelease() {
        return raldaNorVersion.getVersion();
    }

    private String getMaj() {
        return raldaNorVersion.getMaj();
    }

    /**
     * Matches on suffixes that include a leading space, so "X PRO" ranks 50 but "XPRO" ranks -1.
     * The product must be non-null.
     */
    static int getProductOrder(final String product) {
        Integer value = -1;
        for (final Map.Entry<String, Integer> productEntry : PRODUCT_ORDER.entrySet()) {
            if (product.endsWith(productEntry.getKey())) {
                value = productEntry.getValue();
            }
        }
        return value;
    }

    /**
     * A null license is not full. Any type other than OEM, compared case-insensitively, counts as
     * full, demo included.
     */
    private static boolean isFullLicense(License license) {
        if (license == null) {
            return false;
        }
        return !license.getType().equalsIgnoreCase("OEM");
    }

    /**
     * Verifies access without acquiring any tokens. Component licenses are checked first, and a
     * request without a DOM document is then allowed. Otherwise, for a signed document or a
     * non-inhibited base license, the base full license is tried first and then the OEM license
     * named by the signature.
     */
    void checkToken(final HttpServletRequest request) throws NoSuchLicenseException, NoTokenAvailableException,
            LicenseValidationException, DocumentValidationException, ExpiredLicenseException, InvalidLicenseIpException,
            InvalidLicenseVersionException, InvalidLicenseException, SystemValidationException {
        if (request == null) {
            throw new IllegalArgumentException("HTTP request cannot be null");
        }
        final boolean baseLicenseInhibited = checkComponentLicenseToken(request);

        final Document document = (Document) request.getAttribute("ef.current.dom");
        if (document == null) {
            return;
        }
        final boolean signedSDF = LicenseUtil.isSigned(document);
        if (signedSDF || !baseLicenseInhibited) {
            // A missing base license throws NoSuchLicenseException straight out of this method,
            // before any OEM attempt.
            License license = licenseTable.get("EF Base@NI SP Software");
            LicenseException licenseException = null;
            LicenseException signedLicenseException = null;
            // try to check FULL/DEMO
            if (isFullLicense(license)) {
                try {
                    // availableToken throws NoTokenAvailableException rather than returning false
                    // when the units are exhausted, so that case lands in the catch below.
                    if (tokenAllocationTable.hasToken(request.getSession(),license.id()) || availableToken(license)) {
                        check(license);
                        return;
                    }
                } catch (final LicenseException lexc) {
                    licenseException = lexc;
                }
            }
            // try to check OEM
            if (signedSDF) {
                final OEMSignature signature = LicenseUtil.getOEMSignature(document);
                final String licenseId = License.oemSignature2id(signature);
                try {
                    license = licenseTable.get(licenseId);
                    if (tokenAllocationTable.hasToken(request.getSession(),license.id()) || availableToken(license)) {
                        check(license);
                        validate(document, (String) request.getAttribute("ef.current.dom.path"));
                        return;
                    }
                } catch (final LicenseException le) {
                    signedLicenseException = le;
                }
            }
            // When neither path recorded an exception, for example an unsigned document with an
            // OEM-typed base license, this returns and the generic NoSuchLicenseException below is
            // thrown.
            throwLicenseException(signedLicenseException, licenseException);
            throw new NoSuchLicenseException("Document is not signed and no RaldaNor FULL license was found.");
        }
    }

    /**
     * Verification-only variant: components are checked but no tokens are taken.
     */
    private boolean checkComponentLicenseToken(final HttpServletRequest request) throws NoSuchLicenseException,
            NoTokenAvailableException, InvalidLicenseIpException, ExpiredLicenseException,
            InvalidLicenseVersionException, LicenseValidationException, InvalidLicenseException,
            SystemValidationException {
        return componentLicenseToken(request, false);
    }

    /**
     * Acquiring variant used by getToken.
     */
    private boolean getComponentLicenseToken(final HttpServletRequest request) throws NoSuchLicenseException,
            NoTokenAvailableException, InvalidLicenseIpException, ExpiredLicenseException,
            InvalidLicenseVersionException, LicenseValidationException, InvalidLicenseException,
            SystemValidationException {
        return componentLicenseToken(request, true);
    }

    /**
     * Works in two passes over the component table. The first gathers the component ids enabled by
     * licenses that are requested with tokens free or already held by the session. The second
     * checks, and when getToken is set acquires, licenses for requested components not yet
     * enabled. Returns whether any requested component inhibits the base license.
     */
    boolean componentLicenseToken(final HttpServletRequest request, final boolean getToken)
            throws NoSuchLicenseException, NoTokenAvailableException, InvalidLicenseIpException,
            ExpiredLicenseException, InvalidLicenseVersionException, LicenseValidationException,
            InvalidLicenseException, SystemValidationException {
        boolean baseLicenseInhibited = false;
        boolean isNotRequestedByAnyPlugin = true;
        final Set<String> enabledComponentIds = new HashSet<String>();
        getLog().debug("Starting license checks...");
        // Table order matters: a component enabled by an earlier entry's license is skipped here
        // without being checked.
        for (final LicensedComponent lc : licensedComponentTable) {
            if (enabledComponentIds.contains(lc.getId())) {
                getLog().debug(String.format("Skipping: %s since already enabled by another component",lc.getId()));
                continue;
            }
            getLog().debug("Evaluating component " + lc.getId());
            License license = null;
            try {
                license = licenseTable.get(LicenseUtil.getLicenseId(lc));
            } catch (final NoSuchLicenseException e) {
                getLog().debug(String.format(" - Component: %s does NOT have a valid license",lc.getId()));
            }
            if (license != null) {
                // Runs for every component that has a license, requested or not, so an invalid
                // license on any component throws from this pass.
                check(license);
                getLog().debug(String.format(" - Component: %s has a valid license",lc.getId()));
                if ((lc.isRequested(request) && isTokenAvailable(license)) || tokenAllocationTable.hasToken(request.getSession(),license.id())) {
                    getLog().debug(" - Component " + lc.getId()
                                    + " is requested and has tokens or has already a token" +
                                    " in session, using enabled-components: "
                            + license.getEnabledComponents());
                    enabledComponentIds.addAll(license.getEnabledComponents());
                }
            }
        }


        for (final LicensedComponent lc : licensedComponentTable) {
            if (lc.isRequested(request)) {
                if (lc.isPlugin()) {
                    isNotRequestedByAnyPlugin = false;
                }
                if (enabledComponentIds.contains(lc.getId())) {
                    continue;
                }
                // Unlike the first pass, a missing license here throws NoSuchLicenseException and
                // aborts the request.
                final License license = licenseTable.get(LicenseUtil.getLicenseId(lc));
                // The check is skipped when the session already holds a token. Otherwise
                // availableToken either confirms free units or throws NoTokenAvailableException.
                if (!tokenAllocationTable.hasToken(request.getSession(),license.id()) && availableToken(license)) {
                    check(license);
                    if (getToken) {
                        actuallyGetUserTokens(license, request);
                    }
                }
                // OR-accumulates across components; each inhibiting component also overwrites the
                // used license, so the last one in table order wins.
                baseLicenseInhibited |= lc.inhibitsBaseLicense();
                if (lc.inhibitsBaseLicense()) {
                    setUsedLicense(request, license);
                }
            }
        }


        // The blacklist test applies only when no plugin component was requested.
        if(isNotRequestedByAnyPlugin){
            failIfBlocked(request);
        }
        return baseLicenseInhibited;
    }

    /**
     * Rejects a plugin whose id is blacklisted and not registered in the licensed component table.
     */
    private void failIfBlocked(HttpServletRequest request) throws NoSuchLicenseException {
        String pluginId = PluginUtils.getPluginIdFromRequest(request);
        if(BlackList.isBlackListed(pluginId) && !licensedComponentTable.isRegistered(pluginId)){
            throw new NoSuchLicenseException("Plugin '"+pluginId+"' is not licensed due to missing licensed-component package. " +
                    "Please report this error when requesting a license.");
        }
    }

    /**
     * Records, on the request, which license served it; getUsedLicense reads this back in
     * checkResult.
     */
    private static void setUsedLicense(HttpServletRequest request, License license) {
        request.setAttribute("USED_LICENSE_ID", license.id());
    }

    /**
     * A void attribute gives null, while an id that is no longer in the license table throws
     * NoSuchLicenseException.
     */
    private License getUsedLicense(HttpServletRequest request) throws NoSuchLicenseException {
        final String usedLicenseId = (String) request.getAttribute("USED_LICENSE_ID");
        License license = null;
        if (!Utils.isVoid(usedLicenseId)) {
            license = licenseTable.get(usedLicenseId);
        }
        return license;
    }

    /**
     * Revalidates the document only when mustValidate says so and records success in the shared
     * cache. The outcome is always decided by the cached flag read at the end.
     */
    private void validate(final Document document, final String documentPath) throws DocumentValidationException {
        if (document == null) {
            return;
        }
        if (mustValidate(documentPath)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format("Validate document: %s", documentPath));
            }
            try {
                licenseValidator.validate(document);
            } catch (final DocumentValidationException dve) {
                // Rewraps the failure so the message carries the document path, and the cache
                // entry keeps its previous flag.
                throw new DocumentValidationException(dve.getMessage() + " - Document (" + documentPath + ")", dve);
            }
            setValidation(documentPath);
        } else if (getLog().isDebugEnabled()) {
            getLog().debug("Document (" + documentPath + ") has not been modified, it doesn't need validation.");
        }
        // Catches the case of an unchanged source whose earlier validation failed. First call: the
        // entry is created with false, validation throws and the flag stays false. Second call:
        // the source is unmodified, validation is skipped, the flag is still false, and this
        // throws.
        if (!getValidation(documentPath)) {
            throw new DocumentValidationException("Document (" + documentPath + ") is not valid");
        }
    }

    /**
     * No path, or no cache entry, counts as not valid.
     */
    private static boolean getValidation(final String documentPath) {
        final SourceValidation sourceV = getDocSourceValidation(documentPath);
        if (sourceV == null) {
            return false;
        }
        return sourceV.isValid();
    }

    /**
     * Instance wrapper so validate only ever marks documents valid through the cache.
     */
    private void setValidation(final String documentPath) {
        setDocSourceValidation(documentPath);
    }

    /**
     * Has a side effect: on first sight of a path it creates an invalid cache entry and returns
     * true. Later calls depend on whether the cached source reports a modification.
     */
    private boolean mustValidate(final String documentPath) {
        if (Utils.isVoid(documentPath)) {
            return true;
        }
        final SourceValidation sourceV = docSourcesCache.get(documentPath);
        if (sourceV == null) {
            putDocSourceValidation(documentPath);
            return true;
        }
        return sourceV.getSource().wasModified();
    }

    /**
     * Static lookup used by getValidation; a void path never has an entry.
     */
    private static SourceValidation getDocSourceValidation(final String documentPath) {
        if (Utils.isVoid(documentPath)) {
            return null;
        }
        return docSourcesCache.get(documentPath);
    }

    /**
     * Creates the entry when absent. If the source cannot be created, nothing is recorded.
     */
    private void setDocSourceValidation(final String documentPath) {
        if (Utils.isVoid(documentPath)) {
            return;
        }
        SourceValidation sourceV = getDocSourceValidation(documentPath);
        if (sourceV == null) {
            sourceV = putDocSourceValidation(documentPath);
        }
        if (sourceV != null) {
            sourceV.setValid();
        }
    }

    /**
     * Overwrites any existing entry for the path with a fresh one marked invalid. Returns null
     * when the factory rejects the path.
     */
    private SourceValidation putDocSourceValidation(final String docPath) {
        SourceValidation sourceV = null;
        try {
            final Source source = sourceFactory.create(docPath);
            sourceV = new SourceValidation(source, false);
            docSourcesCache.put(docPath, sourceV);
        } catch (final SourceCreateException e) {
            // Wrong or undefined document path: nothing is cached
            // and no exception is thrown here.
        }
        return sourceV;
    }

    /**
     * Returns true or throws NoTokenAvailableException; false comes back only for a null license,
     * which callers treat as no token.
     */
    private boolean availableToken(final License license) throws NoTokenAvailableException {
        boolean availableTokens = false;

        if (license != null) {
            availableTokens = isTokenAvailable(license);

            if (!availableTokens) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("There are no tokens available for license (" + license.id() + ")");
                }
                throw new NoTokenAvailableException(license);
            }

            if (getLog().isDebugEnabled()) {
                getLog().debug("Tokens are available for license (" + license.id() + ")");
            }

        }
        return availableTokens;
    }

    /**
     * Free units are the license units minus session tokens minus host tokens that cannot be
     * preempted. Example: units 10, session 6, unpreemptible 2 and per-user 2 give 2 >= 2, so a
     * token is available.
     */
    private boolean isTokenAvailable(final License license) {
        // Host tokens that cannot be preempted are not available to users
        return (license.getUnitsInt() - tokenAllocationTable.tokens(license.id()) - unpreemptibleHostTokens(license)) >= license
                .getUnitsPerUserInt();
    }

    /**
     * Example: units 10, session 6, preemptible host tokens 3 and per-user 2. Ignoring preemptible
     * tokens gives 4 >= 2, counting them gives 1 < 2, so preemption is needed.
     */
    private boolean hostPreemptionNeeded(final License license) {
        // preemption is possible only if token is available but would not be if preemptible host tokens are counted
        return (license.getUnitsInt() - tokenAllocationTable.tokens(license.id()) - unpreemptibleHostTokens(license)) >= license
                .getUnitsPerUserInt()
                && (license.getUnitsInt() - tokenAllocationTable.tokens(license.id()) - preemptibleHostTokens(license)) < license
                        .getUnitsPerUserInt();
    }

    /**
     * Counts all host tokens only for host-licensing licenses without preemption; otherwise 0.
     */
    private int unpreemptibleHostTokens(final License license) {
        if (license.licenseHosts() && !license.hostsPreemption()) {
            return hostsTokenAllocationTable.tokens();
        } else {
            return 0;
        }
    }

    /**
     * Counts all host tokens only for host-licensing licenses that allow preemption; otherwise 0.
     */
    private int preemptibleHostTokens(final License license) {
        if (license.licenseHosts() && license.hostsPreemption()) {
            return hostsTokenAllocationTable.tokens();
        } else {
            return 0;
        }
    }

    /**
     * Counts every host token, preemptible or not, against the per-host units. Example: units 10,
     * session 6, host 3 and per-host 1 give 1 >= 1, so available. Returns false instead of
     * throwing.
     */
    private boolean availableHostToken(final License license) {
        boolean availableTokens = false;

        if (license != null) {
            availableTokens = (license.getUnitsInt() - tokenAllocationTable.tokens(license.id()) - hostTokens(license)) >= license
                    .getUnitsPerHostInt();
            if (!availableTokens) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("There are no host tokens available for license (" + license.id() + ")");
                }
            } else if (getLog().isDebugEnabled()) {
                getLog().debug("Host tokens are available for license (" + license.id() + ")");
            }
        }
        return availableTokens;
    }

    /**
     * Host tokens weigh on a license only if that license licenses hosts.
     */
    private int hostTokens(final License license) {
        if (license.licenseHosts()) {
            return hostsTokenAllocationTable.tokens();
        } else {
            return 0;
        }
    }

    /**
     * Synchronized on the checker so that the availability test, host preemption and allocation of
     * one user do not interleave with another's. availableToken throws before anything changes
     * when units are short.
     */
    private synchronized void actuallyGetUserTokens(final License license, final HttpServletRequest request)
            throws NoTokenAvailableException {
        availableToken(license);
        if (hostPreemptionNeeded(license)) {
            getLog().debug("Force preemption on license tokens acquired by hosts.");
            // Frees host tokens in the amount of one user's units so the allocation below fits.
            hostsTokenAllocationTable.releaseTokens(license.getUnitsPerUserInt());
        }
        tokenAllocationTable.getTokens(request.getSession(),license.id(), license.getUnitsPerUserInt());
        // Runs after allocation so the unlicensed-host counts reflect the new session tokens.
        checkMaxReclaims(license);
        setUsedLicense(request, license);
    }

    /**
     * Acquiring counterpart of checkToken. After component tokens are taken, a signed document
     * first reuses a token the session already holds, OEM or full, then tries to acquire OEM
     * tokens. The full license is tried only after that, then the combined error is thrown.
     */
    void getToken(final HttpServletRequest request) throws NoSuchLicenseException, NoTokenAvailableException,
            LicenseValidationException, DocumentValidationException, ExpiredLicenseException, InvalidLicenseIpException,
            InvalidLicenseVersionException, InvalidLicenseException, SystemValidationException {
        if (request == null) {
            throw new IllegalArgumentException("HTTP request cannot be null");
        }
        final boolean baseLicenseInhibited = getComponentLicenseToken(request);
        final Document document = (Document) request.getAttribute("ef.current.dom");
        if (document == null) {
            getLog().debug("EF_DOM request attribute is null. Access is allowed - token not acquired.");
            return;
        }
        final boolean signedSDF = LicenseUtil.isSigned(document);
        if (signedSDF || !baseLicenseInhibited) {
            LicenseException signedLicenseException = null;
            LicenseException licenseException = null;

            // Looked up before the signed branch, so a missing base license throws even when the
            // document is signed.
            final License efLicense = licenseTable.get("EF Base@NI SP Software");

            if (signedSDF) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "Document (" + request.getAttribute("ef.current.dom.path") + ") is signed");
                }
                final OEMSignature signature = LicenseUtil.getOEMSignature(document);
                final String licenseId = License.oemSignature2id(signature);
                try {
                    License usedLicense = null;
                    // An OEM token held in the session counts only if the OEM license still exists
                    // in the table.
                    if (tokenAllocationTable.hasToken(request.getSession(),licenseId)) {
                        try {
                            usedLicense = licenseTable.get(licenseId);
                        } catch (NoSuchLicenseException e) {
                            //keeps usedLicense null
                        }
                    }
                    if(usedLicense == null && isFullLicense(efLicense) &&
                            tokenAllocationTable.hasToken(request.getSession(),efLicense.id())){
                        usedLicense = efLicense;
                    }
                    // Reusing a held token still validates the document, but it skips the license
                    // check and allocates nothing.
                    if (usedLicense != null) {
                        validate(document, (String) request.getAttribute("ef.current.dom.path"));
                        setUsedLicense(request, usedLicense);
                        return;
                    }
                    // A missing OEM license or exhausted units throw here and are caught below,
                    // letting the full license be tried next.
                    final License oemLicense = licenseTable.get(licenseId);
                    if (availableToken(oemLicense)) {
                        check(oemLicense);
                        validate(document, (String) request.getAttribute("ef.current.dom.path"));
                        actuallyGetUserTokens(oemLicense, request);
                        return;
                    }
                } catch (final LicenseException le) {
                    signedLicenseException = le;
                }
            }

            // A session already holding a full token is allowed without rechecking the license.
            if (isFullLicense(efLicense)) {
                if (tokenAllocationTable.hasToken(request.getSession(),efLicense.id())) {
                    setUsedLicense(request, efLicense);
                    return;
                }
                try {
                    if (availableToken(efLicense)) {
                        check(efLicense);
                        actuallyGetUserTokens(efLicense, request);
                        return;
                    }
                } catch (final LicenseException e) {
                    licenseException = e;
                }
            }

            // Combines whatever the OEM and full attempts recorded; when neither recorded
            // anything, the generic exception below is thrown.
            throwLicenseException(signedLicenseException, licenseException);
            throw new NoSuchLicenseException("Document is not signed and no RaldaNor FULL license was found.",
                    efLicense.id());
        }
    }

    /**
     * Returns only when both arguments are null. A single exception is rethrown through
     * LicenseUtil. When both are set, the OEM exception type decides the result, in this order:
     * document validation, missing license, missing tokens. A full-license token shortage comes
     * after those.
     */
    private static void throwLicenseException(final LicenseException signedLicenseException,
            final LicenseException fullLicenseException) throws InvalidLicenseVersionException,
            InvalidLicenseIpException, ExpiredLicenseException, DocumentValidationException,
            LicenseValidationException, NoSuchLicenseException, NoTokenAvailableException, SystemValidationException {
        if (signedLicenseException == null && fullLicenseException == null) {
            return;
        }
        if (signedLicenseException != null && fullLicenseException == null) {
            LicenseUtil.throwLicenseException(signedLicenseException);
        }
        if (signedLicenseException == null) {
            LicenseUtil.throwLicenseException(fullLicenseException);
        }

        // Example: an OEM document that fails validation while full tokens are exhausted yields a
        // DocumentValidationException whose message also notes the missing full tokens.
        if (signedLicenseException instanceof DocumentValidationException
                && fullLicenseException instanceof NoTokenAvailableException) {
            throw new DocumentValidationException(signedLicenseException.getMessage()
                    + "\nNo RaldaNor FULL/DEMO license tokens are available", signedLicenseException);
        }
        if (signedLicenseException instanceof DocumentValidationException) {
            throw new DocumentValidationException(signedLicenseException.getMessage()
                    + "\nRaldaNor FULL/DEMO license has errors: " + fullLicenseException.getMessage(),
                    signedLicenseException);
        }
        if (signedLicenseException instanceof NoSuchLicenseException
                && fullLicenseException instanceof NoTokenAvailableException) {
            throw new NoSuchLicenseException("Document is signed but no OEM license has been found. \n"
                    + signedLicenseException.getMessage() + "\n" + fullLicenseException.getMessage());
        }
        if (signedLicenseException instanceof NoSuchLicenseException) {
            throw new NoSuchLicenseException("Document is signed but no OEM license has been found. \n"
                    + signedLicenseException.getMessage() + "\nRaldaNor FULL/DEMO license has errors: "
                    + fullLicenseException.getMessage(), signedLicenseException);
        }
        if (signedLicenseException instanceof NoTokenAvailableException
                && fullLicenseException instanceof NoTokenAvailableException) {
            throw new NoTokenAvailableException(signedLicenseException.getMessage() + "\n"
                    + fullLicenseException.getMessage());
        }
        if (signedLicenseException instanceof NoTokenAvailableException) {
            throw new NoTokenAvailableException("Document is signed.\n" + signedLicenseException.getMessage()
                    + "\nRaldaNor FULL/DEMO license has errors: " + fullLicenseException.getMessage(),
                    signedLicenseException);
        }
        // Covers OEM errors of any other type: the full token shortage becomes the thrown type,
        // with the OEM exception kept as its cause.
        if (fullLicenseException instanceof NoTokenAvailableException) {
            throw new NoTokenAvailableException("Document is signed.\nOEM license has errors: "
                    + signedLicenseException.getMessage() + "\n" + fullLicenseException.getMessage(),
                    signedLicenseException);
        }
        // Any remaining pair rethrows the OEM exception, and the full license's message is
        // dropped.
        LicenseUtil.throwLicenseException(signedLicenseException);
    }

    /**
     * Frees every token held by the session; the same path serves any session id through
     * releaseSessionLicenses.
     */
    void releaseToken(final HttpSession session) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Release tokens from session (" + session.getId() + ")");
        }
        releaseSessionLicenses(session.getId());
    }

    /**
     * Status document built from both token tables and the unlicensed-host high-water mark.
     */
    Document getStatus() {
        return LicenseUtil.getStatus(this, licenseTable, tokenAllocationTable, hostsTokenAllocationTable,
                maxNrUnlicensedHosts);
    }

    /**
     * Lets the hostlist file created by the constructor be replaced.
     */
    void setHostlistFile(final HostlistFile hlFile) {
        hostlistFile = hlFile;
    }

    /**
     * Post-processes a response for host-licensing licenses. It needs the used license recorded on
     * the request earlier by the token methods, and returns the same node, edited in place.
     * Non-element results and requests without a used license pass through unchanged.
     */
    protected Node checkResult(final HttpServletRequest request, final Node resultNode) throws NoSuchLicenseException {
        if (!((resultNode instanceof Element) || (resultNode instanceof Document))) {
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "RaldaNor resultNode is null or is neither an Element or Document, it was: " + resultNode);
            }
            return resultNode;
        }
        final License license = getUsedLicense(request);
        if (license == null) {
            getLog().warn("License used for the request is null");
            return resultNode;
        }
        if (license.licenseHosts()) {
            final Element outputElem = recursiveGetOutputElement(resultNode);
            if (outputElem == null) {
                getLog().warn(
                        "Response to request with _uri (" + request.getParameter("_uri")
                                + ") doesn't contain 'ef:output' tag.");
            } else {
                final boolean hlfile = hostlistFile.exists();
                // The host table is only refreshed from the file's host list when the file exists
                // and reports a change.
                if (hlfile && hostlistFile.wasModified()) {
                    hostsTokenAllocationTable.keep(hostlistFile.hosts());
                }
                handleHosts(outputElem, license);
                checkMaxReclaims(license);
            }
        }
        return resultNode;
    }

    /**
     * Depth-first search that returns the first element, in document order, whose local name is
     * output in the product namespace; node type 1 is an element node.
     */
    private Element recursiveGetOutputElement(final Node resultNode) {
        if ((1 == resultNode.getNodeType()) && "output".equals(resultNode.getLocalName())
                && "http://www.raldanor.com/2000/RaldaNor".equals(resultNode.getNamespaceURI())) {
            return (Element) resultNode;
        }
        final NodeList childNodes = resultNode.getChildNodes();
        final int length = childNodes.getLength();
        for (int index = 0; index < length; index++) {
            final Element element = recursiveGetOutputElement(childNodes.item(index));
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    /**
     * Only element nodes outside the job tags are descended into.
     */
    private static boolean mayContainHosts(final Node node) {
        return (node != null) && (node.getNodeType() == 1)
                && !TAGS_NOT_CONTAINING_GRID_HOST_LIST.contains(node.getLocalName());
    }

    /**
     * Matches by local name only, whatever the namespace.
     */
    private static boolean isHostTag(final Node node) {
        return (node.getNodeType() == 1) && "host".equals(node.getLocalName());
    }

    /**
     * Removals are collected during the walk and applied afterwards, so the live child lists being
     * iterated are not shifted under their loop indices.
     */
    private void handleHosts(final Element resultElem, final License license) {
        if ((resultElem == null) || (license == null)) {
            getLog().warn("result Element is null or the license instance is null");
            return;
        }
        final boolean hlfileExists = hostlistFile.exists();
        final List<Node> tbremovedNodes = new ArrayList<Node>();

        recursivelyManageHostElement(license, hlfileExists, resultElem, tbremovedNodes);

        for (final Node tbrnode : tbremovedNodes) {
            XMLUtils.removeNode(tbrnode);
        }
    }

    /**
     * Host elements are handled but not descended into; other elements are searched recursively
     * unless excluded by mayContainHosts.
     */
    private void recursivelyManageHostElement(final License license, final boolean hlfileExists, final Element element,
            final List<Node> tbremovedNodes) {
        final NodeList nodes = element.getChildNodes();
        final int length = nodes.getLength();
        for (int i = 0; i < length; i++) {
            final Node node = nodes.item(i);
            if (isHostTag(node)) {
                manageHostElement(license, hlfileExists, (Element) node, tbremovedNodes);
            } else if (mayContainHosts(node)) {
                recursivelyManageHostElement(license, hlfileExists, (Element) node, tbremovedNodes);
            }
        }
    }

    /**
     * A host with a token keeps it unless the license is over-allocated. Example: units 10,
     * session 8 and host 3 give 11 > 10, so that host's token is released and its element is
     * stripped. A host without a token is removed, granted a token, or marked unlicensed.
     */
    private void manageHostElement(final License license, final boolean hlfileExists, final Element hostelem,
            final List<Node> tbremovedNodes) {
        final String hostname = hostelem.getAttribute("name");

        final boolean hostHasToken = hostsTokenAllocationTable.hasToken(hostname);
        if (hostHasToken) {
            // If the host already has token check if tokens are exceeded
            // if exceeded make host unlicensed
            if (actualTokens(license.id()) > license.getUnitsInt()) {
                hostsTokenAllocationTable.releaseToken(hostname);
                makeHostElementUnlicensed(hostelem);
            }
        } else {
            // if the host has no token and the hostlist file exists but does
            // not contain it, remove the node
            if (hlfileExists && !hostlistFile.containsHost(hostname)) {
                // Hosts absent from an existing hostlist file are dropped from the response rather
                // than marked unlicensed.
                tbremovedNodes.add(hostelem);
                // and there is a free token, enable it
            } else if (availableHostToken(license)) {
                hostsTokenAllocationTable.getToken(hostname);
            } else {
                // and there is no free tokens make host unlicensed
                makeHostElementUnlicensed(hostelem);
                hostsTokenAllocationTable.registerUnlicensedHost(hostname);
            }
        }
    }

    /**
     * Applies only to host-licensing licenses. When units are free, that free count is passed to
     * unregisterUnlicensedHosts; the high-water mark then rises if the unlicensed count now
     * exceeds it.
     */
    private void checkMaxReclaims(final License license) {
        if (!license.licenseHosts()) {
            return;
        }
        final int availTokens = availableTokens(license);
        if (availTokens > 0) {
            hostsTokenAllocationTable.unregisterUnlicensedHosts(availTokens);
        }
        if (hostsTokenAllocationTable.unlicensedHosts() > maxNrUnlicensedHosts) {
            maxNrUnlicensedHosts = hostsTokenAllocationTable.unlicensedHosts();
            if (getLog().isWarnEnabled()) {
                getLog().warn("The maximum number of reclaimed tokens has updated to (" + maxNrUnlicensedHosts + ")");
            }
        }
    }

    /**
     * Live count, as opposed to the high-water mark in maxNrUnlicensedHosts.
     */
    int unlicensedHosts() {
        return hostsTokenAllocationTable.unlicensedHosts();
    }

    /**
     * Keeps only the name and type attributes, sets licensed to false and removes every child, so
     * no host detail is left in the response.
     */
    void makeHostElementUnlicensed(final Element hostelem) {
        if (hostelem == null) {
            return;
        }
        final NamedNodeMap nmAttrs = hostelem.getAttributes();
        // The index advances only past kept attributes, because removing an attribute shifts the
        // later ones down into the current slot.
        for (int i = 0; nmAttrs != null && i < nmAttrs.getLength();) {
            final String attrName = nmAttrs.item(i).getNodeName();
            if ("name".equals(attrName) || "type".equals(attrName)) {
                i++;
                continue;
            }
            nmAttrs.removeNamedItem(attrName);
        }
        hostelem.setAttribute("licensed", "false");
        while (hostelem.hasChildNodes()) {
            hostelem.removeChild(hostelem.getFirstChild());
        }
    }

    /**
     * Releases all of a session's tokens in the session table; host tokens are untouched.
     */
    public void releaseSessionLicenses(final String sessionId) {
        tokenAllocationTable.releaseSessionLicenses(sessionId);
    }

    /**
     * Exposes the pseudo-session that owns the checker's own tokens.
     */
    HttpSession getSystemSession() {
        return this.systemHttpSession;
    }

    /**
     * Releases one product's token for the given session in the session table.
     */
    public void releaseToken(final String sessionId, final String product) {
        tokenAllocationTable.releaseToken(sessionId,product);
    }

    /**
     * Pairs a document source with a validity flag. The flag starts false when created by
     * putDocSourceValidation and is only ever set to true.
     */
    static class SourceValidation {
        private final Source source;
        private boolean      valid;

        /**
         * Source is fixed for the entry's lifetime; mustValidate polls it for modifications.
         */
        SourceValidation(final Source source, final boolean valid) {
            this.source = source;
            this.valid = valid;
        }

        Source getSource() {
            return this.source;
        }

        boolean isValid() {
            return this.valid;
        }

        void setValid() {
            this.valid = true;
        }
    }

}

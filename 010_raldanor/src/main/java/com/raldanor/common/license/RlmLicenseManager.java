/*
 * Implements LicenseManager on top of RLM. Token, status, result and release calls are forwarded
 * to an RlmLicenseChecker, and component registration goes to the LicensedComponentTable that the
 * checker also reads. At construction it reads the products available from RLM once, turns each
 * non-feature product into an RlmLicense sharing one LicenseGroup, and stores them in the
 * RlmLicenseTable. Load failures are logged rather than thrown, so a manager can exist with an
 * empty or partial license table.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.reprisesoftware.rlm.RlmAvailableProduct;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An RLM-based license manager.
 */
public final class RlmLicenseManager implements LicenseManager {

    private final RlmLicenseChecker licenseChecker;
    private final LicensedComponentTable licensedComponentTable;
    private final RlmLicenseTable licenseTable;

    public RlmLicenseManager(RlmLicenseTable licenseTable, RlmLicenseChecker licenseChecker, LicensedComponentTable licensedComponentTable) {
        getLog().debug("Building RlmLicenseManager");

        this.licenseTable = licenseTable;
        this.licenseChecker = licenseChecker;
        this.licensedComponentTable = licensedComponentTable;

        // Catching Throwable lets construction finish even if loading fails in an unexpected way;
        // the table then holds whatever was stored before the failure.
        try {
            loadLicenses();
        } catch (Throwable t) {
            getLog().error("Could not load licenses", t);
        }
    }

    // ---------------------- INTERFACE IMPLEMENTATION --------------------

    @Override
    public void getToken(HttpServletRequest request) throws LicenseConflictException,
            InvalidLicenseVersionException,
            InvalidLicenseIpException,
            ExpiredLicenseException,
            DocumentValidationException,
            LicenseValidationException,
            NoTokenAvailableException,
            NoSuchLicenseException,
            InvalidLicenseException,
            SystemValidationException {
        licenseChecker.getToken(request);
    }

    @Override
    public void register(LicensedComponent component) {
        licensedComponentTable.register(component);
    }

    @Override
    public Document getStatus() {
        return licenseChecker.getStatus();
    }

    @Override
    public Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException {
        return licenseChecker.checkResult(request, resultNode);
    }

    @Override
    public void releaseSessionLicenses(String sessionId) {
        licenseChecker.releaseSessionLicenses(sessionId);
    }

    @Override
    public void releaseToken(String sessionId, String product) {
        licenseChecker.releaseToken(sessionId, product);
    }

    // --------------------------- HELPER METHODS -------------------------

    private synchronized void loadLicenses() {
        getLog().debug("BEGIN");

        try {
            List<RlmAvailableProduct> availableProducts = LicenseUtil.toTypedList(LicenseUtil.fetchAvailableProducts());
            // One group, built from the whole product list, is shared by every license created
            // below.
            LicenseGroup licenseGroup = getLicenseGroup(availableProducts);

            // Product features are left out; only the remaining products become licenses.
            List<RlmAvailableProduct> componentLicenses = availableProducts.stream()
                    .filter(p -> !LicenseUtil.isProductFeature(p))
                    .collect(Collectors.toList());

            getLog().debug("Number of products: " + componentLicenses.size());

            // Create and store licenses
            for (RlmAvailableProduct product : componentLicenses) {
                RlmLicense license = createRlmLicense(product, licenseGroup);
                getLog().debug("Found RLM license: " + license);
                // A conflicting license is logged and skipped while the loop continues with the
                // next product.
                addLicenseToTable(license);
            }

        } catch (InvalidLicenseException | InvalidLicenseAttributeException e) {
            getLog().error("Could not load licenses.", e);
        }

        getLog().debug("END");
    }

    private static LicenseGroup getLicenseGroup(List<RlmAvailableProduct> availableProducts) throws InvalidLicenseException {
        // Only the product name comes from the available products; the other two group values are
        // fixed strings.
        return new LicenseGroup(LicenseUtil.getProductName(availableProducts), "2024", "RLM 15.2");
    }

    private void addLicenseToTable(RlmLicense license) {

        try {
            licenseTable.put(license);
        } catch (LicenseConflictException e) {
            getLog().error("Could not add license.", e);
        }
    }

    private static RlmLicense createRlmLicense(RlmAvailableProduct product, LicenseGroup licenseGroup) throws InvalidLicenseException, InvalidLicenseAttributeException {
        Properties props = new Properties();
        // The component name is mapped from the RLM product name, while type, ip and signature are
        // fixed values identical for every RLM license.
        props.setProperty("component", RlmProductMapper.toEfComponent(product.getName()));
        props.setProperty("expiration", product.getExpiration());
        props.setProperty("licensee", product.getCustomer());
        props.setProperty("units", String.valueOf(product.getCount()));
        props.setProperty("vendor", "NI SP Software");
        props.setProperty("product", product.getName());
        props.setProperty("release", product.getVersion());
        props.setProperty("type", "YEAR");
        props.setProperty("ip", "*");
        props.setProperty("signature", "n.a.");

        // The product's server is passed to the license along with the properties and the shared
        // group.
        return new RlmLicense(props, licenseGroup, product.getServer());
    }

    // -------------------------- PRIVATE ------------------------------

    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }
}

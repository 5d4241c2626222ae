/*
 * Reads the license status from the scriptlet environment as a DOM tree and derives expiry checks
 * and RRD file names from its ef:license elements. getEfBaseLicenseElem and
 * getWebServicesLicenseElem both go through getLicensesListElem, so any error in the status makes
 * them return null rather than throw. isLicenseExpiring turns an expiration attribute into a day
 * count with getRemainingDays and compares it with the configured early-warning threshold. The
 * file-name helpers replace spaces in the component attribute with underscores, so every generated
 * name is a single underscore-joined token.
 */
package com.ef.statistics;

import com.ef.EFError;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class LicenseUtils {

    private static final String LICENSE_DB_PREFIX  = "license";
    private static final String USERS_DB_PREFIX    = "users";
    private static final String DB_NAME_SEPARATOR  = "_";

    private static final String EFBASE_COMPONENT          = "EF Base";
    private static final String WS_COMPONENT              = "webservices";

    private static final String ATTR_COMPONENT   = "component";


    /**
     * Returns null in two cases: the status holds an ef:error element, or reading or casting the
     * status throws. Both cases are logged to the plugin log, so callers must null-check the
     * result.
     */
    public static NodeList getLicensesListElem(ScriptletEnvironment raldanor) {

        NodeList licenseDbElement;
        Element license;

        try {
            license = (Element) raldanor.getLicenseStatus();
            licenseDbElement = license.getElementsByTagName("ef:error");

            // A DOM NodeList returns null from item() for an index past its end, so an empty error
            // list means the status is valid.
            if (licenseDbElement.item(0) == null) {  // error element is null when no errors are found
                return license.getElementsByTagName("ef:license");
            }

            Element error = (Element) licenseDbElement.item(0);
            EFError efError = new EFError(error);
            raldanor.getLog(Utils.getPluginName()).error("getLicenseStatus() fails, with errors: " + efError);
        }
        catch (Exception e) {
            raldanor.getLog(Utils.getPluginName()).error("getLicenseStatus() fails", e);
        }
        return null;
    }

    public static Element getEfBaseLicenseElem(ScriptletEnvironment raldanor) {

        NodeList licensesElem = LicenseUtils.getLicensesListElem(raldanor);

        // check if any license elements were found
        if (licensesElem != null) {
            for (int i = 0; i < licensesElem.getLength(); i++) {
                Element licenseElem  = (Element) licensesElem.item(i);
                String  component    = licenseElem.getAttribute(ATTR_COMPONENT);
                // search only for EFBase component
                if (component.equals(EFBASE_COMPONENT)) {
                    return licenseElem;
                }
            }
        }
        return null;
    }


    /**
     * Method to retrieve ef:license element relative to the WebServices component
     * @param raldanor
     * @return
     */
    public static Element getWebServicesLicenseElem(ScriptletEnvironment raldanor) {

        NodeList licensesElem = LicenseUtils.getLicensesListElem(raldanor);

        // check if any license elements were found
        if (licensesElem != null) {
            for (int i = 0; i < licensesElem.getLength(); i++) {
                Element licenseElem  = (Element) licensesElem.item(i);
                String  component    = licenseElem.getAttribute(ATTR_COMPONENT);
                // search only for WebServices component
                if (component.equals(WS_COMPONENT)) {
                    return licenseElem;
                }
            }
        }
        return null;
    }


    /***
     * Method to verify if a license is about to expire or not
     *
     * @param expiration
     * @param raldanor
     * @return
     * @throws ParseException
     */
    public static boolean isLicenseExpiring(String expiration, ScriptletEnvironment raldanor) throws ParseException {

        // "never" means the license does not expire
        if (!"never".equals(expiration)) {
            int numericExpiration = Configuration.getLicenseExpirationEarlyWarning(raldanor);
            long days = LicenseUtils.getRemainingDays(expiration);
            // For example, a warning threshold of 30 and an expiry 20 days ahead give 20 <= 30, so
            // the result is true. An expiry already past gives a negative day count, which also
            // returns true.
            return days <= numericExpiration;
        }
        return false;
    }


    /**
     * The date is parsed as local midnight with a new formatter on each call, and toDays truncates
     * toward zero. So 1.9 days left gives 1, and an expiry earlier today gives 0, not -1.
     */
    public static Long getRemainingDays(String expiration) throws ParseException {
        Date expirationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(expiration);
        long diffTime = expirationDate.getTime() - Calendar.getInstance().getTimeInMillis();
        return TimeUnit.MILLISECONDS.toDays(diffTime);
    }


    /**
     * The method expects the first child of the license element to be an Element holding a "max"
     * attribute; any other first node fails the cast. For example, component "EF Base", expiration
     * "never" and max "10" give "license_EF_Base_never_10".
     */
    public static String getLicenseRrdFileName(Element licenseElem) {
        String component      = licenseElem.getAttribute(ATTR_COMPONENT).replace(" ", "_");
        String expiration     = licenseElem.getAttribute("expiration");
        Element units         = (Element)licenseElem.getFirstChild();
        String max            = units.getAttribute("max");
        return getLicenseFilePrefix() + DB_NAME_SEPARATOR + component + DB_NAME_SEPARATOR + expiration + DB_NAME_SEPARATOR + max;
    }

    /**
     * For example, component "EF Base" gives "users_EF_Base". Expiry and max are not part of this
     * name, so all licenses of one component share one users file.
     */
    public static String getUsersRrdFileName(Element licenseElem) {
        String component = licenseElem.getAttribute(ATTR_COMPONENT).replace(" ", "_");
        return  USERS_DB_PREFIX + DB_NAME_SEPARATOR + component;
    }

    private LicenseUtils() {
    }

    public static String getLicenseFilePrefix() {
        return LICENSE_DB_PREFIX;
    }

    /**
     * This uses the same space-to-underscore rule as the file-name helpers, so the string matches
     * the component part of those names.
     */
    public static String createComponentStr(Element licenseElem) {
        return licenseElem.getAttribute(ATTR_COMPONENT).replace(" ", "_");
    }
}

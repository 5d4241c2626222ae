/*
 * Validates a licence's properties and parses its numbers and expiration date once, in the
 * constructor; the other getters read the properties on every call. The constructor first checks
 * that all six required keys are present. It then parses units, units per user and units per host
 * (the last two defaulting to 1) and the expiration, throwing a LicenseException subtype on the
 * first problem. A separate concurrent map holds attributes set at run time.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * One licence, read from its properties: component, vendor, units, expiration, type, ip (required); licensee,
 * product, release, signature, units-per-user, units-per-host, enabled-components, license-hosts,
 * hosts-preemption. Its id is component@vendor.
 */
public class License {

    /** Expiration of a licence that never expires. */
    static final Date NEVER = new Date(Long.MAX_VALUE);

    /**
     * Package-private and read live by the string getters, so those getters reflect changes to
     * this Properties object, unlike the values parsed in the constructor.
     */
    final Properties props;
    private final LicenseGroup licenseGroup;
    private final File licenseFile;
    /**
     * A ConcurrentHashMap, so setAttribute with a null name or a null value throws
     * NullPointerException.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final int units;
    private final int unitsPerUser;
    private final int unitsPerHost;
    private final Date expirationDate;

    public License(Properties props, LicenseGroup licenseGroup, File licenseFile)
            throws InvalidLicenseException, InvalidLicenseAttributeException {
        for (String key : new String[] { "component", "vendor", "units", "expiration", "type", "ip" }) {
            if (Utils.isVoid(props.getProperty(key))) {
                throw new InvalidLicenseException("License attribute '" + key + "' is missing");
            }
        }
        this.props = props;
        this.licenseGroup = licenseGroup;
        this.licenseFile = licenseFile;
        // No default is needed: units is among the required keys checked above.
        this.units = intAttribute("units", null);
        this.unitsPerUser = intAttribute("units-per-user", "1");
        this.unitsPerHost = intAttribute("units-per-host", "1");
        this.expirationDate = parseExpiration(props.getProperty("expiration").trim());
    }

    private int intAttribute(String key, String defaultValue) throws InvalidLicenseAttributeException {
        String value = props.getProperty(key, defaultValue);
        try {
            // The value is trimmed before parsing, so " 4 " gives 4. An absent key with a default
            // uses the default, and text such as "four" throws with the NumberFormatException as
            // its cause.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new InvalidLicenseAttributeException("License attribute '" + key + "' is not a number: " + value, e);
        }
    }

    /** "never" or "permanent"; else yyyy-MM-dd, or d-MMM-yyyy as RLM writes it. */
    private static Date parseExpiration(String value) throws InvalidLicenseAttributeException {
        if ("never".equalsIgnoreCase(value) || "permanent".equalsIgnoreCase(value)) {
            // Long.MAX_VALUE milliseconds, later than any real date a check could compare it with.
            return NEVER;
        }
        for (String pattern : new String[] { "yyyy-MM-dd", "d-MMM-yyyy" }) {
            // Lenient parsing is off, so an impossible day or month is rejected instead of rolled
            // over. The English locale makes month abbreviations parse whatever the default locale
            // is.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new InvalidLicenseAttributeException("License attribute 'expiration' is not a date: " + value, null);
    }

    public String id() {
        return props.getProperty("component") + "@" + props.getProperty("vendor");
    }

    public static String oemSignature2id(OEMSignature signature) {
        return signature.component + "@" + signature.vendor;
    }

    public LicenseGroup getLicenseGroup() {
        return licenseGroup;
    }

    public int getUnitsInt() {
        return units;
    }

    public int getUnitsPerUserInt() {
        return unitsPerUser;
    }

    public int getUnitsPerHostInt() {
        return unitsPerHost;
    }

    public File getLicenseFile() {
        return licenseFile;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getIp() {
        return props.getProperty("ip").trim();
    }

    public String[] getIpArray() {
        return Arrays.stream(getIp().split(",")).map(String::trim).toArray(String[]::new);
    }

    public String getType() {
        return props.getProperty("type");
    }

    public Collection<String> getEnabledComponents() {
        String value = props.getProperty("enabled-components");
        // Empty items survive the split, so "a,,b" gives a, an empty string and b.
        return Utils.isVoid(value) ? Collections.emptyList()
                : Arrays.stream(value.split(",")).map(String::trim).collect(Collectors.toList());
    }

    public boolean licenseHosts() {
        // True only for "true" in any letter case; an absent key gives false.
        return Boolean.parseBoolean(props.getProperty("license-hosts"));
    }

    public boolean hostsPreemption() {
        return Boolean.parseBoolean(props.getProperty("hosts-preemption"));
    }

    @Override
    public String toString() {
        // Shows the raw expiration text, not the parsed date.
        return "License[" + id() + ", type=" + getType() + ", units=" + units + ", expiration="
                + props.getProperty("expiration") + ", ip=" + getIp() + "]";
    }
}

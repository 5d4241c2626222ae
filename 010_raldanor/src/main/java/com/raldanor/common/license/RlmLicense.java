package com.raldanor.common.license;

import java.util.Properties;

/**
 * A licence served by the RLM licence server; tokens are checked out there.
 */
public class RlmLicense extends License {

    private final String server;

    public RlmLicense(Properties props, LicenseGroup licenseGroup, String server)
            throws InvalidLicenseException, InvalidLicenseAttributeException {
        super(props, licenseGroup, null);
        this.server = server;
    }

    @Override
    public String toString() {
        return super.toString() + " from " + server;
    }
}

/*
 * LicenseException whose message names the licence id and its expiration date, formatted as
 * yyyy-MM-dd in the default time zone.
 */
package com.raldanor.common.license;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExpiredLicenseException extends LicenseException {

    public ExpiredLicenseException(Date expirationDate, License license) {
        super("License (" + license.id() + ") expired on " + new SimpleDateFormat("yyyy-MM-dd").format(expirationDate));
    }
}

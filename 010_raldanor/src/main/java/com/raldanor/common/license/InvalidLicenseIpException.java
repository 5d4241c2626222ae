/*
 * LicenseException for host addresses that do not match a licence's ip; the array forms all build
 * one message through the String form.
 */
package com.raldanor.common.license;

import java.net.InetAddress;
import java.util.Arrays;

public class InvalidLicenseIpException extends LicenseException {

    public InvalidLicenseIpException(String message) {
        super(message);
    }

    public InvalidLicenseIpException(String message, Throwable cause) {
        super(message, cause);
    }

    /** range: the first three bytes, then the lowest and highest fourth byte. */
    public InvalidLicenseIpException(InetAddress[] addresses, byte[] range) {
        this(addresses, String.format("%d.%d.%d.%d-%d", range[0] & 0xff, range[1] & 0xff, range[2] & 0xff,
                range[3] & 0xff, range[4] & 0xff));
    }

    public InvalidLicenseIpException(InetAddress[] addresses, String[] ips) {
        this(addresses, Arrays.toString(ips));
    }

    public InvalidLicenseIpException(InetAddress[] addresses, String ip) {
        super("Host addresses " + LicenseUtil.toString(addresses) + " do not match the license ip (" + ip + ")");
    }
}

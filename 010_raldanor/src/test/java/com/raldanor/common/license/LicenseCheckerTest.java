/*
 * Tests the static IP and expiry checks and the version check of LicenseChecker, and that a
 * licence whose signature cannot be verified is rejected. Each test licence has ten units, type
 * FULL and a fixed signature string; only the ip, expiration and product group change between
 * them.
 */
package com.raldanor.common.license;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class LicenseCheckerTest {

    private static License license(String ip, String expiration, String product) throws Exception {
        Properties props = new Properties();
        props.setProperty("component", "EF Base");
        props.setProperty("vendor", "NI SP Software");
        props.setProperty("units", "10");
        props.setProperty("type", "FULL");
        props.setProperty("ip", ip);
        props.setProperty("expiration", expiration);
        props.setProperty("signature", "AAAA");
        return new License(props, new LicenseGroup(product, "2024", "2.0"), new File("test.lic"));
    }

    private static License license(String ip) throws Exception {
        return license(ip, "never", "RaldaNor ENT");
    }

    @Test
    void ipAnyRangeAndList() throws Exception {
        // Runs only when the local host has a four-byte IPv4 address; otherwise assumeTrue skips
        // the test.
        InetAddress local = InetAddress.getLocalHost();
        byte[] a = local.getAddress();
        assumeTrue(a.length == 4);
        // & 0xff turns the signed bytes into 0..255, e.g. byte -64 into 192.
        String net = (a[0] & 0xff) + "." + (a[1] & 0xff) + ".";
        int c = a[2] & 0xff, d = a[3] & 0xff;
        LicenseChecker.checkIp(license("*"));
        // A one-address range d-d that holds exactly the local address must pass.
        LicenseChecker.checkIp(license(net + c + "." + d + "-" + d));
        // Using (c + 1) % 256 as the third part puts all of 0-255 in another subnet than the host,
        // so the check must throw; c = 255 gives 0.
        assertThrows(InvalidLicenseIpException.class, () -> LicenseChecker.checkIp(license(net + (c + 1) % 256 + ".0-255")));
        // A list passes when any entry matches, here the host's own address; the space after the
        // comma is part of the test input.
        LicenseChecker.checkIp(license("192.0.2.1, " + local.getHostAddress()));
        // Both addresses are reserved for documentation and are not the host's own, so the list
        // must fail.
        assertThrows(InvalidLicenseIpException.class, () -> LicenseChecker.checkIp(license("192.0.2.1,192.0.2.2")));
    }

    @Test
    void expiry() throws Exception {
        // "never" and a far-future date pass; a past date must throw.
        LicenseChecker.checkExpired(license("*", "never", "RaldaNor ENT"));
        LicenseChecker.checkExpired(license("*", "2999-12-31", "RaldaNor ENT"));
        assertThrows(ExpiredLicenseException.class, () -> LicenseChecker.checkExpired(license("*", "2000-01-01", "RaldaNor ENT")));
    }

    @Test
    void entAndProPassTheProductCheckOthersFail() throws Exception {
        LicenseChecker checker = checker();
        // The ENT and PRO editions pass and STD fails; the ranking puts ENT above PRO.
        checker.checkVersion(license("*", "never", "RaldaNor ENT"));
        checker.checkVersion(license("*", "never", "RaldaNor PRO"));
        assertThrows(InvalidLicenseVersionException.class, () -> checker.checkVersion(license("*", "never", "RaldaNor STD")));
        assertTrue(LicenseChecker.getProductOrder("RaldaNor ENT") > LicenseChecker.getProductOrder("RaldaNor PRO"));
    }

    @Test
    void signatureThatCannotBeVerifiedFailsEveryTime() throws Exception {
        LicenseChecker checker = checker();
        License license = license("*");
        // Checked twice to show the failure repeats on each check, not only the first.
        assertThrows(LicenseValidationException.class, () -> checker.check(license));
        assertThrows(LicenseValidationException.class, () -> checker.check(license));
    }

    private static LicenseChecker checker() {
        // Fresh, empty tables and version 2024.1 on each call, so the tests share no state.
        return new LicenseChecker(new LicenseTable(), new TokenAllocationTable(), new LicenseValidator(),
                new LicensedComponentTable(), new RaldaNorVersion("2024.1"));
    }
}

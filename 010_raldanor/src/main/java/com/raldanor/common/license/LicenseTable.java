/*
 * Holds the loaded licences keyed by id in a ConcurrentSkipListMap, so iteration runs in id order.
 * put relies on putIfAbsent, so of two licences with the same id only the first is kept and the
 * second raises LicenseConflictException. get throws NoSuchLicenseException instead of returning
 * null.
 */
package com.raldanor.common.license;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The loaded licences by id (component@vendor).
 */
public class LicenseTable implements Iterable<License> {

    private final Map<String, License> licenses = new ConcurrentSkipListMap<>();

    public License get(String id) throws NoSuchLicenseException {
        License license = licenses.get(id);
        if (license == null) {
            throw new NoSuchLicenseException("No license found", id);
        }
        return license;
    }

    public void put(License license) throws LicenseConflictException {
        if (licenses.putIfAbsent(license.id(), license) != null) {
            throw new LicenseConflictException("A license for " + license.id() + " is already loaded: " + license);
        }
    }

    @Override
    public Iterator<License> iterator() {
        return licenses.values().iterator();
    }
}

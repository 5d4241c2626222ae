package com.raldanor.common.license;

/**
 * What a set of licences was issued for: the product (e.g. "RaldaNor ENT"), its release and the licence format.
 */
public class LicenseGroup {

    private final String product;
    private final String release;
    private final String format;

    public LicenseGroup(String product, String release, String format) {
        this.product = product;
        this.release = release;
        this.format = format;
    }

    public String getProduct() {
        return product;
    }

    public String getRelease() {
        return release;
    }

    public String getFormat() {
        return format;
    }
}

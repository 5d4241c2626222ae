package com.raldanor.common.license;

/**
 * The running product's version, e.g. "2024.1"; its major part ("2024") is compared with a licence's release.
 */
public class RaldaNorVersion {

    private final String version;

    public RaldaNorVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public String getMaj() {
        int dot = version.indexOf('.');
        return dot < 0 ? version : version.substring(0, dot);
    }
}

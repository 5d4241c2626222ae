package com.raldanor.server.browser;

import java.util.Properties;

import nl.basjes.parse.useragent.UserAgent;

/**
 * Web browser meta information.
 * <p/>
 * Provides the legacy <tt>browser</tt> and <tt>browserVersion</tt> parameters and the
 * <tt>ef.browser.name</tt> and <tt>ef.browser.version</tt> parameters in the data flow.
 */
public class BrowserInfo {
    public static final String OLD_NAME = "browser";
    public static final String OLD_VERSION = "browserVersion";
    public static final String NAME = "ef.browser.name";
    public static final String VERSION = "ef.browser.version";

    private final String name;
    private final String agentClass;
    private final String version;
    private final String majorVersion;

    /**
     * Name, class and version are lowercased so the lowercase case labels and the substring check
     * below match; the major version is kept as the analyzer returns it.
     */
    public BrowserInfo(UserAgent userAgent) {
        this.name = userAgent.get(UserAgent.AGENT_NAME).getValue().toLowerCase();
        this.agentClass = userAgent.get(UserAgent.AGENT_CLASS).getValue().toLowerCase();
        this.version = userAgent.get(UserAgent.AGENT_VERSION).getValue().toLowerCase();
        this.majorVersion = userAgent.get(UserAgent.AGENT_VERSION_MAJOR).getValue();
    }

    public String name() {
        return name;
    }

    /**
     * Returns the legacy name of this browser, or <tt>unknown</tt> if it has none.
     */
    public String nameCompat() {
        // Only the lowercased names listed here have a legacy name, so "firefox" gives "mozilla"
        // and "ie" gives "msie".
        switch (name()) {
            case "firefox":
                return "mozilla";
            case "ie":
                return "msie";
            case "safari":
                return "safari";
            case "konqueror":
                return "konqueror";
            case "omniweb":
                return "omniweb";
            case "webtv":
                return "webtv";
            case "icab":
                return "icab";
            default:
                return "unknown";
        }
    }

    public String version() {
        return version;
    }

    public String majorVersion() {
        return majorVersion;
    }

    /**
     * This is a substring test, so any agent class whose lowercased text contains "browser"
     * counts, not only an exact match.
     */
    public boolean isBrowser() {
        return agentClass.contains("browser");
    }

    public boolean isNotBrowser() {
        return ! isBrowser();
    }

    /**
     * Return a canonical version of this browser version.
     * This methods return 0 instead of empty string.
     */
    public String versionCompat() {
        // Only the legacy version is "0" for an empty version; version() itself can still be
        // empty.
        return version().isEmpty() ? "0" : version();
    }

    @Override
    public String toString() {
        return String.format("BrowserInfo[name=%s, version=%s, class=%s]", name(), version(), agentClass);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only name and version, so infos that differ only in agent class or major
        // version are equal; hashCode uses the same two fields.
        if (obj == this) {
            return true;
        } else if (obj instanceof BrowserInfo) {
            BrowserInfo bi = (BrowserInfo) obj;
            return this.name().equals(bi.name()) && this.version().equals(bi.version());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return name().hashCode() + version().hashCode();
    }

    /**
     * Store the current information on the given properties.
     */
    public void writeTo(Properties properties) {
        // A null target is ignored rather than raising an error.
        if (properties == null) {
            return;
        }

        // Store legacy names first.
        writeToCompatibilityMode(properties);

        // Write to properties only if they aren't already set.
        if ( properties.getProperty(NAME) == null ) {
            properties.setProperty(NAME, name());
        }
        if ( properties.getProperty(VERSION) == null ) {
            properties.setProperty(VERSION, version());
        }
    }

    /**
     * Legacy compatibility.
     * Writes the legacy names, unless they are already set.
     */
    private void writeToCompatibilityMode(Properties properties) {
        if ( properties.getProperty(OLD_NAME) == null ) {
            properties.setProperty(OLD_NAME, nameCompat());
        }
        if ( properties.getProperty(OLD_VERSION) == null ) {
            properties.setProperty(OLD_VERSION, versionCompat());
        }
    }
}

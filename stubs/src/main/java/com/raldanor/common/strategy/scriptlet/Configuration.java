/*
 * Stand-in for the portal server's configuration (host API, not part of this project): the settings are the entries
 * of $EF_ROOT/conf/ef.conf named like the Setting constants.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.Properties;

public class Configuration {

    public enum Setting { EF_DB_URL, EF_DB_DRIVER, EF_DB_USER_NAME, EF_DB_USER_PASSWORD }

    private final Properties conf;

    public Configuration(Properties conf) {
        this.conf = conf;
    }

    public String getSetting(Setting setting) throws MissingConfigurationException, UnauthorizedOperationException {
        String value = conf.getProperty(setting.name());
        if (value == null) {
            throw new MissingConfigurationException("Setting " + setting + " is not configured");
        }
        return value;
    }
}

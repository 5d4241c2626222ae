/*
 * Holds the connection settings for one database kind and loads the JDBC driver class when it is
 * constructed, so a bad driver fails before any connection is attempted. Subclasses supply a URL
 * for creating the schema. The factory reads the driver, URL and credentials through the
 * package-private getters to configure the MyBatis data source.
 */
package com.quaronia.usergroupmanager.db;

import com.quaronia.usergroupmanager.db.exceptions.DBInitializationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public abstract class DBDatasource {

    private final DBConfiguration.DBSystem dbSystem;
    private final String connectionUrl;
    private final String username;
    private final String password;
    private final String driver;

    protected DBDatasource(DBConfiguration.DBSystem dbSystem, String dbUrl, String username, String password, String driver) {
        this.dbSystem = dbSystem;
        connectionUrl = dbUrl;
        this.username = username;
        this.password = password;
        this.driver = driver;
        try {
            // Any failure while loading, such as a class that is not on the classpath, becomes a
            // DBInitializationException naming the driver.
            loadDriver();
        } catch (Exception exc) {
            throw new DBInitializationException("Error loading the JDBC driver (" + getDriverClassname() + "): " + exc.getMessage());
        }
    }

    private void loadDriver() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        getLog().debug("Loading JDBC driver (" + getDriverClassname() + ")");
        // Instantiating the class runs its static initializer, which is how a JDBC driver
        // registers itself with DriverManager.
        Class.forName(getDriverClassname()).newInstance();
    }

    /**
     * Method to retrieve URL to create the DB schema.
     * Every DB requires a different set of optional parameters.
     *
     * @return Create DB URL
     */
    protected abstract String getCreateDatabaseUrl();

    final String getName() {
        return getDbSystem().toString();
    }

    final String getUsername() {
        return username;
    }

    final String getPassword() {
        return password;
    }

    final String getDriverClassname() {
        // A custom database has no usable default, so a blank driver is an error there. For the
        // other kinds a blank driver falls back to the enum default: MYSQL with a null driver
        // gives com.mysql.jdbc.Driver.
        if (getDbSystem() == DBConfiguration.DBSystem.CUSTOM && StringUtils.isBlank(driver)) {
            getLog().error("Driver must be specified when using custom DB");
            throw new DBInitializationException("driver", driver);
        }
        if (StringUtils.isBlank(driver)) {
            return getDbSystem().getDriver();
        } else {
            return driver;
        }
    }

    protected final String getConnectionUrl() {
        return connectionUrl;
    }

    private DBConfiguration.DBSystem getDbSystem() {
        return dbSystem;
    }

    private XLogger getLog() {
        return XLoggerFactory.getXLogger(getClass());
    }
}

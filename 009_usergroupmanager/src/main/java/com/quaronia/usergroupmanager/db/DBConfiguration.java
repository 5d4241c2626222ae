/*
 * Maps a JDBC URL to a database kind and its default driver class name by matching the URL's
 * subprotocol.
 */
package com.quaronia.usergroupmanager.db;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public final class DBConfiguration {

    public enum DBSystem {
        DERBY("derby", "org.apache.derby.jdbc.ClientDriver"),
        ORACLE("oracle", "oracle.jdbc.OracleDriver"),
        MYSQL("mysql", "com.mysql.jdbc.Driver"),
        /**
         * CUSTOM's placeholder driver is not handed out, because DBDatasource demands an explicit
         * driver for this kind.
         */
        CUSTOM("custom", "unknown");

        private final String name;
        private String driver;

        DBSystem(String name, String defaultDriver) {
            this.name = name;
            driver = defaultDriver;
        }

        String getName() {
            return name;
        }

        String getDriver() {
            return driver;
        }
    }

    private DBConfiguration() {
    }

    static DBSystem getDBSystem(String dbUrl) {
        DBSystem dbSystem = null;
        String url = dbUrl;
        for (DBSystem db : DBSystem.values()) {
            if (url.startsWith("jdbc:" + db.getName() + ":")) {
                dbSystem = db;
                break;
            }
        }
        if (dbSystem == null) {
            dbSystem = DBSystem.CUSTOM;
        }
        getLog().info("Found DB system (" + dbSystem.getName() + ") from DB url (" + dbUrl + ")");
        return dbSystem;
    }

    private static XLogger getLog() {
        return XLoggerFactory.getXLogger(DBConfiguration.class);
    }

}

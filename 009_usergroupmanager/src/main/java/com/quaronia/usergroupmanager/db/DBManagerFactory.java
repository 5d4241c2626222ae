/*
 * Builds a DBManager for a JDBC URL. The URL picks the database kind, and the kind decides which
 * datasource and manager subclasses are created. A MyBatis session factory is built from the
 * mybatis-config.xml resource in this class's package, and its data source is then filled with the
 * driver, URL and credentials from the DBDatasource. The manager receives the event bus before
 * tryInitDBSchema runs, and a failure at any step surfaces as DBInitializationException.
 */
package com.quaronia.usergroupmanager.db;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.quaronia.usergroupmanager.EventBus;
import com.quaronia.usergroupmanager.db.custom.CustomDatasource;
import com.quaronia.usergroupmanager.db.custom.CustomManager;
import com.quaronia.usergroupmanager.db.derby.DerbyDatasource;
import com.quaronia.usergroupmanager.db.derby.DerbyManager;
import com.quaronia.usergroupmanager.db.exceptions.DBInitializationException;
import com.quaronia.usergroupmanager.db.mysql.MySqlDatasource;
import com.quaronia.usergroupmanager.db.mysql.MySqlManager;
import com.quaronia.usergroupmanager.db.oracle.OracleDatasource;
import com.quaronia.usergroupmanager.db.oracle.OracleManager;

import java.beans.PropertyVetoException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import javax.sql.DataSource;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Factory to create the actual DB manager class depending on the DB system specified in the DB url string parameter.
 *
 */
public final class DBManagerFactory {

    private DBManagerFactory() {
    }

    /**
     * Public entry point. It logs any Exception from the build steps, checked or unchecked, and
     * rethrows it as a DBInitializationException that carries only the message.
     */
    public static DBManager createDBManager(String namespace, String dbUrl, String username, String password, String driver, EventBus eventBus) {
        try {
            return initDBManager(namespace, dbUrl, username, password, driver, eventBus);
        } catch (Exception e) {
            getLog().error("An error occurred when initializing: " + e.getMessage());
            throw new DBInitializationException("An error occurred when initializing: " + e.getMessage());
        }
    }

    private static DBManager initDBManager(String namespace, String dbUrl, String username, String password, String driver, EventBus eventBus) throws Exception {
        DBManager dbManager = instantiateDBManager(namespace, dbUrl, username, password, driver);
        // Set before schema initialization, so the manager already holds its bus when
        // tryInitDBSchema runs.
        dbManager.setEventBus(eventBus);
        dbManager.tryInitDBSchema();
        return dbManager;
    }

    private static DBManager instantiateDBManager(String namespace, String dbUrl, String username, String password, String driver) throws ClassNotFoundException {
        DBConfiguration.DBSystem dbSystem = DBConfiguration.getDBSystem(dbUrl);
        DBManager dbManager = null;
        switch (dbSystem) {
            case DERBY:
                // Constructing the datasource loads the driver class, so a missing driver fails
                // here, before any session factory is built.
                DBDatasource dbDatasource = new DerbyDatasource(dbSystem, dbUrl, username, password, driver);
                SqlSessionFactory sessionFactory = createSessionFactory(dbDatasource);
                dbManager = new DerbyManager(namespace, sessionFactory, dbDatasource);
                break;
            case MYSQL:
                dbDatasource = new MySqlDatasource(dbSystem, dbUrl, username, password, driver);
                sessionFactory = createSessionFactory(dbDatasource);
                dbManager = new MySqlManager(namespace, sessionFactory, dbDatasource);
                break;
            case ORACLE:
                dbDatasource = new OracleDatasource(dbSystem, dbUrl, username, password, driver);
                sessionFactory = createSessionFactory(dbDatasource);
                dbManager = new OracleManager(namespace, sessionFactory, dbDatasource);
                break;
            case CUSTOM:
                dbDatasource = new CustomDatasource(dbSystem, dbUrl, username, password, driver);
                sessionFactory = createSessionFactory(dbDatasource);
                dbManager = new CustomManager(namespace, sessionFactory, dbDatasource);
                break;
            // getDBSystem always returns one of the four constants, so this branch is reached only
            // if a constant is added without a matching case.
            default:
                getLog().error("Cannot create a connection to the DB using url (" + dbUrl + ")");
                throw new DBInitializationException("Cannot create a connection to the DB using url (" + dbUrl + ")");
        }
        return dbManager;
    }

    private static SqlSessionFactory createSessionFactory(DBDatasource dbDataSource) {
        Reader reader = null;
        SqlSessionFactory sessionFactory = null;
        try {
            // Each call parses the configuration anew, so every manager gets its own session
            // factory and data source object.
            reader = new InputStreamReader(DBManagerFactory.class.getResourceAsStream("mybatis-config.xml"), Charset.defaultCharset());
            sessionFactory = new SqlSessionFactoryBuilder().build(reader);
            DataSource dataSource = sessionFactory.getConfiguration().getEnvironment().getDataSource();
            // The three checks run independently. Whichever of the three types the configured data
            // source has receives the driver, URL and credentials, and a data source of any other
            // type keeps the settings from the XML.
            if (dataSource instanceof PooledDataSource) {
                setupDataSource((PooledDataSource) dataSource, dbDataSource);
            }
            if (dataSource instanceof UnpooledDataSource) {
                setupDataSource((UnpooledDataSource) dataSource, dbDataSource);
            }
            if (dataSource instanceof ComboPooledDataSource) {
                setupDataSource((ComboPooledDataSource) dataSource, dbDataSource);
            }
            reader.close();
        } catch (Exception exc) {
            // The log keeps the cause with its stack trace, but the thrown exception carries only
            // a fixed message.
            getLog().error("Cannot initialize DB session factory", exc);
            throw new DBInitializationException("Cannot initialize DB session factory");
        }
        return sessionFactory;
    }

    /**
     * All three overloads apply the same four settings and differ only in setter names, so a new
     * connection property must be added to each one.
     */
    private static void setupDataSource(UnpooledDataSource dataSource, DBDatasource dbDataSource) {
        getLog().debug("Setting up DBMS Unpooled Datasource");
        dataSource.setDriver(dbDataSource.getDriverClassname());
        dataSource.setUrl(dbDataSource.getConnectionUrl());
        dataSource.setUsername(dbDataSource.getUsername());
        dataSource.setPassword(dbDataSource.getPassword());
    }

    private static void setupDataSource(PooledDataSource dataSource, DBDatasource dbDataSource) {
        getLog().debug("Setting up DBMS Pooled Datasource");
        dataSource.setDriver(dbDataSource.getDriverClassname());
        dataSource.setUrl(dbDataSource.getConnectionUrl());
        dataSource.setUsername(dbDataSource.getUsername());
        dataSource.setPassword(dbDataSource.getPassword());
    }

    /**
     * C3P0's setDriverClass can reject the value with PropertyVetoException, which
     * createSessionFactory turns into a DBInitializationException.
     */
    private static void setupDataSource(ComboPooledDataSource dataSource, DBDatasource dbDataSource) throws PropertyVetoException {
        getLog().debug("Setting up DBMS C3P0 Datasource");
        dataSource.setDriverClass(dbDataSource.getDriverClassname());
        dataSource.setJdbcUrl(dbDataSource.getConnectionUrl());
        dataSource.setUser(dbDataSource.getUsername());
        dataSource.setPassword(dbDataSource.getPassword());
    }

    private static XLogger getLog() {
        return XLoggerFactory.getXLogger(DBManagerFactory.class);
    }

}

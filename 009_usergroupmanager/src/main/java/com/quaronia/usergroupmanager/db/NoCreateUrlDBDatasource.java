/*
 * Base for datasources whose database must already exist. Any request for a create-database URL
 * fails with UnsupportedOperationException, and the message names the concrete subclass.
 */
package com.quaronia.usergroupmanager.db;

public abstract class NoCreateUrlDBDatasource extends DBDatasource {

	protected NoCreateUrlDBDatasource(DBConfiguration.DBSystem dbSystem, String dbUrl, String username, String password, String driver)
			throws ClassNotFoundException {
		super(dbSystem, dbUrl, username, password, driver);
	}

	@Override
	protected String getCreateDatabaseUrl() {
		throw new java.lang.UnsupportedOperationException(getClass().getName() + " requires at least the empty Database to be previously created");
	}
}

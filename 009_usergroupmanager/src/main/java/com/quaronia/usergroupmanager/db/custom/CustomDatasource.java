/*
 * Datasource for the custom system. Its create-database URL is the connection URL with
 * ;create=true appended, so x becomes x;create=true.
 */
package com.quaronia.usergroupmanager.db.custom;

import com.quaronia.usergroupmanager.db.DBConfiguration;
import com.quaronia.usergroupmanager.db.DBDatasource;

public class CustomDatasource extends DBDatasource {

	public CustomDatasource(DBConfiguration.DBSystem dbSystem, String dbUrl, String username, String password, String driver)
			throws ClassNotFoundException {
		super(dbSystem, dbUrl, username, password, driver);
	}

	@Override
	protected String getCreateDatabaseUrl() {
		return super.getConnectionUrl() + ";create=true";
	}
}

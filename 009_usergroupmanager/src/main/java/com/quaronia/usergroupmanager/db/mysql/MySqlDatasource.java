/*
 * MySQL datasource whose create-database URL appends ?createDatabaseIfNotExist=true to the
 * connection URL. That Connector/J property creates the named database on connect if it is
 * missing.
 */
package com.quaronia.usergroupmanager.db.mysql;

import com.quaronia.usergroupmanager.db.DBConfiguration;
import com.quaronia.usergroupmanager.db.DBDatasource;

public class MySqlDatasource extends DBDatasource {

	public MySqlDatasource(DBConfiguration.DBSystem dbSystem, String dbUrl, String username, String password, String driver)
			throws ClassNotFoundException {
		super(dbSystem, dbUrl, username, password, driver);
	}

	@Override
	protected String getCreateDatabaseUrl() {
		return super.getConnectionUrl() + "?createDatabaseIfNotExist=true";
	}
}

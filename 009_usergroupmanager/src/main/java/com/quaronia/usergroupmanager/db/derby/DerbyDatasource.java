/*
 * Derby datasource whose create-database URL is the connection URL plus ;create=true. That Derby
 * attribute creates the database on connect if it does not exist yet.
 */
package com.quaronia.usergroupmanager.db.derby;

import com.quaronia.usergroupmanager.db.DBConfiguration;
import com.quaronia.usergroupmanager.db.DBDatasource;

public class DerbyDatasource extends DBDatasource {

	public DerbyDatasource(DBConfiguration.DBSystem dbSystem, String dbUrl, String username, String password, String driver)
			throws ClassNotFoundException {
		super(dbSystem, dbUrl, username, password, driver);
	}

	@Override
	protected String getCreateDatabaseUrl() {
		return super.getConnectionUrl() + ";create=true";
	}
}

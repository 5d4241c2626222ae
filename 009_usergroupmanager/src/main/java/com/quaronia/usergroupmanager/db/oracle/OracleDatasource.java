/*
 * Oracle datasource with no behaviour of its own. It inherits the refusal to build a
 * create-database URL, so the database must exist beforehand.
 */
package com.quaronia.usergroupmanager.db.oracle;

import com.quaronia.usergroupmanager.db.DBConfiguration;
import com.quaronia.usergroupmanager.db.NoCreateUrlDBDatasource;

public class OracleDatasource extends NoCreateUrlDBDatasource {

	public OracleDatasource(DBConfiguration.DBSystem dbSystem, String dbUrl, String username, String password, String driver)
			throws ClassNotFoundException {
		super(dbSystem, dbUrl, username, password, driver);
	}
}
